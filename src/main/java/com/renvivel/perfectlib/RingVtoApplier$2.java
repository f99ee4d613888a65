package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.List;

/**
 * Ring applier bound to a PhotoHandAr. It uses the same rendering path as the HandCam variant,
 * plus a state check on detach.
 */
class RingVtoApplier$2 extends RingVtoApplierImpl {
   private PhotoHandAr photoAr;

   RingVtoApplier$2(String logTag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams eventParams, PhotoHandAr photoHandAr) {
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
