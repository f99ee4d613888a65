/*
 * Makes one Camera2 device answer the blocking calls of PfCamera. The static open picks a camera
 * by facing, and the constructor waits on a Result latch until the device opens. startPreview
 * builds a frame reader, and a texture surface when one was set, then waits for a capture session
 * and repeats a preview request that uses the focus mode from the current Camera2Parameters. The
 * session and the request builder that startPreview stores are what autoFocus reuses. stopPreview
 * and release tear these down, and release also closes the device and the thread.
 */
package com.obdevel.pfcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps a Camera2 device with the blocking calls of PfCamera1: open, startPreview and release
 * return once the device has done them. Preview frames come from an ImageReader in YUV_420_888 and
 * reach the PreviewCallback as NV21 (Camera2ImageUtil.toNV21). Device callbacks run on a thread of
 * this camera's own, so the calls may be made from any other thread.
 */
public final class PfCamera2 extends PfCamera {

  private static final String TAG = "PfCamera2";
  /**
   * Keys are Camera2 auto-focus modes; values are the names callers of Parameters use, those of
   * PfCamera1. A camera without auto-focus (mode off) is "fixed".
   */
  private static final Map<Integer, String> FOCUS_MODE_MAPPING = ImmutableMap.<Integer, String>builder()
    .put(CameraMetadata.CONTROL_AF_MODE_AUTO, "auto")
    .put(CameraMetadata.CONTROL_AF_MODE_MACRO, "macro")
    .put(CameraMetadata.CONTROL_AF_MODE_OFF, "fixed")
    .put(CameraMetadata.CONTROL_AF_MODE_EDOF, "edof")
    .put(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, "continuous-video")
    .put(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, "continuous-picture")
    .build();
  /**
   * The preview size taken when the camera offers it and the caller sets none, as MakeupCam's
   * default frame size.
   */
  private static final int DEFAULT_PREVIEW_WIDTH = 1280;
  private static final int DEFAULT_PREVIEW_HEIGHT = 720;

  /**
   * Falls back to the first camera when no camera has the requested facing.
   */
  public static PfCamera2 open(Context context, CameraFacing cameraFacing) {
    final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    try {
      // Takes the first id whose facing matches. With back camera "0" and front camera "1", asking
      // for FRONT gives "1"; when no camera matches, ids[0] ("0") is kept.
      final String[] ids = manager.getCameraIdList();
      if (ids.length == 0) {
        // Checked before ids[0] is read, so an empty id list fails with this message rather than
        // an index error.
        throw new RuntimeException("No physical camera can be used.");
      }
      String id = ids[0];
      for (String eachId : ids) {
        if (getPfCameraFacing(manager.getCameraCharacteristics(eachId)) == cameraFacing) {
          id = eachId;
          break;
        }
      }
      return new PfCamera2(manager, id);
    } catch (CameraAccessException e) {
      // Wrapped as unchecked, so callers of open don't have to declare CameraAccessException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null for any facing other than front or back, and when the LENS_FACING key is missing.
   */
  private static CameraFacing getPfCameraFacing(CameraCharacteristics characteristics) {
    final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
    if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
      return CameraFacing.FRONT;
    }
    if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
      return CameraFacing.BACK;
    }
    return null;
  }

  private final CameraCharacteristics characteristics;
  /**
   * Started in the constructor; the device, session, reader and capture callbacks all run on this
   * thread's looper.
   */
  private final HandlerThread thread = new HandlerThread("PfCamera2");
  private final Handler handler;
  private final CameraDevice device;
  private Camera2Parameters parameters;
  private volatile PreviewCallback previewCallback;
  private SurfaceTexture surfaceTexture;
  private ImageReader imageReader;
  private Surface previewSurface;
  private CameraCaptureSession session;
  private CaptureRequest.Builder previewRequest;

