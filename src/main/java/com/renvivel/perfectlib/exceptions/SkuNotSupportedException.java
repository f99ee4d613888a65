package com.renvivel.perfectlib.exceptions;

/**
 * The SKU is one that this SDK doesn't support.
 */
public class SkuNotSupportedException extends RuntimeException {

    public SkuNotSupportedException(String message) {
        super(message);
    }
}
