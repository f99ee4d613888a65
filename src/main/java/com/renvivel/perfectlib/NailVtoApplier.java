package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Public entry point for nail try-on. The constructor is package-private, so instances come only
 * from create().
 */
public abstract class NailVtoApplier {

    NailVtoApplier() {}

    /**
     * Creates {@link NailVtoApplier}.
     * Failures, such as a missing license or an unknown application target, are reported
     * through {@link CreateCallback#onFailure}.
     *
     * @param handApplierTarget The application target.
     * @param createCallback    The callback of creation.
     */
    public static void create(final HandApplierTarget handApplierTarget,
                              final CreateCallback createCallback) {
        Objects.requireNonNull(handApplierTarget, "handApplierTarget can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");

        // Target checks and enabling run on an io thread, and the callback is always invoked on
        // the main thread.
        Single
                .fromCallable(() -> {
                    // When hand support is off, every target falls through to
                    // IllegalArgumentException.
                    if (ModuleConfig.SUPPORT_HAND) {
                        if (handApplierTarget instanceof HandCam) {
                            // Live camera and photo have separate license flags, so each branch
                            // checks its own.
                            if (!PerfectLib.handFunctionalities.isNailLiveEnabled) {
                                throw new UnsupportedOperationException("Doesn't have a valid license.");
                            }

                            HandCam handCam = (HandCam) handApplierTarget;
                            // Nail functionality is enabled on the target before the applier that
                            // uses it is built.
                            handCam.enableFunctionality(Functionality.NAIL);
                            final NailVtoApplierImpl nailVtoApplierImpl = new HandCamNailApplier("NailVtoApplierHandCam", handCam.taskDisposables, ClflurryEvent.ClflurryEventParams.LIVE_CAM, handCam);
                            // Pictures taken by this camera go to this applier. A later applier
                            // created for the same HandCam replaces it.
                            handCam.onPictureTakenListener = nailVtoApplierImpl::logCaptureEvent;
                            return nailVtoApplierImpl;
                        } else if (handApplierTarget instanceof PhotoHandAr) {
                            if (!PerfectLib.handFunctionalities.isNailPhotoEnabled) {
                                throw new UnsupportedOperationException("Doesn't have a valid license.");
                            }

                            PhotoHandAr photoHandAr = (PhotoHandAr) handApplierTarget;
                            photoHandAr.enableFunctionality(Functionality.NAIL);
                            // The photo applier reports PHOTO_EDITING event parameters, while the
                            // camera applier reports LIVE_CAM.
                            return new PhotoHandArNailApplier("NailVtoApplierPhotoHandAr", photoHandAr.taskDisposables, ClflurryEvent.ClflurryEventParams.PHOTO_EDITING, photoHandAr);
                        }
                    }
                    throw new IllegalArgumentException("Unknown instance of nail applier target.");
                })
                .subscribeOn(Schedulers.io())
                .doOnSuccess(ignored -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.NAILS).send())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(createCallback::onSuccess, createCallback::onFailure));
    }

    /**
     * Applies nail effects to nail areas.
     *
     * @param vtoSettings   The effects of nails.
     * @param applyCallback The callback when effects applied. Use specific non-null callback
     *                      or {@link ApplyCallback#NOP} if you don't care about the result on time.
     * @return A cancelable object to cancel the task.
     */
    public abstract Cancelable apply(List<VtoSetting> vtoSettings,
                                     ApplyCallback applyCallback);

    /**
     * Applies a nail effect to a nail area.
     *
     * @param lookSetting   The effect of nail.
     * @param applyCallback The callback when effect applied. Use specific non-null callback
     *                      or {@link DownloadAndApplyCallback#NOP} if you don't care about the result on time.
     * @return A cancelable object to cancel the task.
     */
    public abstract Cancelable apply(LookSetting lookSetting,
                                     DownloadAndApplyCallback applyCallback);

    /**
     * Sets intensities to nail effects specified by {@link NailPosition}.
     *
     * @param intensities   The nail intensities.
     * @param applyCallback The callback when intensities set. Use Specific non-null callback
     *                      or {@link ApplyCallback#NOP} if you don't care about the result anytime.
     */
    public abstract void setIntensities(Map<NailPosition, Integer> intensities,
                                        ApplyCallback applyCallback);

    /**
     * Gets intensities currently applied.
     *
     * @param intensitiesCallback The callback when intensities got.
     */
    public abstract void getIntensities(IntensitiesCallback intensitiesCallback);

    /**
     * Clears all the nail effects of a image data.
     *
     * @param applyCallback The callback when effects cleared. Use Specific non-null callback
     *                      or {@link ApplyCallback#NOP} if you don't care about the result anytime.
     */
    public abstract void clearAllEffects(ApplyCallback applyCallback);

    /**
     * Clears nail effects of a image data.
     *
     * @param nailPositions The effects will be removed from nails at these positions.
     * @param applyCallback The callback when effects cleared. Use Specific non-null callback
     *                      or {@link ApplyCallback#NOP} if you don't care about the result anytime.
     */
    public abstract void clearEffects(Set<NailPosition> nailPositions,
                                      ApplyCallback applyCallback);

    /**
     * Get effect IDs that applied to image.
     *
     * @param effectIdCallback callback
     */
    public abstract void getEffectIds(EffectIdCallback effectIdCallback);

    /**
     * Apply effect IDs to image.
     *
     * @param effectIds        effectIds.
     * @param clearOldEffects  true if clear all previous effects first otherwise false.
     * @param applyEffectsCallback callback
     */
    public abstract void applyEffectIds(List<EffectId> effectIds,
                                        boolean clearOldEffects,
                                        ApplyCallback applyEffectsCallback);

    /**
     * Get product IDs that applied to image.
     *
     * @param productIdCallback callback
     */
    public abstract void getProductIds(ProductIdCallback productIdCallback);

    /**
     * Callback for {@link #create(HandApplierTarget, CreateCallback)}.
     */
    public interface CreateCallback {

        /**
         * Called when a nail applier has been created.
         */
        void onSuccess(NailVtoApplier nailVtoApplier);

        /**
         * Called when an error occurred.
         */
        void onFailure(Throwable error);
    }

    /**
     * Callback for applying nail effect.
     */
    public interface ApplyCallback {
        /**
         * No-op callback for callers that do not need the result.
         */
        ApplyCallback NOP = new ApplyCallback() {
            @Override
            public void onSuccess(Bitmap result) {
            }

            @Override
            public void onFailure(Throwable error) {
            }
        };

        /**
         * Called when success.
         */
        void onSuccess(Bitmap result);

        /**
         * Called when an error occurred.
         */
        void onFailure(Throwable error);
    }

    /**
     * Callback for downloading and applying nail effect.
     */
    public interface DownloadAndApplyCallback {
        /**
         * No-op callback that also ignores download progress.
         */
        DownloadAndApplyCallback NOP = new DownloadAndApplyCallback() {

            @Override
            public void downloadProgress(double progress) {
            }

            @Override
            public void onSuccess(Bitmap result) {
            }

            @Override
            public void onFailure(Throwable error) {
            }
        };

        /**
         * Called when download progress is updated.
         */
        void downloadProgress(double progress);

        /**
         * Called when success.
         */
        void onSuccess(Bitmap result);

        /**
         * Called when an error occurred.
         */
        void onFailure(Throwable error);
    }

    /**
     * Callback for getIntensities.
     */
    public interface IntensitiesCallback {

        /**
         * Called when intensities are obtained.
         */
        void onSuccess(Map<NailPosition, Integer> intensities);

        /**
         * Called when an error occurred.
         */
        void onFailure(Throwable error);
    }

    /**
     * Callback for getEffectIds.
     */
    public interface EffectIdCallback {

        /**
         * Called when effect IDs are obtained.
         */
        void onSuccess(List<EffectId> effectIds);

        /**
         * Called when an error occurred.
         */
        void onFailure(Throwable error);
    }

    /**
     * Callback for getProductIds.
     */
    public interface ProductIdCallback {

        /**
         * Called when product IDs are obtained.
         */
        void onSuccess(List<ProductId> productIds);

        /**
         * Called when an error occurred.
         */
        void onFailure(Throwable error);
    }

    /**
     * Applier bound to a HandCam. Release checks and rendering both go through that camera.
     */
    static class HandCamNailApplier
        extends NailVtoApplierImpl
    {

        private HandCam handCam;

        @Override
        final void ensureReady()
        {
            handCam.assertNotReleased();
        }

        @Override
        final ListenableFuture<Bitmap> renderAsync(CLHandARFilter.HandARParameters parameters)
        {
            // The nail 3D object is loaded from the same parameters that are passed to applyNail, so
            // both describe one effect.
            return handCam.handEngineCtrl.applyNail(handCam.loadNail3dObject(parameters), parameters);
        }

        HandCamNailApplier(String logTag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams eventParams, HandCam camera)
        {
            super(logTag, disposables, eventParams);
            handCam = camera;
        }
    }

    /**
     * Applier bound to a PhotoHandAr. Release checks, state checks and rendering all go through that
     * photo target.
     */
    static class PhotoHandArNailApplier extends NailVtoApplierImpl
    {

        private PhotoHandAr photoHandAr;

        @Override
        final void ensureReady()
        {
            photoHandAr.assertNotReleased();
        }

        @Override
        final void verifyState()
        {
            // Unlike the HandCam applier, this one also delegates state validation to its target.
            photoHandAr.validateState();
        }

        @Override
        final ListenableFuture<Bitmap> renderAsync(CLHandARFilter.HandARParameters parameters)
        {
            // The nail 3D object is loaded from the same parameters that are passed to applyNail.
            return photoHandAr.handEngineCtrl.applyNail(photoHandAr.loadNail3dObject(parameters), parameters);
        }

        PhotoHandArNailApplier(String logTag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams eventParams, PhotoHandAr target)
        {
            super(logTag, disposables, eventParams);
            photoHandAr = target;
        }
    }
}
