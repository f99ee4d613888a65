/*
 * Applies hand try-on effects to one still photo through a hand engine that reads a fresh copy of
 * that photo. Hand appliers call enableFunctionality and the load methods, which hand back
 * Runnables so the engine work runs whenever and wherever the caller schedules it. The caller
 * should check validateState and assertNotReleased before using it. release marks the instance
 * released, disposes the tasks in taskDisposables and clears every effect in the engine.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.cyberlink.clgpuimage.hand.HandEngineCtrl;
import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.Objects;

/**
 * Hand try-on on a photo: the effects that the hand appliers apply go on the photo through the
 * hand engine.
 */
public final class PhotoHandAr implements HandApplierTarget {
    private static final String TAG = "PhotoHandAr";

    /**
     * The appliers' running tasks.
     */
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    final HandEngineCtrl handEngineCtrl;
    private final Bitmap photo;
    private volatile boolean released;

    PhotoHandAr(Bitmap photo) {
        this.photo = Objects.requireNonNull(photo, "photo can't be null");
        // The engine gets a supplier, so each time it asks it gets a new immutable ARGB_8888 copy,
        // and the caller's bitmap is never drawn on.
        handEngineCtrl = new HandEngineCtrl(() -> photo.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * Stops the appliers' tasks; no effect is applied after this.
     */
    public void release() {
        // The flag is set before the disposal, so assertNotReleased rejects calls made while
        // release is still running.
        released = true;
        taskDisposables.dispose();
        handEngineCtrl.clearAllEffects();
    }

    void enableFunctionality(Functionality functionality) {
        Log.d(TAG, "[enableFunctionality] " + functionality);
        handEngineCtrl.setEnabled(functionality.name(), true);
    }

    void assertNotReleased() {
        if (released) {
            throw new IllegalStateException("PhotoHandAr is released.");
        }
    }

    /**
     * The photo must still be there to draw on.
     */
    void validateState() {
        Preconditions.checkState(!photo.isRecycled(), "The photo is recycled.");
    }

    Runnable loadRing3dObject(String obbPath, int index, int fingerIndex) {
        // The object key joins finger and index; for example, finger 2 and index 0 give "ring 2
        // 0".
        return () -> handEngineCtrl.loadObject("ring " + fingerIndex + " " + index, obbPath);
    }

    Runnable loadWrist3dObject(String obbPath, boolean isBaseWatch, int index, int maxCount) {
        // This checks at call time, not when the Runnable runs: index 3 with maxCount 3 throws
        // IndexOutOfBoundsException.
        Preconditions.checkElementIndex(index, maxCount);
        return () -> handEngineCtrl.loadObject((isBaseWatch ? "watch " : "bracelet ") + index, obbPath);
    }

    Runnable loadNail3dObject(CLHandARFilter.HandARParameters params) {
        return () -> HandCam.loadNailObjects(handEngineCtrl, params);
    }
}
