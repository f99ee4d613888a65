package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class provides method to apply effects to HandCam/PhotoHandAr.
 */
public abstract class JewelryVtoApplier
{

    /**
     * Package-private: instances come only from create(), as anonymous subclasses of
     * JewelryVtoApplierImpl.
     */
    JewelryVtoApplier()
    {
    }

    /**
     * Callback of {@link #create(HandApplierTarget, CreateCallback)}.
     */
    public interface CreateCallback
    {
        /**
         * Invoked when creation of {@link JewelryVtoApplier} is successful.
         *
         * @param vtoApplier the created {@link JewelryVtoApplier}.
         */
        void onSuccess(JewelryVtoApplier vtoApplier);

        /**
         * Invoked when creation of {@link JewelryVtoApplier} is failed.
         *
         * @param e the failure.
         */
        void onFailure(Throwable e);
    }

    /**
     * Create the instance of {@link JewelryVtoApplier} asynchronously.
     *
     * @param handApplierTarget the {@link HandCam} or {@link PhotoHandAr} instance to apply to.
     * @param callback          the {@link CreateCallback}.
     */
    public static void create(final HandApplierTarget handApplierTarget, final CreateCallback callback)
    {

        // Null arguments throw here on the caller's thread instead of reaching onFailure.
        Objects.requireNonNull(handApplierTarget, "handApplierTarget can't be null");
        Objects.requireNonNull(callback, "createCallback can't be null");

        // The applier is built on an io thread and delivered on the main thread. The subscription
        // is not kept, so creation cannot be canceled.
        Single //
                .fromCallable(() -> {
                    // When SUPPORT_HAND is off, every target ends in the IllegalArgumentException
                    // below.
                    if (ModuleConfig.SUPPORT_HAND)
                    {
                        if (handApplierTarget instanceof HandCam)
                        {
                            // The license check depends on the target type; a failure reaches
                            // callback.onFailure as UnsupportedOperationException.
                            if (!PerfectLib.handFunctionalities.isJewelryLiveEnabled)
                            {
                                throw new UnsupportedOperationException("Doesn't have a valid license.");
                            }
                            HandCam handCam = (HandCam) handApplierTarget;
                            // Jewelry is enabled on the camera before the applier is built.
                            handCam.enableFunctionality(Functionality.JEWELRY);

                            // Passing the camera's taskDisposables puts the applier's tasks in the
                            // camera's own set.
                            JewelryVtoApplierImpl vtoApplier = new JewelryVtoApplierImpl("JewelryVtoApplierHandCam", handCam.taskDisposables, ClflurryEvent.ClflurryEventParams.LIVE_CAM) //
                            {
                                @Override
                                final ListenableFuture<Bitmap> renderBaseBitmap()
                                {
                                    // The current bitmap is obtained by clearing all effects on
                                    // the hand engine.
                                    return handCam.handEngineCtrl.clearAllEffects();
                                }

                                @Override
                                final void prepareApply()
                                {
                                    // Applying to a released camera fails here, before any
                                    // rendering.
                                    handCam.assertNotReleased();
                                }

                                @Override
                                final ListenableFuture<Bitmap> renderBitmap(List<HandParameter> handParameters)
                                {

                                    List<HandParameter> wristParams = new ArrayList<>();
                                    List<HandParameter> ringParams = new ArrayList<>();

                                    for (HandParameter handParameter : handParameters)
                                    {
                                        // Watches and bracelets go to the wrist applier and rings
                                        // to the ring applier; any other effect is dropped.
                                        if (PerfectEffect.WATCH == handParameter.effect || PerfectEffect.BRACELET == handParameter.effect)
                                        {
                                            wristParams.add(handParameter);
                                        }
                                        else if (PerfectEffect.RING == handParameter.effect)
                                        {
                                            ringParams.add(handParameter);
                                        }
                                    }

                                    // Both appliers are called on every render, each possibly with
                                    // an empty list.
                                    final ListenableFuture<Bitmap> wristFuture = BraceletVtoApplier.applyWristEffects(handCam, wristParams);
                                    final ListenableFuture<Bitmap> ringFuture = RingVtoApplier.applyRings(handCam, ringParams);

                                    // Only one bitmap is returned: the ring future when the ring
                                    // applier gave one, otherwise the wrist future, which may
                                    // itself be null.
                                    return ringFuture != null ? ringFuture : wristFuture;
                                }
                            };

                            // Taking a picture releases this applier; the photo target sets no
                            // such listener.
                            handCam.onPictureTakenListener = vtoApplier::release;

                            return vtoApplier;
                        }
                        else if (handApplierTarget instanceof PhotoHandAr)
                        {
                            // Photo targets use a separate license flag from the camera.
                            if (!PerfectLib.handFunctionalities.isJewelryPhotoEnabled)
                            {
                                throw new UnsupportedOperationException("Doesn't have a valid license.");
                            }
                            PhotoHandAr photoHandAr = (PhotoHandAr) handApplierTarget;
                            photoHandAr.enableFunctionality(Functionality.JEWELRY);

                            JewelryVtoApplierImpl vtoApplier = new JewelryVtoApplierImpl("JewelryVtoApplierPhotoHandAr", photoHandAr.taskDisposables, ClflurryEvent.ClflurryEventParams.PHOTO_EDITING) //
                            {

                                @Override
                                final void onApplyStart()
                                {
                                    // Only the photo applier validates target state when an apply
                                    // starts; the camera applier does not override this.
                                    photoHandAr.validateState();
                                }

                                @Override
                                final void prepareApply()
                                {
                                    photoHandAr.assertNotReleased();
                                }

                                @Override
                                final ListenableFuture<Bitmap> renderBitmap(List<HandParameter> handParameters)
                                {

                                    List<HandParameter> wristParams = new ArrayList<>();
                                    List<HandParameter> ringParams = new ArrayList<>();

                                    // Same split and precedence as the camera applier; keep both
                                    // in step.
                                    for (HandParameter handParameter : handParameters)
                                    {
                                        if (PerfectEffect.WATCH == handParameter.effect || PerfectEffect.BRACELET == handParameter.effect)
                                        {
                                            wristParams.add(handParameter);
                                        }
                                        else if (PerfectEffect.RING == handParameter.effect)
                                        {
                                            ringParams.add(handParameter);
                                        }
                                    }

                                    final ListenableFuture<Bitmap> wristFuture = BraceletVtoApplier.applyWristEffects(photoHandAr, wristParams);
                                    final ListenableFuture<Bitmap> ringFuture = RingVtoApplier.applyRings(photoHandAr, ringParams);

                                    return ringFuture != null ? ringFuture : wristFuture;
                                }

                                @Override
                                final ListenableFuture<Bitmap> renderBaseBitmap()
                                {
                                    return photoHandAr.handEngineCtrl.clearAllEffects();
                                }
                            };

                            return vtoApplier;
                        }
                    }

                    // Reached for any other target type, or for every target when SUPPORT_HAND is
                    // off.
                    throw new IllegalArgumentException("Unknown instance of applier target.");

                }).subscribeOn(Schedulers.io()) //
                .doOnSuccess(vtoApplier -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.JEWELRY).send()) //
                .observeOn(AndroidSchedulers.mainThread()) //
                .subscribe(new ConsumerSingleObserver<>(callback::onSuccess, callback::onFailure));
    }

    /**
     * Callback of {@link #apply(LookSetting, DownloadAndApplyCallback)}
     */
    public interface DownloadAndApplyCallback
    {
        /**
         * Invoked when download progress returns.
         *
         * @param progress the download progress.
         */
        void downloadProgress(double progress);

        /**
         * Invoked when {@link #apply(LookSetting, DownloadAndApplyCallback)} is successful.
         *
         * @param result The bitmap rendered with the effects of {@link LookSetting}.
         */
        void onSuccess(Bitmap result);

        /**
         * Invoked when {@link #apply(LookSetting, DownloadAndApplyCallback)} is failed.
         *
         * @param e The failure.
         */
        void onFailure(Throwable e);

        /**
         * The empty implementation of {@link DownloadAndApplyCallback}.
         */
        DownloadAndApplyCallback NOP = new DownloadAndApplyCallback()
        {
            @Override
            public void downloadProgress(double progress)
            {
            }

            @Override
            public void onSuccess(Bitmap result)
            {
            }

            @Override
            public void onFailure(Throwable e)
            {
            }
        };
    }

    /**
     * Callback of {@link #apply(List, ApplyCallback)}, {@link #clearAllEffects(ApplyCallback)}.
     */
    public interface ApplyCallback extends HandVtoApplierImpl.ApplyCallback
    {
        /**
         * The empty implementation of {@link ApplyCallback}.
         */
        ApplyCallback NOP = new ApplyCallback()
        {
            @Override
            public void onSuccess(Bitmap result)
            {
            }

            @Override
            public void onFailure(Throwable error)
            {
            }
        };

        /**
         * Invoked when applying is successful.
         *
         * @param result The bitmap rendered with the effects applied.
         */
        @Override
        void onSuccess(Bitmap result);

        /**
         * Invoked when something is wrong.
         *
         * @param error the error.
         */
        @Override
        void onFailure(Throwable error);
    }

    /**
     * Callback of {@link #getEffectIds(EffectIdCallback)}.
     */
    public interface EffectIdCallback extends HandVtoApplierImpl.EffectIdCallback
    {

        /**
         * Invoked when {@link #getEffectIds(EffectIdCallback)} is successful.
         *
         * @param effectIds The {@link EffectId}s applied successfully.
         */
        @Override
        void onSuccess(List<EffectId> effectIds);

        /**
         * Invoked when {@link #getEffectIds(EffectIdCallback)} is failed.
         *
         * @param e The failure.
         */
        @Override
        void onFailure(Throwable e);
    }

    /**
     * Callback of {@link #getProductIds(ProductIdCallback)}.
     */
    public interface ProductIdCallback extends HandVtoApplierImpl.ProductIdCallback
    {

        /**
         * Invoked when {@link #getProductIds(ProductIdCallback)} is successful.
         *
         * @param perfectProducts The list of applied {@link ProductId}.
         */
        @Override
        void onSuccess(List<ProductId> perfectProducts);

        /**
         * Invoked when {@link #getProductIds(ProductIdCallback)} is failed.
         *
         * @param e The failure.
         */
        @Override
        void onFailure(Throwable e);
    }

    /**
     * Apply effects to HandCam/PhotoHandAr.
     *
     * @param vtoSettings Use VtoSetting to choose an effect and set its intensity.
     * @param callback    The callback to receive the {@link Bitmap} containing the results of applying effects.
     * @return {@link Cancelable} could cancel the execution.
     */
    public abstract Cancelable apply(final List<VtoSetting> vtoSettings, final ApplyCallback callback);

    /**
     * Set the left and right hand's ring position then apply it to hands.
     *
     * @param ringEffectIds        The ring effect ids.
     * @param ringLeftRightSetting The left and right hand's ring position.
     * @param callback             The callback to receive the {@link Bitmap} containing the results of applying effects.
     * @return {@link Cancelable} could cancel the execution.
     */
    public abstract Cancelable setRingPositionAndApply(final List<EffectId> ringEffectIds, final List<RingPosition> ringLeftRightSetting,
            final ApplyCallback callback);

    /**
     * Remove all effects. Please use {@link ApplyCallback#NOP} as parameter if you never care the success of effect clearance.
     *
     * @param callback The callback to receive the {@link Bitmap} after removing all effects.
     */
    public abstract void clearAllEffects(final ApplyCallback callback);

    /**
     * Apply jewelry effects by their effect ids.
     *
     * @param effectIds the {@link EffectId} to apply.
     * @param callback  the callback of this method.
     */
    public abstract void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback);

    /**
     * Get the products applied on these hands.
     *
     * @param callback The callback to receive the {@link List<ProductId>} after invoking getProductIds.
     */
    public abstract void getProductIds(ProductIdCallback callback);

    /**
     * Get the effect ids applied on these hands.
     *
     * @param callback The callback to receive the effect ids after invoking getEffectIds.
     */
    public abstract void getEffectIds(EffectIdCallback callback);

    /**
     * Apply a look to the hands.
     *
     * @param lookSetting The {@link LookSetting} to apply.
     * @param callback    The callback to receive the {@link Bitmap} with the look applied.
     * @return {@link Cancelable} could cancel the execution.
     */
    public abstract Cancelable apply(final LookSetting lookSetting, final DownloadAndApplyCallback callback);
}
