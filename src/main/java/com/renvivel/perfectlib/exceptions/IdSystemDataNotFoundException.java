package com.renvivel.perfectlib.exceptions;

/**
 * The id system has no valid data for the ids asked for.
 */
public class IdSystemDataNotFoundException extends RuntimeException {

    public IdSystemDataNotFoundException(String message) {
        super(message);
    }
}
