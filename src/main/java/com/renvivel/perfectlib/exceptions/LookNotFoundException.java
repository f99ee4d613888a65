package com.renvivel.perfectlib.exceptions;

/**
 * The look is not on the server or in the database.
 */
public class LookNotFoundException extends RuntimeException {

    public LookNotFoundException(String message) {
        super(message);
    }
}
