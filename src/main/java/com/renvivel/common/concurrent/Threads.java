package com.renvivel.common.concurrent;

import android.os.Looper;

/**
 * Thread checks.
 */
public final class Threads {
    private Threads() {
    }

    /**
     * Throws IllegalStateException unless called on the main thread.
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Must be called on the main thread, not " + Thread.currentThread().getName());
        }
    }

    /**
     * Throws IllegalStateException when called on the main thread.
     */
    public static void assertWorkerThread() {
        if (isMainThread()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }

    /**
     * Hands the throwable to the current thread's uncaught exception handler, as if it had not
     * been caught; the caller goes on.
     */
    public static void dispatchUncaughtException(Throwable throwable) {
        final Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
