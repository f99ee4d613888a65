package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.perfectlib.ymk.utility.RingPositionHelper;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The implementation to apply ring virtual try on to a bitmap or an image frame.
 */
public abstract class RingVtoApplier {

    /**
     * The constructor is package-private, so only classes in this package can subclass.
     */
    RingVtoApplier() {}

    /**
     * Creates a new instance of {@link RingVtoApplier}.
     * <p>
     * The callback receives an {@link IllegalArgumentException} if the type of {@code handApplierTarget} isn't
     * {@link HandCam} or {@link PhotoHandAr}, and an {@link UnsupportedOperationException} if the device doesn't
     * have a valid license for the ring feature.
     *
     * @param handApplierTarget the entry target to create {@link RingVtoApplier}
     * @param createCallback    the callbacks to receive instance of {@link RingVtoApplier}
     *
     * @throws NullPointerException {@code handApplierTarget} or {@code createCallback} is {@code null}
     */
    public static void create(HandApplierTarget handApplierTarget, CreateCallback createCallback) {
        Objects.requireNonNull(handApplierTarget, "handApplierTarget can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");

        // License and type checks run on an io thread. The callback is always invoked on the main
        // thread.
        Single.fromCallable(() -> {
            // With hand support off, every target ends in IllegalArgumentException.
            if (ModuleConfig.SUPPORT_HAND) {
                if (handApplierTarget instanceof HandCam) {
                    if (!PerfectLib.handFunctionalities.isRingLiveEnabled) {
                        throw new UnsupportedOperationException("Doesn't have a valid license.");
                    }

                    final HandCam handCam = (HandCam) handApplierTarget;
                    handCam.enableFunctionality(Functionality.RING);

                    final RingVtoApplierImpl impl =
                            new HandCamRingApplier("RingVtoApplierHandCam", handCam.taskDisposables, ClflurryEvent.ClflurryEventParams.LIVE_CAM, handCam);
                    // Taking a picture with the HandCam releases this applier.
                    handCam.onPictureTakenListener = impl::release;
                    return impl;
                } else if (handApplierTarget instanceof PhotoHandAr) {
                    if (!PerfectLib.handFunctionalities.isRingPhotoEnabled) {
                        throw new UnsupportedOperationException("Doesn't have a valid license.");
                    }

                    final PhotoHandAr photoHandAr = (PhotoHandAr) handApplierTarget;
                    photoHandAr.enableFunctionality(Functionality.RING);
                    return new PhotoHandArRingApplier("RingVtoApplierPhotoHandAr", photoHandAr.taskDisposables, ClflurryEvent.ClflurryEventParams.PHOTO_EDITING, photoHandAr);
                }
            }

            // Reached for any target that is neither a HandCam nor a PhotoHandAr.
            throw new IllegalArgumentException("Unknown instance of applier target.");

        })
        .subscribeOn(Schedulers.io())
        .doOnSuccess(applier -> new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.RING).send())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ConsumerSingleObserver<>(
                (RingVtoApplier applier) -> createCallback.onSuccess(applier),
                (Throwable error) -> createCallback.onFailure(error)));
    }

    public abstract void getProductIds(ProductIdCallback callback);

    public abstract void getEffectIds(EffectIdCallback callback);

    /**
     * Applies a list of effects id associated to VTO product.
     *
     * @param effectIds effect id list
     * @param callback  the callback, see {@link ApplyCallback}
     *
     * @see #apply(List, ApplyCallback)
     */
    public abstract void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback);

    /**
     * Applies a list of virtual try-on products.
     *
     * @param settings list of ring VTO product
     * @param callback the callback, see {@link ApplyCallback}
     *
     * @return cancelable object, call cancel if user wants to stop the process
     */
    public abstract Cancelable apply(List<VtoSetting> settings, ApplyCallback callback);

    /**
     * Applies a list of effects at the given ring positions.
     *
     * @param settings  list of ring effect ids
     * @param positions the ring positions where the effects of {@code settings} apply to
     * @param callback  the callback, see {@link ApplyCallback}
     *
     * @return cancelable object, call cancel if user wants to stop the process
     * @see ApplyCallback
     */
    public abstract Cancelable setRingPositionAndApply(List<EffectId> settings, List<RingPosition> positions, ApplyCallback callback);

    /**
     * Removes all the current applied look.
     *
     * @param callback the callback, see {@link ApplyCallback}
     *
     * @see ApplyCallback
     */
    public abstract void clearAllEffects(ApplyCallback callback);

    /**
     * Groups settings by ring position and makes one applyRing call per setting. Returns the
     * future of the last call, or null when settings is empty or the target is neither a HandCam
     * nor a PhotoHandAr.
     */
    static ListenableFuture<Bitmap> applyRings(HandApplierTarget ar, List<HandParameter> settings) {
        // Remember what fingers are applied
        Map<RingPosition, List<HandParameter>> ringToParameterMap = new HashMap<>();
        List<HandParameter> parameters;
        // Settings for the same finger keep their input order.
        for (HandParameter parameter : settings) {
            if (ringToParameterMap.containsKey(parameter.ringPosition)) {
                parameters = ringToParameterMap.get(parameter.ringPosition);
            } else {
                parameters = new ArrayList<>();
            }
            Objects.requireNonNull(parameters).add(parameter);
            ringToParameterMap.put(parameter.ringPosition, parameters);
        }
        // Engine type strings of all used ring positions
        Set<RingPosition> fingerSet = ringToParameterMap.keySet();
        // The same key set is iterated twice without changes, so usedLooks and the apply loop see
        // the same order. Every applyRing call receives all used positions.
        String[] usedLooks = new String[fingerSet.size()];
        int looksIdx = 0;
        for (RingPosition finger : fingerSet) {
            usedLooks[looksIdx++] = RingPositionHelper.getEngineTypeString(finger);
        }

        // Apply looks
        int metricIdx = 0;
        ListenableFuture<Bitmap> ret = null;
        // Example: settings [ring A, thumb B, ring C] give {RING_FINGER: [A, C], THUMB: [B]}. The
        // ring calls use idx 0 and 1 with size 2, and the thumb call uses idx 0 with size 1. Only
        // the third call overall has clearClf true, since metricIdx 2 == 3 - 1.
        for (RingPosition ringPosition : fingerSet) {
            List<HandParameter> fingerParameters = ringToParameterMap.get(ringPosition);

            // idx is the position within this finger's list, not within settings.
            for (int idx = 0; idx < Objects.requireNonNull(fingerParameters).size(); idx++) {
                HandParameter p = fingerParameters.get(idx);
                int fingerIndex = RingPositionHelper.getIndex(p.ringPosition);
                if (ar instanceof HandCam) {
                    HandCam handCam = (HandCam) ar;
                    Runnable loadRunnable = handCam.loadRing3dObject(p.obbPath, idx, fingerIndex);
                    // check if it's the last one
                    boolean clearClf = metricIdx == settings.size() - 1;

                    ret = handCam.handEngineCtrl.applyRing(
                            loadRunnable,
                            idx,
                            fingerParameters.size(),
                            clearClf,
                            p.objectDistanceRatioBack,
                            p.objectDistanceRatioPalm,
                            p.adaptiveRotate,
                            p.ringPosition,
                            usedLooks);
                } else if (ar instanceof PhotoHandAr) {
                    PhotoHandAr handAr = (PhotoHandAr) ar;
                    Runnable loadRunnable = handAr.loadRing3dObject(p.obbPath, idx, fingerIndex);

                    // check if it's the last one
                    boolean clearClf = metricIdx == settings.size() - 1;
                    ret = handAr.handEngineCtrl.applyRing(
                            loadRunnable,
                            idx,
                            fingerParameters.size(),
                            clearClf,
                            p.objectDistanceRatioBack,
                            p.objectDistanceRatioPalm,
                            p.adaptiveRotate,
                            p.ringPosition,
                            usedLooks);
                }
                // metricIdx counts calls across all fingers, so clearClf is true only for the
                // final setting overall.
                metricIdx++;
            }
        }

        return ret;
    }

    /**
     * To receive {@link RingVtoApplier} instance.
     *
     * @see #create
     */
    public interface CreateCallback {

        void onSuccess(RingVtoApplier applier);

        void onFailure(Throwable error);
    }

    /**
     * To receive applying result Bitmap.
     *
     * @see #apply(List, ApplyCallback)
     */
    public interface ApplyCallback extends HandVtoApplierImpl.ApplyCallback {

        /**
         * The callback will be called when apply completed successfully.
         *
         * @param result the applying result bitmap
         */
        @Override
        void onSuccess(Bitmap result);

        /**
         * The callback will be called when apply failed.
         *
         * @param error the error that caused the failure
         */
        @Override
        void onFailure(Throwable error);

        /**
         * A callback that ignores both outcomes, for callers that need no notification.
         */
        ApplyCallback NOP = new ApplyCallback() {

            @Override
            public void onSuccess(Bitmap result) {}

            @Override
            public void onFailure(Throwable error) {}
        };
    }

    public interface ProductIdCallback extends HandVtoApplierImpl.ProductIdCallback {
        /**
         * The callback will be called when getProductIds completed successfully.
         *
         * @param productIdList effective ring product ids
         */
        @Override
        void onSuccess(List<ProductId> productIdList);

        /**
         * The callback will be called when getProductIds failed.
         *
         * @param error the error that caused the failure
         */
        @Override
        void onFailure(Throwable error);
    }

    public interface EffectIdCallback extends HandVtoApplierImpl.EffectIdCallback {
        /**
         * The callback will be called when getEffectIds completed successfully.
         *
         * @param effectIdList effective ring effect ids
         */
        @Override
        void onSuccess(List<EffectId> effectIdList);

        /**
         * The callback will be called when getEffectIds failed.
         *
         * @param error the error that caused the failure
         */
        @Override
        void onFailure(Throwable error);
    }

    /**
     * Ring applier bound to a HandCam; rendering goes through the shared applyRings.
     */
    static class HandCamRingApplier extends RingVtoApplierImpl {
       private HandCam cam;

       HandCamRingApplier(String logTag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams eventParams, HandCam handCam) {
          super(logTag, disposables, eventParams);
          this.cam = handCam;
       }

       @Override
       ListenableFuture<Bitmap> renderPreview(List<HandParameter> settings) {
          return applyRings(this.cam, settings);
       }

       @Override
       void releaseResources() {
          // Only asserts that the HandCam is not yet released; nothing is freed here.
          this.cam.assertNotReleased();
       }

       @Override
       ListenableFuture<Bitmap> getPreview() {
          // Clears every applied effect on the engine and returns the resulting bitmap future.
          return this.cam.handEngineCtrl.clearAllEffects();
       }
    }

    /**
     * Ring applier bound to a PhotoHandAr. It uses the same rendering path as the HandCam variant,
     * plus a state check on detach.
     */
    static class PhotoHandArRingApplier extends RingVtoApplierImpl {
       private PhotoHandAr photoAr;

       PhotoHandArRingApplier(String logTag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams eventParams, PhotoHandAr photoHandAr) {
          super(logTag, disposables, eventParams);
          this.photoAr = photoHandAr;
       }

       @Override
       ListenableFuture<Bitmap> renderPreview(List<HandParameter> settings) {
          return applyRings(this.photoAr, settings);
       }

       @Override
       void releaseResources() {
          // Only asserts that the PhotoHandAr is not yet released; nothing is freed here.
          this.photoAr.assertNotReleased();
       }

       @Override
       ListenableFuture<Bitmap> getPreview() {
          return this.photoAr.handEngineCtrl.clearAllEffects();
       }

       @Override
       void onDetached() {
          // Detaching only validates the PhotoHandAr state.
          this.photoAr.validateState();
       }
    }
}
