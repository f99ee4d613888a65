package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.List;

/**
 * Ring applier bound to a HandCam; rendering goes through the shared applyRings.
 */
class RingVtoApplier$1 extends RingVtoApplierImpl {
   private HandCam cam;

   RingVtoApplier$1(String logTag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams eventParams, HandCam handCam) {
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
