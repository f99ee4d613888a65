package com.renvivel.perfectlib.exceptions;

/**
 * The look is one that this SDK doesn't support.
 */
public class LookNotSupportedException extends RuntimeException {

    public LookNotSupportedException(String message) {
        super(message);
    }
}
