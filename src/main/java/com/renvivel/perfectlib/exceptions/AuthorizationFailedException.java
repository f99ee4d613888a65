package com.renvivel.perfectlib.exceptions;

/**
 * The server refused the SDK's init (its licence check), with the status code it answered.
 */
public class AuthorizationFailedException extends RuntimeException {

    private final int statusCode;

    public AuthorizationFailedException(int statusCode) {
        super("Authorization failed. statusCode=" + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
