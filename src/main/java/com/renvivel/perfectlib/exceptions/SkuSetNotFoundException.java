package com.renvivel.perfectlib.exceptions;

/**
 * The SKU set is not on the server or in the database.
 */
public class SkuSetNotFoundException extends RuntimeException {

    public SkuSetNotFoundException(String message) {
        super(message);
    }
}
