package com.renvivel.perfectlib.internal;

/**
 * Ends a task that was cancelled or replaced by a newer one: the callbacks are not called for it.
 */
public class SkipCallbackException extends RuntimeException {

    public SkipCallbackException(String message) {
        super(message);
    }
}
