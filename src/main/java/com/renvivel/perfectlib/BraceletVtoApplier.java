/*
 * Public entry point for bracelet virtual try-on on a hand target. create() checks the target type
 * and its bracelet license on an IO thread, then enables the bracelet functionality on the target.
 * It builds a BraceletVtoApplierImpl whose hooks send rendering, release checks and clearing to
 * that target, and reports the result to CreateCallback on the main thread. applyWristEffects is
 * the shared render step: it loads one wrist mesh per HandParameter and hands it to the target's
 * hand engine. The nested callback interfaces re-declare HandVtoApplierImpl's callbacks with
 * @NonNull parameters for the public API.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent.ClflurryEventParams;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public abstract class BraceletVtoApplier {

  BraceletVtoApplier() {}

  /**
   * Loads each parameter's wrist mesh and queues it with the hand engine by index, passing the
   * total count so the engine sees the whole set. Only the future from the last applyWrist call is
   * returned. An empty list returns null, and so does a target that is neither HandCam nor
   * PhotoHandAr. For example, two parameters give calls with idx 0 and 1, both with size 2, and
   * the future from idx 1 is returned.
   */
  static ListenableFuture<Bitmap> applyWristEffects(HandApplierTarget applierTarget, List<HandParameter> handParameters) {
    ListenableFuture<Bitmap> applyFuture = null;
    for (int idx = 0; idx < handParameters.size(); idx++) {
      final HandParameter handParameter = handParameters.get(idx);
      // A WATCH parameter is flagged as the base watch, and the flag goes to both the mesh loader
      // and the engine.
      final boolean isBaseWatch = handParameter.effect == PerfectEffect.WATCH;
      if (applierTarget instanceof HandCam) {
        final HandCam target = (HandCam) applierTarget;
        final Runnable loadMeshTask = target.loadWrist3dObject(handParameter.obbPath, isBaseWatch, idx, 5);
        applyFuture = target.handEngineCtrl.applyWrist(loadMeshTask, idx, handParameters.size(), isBaseWatch, handParameter.objectDistanceRatio, handParameter.isRigidBody);
      } else if (applierTarget instanceof PhotoHandAr) {
        final PhotoHandAr target = (PhotoHandAr) applierTarget;
        final Runnable loadMeshTask = target.loadWrist3dObject(handParameter.obbPath, isBaseWatch, idx, 5);
        applyFuture = target.handEngineCtrl.applyWrist(loadMeshTask, idx, handParameters.size(), isBaseWatch, handParameter.objectDistanceRatio, handParameter.isRigidBody);
      }
    }
    return applyFuture;
  }

  public interface CreateCallback {

    void onFailure(@NonNull Throwable throwable);

    void onSuccess(@NonNull BraceletVtoApplier braceletVtoApplier);
  }

  public interface ApplyCallback extends HandVtoApplierImpl.ApplyCallback {

    /**
     * Shared do-nothing callback, substituted by BraceletVtoApplierImpl when a caller passes a
     * null ApplyCallback.
     */
    ApplyCallback NOP = new ApplyCallback() {
      @Override
      public void onSuccess(@NonNull Bitmap result) {}

      @Override
      public void onFailure(@NonNull Throwable throwable) {}
    };

    @Override
    void onSuccess(@NonNull Bitmap result);

    @Override
    void onFailure(@NonNull Throwable throwable);
  }

  public interface ProductIdCallback extends HandVtoApplierImpl.ProductIdCallback {

    @Override
    void onSuccess(@NonNull List<ProductId> productIds);

    @Override
    void onFailure(@NonNull final Throwable throwable);
  }

  public interface EffectIdCallback extends HandVtoApplierImpl.EffectIdCallback {

    @Override
    void onSuccess(@NonNull List<EffectId> effectIds);

    @Override
    void onFailure(@NonNull final Throwable throwable);
  }

  /**
   * Creation is asynchronous: this returns at once, and the applier or the error arrives later
   * through createCallback on the main thread. A null argument throws NullPointerException
   * synchronously, before any work is scheduled.
   */
  public static void create(
    @NonNull final HandApplierTarget handApplierTarget,
    @NonNull CreateCallback createCallback) {

    Objects.requireNonNull(handApplierTarget, "handApplierTarget can't be null");
    Objects.requireNonNull(createCallback, "createCallback can't be null");

    // Any exception thrown inside this callable, such as a missing license or an unknown target,
    // is delivered to createCallback.onFailure rather than thrown to the caller.
    Single.fromCallable(() -> {
      // When hand support is off, both branches are skipped and the code falls through to the
      // IllegalArgumentException below.
      if (ModuleConfig.SUPPORT_HAND) {
        if (handApplierTarget instanceof HandCam) {
          // The license is checked before enableFunctionality, so an unlicensed target is left
          // unchanged.
          if (!PerfectLib.handFunctionalities.isBraceletLiveEnabled) {
            throw new UnsupportedOperationException("Doesn't have a valid license.");
          }
          HandCam handCam = (HandCam) handApplierTarget;
          handCam.enableFunctionality(Functionality.BRACELET);
          final BraceletVtoApplierImpl braceletVtoApplier =  new BraceletVtoApplierImpl(
            "BraceletVtoApplierHandCam",
            handCam.taskDisposables,
            ClflurryEventParams.LIVE_CAM) {

            @Override
            final ListenableFuture<Bitmap> renderEffects(List<HandParameter> handParameters) {
              return applyWristEffects(handCam, handParameters);
            }

            @Override
            final void assertNotReleased() {
              handCam.assertNotReleased();
            }

            @Override
            final ListenableFuture<Bitmap> clearHandEffects() {
              return handCam.handEngineCtrl.clearAllEffects();
            }
          };
          // Only the live-camera target gets a picture-taken hook, so a capture on HandCam logs
          // the effects applied at that moment; the photo target has no such hook.
          handCam.onPictureTakenListener = braceletVtoApplier::onPictureTaken;
          return braceletVtoApplier;
        } else if (handApplierTarget instanceof PhotoHandAr) {
          if (!PerfectLib.handFunctionalities.isBraceletPhotoEnabled) {
            throw new UnsupportedOperationException("Doesn't have a valid license.");
          }
          final PhotoHandAr photoHandAr = (PhotoHandAr) handApplierTarget;
          photoHandAr.enableFunctionality(Functionality.BRACELET);
          return new BraceletVtoApplierImpl("BraceletVtoApplierPhotoHandAr",
            photoHandAr.taskDisposables,
            ClflurryEventParams.PHOTO_EDITING) {
            @Override
            final ListenableFuture<Bitmap> renderEffects(List<HandParameter> handParameters) {
              return applyWristEffects(photoHandAr, handParameters);
            }

            @Override
            final void assertNotReleased() {
              photoHandAr.assertNotReleased();
            }

            @Override
            final ListenableFuture<Bitmap> clearHandEffects() {
              return photoHandAr.handEngineCtrl.clearAllEffects();
            }

            // Only the photo variant overrides validateState, so applying on PhotoHandAr first
            // runs its state check, while HandCam keeps the no-op default.
            @Override
            final void validateState() {
              photoHandAr.validateState();
            }
          };
        }
      }

      throw new IllegalArgumentException("Unknown instance of applier target.");
    })
      .subscribeOn(Schedulers.io())
      .doOnSuccess(braceletVtoApplier -> {
        // The analytics event is sent on the IO thread after a successful build and before the
        // switch to the main thread; it is not sent on failure.
        new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.BRACELET).send();
      })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new ConsumerSingleObserver<>(
        createCallback::onSuccess,
        createCallback::onFailure
      ));

  }

  public abstract Cancelable apply(@NonNull final List<VtoSetting> vtoSettings, @NonNull final ApplyCallback applyCallback);

  public abstract void applyEffectIds(@NonNull final List<EffectId> effectIds, @NonNull final ApplyCallback applyCallback);

  public abstract void getEffectIds(@NonNull final EffectIdCallback callback);

  public abstract void getProductIds(@NonNull final ProductIdCallback callback);

  public abstract void clearAllEffects(@NonNull final ApplyCallback applyCallback);
}