  /**
   * The thread has to be started before getLooper, and the handler has to exist before openCamera,
   * because the open callbacks are delivered through it.
   */
  private PfCamera2(CameraManager manager, String id) throws CameraAccessException {
    characteristics = manager.getCameraCharacteristics(id);
    parameters = new Camera2Parameters(characteristics);
    thread.start();
    handler = new Handler(thread.getLooper());

    // Filled on the camera thread while the constructing thread blocks in get.
    final Result<CameraDevice> opened = new Result<>();
    try {
      manager.openCamera(id, new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
          opened.set(camera, null);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
          // The device is closed before the error is reported, so a failed open doesn't leave it
          // held.
          camera.close();
          opened.set(null, "Camera " + id + " disconnected.");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
          camera.close();
          opened.set(null, "Camera " + id + " failed to open, error " + error + ".");
        }
      }, handler);
      // Throws RuntimeException when onDisconnected or onError answered first.
      device = opened.get();
    } catch (CameraAccessException | RuntimeException e) {
      // Stops the thread that was started above, then rethrows the same exception.
      thread.quitSafely();
      throw e;
    }
  }

  @Override
  public CameraInfo getCameraInfo() {
    // A camera whose facing is neither front nor back throws here.
    final CameraFacing facing = getPfCameraFacing(characteristics);
    if (facing == null) {
      throw new IllegalArgumentException("Only supports front and back camera.");
    }
    final Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    // A missing sensor orientation is reported as 0.
    return new CameraInfo(facing, orientation == null ? 0 : orientation);
  }

  @Override
  public Parameters getParameters() {
    // Returns a copy: edits the caller makes reach the camera only through setParameters. The
    // immutable supported lists are shared, not copied.
    return new Camera2Parameters(parameters);
  }

  /**
   * Only Camera2Parameters from getParameters are accepted. They take effect at the next
   * startPreview.
   */
  @Override
  public void setParameters(Parameters parameters) {
    // Stores a copy, so later edits to the caller's object have no effect. Any other Parameters
    // implementation fails the cast with ClassCastException.
    this.parameters = new Camera2Parameters((Camera2Parameters) parameters);
  }

  @Override
  public void setPreviewCallback(PreviewCallback previewCallback) {
    // Volatile because onImageAvailable reads it on the camera thread.
    this.previewCallback = previewCallback;
  }

  @Override
  public void setPreviewTexture(SurfaceTexture surfaceTexture) {
    this.surfaceTexture = surfaceTexture;
  }

  /**
   * Starts a capture session that repeats a preview request into the frame reader and, when set,
   * the preview texture.
   */
  @Override
  public void startPreview() {
    // The size is used as set, even a size that setPreviewSize never checked against the supported
    // list.
    final Size size = parameters.previewSize;
    // The reader holds at most two images; each one must be closed before it can hold another.
    imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2);
    imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);

    final List<Surface> surfaces = new ArrayList<>();
    surfaces.add(imageReader.getSurface());
    if (surfaceTexture != null) {
      // Sizes the texture's buffers like the reader, so both targets get frames of the same size.
      surfaceTexture.setDefaultBufferSize(size.width, size.height);
      previewSurface = new Surface(surfaceTexture);
      surfaces.add(previewSurface);
    }

    try {
      final Result<CameraCaptureSession> configured = new Result<>();
      device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
          configured.set(session, null);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
          configured.set(null, "Preview session failed to configure.");
        }
      }, handler);
      // Blocks until onConfigured or onConfigureFailed; a failure throws RuntimeException from
      // Result.get.
      session = configured.get();

      previewRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      for (Surface eachSurface : surfaces) {
        previewRequest.addTarget(eachSurface);
      }
      // The focus mode is read only here, which is why parameter changes wait for the next
      // startPreview.
      previewRequest.set(CaptureRequest.CONTROL_AF_MODE, parameters.focusMode);
      // No capture callback is passed; frames arrive through the reader's listener instead.
      session.setRepeatingRequest(previewRequest.build(), null, handler);
    } catch (CameraAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private void onImageAvailable(ImageReader reader) {
    // Returns the newest image and discards older ones, or null when none is ready.
    final Image image = reader.acquireLatestImage();
    if (image == null) {
      return;
    }
    try {
      // Read once into a local, so a stopPreview on another thread that clears the field between
      // the check and the call can't cause a null dereference.
      final PreviewCallback callback = previewCallback;
      if (callback != null) {
        // Hands this wrapper to the callback, as PfCamera1 does.
        callback.onPreviewFrame(Camera2ImageUtil.toNV21(image), this);
      }
    } finally {
      // Closing in finally returns the buffer even if the callback throws; otherwise the two-image
      // reader would stop delivering frames.
      image.close();
    }
  }

  @Override
  public void stopPreview() {
    // Cleared first, so frames still queued on the camera thread no longer reach the caller.
    previewCallback = null;
    if (session != null) {
      session.close();
      session = null;
    }
    if (imageReader != null) {
      // Closed on the camera thread, after any frame being converted there.
      handler.post(imageReader::close);
      // Nulled at once, so a second stopPreview or a release skips it while the posted close is
      // still pending.
      imageReader = null;
    }
    if (previewSurface != null) {
      previewSurface.release();
      previewSurface = null;
    }
  }

  /**
   * Triggers one auto-focus scan on the running preview; the callback gets whether the lens locked
   * in focus. Throws when the preview is not started, as Camera.autoFocus does.
   */
  @Override
  public void autoFocus(AutoFocusCallback autoFocusCallback) {
    Objects.requireNonNull(autoFocusCallback);
    if (session == null) {
      throw new IllegalStateException("autoFocus needs a started preview.");
    }

    // The START trigger is built into one request, then the shared builder is set back to IDLE and
    // built again. This leaves the builder at IDLE and gives the follow-up request used while the
    // scan runs.
    previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
    final CaptureRequest request = previewRequest.build();
    previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    final CaptureRequest idleRequest = previewRequest.build();
    try {
      session.capture(request, new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          final Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
          // While the result shows a scan, the idle request is captured again with this same
          // callback. For example: START, then ACTIVE_SCAN, then an idle capture, then
          // FOCUSED_LOCKED reports true. NOT_FOCUSED_LOCKED or a missing state reports false.
          if (state != null && (state == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN
              || state == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN)) {
            // The scan is still running; watches the next frame.
            try {
              session.capture(idleRequest, this, handler);
              return;
            } catch (CameraAccessException | IllegalStateException e) {
              // When the session closes during a scan, the exception is logged and control falls
              // through, reporting false because the last state was a scan.
              Log.w(TAG, "Auto-focus scan ended before the lens locked.", e);
            }
          }
          // Called on the camera thread, with this wrapper, as for preview frames.
          autoFocusCallback.onAutoFocus(state != null && state == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED, PfCamera2.this);
        }
      }, handler);
    } catch (CameraAccessException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void release() {
    // The preview is stopped before the device closes. quitSafely then lets the posted imageReader
    // close run before the thread ends.
    stopPreview();
    device.close();
    thread.quitSafely();
  }

  /**
   * One answer from a device callback, which the calling thread waits for.
   */
  private static final class Result<T> {
    /**
     * Counted down once by set; get returns only after that.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;
    private String error;

    void set(T value, String error) {
      this.value = value;
      this.error = error;
      latch.countDown();
    }

    T get() {
      try {
        // Waits with no timeout, and returns at once if set already ran.
        latch.await();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before throwing, so callers can still see the interrupt.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
      if (error != null) {
        // The error wins over the value: it is logged and thrown.
        Log.e(TAG, error);
        throw new RuntimeException(error);
      }
      return value;
    }
  }

  static final class Camera2Parameters implements PfCamera.Parameters {
    private final List<Size> supportedPreviewSizes;
    private final List<Integer> supportedFocusModes;
    private Size previewSize;
    private int focusMode;

    private Camera2Parameters(CameraCharacteristics characteristics) {
      // A missing stream configuration map throws NullPointerException in requireNonNull.
      final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      final ImmutableList.Builder<Size> sizes = ImmutableList.builder();
      for (android.util.Size size : Objects.requireNonNull(map).getOutputSizes(ImageFormat.YUV_420_888)) {
        sizes.add(new Size(size.getWidth(), size.getHeight()));
      }
      supportedPreviewSizes = sizes.build();
      // The first listed size is the fallback. With the sizes [1920x1080, 1280x720, 640x480], the
      // loop picks 1280x720; without 1280x720 it would stay 1920x1080. An empty list throws on
      // get(0).
      previewSize = supportedPreviewSizes.get(0);
      for (Size eachSize : supportedPreviewSizes) {
        if (eachSize.width == DEFAULT_PREVIEW_WIDTH && eachSize.height == DEFAULT_PREVIEW_HEIGHT) {
          previewSize = eachSize;
        }
      }

      final ImmutableList.Builder<Integer> modes = ImmutableList.builder();
      final int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
      // A camera that lists no auto-focus modes is treated as having only OFF, which
      // FOCUS_MODE_MAPPING names "fixed".
      for (int eachMode : afModes == null ? new int[]{CameraMetadata.CONTROL_AF_MODE_OFF} : afModes) {
        modes.add(eachMode);
      }
      supportedFocusModes = modes.build();
      // The first listed mode is the default.
      focusMode = supportedFocusModes.get(0);
    }

    private Camera2Parameters(Camera2Parameters other) {
      supportedPreviewSizes = other.supportedPreviewSizes;
      supportedFocusModes = other.supportedFocusModes;
      previewSize = other.previewSize;
      focusMode = other.focusMode;
    }

    @Override
    public List<Size> getSupportedPreviewSizes() {
      return supportedPreviewSizes;
    }

    @Override
    public Size getPreviewSize() {
      return previewSize;
    }

    @Override
    public void setPreviewSize(int width, int height) {
      // Not checked against getSupportedPreviewSizes; startPreview uses the size as given.
      previewSize = new Size(width, height);
    }

    @Override
    public List<String> getSupportedFocusModes() {
      final ImmutableList.Builder<String> builder = ImmutableList.builder();
      for (Integer eachMode : supportedFocusModes) {
        final String mapped = FOCUS_MODE_MAPPING.get(eachMode);
        // Modes with no entry in FOCUS_MODE_MAPPING are left out of the names.
        if (mapped != null) {
          builder.add(mapped);
        }
      }
      return builder.build();
    }

    @Override
    public String getFocusMode() {
      // Returns null when the current mode has no mapped name.
      return FOCUS_MODE_MAPPING.get(focusMode);
    }

    @Override
    public void setFocusMode(String value) {
      // Finds the Camera2 mode by mapped name. An unknown name leaves the mode unchanged, and a
      // null value throws.
      for (Map.Entry<Integer, String> entry : FOCUS_MODE_MAPPING.entrySet()) {
        if (value.equals(entry.getValue())) {
          focusMode = entry.getKey();
          break;
        }
      }
    }
  }
}
