/*
 * Defines the camera calls the try-on view makes, whatever API serves them. Callers read settings
 * with getParameters, change them and pass them back through setParameters; in PfCamera2 that copy
 * takes effect, together with the preview texture, only at the next startPreview, after which
 * frames reach the PreviewCallback.
 */
package com.obdevel.pfcamera;

import android.graphics.SurfaceTexture;

import java.util.List;

/**
 * A camera device as the try-on view uses it, whichever Android camera API is behind it
 * (PfCamera1 over android.hardware.Camera, PfCamera2 over Camera2).
 */
public abstract class PfCamera {

  public abstract CameraInfo getCameraInfo();

  public abstract Parameters getParameters();

  public abstract void setParameters(Parameters parameters);

  public abstract void setPreviewCallback(PreviewCallback previewCallback);

  public abstract void setPreviewTexture(SurfaceTexture surfaceTexture);

  public abstract void startPreview();

  public abstract void stopPreview();

  public abstract void autoFocus(AutoFocusCallback autoFocusCallback);

  /**
   * In PfCamera2 this stops the preview first, then closes the device and quits its callback
   * thread.
   */
  public abstract void release();

  public static final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  public static final class CameraInfo {
    public final CameraFacing facing;
    /**
     * PfCamera2 fills this from the sensor orientation, or 0 when the device reports none.
     */
    public final int orientation;

    public CameraInfo(CameraFacing facing, int orientation) {
      this.facing = facing;
      this.orientation = orientation;
    }
  }

  public interface Parameters {
    List<Size> getSupportedPreviewSizes();

    Size getPreviewSize();

    void setPreviewSize(int width, int height);

    List<String> getSupportedFocusModes();

    String getFocusMode();

    void setFocusMode(String value);
  }

  public interface PreviewCallback {
    /** data is one NV21 preview frame. */
    void onPreviewFrame(byte[] data, PfCamera camera);
  }

  public interface AutoFocusCallback {
    void onAutoFocus(boolean success, PfCamera camera);
  }
}
