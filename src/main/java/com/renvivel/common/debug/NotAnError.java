package com.renvivel.common.debug;

/**
 * Passed to a log call only to record where the call was made; nothing went wrong.
 */
public final class NotAnError extends Throwable {
    public NotAnError() {
        super("Not an error: the stack trace shows the caller");
    }
}
