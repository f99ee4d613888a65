package com.renvivel.perfectlib.exceptions;

/**
 * The content of an item (SKU, set, look or template) can't be used as it is.
 */
public class ContentIssueException extends RuntimeException {

    public ContentIssueException(String message) {
        super(message);
    }

    public ContentIssueException(Throwable cause) {
        super(cause);
    }
}
