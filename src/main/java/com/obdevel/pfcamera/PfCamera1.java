/*
 * Adapts the legacy android.hardware.Camera API to the PfCamera abstraction. open chooses a camera
 * id by facing and opens it. Parameters are wrapped in Camera1Parameters, and edits take effect
 * only when passed back through setParameters. Focus modes are translated between
 * Camera.Parameters constants and library strings through FOCUS_MODE_MAPPING. Preview and
 * autofocus listeners receive this PfCamera1 rather than the raw Camera.
 */
package com.obdevel.pfcamera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PfCamera1 extends PfCamera {

  private static final String TAG = "PfCamera1";
  /**
   * Facing values missing from this table, such as external cameras, map to null and never match a
   * requested facing.
   */
  private static final Map<Integer, CameraFacing> CAMERA_FACING_MAPPING_TABLE =
    ImmutableMap.<Integer, CameraFacing>builder()
      .put(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraFacing.FRONT)
      .put(Camera.CameraInfo.CAMERA_FACING_BACK, CameraFacing.BACK)
      .build();
  /**
   * Keys are Camera.Parameters focus constants; values are the strings the library exposes, and
   * both directions of translation rely on this one table.
   */
  private static final Map<String, String> FOCUS_MODE_MAPPING = ImmutableMap.<String, String>builder()
    .put(Camera.Parameters.FOCUS_MODE_AUTO, "auto")
    .put(Camera.Parameters.FOCUS_MODE_INFINITY, "infinity")
    .put(Camera.Parameters.FOCUS_MODE_MACRO, "macro")
    .put(Camera.Parameters.FOCUS_MODE_FIXED, "fixed")
    .put(Camera.Parameters.FOCUS_MODE_EDOF, "edof")
    .put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, "continuous-video")
    .put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, "continuous-picture")
    .build();

  public static PfCamera1 open(CameraFacing cameraFacing) {
    final int id = getCameraIdImpl(cameraFacing);
    return new PfCamera1(id);
  }

  private static int getCameraIdImpl(CameraFacing cameraFacing) {
    final Pair<Camera.CameraInfo, Integer> pair = getCameraInfoPair(cameraFacing);

    // With no camera of the requested facing, camera 0 is used; e.g. asking for FRONT on a device
    // with only a back camera opens camera 0.
    if (pair == null) {
      return 0;
    }

    return pair.second;
  }

  private static Pair<Camera.CameraInfo, Integer> getCameraInfoPair(CameraFacing cameraFacing) {
    final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    final int numberOfCameras = Camera.getNumberOfCameras();

    if (numberOfCameras == 0) {
      throw new RuntimeException("No physical camera can be used.");
    }

    for (int i = 0; i < numberOfCameras; i++) {
      // One CameraInfo is reused for every id; the returned pair holds it filled for the matching
      // id.
      Camera.getCameraInfo(i, cameraInfo);

      final CameraFacing currentFacing = CAMERA_FACING_MAPPING_TABLE.get(cameraInfo.facing);

      if (currentFacing == cameraFacing) {
        return new Pair<>(cameraInfo, i);
      }
    }

    return null;
  }

  private final int cameraId;
  private final Camera camera;

  private PfCamera1(int id) {
    cameraId = id;

    // Turns a null result from Camera.open into a NullPointerException at construction.
    camera = Objects.requireNonNull(Camera.open(id));
  }

  @Override
  public CameraInfo getCameraInfo() {
    final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);

    // Reads the info afresh each call; orientation is in degrees as reported by Camera.CameraInfo.
    return new CameraInfo(getPfCameraFacing(cameraInfo.facing), cameraInfo.orientation);
  }

  private static CameraFacing getPfCameraFacing(int cameraFacing) {
    switch (cameraFacing) {

      case Camera.CameraInfo.CAMERA_FACING_BACK:
        return CameraFacing.BACK;

      case Camera.CameraInfo.CAMERA_FACING_FRONT:
        return CameraFacing.FRONT;

      default:
        // Reached for a facing that is neither front nor back, such as an external camera.
        throw new IllegalArgumentException("Only supports front and back camera.");
    }
  }

  @Override
  public Parameters getParameters() {
    // Each call wraps a new Parameters object read from the camera, so edits to one wrapper are
    // invisible to another until set.
    return new Camera1Parameters(camera.getParameters());
  }

  @Override
  public void setParameters(Parameters parameters) {
    // Only wrappers from getParameters are accepted; any other Parameters type throws
    // ClassCastException.
    final Camera1Parameters camera1Parameters = (Camera1Parameters) parameters;
    camera.setParameters(camera1Parameters.parameters);
  }

  @Override
  public void setPreviewCallback(PreviewCallback previewCallback) {
    if (previewCallback == null) {
      camera.setPreviewCallback(null);
    } else {
      // Wraps the listener so it receives this PfCamera1 instead of the raw Camera; null clears
      // the callback.
      camera.setPreviewCallback((data, camera) -> previewCallback.onPreviewFrame(data, PfCamera1.this));
    }
  }

  @Override
  public void setPreviewTexture(SurfaceTexture surfaceTexture) {
    // Errors are logged and rethrown unchecked, so the caller is told when the texture was not set.
    try {
      camera.setPreviewTexture(surfaceTexture);
    } catch (Throwable e) {
      Log.e(TAG, "Error", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void startPreview() {
    camera.startPreview();
  }

  @Override
  public void stopPreview() {
    // The callback is cleared first so no further frames reach the listener once preview stops.
    camera.setPreviewCallback(null);
    camera.stopPreview();
  }

  @Override
  public void autoFocus(AutoFocusCallback autoFocusCallback) {
    // Rejects a null listener before autofocus starts, instead of failing later on the camera
    // callback thread.
    Objects.requireNonNull(autoFocusCallback);

    camera.autoFocus((success, ignore) -> autoFocusCallback.onAutoFocus(success, PfCamera1.this));
  }

  @Override
  public void release() {
    // After this the underlying Camera cannot be used, so any later call on this object throws.
    camera.release();
  }

  static final class Camera1Parameters implements PfCamera.Parameters {
    final Camera.Parameters parameters;

    private Camera1Parameters(Camera.Parameters parameters) {
      this.parameters = Objects.requireNonNull(parameters);
    }

    @Override
    public List<Size> getSupportedPreviewSizes() {
      // Converts each platform size to a library Size in an immutable list.
      return FluentIterable.from(parameters.getSupportedPreviewSizes())
        .transform(size -> new Size(size.width, size.height))
        .toList();
    }

    @Override
    public Size getPreviewSize() {
      final Camera.Size size = parameters.getPreviewSize();
      return new Size(size.width, size.height);
    }

    @Override
    public void setPreviewSize(int width, int height) {
      parameters.setPreviewSize(width, height);
    }

    @Override
    public List<String> getSupportedFocusModes() {
      final ImmutableList.Builder<String> builder = ImmutableList.builder();
      // Modes missing from FOCUS_MODE_MAPPING are dropped; TextUtils.isEmpty also covers the null
      // a map miss returns.
      for (String camera1FocusMode : parameters.getSupportedFocusModes()) {
        final String mapped = PfCamera1.FOCUS_MODE_MAPPING.get(camera1FocusMode);
        if (!TextUtils.isEmpty(mapped)) {
          builder.add(mapped);
        }
      }
      return builder.build();
    }

    @Override
    public String getFocusMode() {
      // Returns the raw Camera.Parameters string without passing it through FOCUS_MODE_MAPPING.
      return parameters.getFocusMode();
    }

    @Override
    public void setFocusMode(String value) {
      // Reverse lookup by library string; e.g. "macro" sets FOCUS_MODE_MACRO. An unknown string
      // leaves the mode unchanged, and null throws NullPointerException.
      for (Map.Entry<String, String> entry : PfCamera1.FOCUS_MODE_MAPPING.entrySet()) {
        if (value.equals(entry.getValue())) {
          parameters.setFocusMode(entry.getKey());
          break;
        }
      }
    }
  }
}
