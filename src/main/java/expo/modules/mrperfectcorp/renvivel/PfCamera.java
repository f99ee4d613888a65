/*
 * The try-on view reaches a camera only through this abstract type, and open returns the
 * implementation to use. Callers set a preview texture and a frame callback, read Parameters, edit
 * them and pass them back through setParameters, start and stop the preview, and finally release
 * the device. Size and CameraInfo are immutable value holders. The three interfaces carry settings
 * and callbacks between caller and implementation.
 */
package expo.modules.mrperfectcorp.renvivel;

import android.content.Context;
import android.graphics.SurfaceTexture;

import java.util.List;

/**
 * A camera device as the try-on view uses it. This module ships only PfCamera1, over
 * android.hardware.Camera.
 */
public abstract class PfCamera {

  public static PfCamera open(Context context, CameraLibrary cameraLibrary, CameraFacing cameraFacing) {
    // Any library but CAMERA_1, CAMERA_2 included, fails here with IllegalArgumentException before
    // a device is opened. The Context is not passed on.
    if (cameraLibrary != CameraLibrary.CAMERA_1) {
      throw new IllegalArgumentException("Unsupported camera library: " + cameraLibrary);
    }
    return PfCamera1.open(cameraFacing);
  }

  public abstract CameraInfo getCameraInfo();

  public abstract Parameters getParameters();

  public abstract void setParameters(Parameters parameters);

  public abstract void setPreviewCallback(PreviewCallback previewCallback);

  public abstract void setPreviewTexture(SurfaceTexture surfaceTexture);

  public abstract void startPreview();

  public abstract void stopPreview();

  public abstract void autoFocus(AutoFocusCallback autoFocusCallback);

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
    public final int orientation;

    public CameraInfo(CameraFacing facing, int orientation) {
      this.facing = facing;
      this.orientation = orientation;
    }
  }

  /**
   * Focus modes are strings such as "auto" or "continuous-picture".
   */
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
