/*
 * Builds necklace try-on appliers for a live makeup camera and renders the necklace on its frames.
 * create builds the applier on an IO thread and hands it to the callback on the main thread. Both
 * of the applier's bitmap hooks go through renderNecklace, with a parameter or with null.
 * renderNecklace posts its work to the camera's GL thread and answers through a future that the
 * posted task completes, so a caller on that thread must not block waiting for it.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.core.FrameProcessingThread;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.internal.NecklaceObject3dModel;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.utility.AccessoryParameter;
import com.renvivel.thirdparty.com.google.common.base.Strings;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Applies accessory (necklace) virtual try-on to the frames of a {@link MakeupCam}.
 */
public abstract class AccessoryVtoApplier {

    /**
     * Package-private, so only classes in this package can subclass it; callers get instances from
     * create.
     */
    AccessoryVtoApplier() {}

    /**
     * The target must be a MakeupCam. The callback runs on the main thread; an
     * IllegalArgumentException for any other target and an UnsupportedOperationException without
     * a valid license reach onFailure.
     */
    public static void create(ApplierTarget applierTarget, CreateCallback createCallback) {
        // Both checks run on the calling thread, so a null argument throws at once instead of
        // reaching onFailure.
        Objects.requireNonNull(applierTarget, "applierTarget can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        // fromCallable runs the lambda on an IO-scheduler thread; its return value goes to
        // onSuccess and anything it throws goes to onFailure, both delivered on the main thread.
        Single.fromCallable(() -> {
            // With the accessory module off, even a MakeupCam falls through to the
            // IllegalArgumentException below.
            if (ModuleConfig.SUPPORT_ACCESSORY && applierTarget instanceof MakeupCam) {
                // The license check comes before the applier is built, so an unlicensed create
                // builds nothing.
                if (!PerfectLib.accessoryFunctionalities.isNecklaceLiveEnabled) {
                    throw new UnsupportedOperationException("Doesn't have a valid license.");
                }
                final MakeupCam makeupCam = (MakeupCam) applierTarget;
                // The applier is handed the camera's task disposables, which the camera disposes
                // when it is released.
                final AccessoryVtoApplierImpl applier = new AccessoryVtoApplierImpl("AccessoryVtoApplierMakeupCam", makeupCam.taskDisposables, ClflurryEvent.ClflurryEventParams.LIVE_CAM) {
                    @Override
                    final void ensureInitialized() {
                        PerfectLib.assertInitialized();
                    }

                    @Override
                    final ListenableFuture<Bitmap> createBitmapFuture(AccessoryParameter accessoryParameter) {
                        return renderNecklace(makeupCam, accessoryParameter);
                    }

                    // The default render passes a null parameter, which switches the necklace off.
                    @Override
                    final ListenableFuture<Bitmap> createDefaultBitmapFuture() {
                        return renderNecklace(makeupCam, null);
                    }
                };
                return applier;
            }
            throw new IllegalArgumentException("Unknown instance of applier target.");
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(createCallback::onSuccess, createCallback::onFailure));
    }

    /**
     * On the camera's GL thread: loads the necklace's models into the camera's necklace filter and
     * switches it on, or off when there is no parameter; answers with the frame shown then (null
     * before the first frame).
     */
    static ListenableFuture<Bitmap> renderNecklace(MakeupCam makeupCam, AccessoryParameter accessoryParameter) {
        final SettableFuture<Bitmap> future = SettableFuture.create();
        makeupCam.camera.runOnGLThread(() -> {
            try {
                final NecklaceFilter filter = makeupCam.camera.getLiveMakeupCtrl().getNecklaceFilter();
                final AccessoryCamWrapper accessoryCam = makeupCam.camera.getLiveMakeupCtrl().getAccessoryCamWrapper();
                // Versions up to 2000 take the first default occluder path and later ones the
                // second; for example, version 0 takes the first. A null path becomes empty, so
                // new File never gets null.
                if (accessoryParameter != null) {
                    // The occluder's directory, as the makeup pipeline's necklace configuration takes it.
                    final String occluderPath = Strings.nullToEmpty(accessoryCam.getNecklaceVersion() <= 2000
                            ? PerfectLib.effectParams.defaultNecklaceOccluderFilePath1 : PerfectLib.effectParams.defaultNecklaceOccluderFilePath2);
                    // Models load before SetEnabled, so the filter is switched on only after they
                    // are set; a load that throws skips the enabling and fails the future.
                    final NecklaceObject3dModel model = (NecklaceObject3dModel) accessoryCam.loadObject(accessoryParameter.obbPath,
                            IO.makeDirPrefix(new File(occluderPath).getAbsoluteFile().getParent()));
                    filter.SetNecklaceModels(model.necklace_models, model.necklace_texture_maps, model.necklace_occluder, model.necklace_HDR_texture_map);
                }
                // This runs with or without a parameter, so a null parameter only switches the
                // filter off and leaves the models set earlier in place.
                filter.SetEnabled(accessoryParameter != null);
                // lastFrame is volatile and can change or become null between reads, so it is read
                // once into a local.
                final FrameProcessingThread.Frame frame = makeupCam.lastFrame;
                // A negative orientation, such as the -1 of a frame whose orientation was never
                // set, is raised to 0, so that frame is drawn unturned.
                future.set(frame != null ? MakeupCam.toPicture(frame, Math.max(frame.frameOrientation, 0), false) : null);
            } catch (Throwable t) {
                // Catching Throwable makes any failure, errors included, complete the future
                // instead of escaping onto the GL thread.
                future.setException(t);
            }
        });
        // The future is returned before the GL task runs; the caller learns the outcome only
        // through it.
        return future;
    }

    public abstract Cancelable apply(List<VtoSetting> settings, ApplyCallback callback);

    public abstract void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback);

    public abstract void clearAllEffects(ApplyCallback callback);

    public abstract void getEffectIds(EffectIdCallback callback);

    public abstract void getProductIds(ProductIdCallback callback);

    public interface CreateCallback {

        void onSuccess(AccessoryVtoApplier applier);

        void onFailure(Throwable throwable);
    }

    public interface ApplyCallback {

        void onSuccess(Bitmap bitmap);

        void onFailure(Throwable throwable);
    }

    /**
     * This extends the Impl's callback of the same name, so a public callback can be passed
     * wherever the Impl expects its own.
     */
    public interface EffectIdCallback extends AccessoryVtoApplierImpl.EffectIdCallback {

        @Override
        void onSuccess(List<EffectId> effectIds);

        @Override
        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback extends AccessoryVtoApplierImpl.ProductIdCallback {

        @Override
        void onSuccess(List<ProductId> productIds);

        @Override
        void onFailure(Throwable throwable);
    }
}
