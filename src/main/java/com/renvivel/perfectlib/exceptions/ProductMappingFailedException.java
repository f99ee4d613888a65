package com.renvivel.perfectlib.exceptions;

/**
 * No mapped id for the product, SKU or shade id given.
 */
public class ProductMappingFailedException extends RuntimeException {

    public ProductMappingFailedException(String message) {
        super(message);
    }
}
