package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.renvivel.common.PfCommons;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.core.LivePreviewHelper;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.makeupcam.camera.GPUImageFilterBuilder;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The live makeup camera: the app opens the device camera, tells this of it (onCameraOpened) and
 * hands it each preview frame (sendCameraBuffer); the effects that a {@link VtoApplier} applies
 * go on the frames shown in the {@link CameraView}. It follows the lifecycle of the screen that
 * shows it, and takes pictures of the preview.
 */
public final class MakeupCam implements ApplierTarget {
    private static final String TAG = "MakeupCam";
    private static final int DEFAULT_CAMERA_WIDTH = 1280;
    private static final int DEFAULT_CAMERA_HEIGHT = 720;

    final CameraView cameraView;
    final BaseVenus venus = new BaseVenus();
    final GPUImageRenderer renderer = new GPUImageRenderer();
    final Camera camera;
    final LivePreviewHelper previewHelper = new LivePreviewHelper();
    /**
     * The appliers' running tasks, disposed at release.
     */
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    private final FrameThread frameThread = new FrameThread();
    volatile FrameProcessingThread.Frame lastFrame;
    volatile float comparisonPosition = 1f;
    /**
     * The applier made on this camera (VtoApplier.create), which applies its effects.
     */
    volatile VtoApplier.MakeupCamApplier applier;
    private volatile boolean released;

    private MakeupCam(CameraView cameraView) {
        this.cameraView = cameraView;
        final AccessoryCamWrapper accessoryCam = ModuleConfig.SUPPORT_ACCESSORY ? new AccessoryCamWrapper(venus, 0) : null;
        camera = new Camera(venus, renderer, GPUImageFilterBuilder.createFilter(DEFAULT_CAMERA_WIDTH, DEFAULT_CAMERA_HEIGHT), accessoryCam);
    }

