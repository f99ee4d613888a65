package com.renvivel.perfectlib.exceptions;

/**
 * The SKU and shade id mapping can't be stored.
 */
public class SkuAndShadeIdMappingFailedException extends RuntimeException {

    public SkuAndShadeIdMappingFailedException(String message) {
        super(message);
    }
}
