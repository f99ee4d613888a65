package com.renvivel.perfectlib.makeupcam.camera;

/** A fun sticker template; NULL is the template of no stickers. */
public final class FunStickerTemplate {
    public static final FunStickerTemplate NULL = new FunStickerTemplate();
}
