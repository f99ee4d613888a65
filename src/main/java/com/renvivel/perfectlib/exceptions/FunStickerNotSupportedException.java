package com.renvivel.perfectlib.exceptions;

/**
 * The fun sticker's template version is one that this SDK doesn't support.
 */
public class FunStickerNotSupportedException extends RuntimeException {

    public FunStickerNotSupportedException(String message) {
        super(message);
    }
}
