package com.renvivel.perfectlib.exceptions;

/**
 * The fun sticker asked for is not on the server.
 */
public class FunStickerNotFoundException extends RuntimeException {

    public FunStickerNotFoundException(String message) {
        super(message);
    }
}