    /**
     * Builds the camera off the main thread; the callback is called on the main thread. Needs an
     * initialized SDK.
     */
    public static void create(CameraView cameraView, CreateCallback createCallback) {
        Objects.requireNonNull(cameraView, "cameraView can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        final CreateCallback callback = Proxies.dispatchUncaughtException(CreateCallback.class, createCallback);
        Single.fromCallable(() -> {
            PerfectLib.assertInitialized();
            return new MakeupCam(cameraView);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(callback::onSuccess, callback::onFailure));
    }

    public void onCreated() {
        Log.d(TAG, "[onCreated]");
    }

    public void onStarted() {
        Log.d(TAG, "[onStarted]");
    }

    public void onResumed() {
        Log.d(TAG, "[onResumed]");
        previewHelper.onResume();
    }

    public void onPaused() {
        Log.d(TAG, "[onPaused]");
        previewHelper.onPause();
    }

    public void onStopped() {
        Log.d(TAG, "[onStopped]");
    }

    public void onDestroyed() {
        Log.d(TAG, "[onDestroyed]");
    }

    /**
     * Called on the camera's thread before its preview starts, with the preview size.
     */
    public void onCameraOpened(boolean isFrontCamera, int cameraOrientation, int width, int height) {
        Log.d(TAG, "[onCameraOpened] isFrontCamera=" + isFrontCamera + ", orientation=" + cameraOrientation + ", size=" + width + "x" + height);
        previewHelper.onCameraOpened(isFrontCamera, cameraOrientation, width, height);
        previewHelper.applyOnPreview();
    }

    /**
     * Queues the frame for the frame thread. A frame that comes while another still waits takes
     * its place.
     */
    public void sendCameraBuffer(CameraFrame cameraFrame) {
        if (released) {
            return;
        }
        frameThread.sendNewFrame(toFrame(cameraFrame));
    }

    /** The frame thread's frame of a camera frame, stamped now. */
    static FrameProcessingThread.Frame toFrame(CameraFrame cameraFrame) {
        final FrameProcessingThread.Frame frame = new FrameProcessingThread.Frame();
        frame.data = cameraFrame.data;
        frame.width = cameraFrame.width;
        frame.height = cameraFrame.height;
        frame.needToResetTracking = cameraFrame.isFirstFrame;
        frame.frameOrientation = cameraFrame.frameOrientation;
        frame.timestamp = System.nanoTime();
        return frame;
    }

    /**
     * The faces that the engine tracks in the last frame, at most maxFaceCount of them; null before
     * the first frame. The engine's stand-in tracks no face, so it reports none.
     */
    public FrameInfo getCurrentFrameInfo(int maxFaceCount) {
        return lastFrame != null ? new FrameInfo(Collections.emptyList()) : null;
    }

    /**
     * Shows the original preview beside the one with effects, split at the comparison position.
     */
    public void enableComparison(boolean enable) {
        venus.enableComparison = enable;
    }

    /**
     * Where the preview is split when comparison is on, from 0 (left edge) to 1 (right edge).
     */
    public void setComparisonPosition(float position) {
        if (position < 0f || position > 1f) {
            throw new IllegalArgumentException("position must be in [0, 1]. position=" + position);
        }
        comparisonPosition = position;
    }

    /**
     * Takes the last preview frame as a picture, turned upright by the camera's orientation and,
     * for the front camera when asked, mirrored. The callback is called on the main thread; the
     * original picture is null unless needOriginal.
     */
    public void takePicture(boolean isFrontCamera, boolean flipForFrontCamera, boolean continueCapture, boolean needOriginal, PictureCallback pictureCallback) {
        Objects.requireNonNull(pictureCallback, "pictureCallback can't be null");
        final PictureCallback callback = Proxies.dispatchUncaughtException(PictureCallback.class, pictureCallback);
        final FrameProcessingThread.Frame frame = lastFrame;
        if (frame == null) {
            PfCommons.post(() -> callback.onFailure(new IllegalStateException("No camera frame yet.")));
            return;
        }
        final int orientation = frame.frameOrientation >= 0 ? frame.frameOrientation : previewHelper.getCameraOrientation();
        frameThread.post(() -> {
            final Bitmap original;
            try {
                original = toPicture(frame, orientation, isFrontCamera && flipForFrontCamera);
            } catch (Throwable t) {
                PfCommons.post(() -> callback.onFailure(t));
                return;
            }
            // The GPU renderer draws the effects; its stand-in draws none, so the picture is the frame.
            final Bitmap result = original.copy(Bitmap.Config.ARGB_8888, false);
            if (!continueCapture) {
                lastFrame = null;
            }
            PfCommons.post(() -> callback.onPictureTaken(needOriginal ? original : null, result));
        });
    }

    /**
     * Stops the frame thread and the makeup controller; the callback is then posted to the main
     * thread. The camera takes no frame after this.
     */
    public void release(Runnable callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        released = true;
        taskDisposables.dispose();
        frameThread.post(() -> {
            camera.getLiveMakeupCtrl().release();
            lastFrame = null;
            frameThread.quit();
            PfCommons.post(callback);
        });
    }

    void setApplier(VtoApplier.MakeupCamApplier applier) {
        this.applier = applier;
    }

    /**
     * This build has no video streaming, so there is no video source.
     */
    Object getVideoCaptureSource() {
        return null;
    }

    /**
     * The NV21 frame as an ARGB bitmap, turned clockwise by orientation degrees and mirrored when
     * asked.
     */
    static Bitmap toPicture(FrameProcessingThread.Frame frame, int orientation, boolean mirror) {
        final int width = frame.width;
        final int height = frame.height;
        final boolean swap = orientation == 90 || orientation == 270;
        final int outWidth = swap ? height : width;
        final int outHeight = swap ? width : height;
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int luma = frame.data[y * width + x] & 0xff;
                final int uv = width * height + (y >> 1) * width + (x & ~1);
                final int v = (frame.data[uv] & 0xff) - 128;
                final int u = (frame.data[uv + 1] & 0xff) - 128;
                final int red = clamp(luma + 1.402f * v);
                final int green = clamp(luma - 0.344f * u - 0.714f * v);
                final int blue = clamp(luma + 1.772f * u);
                int outX;
                int outY;
                switch (orientation) {
                    case 90: outX = height - 1 - y; outY = x; break;
                    case 180: outX = width - 1 - x; outY = height - 1 - y; break;
                    case 270: outX = y; outY = width - 1 - x; break;
                    default: outX = x; outY = y; break;
                }
                if (mirror) {
                    outX = outWidth - 1 - outX;
                }
                pixels[outY * outWidth + outX] = Color.rgb(red, green, blue);
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * The makeup pipeline of this camera; its GL work runs on the frame thread.
     */
    final class Camera extends com.renvivel.perfectlib.makeupcam.camera.MakeupCam {
        Camera(BaseVenus venus, GPUImageRenderer renderer, com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter filter, AccessoryCamWrapper accessoryCam) {
            super(venus, renderer, filter, PerfectLib.effectParams, true, accessoryCam);
        }

        @Override
        public void runOnGLThread(Runnable task) {
            frameThread.post(task);
        }
    }

    /**
     * Takes the frames in turn and keeps the last one for pictures.
     */
    private final class FrameThread extends FrameProcessingThread {
        FrameThread() {
            super("MakeupCamFrame");
        }

        @Override
        protected void processing(Frame frame) {
            lastFrame = frame;
        }
    }

    /**
     * What the engine found in a frame: the rectangles of the faces, in frame pixels.
     */
    public static final class FrameInfo {
        private final List<Rect> faceRects;

        FrameInfo(List<Rect> faceRects) {
            this.faceRects = Collections.unmodifiableList(faceRects);
        }

        public List<Rect> getFaceRects() {
            return faceRects;
        }
    }

    public interface CreateCallback {
        void onSuccess(MakeupCam makeupCam);

        void onFailure(Throwable throwable);
    }

    public interface PictureCallback {
        void onPictureTaken(Bitmap originalPicture, Bitmap resultPicture);

        void onFailure(Throwable throwable);
    }
}
