package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

/**
 * Applier bound to a HandCam. Release checks and rendering both go through that camera.
 */
class NailVtoApplier$1
    extends NailVtoApplierImpl
{

    private HandCam handCam;

    @Override
    final void ensureReady()
    {
        handCam.assertNotReleased();
    }

    @Override
    final ListenableFuture<Bitmap> renderAsync(CLHandARFilter.HandARParameters handarparameters)
    {
        // The nail 3D object is loaded from the same parameters that are passed to applyNail, so
        // both describe one effect.
        return handCam.handEngineCtrl.applyNail(handCam.loadNail3dObject(handarparameters), handarparameters);
    }

    NailVtoApplier$1(String s, CompositeDisposable compositedisposable, ClflurryEvent.ClflurryEventParams clflurryeventparams, HandCam handcam)
    {
        super(s, compositedisposable, clflurryeventparams);
        handCam = handcam;
    }
}
