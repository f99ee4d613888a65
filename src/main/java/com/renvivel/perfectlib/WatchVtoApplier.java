/*
 * Public entry point for watch try-on on a hand target. create checks the target type and license
 * on the io scheduler, then enables the WATCH functionality. It wraps the target in a
 * WatchVtoApplierImpl whose render, clear and state hooks call that target. The applier, or the
 * error, is handed to CreateCallback on the main thread. The nested callback interfaces restate
 * the HandVtoApplierImpl callbacks under this class's own types.
 */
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

import java.util.List;
import java.util.Objects;

public abstract class WatchVtoApplier {

    /**
     * Package-private constructor, so only classes in this package can subclass.
     */
    WatchVtoApplier() {}

    /**
     * Returns immediately; the applier comes only through createCallback.
     */
    public static void create(HandApplierTarget handApplierTarget, CreateCallback createCallback) {
        Objects.requireNonNull(handApplierTarget, "handApplierTarget can't be null");
        Objects.requireNonNull(createCallback, "createCallback can't be null");
        Single.fromCallable(() -> {
            // When SUPPORT_HAND is false, both branches are skipped and the target is rejected as
            // unknown.
            if (ModuleConfig.SUPPORT_HAND) {
                if (handApplierTarget instanceof HandCam) {
                    // A live-camera target needs the live watch license; without it the
                    // UnsupportedOperationException reaches createCallback.onFailure.
                    if (!PerfectLib.handFunctionalities.isWatchLiveEnabled) {
                        throw new UnsupportedOperationException("Doesn't have a valid license.");
                    } else {
                        final HandCam handCam = (HandCam) handApplierTarget;
                        // Enabled before the applier is built, so it is on by the time the caller
                        // gets the applier.
                        handCam.enableFunctionality(Functionality.WATCH);
                        final WatchVtoApplierImpl watchVtoApplier = new WatchVtoApplierImpl("WatchVtoApplierHandCam", handCam.taskDisposables, ClflurryEvent.ClflurryEventParams.LIVE_CAM) {
                            @Override
                            final ListenableFuture<Bitmap> applyEffects(List<HandParameter> handParameters) {
                                // Rendering goes through the shared wrist renderer, so watch
                                // effects sit where bracelets do.
                                return BraceletVtoApplier.applyWristEffects(handCam, handParameters);
                            }

                            @Override
                            final void assertNotReleased() {
                                handCam.assertNotReleased();
                            }

                            @Override
                            final ListenableFuture<Bitmap> clearEffects() {
                                return handCam.handEngineCtrl.clearAllEffects();
                            }
                        };
                        // Only the camera variant hooks picture capture, so captured effects are
                        // logged for live shots only.
                        handCam.onPictureTakenListener = watchVtoApplier::onPictureTaken;
                        return watchVtoApplier;
                    }
                } else if (handApplierTarget instanceof PhotoHandAr) {
                    // A photo target is checked against the separate photo watch license.
                    if (!PerfectLib.handFunctionalities.isWatchPhotoEnabled) {
                        throw new UnsupportedOperationException("Doesn't have a valid license.");
                    } else {
                        final PhotoHandAr photoHandAr = (PhotoHandAr) handApplierTarget;
                        photoHandAr.enableFunctionality(Functionality.WATCH);
                        final WatchVtoApplier watchVtoApplier = new WatchVtoApplierImpl("WatchVtoApplierPhotoHandAr", photoHandAr.taskDisposables, ClflurryEvent.ClflurryEventParams.PHOTO_EDITING) {
                            @Override
                            final ListenableFuture<Bitmap> applyEffects(List<HandParameter> handParameters) {
                                return BraceletVtoApplier.applyWristEffects(photoHandAr, handParameters);
                            }

                            @Override
                            final void assertNotReleased() {
                                photoHandAr.assertNotReleased();
                            }

                            @Override
                            final ListenableFuture<Bitmap> clearEffects() {
                                return photoHandAr.handEngineCtrl.clearAllEffects();
                            }

                            // Only the photo variant overrides validateState, so its state is
                            // checked before applying; the camera variant keeps the no-op default.
                            @Override
                            final void validateState() {
                                photoHandAr.validateState();
                            }
                        };
                        return watchVtoApplier;
                    }
                }
            }
            // Also reached for any target that is neither a HandCam nor a PhotoHandAr.
            throw new IllegalArgumentException("Unknown instance of applier target.");
        }).subscribeOn(Schedulers.io())
                .doOnSuccess((watchVtoApplier) -> {
                    (new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.WATCH)).send();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(createCallback::onSuccess, createCallback::onFailure));
    }

    /**
     * The implementation substitutes NOP when callback is null, so passing null is allowed here.
     */
    public abstract Cancelable apply(List<VtoSetting> settings, ApplyCallback callback);

    public abstract void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback);

    public abstract void clearAllEffects(ApplyCallback callback);

    /**
     * Unlike the apply calls, these pass the callback through without any NOP substitution.
     */
    public abstract void getEffectIds(EffectIdCallback callback);

    public abstract void getProductIds(ProductIdCallback callback);

    public interface CreateCallback {

        void onSuccess(WatchVtoApplier applier);

        void onFailure(Throwable throwable);
    }

    public interface ApplyCallback extends HandVtoApplierImpl.ApplyCallback {

        ApplyCallback NOP = new WatchVtoApplier.ApplyCallback() {
            @Override
            public final void onSuccess(Bitmap ignored) {
            }

            @Override
            public final void onFailure(Throwable throwable) {
            }
        };

        /**
         * Redeclared so public callers implement this type rather than the package-level
         * HandVtoApplierImpl one.
         */
        @Override
        void onSuccess(Bitmap bitmap);

        @Override
        void onFailure(Throwable throwable);
    }

    public interface EffectIdCallback extends HandVtoApplierImpl.EffectIdCallback {

        @Override
        void onSuccess(List<EffectId> effectIds);

        @Override
        void onFailure(Throwable throwable);
    }

    public interface ProductIdCallback extends HandVtoApplierImpl.ProductIdCallback {

        @Override
        void onSuccess(List<ProductId> productIds);

        @Override
        void onFailure(Throwable throwable);
    }
}
