package com.renvivel.perfectlib.internal;

import android.os.Build;

import com.renvivel.common.utility.Log;

/**
 * Starts the SDK's log with what a reader of it needs first: the device.
 */
public final class LogInitializer {

    private LogInitializer() {
    }

    public static void init() {
        Log.i("PerfectLib", "device=" + Build.MANUFACTURER + " " + Build.MODEL
                + ", sdkInt=" + Build.VERSION.SDK_INT);
    }
}
