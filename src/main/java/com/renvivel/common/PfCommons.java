package com.renvivel.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

/**
 * Holds the application context the SDK was started with, and posts work to the main thread.
 */
public final class PfCommons {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static volatile Context applicationContext;

    private PfCommons() {
    }

    /**
     * Keeps the application context of the given context. Called once when the SDK starts.
     */
    public static void setApplicationContext(Context context) {
        applicationContext = Objects.requireNonNull(context, "context can't be null").getApplicationContext();
    }

    /**
     * Throws IllegalStateException before setApplicationContext has been called.
     */
    public static Context getApplicationContext() {
        final Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("PfCommons has no application context yet");
        }
        return context;
    }

    /**
     * True when the host application is debuggable.
     */
    public static boolean isDebug() {
        final Context context = applicationContext;
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Runs the runnable on the main thread, later, even when called from the main thread.
     */
    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(Objects.requireNonNull(runnable));
    }
}
