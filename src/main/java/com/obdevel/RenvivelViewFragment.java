/*
 * Hosts a live front-camera preview that feeds frames to MakeupCam for virtual try-on, and exposes
 * calls to apply or clear effects, toggle comparison, take and share a photo, and release
 * everything. MakeupCam and VtoApplier must be set through the setters before onActivityCreated.
 * At that point Instances copies them, along with views from the inflated layout, and starts a
 * dedicated camera HandlerThread. Fragment lifecycle callbacks are forwarded to MakeupCam through
 * Instances. Camera open, stop and preview are posted as messages to CameraHandler, so they run in
 * order on the camera thread. CameraHandler installs CameraPreviewCallback, which wraps each
 * preview buffer in a CameraFrame for MakeupCam, while Instances keeps the volatile state shared
 * by the UI and camera threads.
 */
package com.obdevel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvivel.perfectlib.CameraFrame;
import com.renvivel.perfectlib.CameraView;
import com.renvivel.perfectlib.EffectConfig;
import com.renvivel.perfectlib.EffectId;
import com.renvivel.perfectlib.MakeupCam;
import com.renvivel.perfectlib.ProductId;
import com.renvivel.perfectlib.VtoApplier;
import com.renvivel.perfectlib.VtoSetting;
import com.obdevel.pfcamera.CameraFacing;
import com.obdevel.pfcamera.PfCamera;
import com.obdevel.pfcamera.PfCamera2;
import com.obdevel.pfcamera.SaveImageUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RenvivelViewFragment extends Fragment {
    public static final String REACT_CLASS = "RenvivelViewFragment";
    public static final String TAG = "RenvivelViewFragment";

    FragmentActivity activity;
    /**
     * Set through setMakeupCam before onActivityCreated, which calls onCreated on it and copies it
     * into Instances; if it is null there, that call throws a NullPointerException.
     */
    MakeupCam makeupCam;
    boolean compareIndicator;
    GLTextureViewRenderer renderer;
    Context context;
    /**
     * Instances copies this reference once, so a setApplier call after onActivityCreated does not
     * change what applyEffect and cleanEffects use.
     */
    VtoApplier applier;
    Instances instances;
    View rootView;
    WeakReference<ViewGroup> layoutRef;

    public void setMakeupCam(MakeupCam makeupCam) {
      this.makeupCam = makeupCam;
    }

    public void setApplier(VtoApplier applier) {
      this.applier = applier;
    }

    /**
     * Uses this field directly rather than the copy in Instances, so it works whenever a MakeupCam
     * has been set, even before onActivityCreated; with none set the call does nothing.
     */
    public void setCompareIndicator(boolean compareIndicator) {
      if (this.makeupCam != null) {
        Log.d(TAG, "[setCompareIndicator]: " + compareIndicator);
        makeupCam.enableComparison(compareIndicator);
        if (compareIndicator) {
          makeupCam.setComparisonPosition(0.5f);
          
        } else {
          makeupCam.setComparisonPosition(1f);
        }
      }
       
    }
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        context = getContext();
        // With attachToRoot false, cameraContainer only supplies layout parameters and the
        // inflated view is not added to it; the Instances constructor below looks up faceRectView
        // and cameraSurfaceView inside this view.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.makeup_cam, (ViewGroup) activity.findViewById(R.id.cameraContainer), false);

        // Must come after context and rootView are assigned, because the constructor reads both
        // and also starts the camera thread that every later lifecycle method posts to.
        instances = new Instances(this);
        makeupCam.onCreated();
    }

    @Override
    public void onStart() {
        super.onStart();
        instances.onStarted();
    }

    @Override
    public void onResume() {
        super.onResume();
        instances.onResumed();
        // Both messages go onto the same camera looper, so START_PREVIEW is handled only after
        // START_CAMERA finishes; if opening failed, the camera stays null and startPreview does
        // nothing.
        instances.cameraHandler.sendEmptyMessage(CameraHandler.START_CAMERA);
        instances.cameraHandler.sendEmptyMessage(CameraHandler.START_PREVIEW);
    }

    @Override
    public void onPause() {
        // Only queued, not awaited, so MakeupCam.onPaused below may run before the camera thread
        // has actually stopped the camera.
        instances.cameraHandler.sendEmptyMessage(CameraHandler.STOP_CAMERA);

        instances.onPaused();
        super.onPause();
    }

    @Override
    public void onStop() {
        instances.onStopped();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Tells MakeupCam it is destroyed, then quits the camera looper, ending the camera thread
        // that Instances started.
        instances.destroy();
        super.onDestroy();
    }

    /**
     * A null productGuid or skuGuid is simply left unset on the builder. The outcome reaches only
     * the log, never the caller, and the call needs onActivityCreated to have run, because it goes
     * through instances.applier.
     */
    public void applyEffect(String productGuid, String skuGuid) {
      VtoSetting.Builder builder = VtoSetting.builder();
      if (productGuid != null) {
        builder.setProductGuid(productGuid);
      }

      if (skuGuid != null){
        builder.setSkuGuid(skuGuid);
      }

      final VtoSetting vtoSetting = builder.build();
      instances.applier.apply(
        Collections.singletonList(vtoSetting),
        EffectConfig.DEFAULT,
        new VtoApplier.ApplyCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Log.d(TAG, "[apply] onSuccess vtoSetting=" + vtoSetting);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "[apply] onFailure vtoSetting=" + vtoSetting, throwable);
            }

            public void applyProgress(double progress) {
            }
        });
    }

    /**
     * Like applyEffect, it reports success or failure only to the log and needs Instances to
     * exist.
     */
    public void cleanEffects() {
      instances.applier.clearAllEffects(new VtoApplier.ApplyCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Log.d(TAG, "[clearAllEffects] onSuccess");
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "[clearAllEffects] onFailure", throwable);
            }

            public void applyProgress(double progress) {
            }
        });
    }

    public void takePhoto() {
        Log.d(TAG, "takePicture");
        // Of the two bitmaps returned, only resultPicture is saved and shared; originalPicture is
        // only logged.
        instances.makeupCam.takePicture(true, true, true, true, new MakeupCam.PictureCallback() {
            @Override
            public void onPictureTaken(Bitmap originalPicture, Bitmap resultPicture) {
                Log.d(TAG, "onSuccess takePicture originalPicture=" + originalPicture + ", resultPicture=" + resultPicture);
                new SavePhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resultPicture);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "onFailure takePicture", throwable);
            }

            // success is the AND of every individual save, while files collects only the saves
            // that succeeded.
            class SavePhotoResult {
                boolean success;
                final List<File> files = new ArrayList<>();
            }
    
            // Compression runs in doInBackground on the thread-pool executor, off the main thread;
            // onPostExecute then shows the toast and starts sharing on the main thread.
            class SavePhotoTask extends AsyncTask<Bitmap, Void, SavePhotoResult> {
                @Override
                protected SavePhotoResult doInBackground(Bitmap... bitmaps) {
                    Log.d(TAG, "doInBackground");
                    SavePhotoResult result = new SavePhotoResult();
                    // Starts true so the AND below can only clear it. For example, with two
                    // bitmaps where the first saves and the second fails, files holds one entry
                    // and success ends false.
                    result.success = true;
                    for (Bitmap eachBitmap : bitmaps) {
                        final File file = SaveImageUtility.getDefaultDestFile("jpg");
                        final boolean success = SaveImageUtility.compressBitmap(context, eachBitmap, file);
                        if (success) {
                            result.files.add(file);
                        }
                        result.success &= success;
                    }
                    return result;
                }
    
                @Override
                protected void onPostExecute(SavePhotoResult result) {
                    Log.d(TAG, "onPostExecute");
                    // execute is given exactly one bitmap, so success here means files holds that
                    // single saved file, which the next lines share.
                    if (result.success) {
                        // show toast
                        Toast.makeText(context, "Photos saved.", Toast.LENGTH_SHORT).show();
                        // share activity
                        File shareFile = result.files.get(result.files.size() - 1);
                        // FileProvider resolves the authority "<package name>.provider", which
                        // must match a provider declared in the app manifest whose paths cover
                        // shareFile, or getUriForFile throws.
                        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", shareFile);
                        
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg"); 
                        shareIntent.putExtra(Intent.EXTRA_STREAM, (Uri) contentUri);
      
                        Intent chooserIntent = Intent.createChooser(shareIntent, "Share File");
      
                        // Every package that resolves the chooser intent is granted both read and
                        // write access to the content URI.
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
      
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        }
                        getActivity().startActivity(chooserIntent);
                     
                    } else {
                        // show toast
                        Toast.makeText(context, "Photos saving failed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Stops the camera and releases MakeupCam; callback runs only after MakeupCam reports that it
     * has been released.
     */
    public void release(Runnable callback) {
      instances.release(callback);
    }
    /**
     * Bundles the references copied from the fragment when it is created, the camera thread and
     * its handler, plus volatile settings read by CameraHandler and CameraPreviewCallback on the
     * camera thread.
     */
    private static final class Instances {
        /**
         * getLooper blocks until the new thread has prepared its looper, so the returned looper is
         * ready for a Handler. Each Instances starts its own thread, which destroy quits.
         */
        private static Looper createLooper() {
            final HandlerThread cameraHandlerThread = new HandlerThread("CameraHandlerThread");
            cameraHandlerThread.start();
            return cameraHandlerThread.getLooper();
        }

        private RenvivelViewFragment fragment;
        final Context applicationContext;
        final FaceRectView faceRectView;
        final CameraView cameraSurfaceView;
        final MakeupCam makeupCam;
        final VtoApplier applier;
        GLTextureViewRenderer renderer;
        /**
         * These three are read by startCamera only when useCustomHardwareOrientation is true;
         * otherwise facing and orientation come from the opened camera's info.
         */
        volatile boolean isFrontCamera;
        volatile boolean useCustomHardwareOrientation;
        volatile int cameraHardwareOrientation;
        /**
         * Any value of 0 or more is applied to every CameraFrame. The default of -1 leaves each
         * frame's orientation as CameraFrame sets it.
         */
        volatile int cameraFrameOrientation = -1;
        private final Looper cameraLooper;
        final CameraHandler cameraHandler;

        Instances(RenvivelViewFragment fragment) {
            this.fragment = fragment;
            this.applicationContext = fragment.context;
            this.faceRectView = fragment.rootView.findViewById(R.id.faceRectView);
            this.cameraSurfaceView = fragment.rootView.findViewById(R.id.cameraSurfaceView);
            this.makeupCam = fragment.makeupCam;
            this.applier = fragment.applier;
            this.renderer = fragment.renderer;
            cameraLooper = createLooper();
            cameraHandler = new CameraHandler(this, cameraLooper);
        }

        void onStarted() {
            makeupCam.onStarted();
        }

        void onResumed() {
            makeupCam.onResumed();
        }

        void onPaused() {
            makeupCam.onPaused();
        }

        void onStopped() {
            makeupCam.onStopped();
        }

        /**
         * MakeupCam is notified first, then the camera looper quits, so the thread stops after the
         * message it is currently handling.
         */
        void destroy() {
            makeupCam.onDestroyed();
            cameraLooper.quit();
        }

        /**
         * Issues two independent asynchronous queries whose results go only to the log.
         */
        void logAppliedEffectIds() {
            // examine current applied VtoSettings.
            applier.getEffectIds(new VtoApplier.EffectIdCallback() {
                @Override
                public void onSuccess(List<EffectId> effectIds) {
                    Log.d(TAG, "Current effect IDs=" + Arrays.toString(effectIds.toArray()));
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "getEffectIds failed. throwable=" + throwable);
                }
            });

            applier.getProductIds(new VtoApplier.ProductIdCallback() {
                @Override
                public void onSuccess(List<ProductId> productIds) {
                    Log.d(TAG, "Current product IDs=" + Arrays.toString(productIds.toArray()));
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "getProductIds failed. throwable=" + throwable);
                }
            });
        }

        /**
         * Must not be called on the camera thread: the spin loop waits for STOP_CAMERA to be
         * handled there, so on that thread it would never return. If no camera is open, camera is
         * already null and the loop exits at once. camera is volatile, so this thread sees
         * stopCamera's write.
         */
        void release(Runnable callback) {
            cameraHandler.sendEmptyMessage(CameraHandler.STOP_CAMERA);
            // wait until the camera thread has released the camera
            while (cameraHandler.camera != null) {} 
            // Runs only after stopCamera has cleared the preview callback and released the camera,
            // so MakeupCam is released once frames have stopped arriving from this camera.
            makeupCam.release(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "makeupCam instance released");
                    callback.run();
                }
            });
        }
    }

    /**
     * Every method runs on the camera looper thread, which makes open, stop, restart and
     * frame-info polling strictly sequential. camera is volatile because Instances.release polls
     * it from another thread.
     */
    private static final class CameraHandler extends Handler {
        private final Instances instances;
        private volatile PfCamera camera;
        volatile boolean isFrontCamera;
        volatile int cameraOrientation;
        private SurfaceTexture surfaceTexture;
        volatile int previewWidth;
        volatile int previewHeight;
        private final PfCamera.AutoFocusCallback autoFocusCallback = (success, camera) -> Log.d(TAG, "[Camera.AutoFocusCallback] success=" + success);

        CameraHandler(Instances instances, Looper looper) {
            super(looper);
            this.instances = instances;
        }

        static final int START_CAMERA = 1;
        static final int STOP_CAMERA = 2;
        static final int START_PREVIEW = 3;
        static final int RESTART_CAMERA = 4;
        static final int ENABLE_FRAME_INFO = 7;
        static final int DISABLE_FRAME_INFO = 8;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_CAMERA:
                    startCamera();
                    break;
                case STOP_CAMERA:
                    stopCamera();
                    break;
                case START_PREVIEW:
                    startPreview();
                    break;
                case RESTART_CAMERA:
                    restartCamera();
                    break;
                // The polling loop is restarted at once only if a camera is open; otherwise
                // startPreview starts it later. Removing callbacks first keeps two copies of the
                // loop from reposting themselves.
                case ENABLE_FRAME_INFO:
                    isFrameInfoEnabled = true;
                    if (camera != null) {
                        removeCallbacks(getFrameInfoRunnable);
                        getFrameInfoRunnable.run();
                    }
                    break;
                case DISABLE_FRAME_INFO:
                    // Stops the polling loop and clears the overlay by passing a zero size and
                    // null info.
                    isFrameInfoEnabled = false;
                    removeCallbacks(getFrameInfoRunnable);
                    instances.faceRectView.setFrameInfo(0, 0, null);
                    break;
            }
        }

        /**
         * Opens the front camera. On any throwable it releases a partly opened camera and leaves
         * camera null, so a following startPreview does nothing.
         */
        private void startCamera() {
            Log.d(TAG, "[startCamera]");
            try {
                camera = PfCamera2.open(instances.applicationContext, CameraFacing.FRONT);
                if (camera != null) {
                    camera.setPreviewCallback(new CameraPreviewCallback(instances, camera));
                    // The texture is kept in a field until stopCamera clears it; preview data
                    // reaches MakeupCam through the callback set just above.
                    surfaceTexture = new SurfaceTexture(10);
                    camera.setPreviewTexture(surfaceTexture);
                    // The camera's current preview size is reused both for the renderer and for
                    // MakeupCam, and previewWidth and previewHeight feed the frame-info overlay.
                    PfCamera.Size optimalSize = camera.getParameters().getPreviewSize();
                    previewWidth = optimalSize.width;
                    previewHeight = optimalSize.height;

                    if (instances.useCustomHardwareOrientation) {
                        if (instances.renderer != null) {
                            // Width and height are passed swapped relative to the camera, so a
                            // 1280x720 preview gives a content size of 720x1280.
                            instances.renderer.setContentSize(optimalSize.height, optimalSize.width);
                        }

                        // In this branch, facing and orientation come from the Instances fields,
                        // even though the front camera was requested above.
                        instances.makeupCam.onCameraOpened(instances.isFrontCamera, instances.cameraHardwareOrientation, optimalSize.width, optimalSize.height);
                    } else {
                        PfCamera.CameraInfo info = camera.getCameraInfo();

                        if (instances.renderer != null) {
                            instances.renderer.setContentSize(optimalSize.height, optimalSize.width);
                        }

                        // Stored in handler fields so the values MakeupCam received stay readable
                        // after the camera opens.
                        isFrontCamera = info.facing == CameraFacing.FRONT;
                        cameraOrientation = info.orientation;

                        instances.makeupCam.onCameraOpened(isFrontCamera, cameraOrientation, optimalSize.width, optimalSize.height);
                    }

                    tryToSetAutoFocus(camera);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "[startCamera] with error.", throwable);
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
        }

        /**
         * Applies the requested size only if it exactly matches a supported entry; otherwise the
         * parameters are left unchanged and the current size is logged. For example, if 1280x720
         * is in the list it is set, while 1000x700 with no exact match leaves the size as it was.
         */
        private static void tryToSetPreviewSize(PfCamera camera, int width, int height) {
            final PfCamera.Parameters parameters = camera.getParameters();

            boolean isSupported = false;
            for (PfCamera.Size eachSize : parameters.getSupportedPreviewSizes()) {
                if (width == eachSize.width && height == eachSize.height) {
                    isSupported = true;
                    break;
                }
            }

            if (isSupported) {
                parameters.setPreviewSize(width, height);
                camera.setParameters(parameters);
                Log.d(TAG, "Camera preview size, width=" + width + ", height=" + height);
            } else {
                PfCamera.Size preferSize = parameters.getPreviewSize();
                Log.d(TAG, "Camera preview size, width=" + preferSize.width + ", height=" + preferSize.height);
            }
        }

        /**
         * Prefers "auto" over "continuous-picture". The parameters are written back even when
         * neither mode is supported, in which case the focus mode is left unchanged.
         */
        private static void tryToSetAutoFocus(PfCamera camera) {
            final PfCamera.Parameters parameters = camera.getParameters();
            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains("auto")) {
                parameters.setFocusMode("auto");
                Log.d("[tryToSetAutoFocus]", "set focus mode: Camera.Parameters.FOCUS_MODE_AUTO");
            } else if (focusModes.contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
                Log.d("[tryToSetAutoFocus]", "set focus mode: Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE");
            } else {
                Log.d("[tryToSetAutoFocus]", "not supported.");
            }
            camera.setParameters(parameters);
        }

        /**
         * Stops the preview, detaches the texture and clears the preview callback before
         * releasing, so no frame arrives after release. Setting camera to null last is what ends
         * the wait loop in Instances.release. With no camera open, it only cancels frame-info
         * polling.
         */
        private void stopCamera() {
            Log.d(TAG, "[stopCamera]");
            if (camera != null) {
                camera.stopPreview();
                surfaceTexture = null;
                try {
                  camera.setPreviewTexture(null);
                } catch (Exception e) {
                  Log.e(TAG, "setPreviewTexture", e);
                }
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            removeCallbacks(getFrameInfoRunnable);
        }

        /**
         * If start or autofocus throws, the camera is restarted once. The isRestarting flag stops
         * a failure inside that restart's own startPreview from restarting again: the second
         * failure is just logged, and the finally block clears the flag for later calls.
         */
        private void startPreview() {
            Log.d(TAG, "[startPreview]");
            if (camera != null) {
                try {
                    camera.startPreview();
                    Log.d(TAG, "[startPreview] start preview done");
                    camera.autoFocus(autoFocusCallback);
                    Log.d(TAG, "[startPreview] auto focus done");
                } catch (Throwable throwable) {
                    Log.e(TAG, "[startPreview]", throwable);
                    if (!isRestarting) {
                        isRestarting = true;
                        try {
                            restartCamera();
                        } finally {
                            isRestarting = false;
                        }
                    }
                    return;
                }
                // Frame-info polling begins only after a successful start, never after a failure
                // path, which returns above.
                if (isFrameInfoEnabled) {
                    getFrameInfoRunnable.run();
                }
            }
        }

        /**
         * Runs the three steps directly on the current thread instead of posting messages, so they
         * complete before anything else queued on the handler.
         */
        private void restartCamera(){
            Log.d(TAG, "[restartCamera]");
            stopCamera();
            startCamera();
            startPreview();
        }

        /**
         * Pushes the preview size and the latest frame info to the overlay, then reposts itself on
         * this handler every 33 ms, about 30 times a second, until removeCallbacks cancels it.
         */
        private final Runnable getFrameInfoRunnable = new Runnable() {
            @Override
            public void run() {
                instances.faceRectView.setFrameInfo(previewWidth, previewHeight, instances.makeupCam.getCurrentFrameInfo(1));
                postDelayed(this, 33);
            }
        };
        /**
         * Starts true, so polling begins with the first successful preview unless
         * DISABLE_FRAME_INFO arrives first; it is read and written only on the camera thread.
         */
        private boolean isFrameInfoEnabled = true;
        private boolean isRestarting;
    }

    /**
     * Captures the preview size when constructed, and startCamera creates a new instance for each
     * opened camera, so the size and the first-frame flag reset with every open.
     */
    private static final class CameraPreviewCallback implements PfCamera.PreviewCallback {
        private final Instances instances;
        private final int previewWidth;
        private final int previewHeight;

        /**
         * True only for the first non-null buffer delivered to this instance, which is the first
         * frame after a camera open.
         */
        private boolean isFirstFrame = true;

        CameraPreviewCallback(Instances instances, PfCamera camera) {
            this.instances = instances;
            PfCamera.Size optimalSize = camera.getParameters().getPreviewSize();
            previewWidth = optimalSize.width;
            previewHeight = optimalSize.height;
        }

        @Override
        public void onPreviewFrame(byte[] data, PfCamera camera) {
            // A null buffer is skipped without clearing isFirstFrame, so the next real buffer is
            // still marked as the first.
            if (data == null) {
                return;
            }
    
            CameraFrame cameraFrame = new CameraFrame(data, previewWidth, previewHeight, isFirstFrame);
            // The volatile field is read once into a local so the test and the value applied stay
            // consistent if another thread changes it in between.
            int cameraFrameOrientation = instances.cameraFrameOrientation;
            if (cameraFrameOrientation >= 0) {
                cameraFrame.setFrameOrientation(cameraFrameOrientation);
            }
            instances.makeupCam.sendCameraBuffer(cameraFrame);
            isFirstFrame = false;
        }
    }
}
