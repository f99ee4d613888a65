package com.renvivel.perfectlib.exceptions;

/**
 * The app didn't install an HttpResponseCache before init.
 */
public class HttpCacheNotInstalledException extends RuntimeException {

    public HttpCacheNotInstalledException(String message) {
        super(message);
    }
}
