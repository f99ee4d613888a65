package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

/**
 * Applier bound to a PhotoHandAr. Release checks, state checks and rendering all go through that
 * photo target.
 */
class NailVtoApplier$2 extends NailVtoApplierImpl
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
    final ListenableFuture<Bitmap> renderAsync(CLHandARFilter.HandARParameters handarparameters)
    {
        // The nail 3D object is loaded from the same parameters that are passed to applyNail.
        return photoHandAr.handEngineCtrl.applyNail(photoHandAr.loadNail3dObject(handarparameters), handarparameters);
    }

    NailVtoApplier$2(String s, CompositeDisposable compositedisposable, ClflurryEvent.ClflurryEventParams clflurryeventparams, PhotoHandAr photohandar)
    {
        super(s, compositedisposable, clflurryeventparams);
        photoHandAr = photohandar;
    }
}
