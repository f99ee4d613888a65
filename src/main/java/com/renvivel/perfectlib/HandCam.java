package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.cyberlink.clgpuimage.hand.HandEngineCtrl;
import com.renvivel.common.PfCommons;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * The live hand camera: the app hands it each preview frame (sendCameraBuffer); the effects that
 * the hand appliers (nail, ring, watch, bracelet, jewelry) apply go on those frames through the
 * hand engine. It takes pictures of the preview.
 */
public final class HandCam implements HandApplierTarget {
    private static final String TAG = "HandCam";

    final CameraView cameraView;
    /**
     * The appliers' running tasks, disposed at release.
     */
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    final HandEngineCtrl handEngineCtrl = new HandEngineCtrl(this::currentPicture);
    /**
     * Called after each picture; the applier created last sets it.
     */
    volatile Runnable onPictureTakenListener;
    private final FrameThread frameThread = new FrameThread();
    volatile FrameProcessingThread.Frame lastFrame;
    private volatile boolean released;

    private HandCam(CameraView cameraView) {
        this.cameraView = cameraView;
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
            return new HandCam(cameraView);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(callback::onSuccess, callback::onFailure));
    }

    /**
     * Queues the frame for the frame thread. A frame that comes while another still waits takes
     * its place.
     */
    public void sendCameraBuffer(CameraFrame cameraFrame) {
        if (released) {
            return;
        }
        frameThread.sendNewFrame(MakeupCam.toFrame(cameraFrame));
    }

    /**
     * Takes what the preview shows as a picture; the callback is called on the main thread, then
     * the applier that listens logs the effects captured.
     */
    public void takePicture(PictureCallback pictureCallback) {
        Objects.requireNonNull(pictureCallback, "pictureCallback can't be null");
        final PictureCallback callback = Proxies.dispatchUncaughtException(PictureCallback.class, pictureCallback);
        frameThread.post(() -> {
            final Bitmap picture = currentPicture();
            if (picture == null) {
                PfCommons.post(() -> callback.onFailure(new IllegalStateException("No camera frame yet.")));
                return;
            }
            final Runnable listener = onPictureTakenListener;
            if (listener != null) {
                listener.run();
            }
            PfCommons.post(() -> callback.onPictureTaken(picture));
        });
    }

    /**
     * Stops the frame thread; the callback is then posted to the main thread. The camera takes no
     * frame after this.
     */
    public void release(Runnable callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        released = true;
        taskDisposables.dispose();
        frameThread.post(() -> {
            handEngineCtrl.clearAllEffects();
            lastFrame = null;
            frameThread.quit();
            PfCommons.post(callback);
        });
    }

    void enableFunctionality(Functionality functionality) {
        Log.d(TAG, "[enableFunctionality] " + functionality);
        handEngineCtrl.setEnabled(functionality.name(), true);
    }

    void assertNotReleased() {
        if (released) {
            throw new IllegalStateException("HandCam is released.");
        }
    }

    Runnable loadRing3dObject(String obbPath, int index, int fingerIndex) {
        return () -> handEngineCtrl.loadObject("ring " + fingerIndex + " " + index, obbPath);
    }

    /**
     * The wrist holds at most maxCount objects; the base watch goes in the watch slot.
     */
    Runnable loadWrist3dObject(String obbPath, boolean isBaseWatch, int index, int maxCount) {
        Preconditions.checkElementIndex(index, maxCount);
        return () -> handEngineCtrl.loadObject((isBaseWatch ? "watch " : "bracelet ") + index, obbPath);
    }

    /**
     * Loads the nail art and tip images that changed since the last render.
     */
    Runnable loadNail3dObject(CLHandARFilter.HandARParameters params) {
        return () -> loadNailObjects(handEngineCtrl, params);
    }

    static void loadNailObjects(HandEngineCtrl engine, CLHandARFilter.HandARParameters params) {
        for (int i = 0; i < params.nail_pbr_finish.length; i++) {
            if (params.is_nail_art_image_changed[i]) {
                engine.loadObject("nail art " + i, params.nail_art_images[i]);
            }
            if (params.is_nail_tip_shape_changed[i]) {
                engine.loadObject("nail tip " + i, params.nail_tip_shapes[i]);
            }
        }
    }

    /**
     * The nails of one hand are all polish or all tips.
     */
    static void validateHandARParameters(CLHandARFilter.HandARParameters params) {
        Objects.requireNonNull(params, "params can't be null");
        for (CLHandARFilter.NailPbrFinish finish : params.nail_pbr_finish) {
            Objects.requireNonNull(finish, "nail_pbr_finish can't hold null");
        }
        getVtoMode(params);
    }

    /**
     * The mode of the enabled nails; polish when none is enabled.
     */
    static CLHandARFilter.HandARMetadata.CurrentVTOMode getVtoMode(CLHandARFilter.HandARParameters params) {
        CLHandARFilter.HandARMetadata.CurrentVTOMode mode = null;
        for (CLHandARFilter.NailPbrFinish finish : params.nail_pbr_finish) {
            if (finish.is_enabled) {
                Preconditions.checkArgument(mode == null || mode == finish.vtoMode, "Nail polish and nail tips can't be mixed.");
                mode = finish.vtoMode;
            }
        }
        return mode != null ? mode : CLHandARFilter.HandARMetadata.CurrentVTOMode.NailPolishVTOMode;
    }

    static void loadNailArtImage(String imagePath, CLHandARFilter.NailArtImage nailArtImage) {
        final Bitmap image = decode(imagePath);
        nailArtImage.buffer = toRgba(image, null);
        nailArtImage.width = image.getWidth();
        nailArtImage.height = image.getHeight();
    }

    static void loadNailTipShape(String imagePath, CLHandARFilter.NailTipShape nailTipShape) {
        final Bitmap image = decode(imagePath);
        nailTipShape.buffer = toRgba(image, null);
        nailTipShape.width = image.getWidth();
        nailTipShape.height = image.getHeight();
    }

    /**
     * The shape's alpha in the given color.
     */
    static void loadNailTipShape(String maskPath, int color, CLHandARFilter.NailTipShape nailTipShape) {
        final Bitmap mask = decode(maskPath);
        nailTipShape.buffer = toRgba(mask, color);
        nailTipShape.width = mask.getWidth();
        nailTipShape.height = mask.getHeight();
    }

    private static Bitmap decode(String path) {
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IllegalArgumentException("Can't decode image " + path);
        }
        return bitmap;
    }

    private static ByteBuffer toRgba(Bitmap image, Integer tint) {
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        final ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4);
        for (int pixel : pixels) {
            final int rgb = tint != null ? tint : pixel;
            buffer.put((byte) Color.red(rgb)).put((byte) Color.green(rgb)).put((byte) Color.blue(rgb)).put((byte) Color.alpha(pixel));
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * The last frame, upright; null before the first frame.
     */
    private Bitmap currentPicture() {
        final FrameProcessingThread.Frame frame = lastFrame;
        return frame != null ? MakeupCam.toPicture(frame, Math.max(frame.frameOrientation, 0), false) : null;
    }

    /**
     * Takes the frames in turn and keeps the last one.
     */
    private final class FrameThread extends FrameProcessingThread {
        FrameThread() {
            super("HandCamFrame");
        }

        @Override
        protected void processing(Frame frame) {
            lastFrame = frame;
        }
    }

    public interface CreateCallback {
        void onSuccess(HandCam handCam);

        void onFailure(Throwable throwable);
    }

    public interface PictureCallback {
        void onPictureTaken(Bitmap picture);

        void onFailure(Throwable throwable);
    }
}
