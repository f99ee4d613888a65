/*
 * Adapts the legacy android.hardware.Camera API to the PfCamera abstraction. open picks the first
 * camera whose facing matches the request, falling back to id 0, and the constructor opens that
 * camera at once. The other methods forward to that single Camera object, rewrapping callbacks so
 * listeners receive this wrapper rather than the platform camera. Settings are handed out as
 * Camera1Parameters around a platform Parameters object, and edits reach the device only when
 * passed back through setParameters.
 */
package expo.modules.mrperfectcorp.renvivel;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PfCamera1 extends PfCamera {
    @NonNull
    private static final String TAG = "PfCamera1";

    /**
     * Facing values missing from this table look up as null, so they never equal a requested
     * CameraFacing.
     */
    @NonNull
    private static final Map<Integer, CameraFacing> CAMERA_FACING_MAPPING_TABLE =
            ImmutableMap.<Integer, CameraFacing>builder()
                    .put(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraFacing.FRONT)
                    .put(Camera.CameraInfo.CAMERA_FACING_BACK, CameraFacing.BACK)
                    .build();

    /**
     * Maps platform focus-mode strings to the names this wrapper exposes. getSupportedFocusModes
     * reads it key to value, and setFocusMode searches it value to key.
     */
    @NonNull
    private static final Map<String, String> FOCUS_MODE_MAPPING =
            ImmutableMap.<String, String>builder()
                    .put(Camera.Parameters.FOCUS_MODE_AUTO, "auto")
                    .put(Camera.Parameters.FOCUS_MODE_INFINITY, "infinity")
                    .put(Camera.Parameters.FOCUS_MODE_MACRO, "macro")
                    .put(Camera.Parameters.FOCUS_MODE_FIXED, "fixed")
                    .put(Camera.Parameters.FOCUS_MODE_EDOF, "edof")
                    .put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, "continuous-video")
                    .put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, "continuous-picture")
                    .build();

    public static PfCamera1 open(@NonNull CameraFacing cameraFacing) {
        final int cameraId = getCameraIdImpl(cameraFacing);
        return new PfCamera1(cameraId);
    }

    private static int getCameraIdImpl(@NonNull CameraFacing cameraFacing) {
        final Pair<Camera.CameraInfo, Integer> cameraInfoPair = getCameraInfoPair(cameraFacing);
        if (cameraInfoPair != null) {
            return cameraInfoPair.second;
        } else {
            // When no camera has the requested facing, id 0 is used, so asking for FRONT on a
            // device with only a back camera opens the back camera instead of failing.
            return 0;
        }
    }

    @Nullable
    private static Pair<Camera.CameraInfo, Integer> getCameraInfoPair(@NonNull CameraFacing cameraFacing) {
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        final int cameraCount = Camera.getNumberOfCameras();
        // A device with no cameras throws here rather than returning null, so the id-0 fallback is
        // never used when there is nothing to open.
        if (cameraCount == 0) {
            throw new RuntimeException("No physical camera can be used.");
        }
        for (int cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex) {
            // The same CameraInfo instance is refilled on each pass; the returned pair holds it
            // filled for the matching index because the loop stops there.
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if (CAMERA_FACING_MAPPING_TABLE.get(cameraInfo.facing) == cameraFacing) {
                return new Pair<>(cameraInfo, cameraIndex);
            }
        }
        return null;
    }

    private final int cameraId;

    @NonNull
    private final Camera camera;

    private PfCamera1(int cameraId) {
        this.cameraId = cameraId;
        // A null result from Camera.open becomes a NullPointerException, so the camera field is
        // never null.
        this.camera = Objects.requireNonNull(Camera.open(cameraId));
    }

    @Override
    @NonNull
    public CameraInfo getCameraInfo() {
        // Facing and orientation are read fresh from the platform by the stored id on every call.
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        return new CameraInfo(
                getPfCameraFacing(cameraInfo.facing),
                cameraInfo.orientation
        );
    }

    @NonNull
    private static CameraFacing getPfCameraFacing(int cameraFacing) {
        switch (cameraFacing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                return CameraFacing.BACK;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                return CameraFacing.FRONT;
            default:
                // Facing values other than front and back end here with an exception.
                throw new IllegalArgumentException("Only supports front and back camera.");
        }
    }

    @NonNull
    @Override
    public Parameters getParameters() {
        // Each call wraps a new platform Parameters object, so changes made to it reach the camera
        // only after setParameters.
        return new Camera1Parameters(camera.getParameters());
    }

    @Override
    public void setParameters(@NonNull Parameters parameters) {
        // The cast accepts only objects made by getParameters in this class; any other Parameters
        // implementation throws ClassCastException.
        final Camera1Parameters camera1Parameters = (Camera1Parameters) parameters;
        camera.setParameters(camera1Parameters.parameters);
    }

    @Override
    public void setPreviewCallback(@Nullable PreviewCallback previewCallback) {
        if (previewCallback == null) {
            camera.setPreviewCallback(null);
        } else {
            // The platform camera argument is dropped and this wrapper is passed to the listener
            // instead.
            camera.setPreviewCallback((data, camera1) -> previewCallback.onPreviewFrame(data, this));
        }
    }

    @Override
    public void setPreviewTexture(@Nullable SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (Throwable error) {
            // A failure is logged and passed on, so the caller does not go on without a preview target.
            Log.e(TAG, "Error", error);
            throw new RuntimeException("Failed to set preview texture.", error);
        }
    }

    @Override
    public void startPreview() {
        camera.startPreview();
    }

    @Override
    public void stopPreview() {
        // The callback is detached before stopping, so a later startPreview delivers no frames
        // until setPreviewCallback is called again.
        camera.setPreviewCallback(null);
        camera.stopPreview();
    }

    @Override
    public void autoFocus(@NonNull AutoFocusCallback autoFocusCallback) {
        Objects.requireNonNull(autoFocusCallback);
        // The success flag is forwarded unchanged, with this wrapper in place of the platform
        // camera.
        camera.autoFocus(((success, camera1) -> autoFocusCallback.onAutoFocus(success, this)));
    }

    @Override
    public void release() {
        camera.release();
    }

    static final class Camera1Parameters implements Parameters {
        @NonNull
        final Camera.Parameters parameters;

        private Camera1Parameters(@NonNull Camera.Parameters parameters) {
            this.parameters = Objects.requireNonNull(parameters);
        }

        @NonNull
        @Override
        public List<Size> getSupportedPreviewSizes() {
            // Each platform size is copied in order, so a 1280x720 entry becomes Size(1280, 720)
            // at the same position.
            return FluentIterable.from(parameters.getSupportedPreviewSizes())
                    .transform(size -> new Size(size.width, size.height))
                    .toList();
        }

        @NonNull
        @Override
        public Size getPreviewSize() {
            final Camera.Size size = parameters.getPreviewSize();
            return new Size(size.width, size.height);
        }

        @Override
        public void setPreviewSize(int width, int height) {
            parameters.setPreviewSize(width, height);
        }

        @NonNull
        @Override
        public List<String> getSupportedFocusModes() {
            final ImmutableList.Builder<String> focusModesBuilder = ImmutableList.builder();
            for (String focusMode : parameters.getSupportedFocusModes()) {
                final String newFocusMode = FOCUS_MODE_MAPPING.get(focusMode);
                // Modes the table does not know look up as null and are skipped, so the list holds
                // only mapped names.
                if (!TextUtils.isEmpty(newFocusMode)) {
                    focusModesBuilder.add(newFocusMode);
                }
            }
            return focusModesBuilder.build();
        }

        @Nullable
        @Override
        public String getFocusMode() {
            // The platform value is returned as is, without passing through the mapping table.
            return parameters.getFocusMode();
        }

        @Override
        public void setFocusMode(@NonNull String focusMode) {
            // A name found among the table values sets its platform key, so "macro" sets
            // FOCUS_MODE_MACRO; a name not found leaves the focus mode unchanged and reports
            // nothing.
            for (Map.Entry<String, String> entry : FOCUS_MODE_MAPPING.entrySet()) {
                if (focusMode.equals(entry.getValue())) {
                    parameters.setFocusMode(entry.getKey());
                    break;
                }
            }
        }
    }
}
