package com.renvivel.perfectlib.exceptions;

/**
 * The SKU is not on the server or in the database.
 */
public class SkuNotFoundException extends RuntimeException {

    public SkuNotFoundException(String message) {
        super(message);
    }
}
