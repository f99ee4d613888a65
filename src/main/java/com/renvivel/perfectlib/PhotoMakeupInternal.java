package com.renvivel.perfectlib;

import android.graphics.Bitmap;

/**
 * The work behind a photo's {@link VtoApplier}: the camera's, on the photo's pipeline; apply
 * callbacks get the photo as its renderer gives it back (the renderer's stand-in draws no effects).
 */
final class PhotoMakeupInternal extends MakeupCamInternal {
    private final PhotoMakeup photoMakeup;

    PhotoMakeupInternal(PhotoMakeup photoMakeup) {
        super(photoMakeup.pipeline, photoMakeup.taskDisposables);
        this.photoMakeup = photoMakeup;
    }

    @Override
    Bitmap result() {
        return photoMakeup.photo.copy(Bitmap.Config.ARGB_8888, false);
    }

    void clearAllMakeupEffects(VtoApplier.ApplyCallback callback) {
        clearAllMakeupEffects(callback, VtoApplier.FunStickerActionHintCallback.NOP);
    }

    void clearAllEffects(VtoApplier.ApplyCallback callback) {
        clearAllEffects(callback, VtoApplier.FunStickerActionHintCallback.NOP);
    }
}
