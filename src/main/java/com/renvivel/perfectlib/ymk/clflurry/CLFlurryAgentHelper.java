package com.renvivel.perfectlib.ymk.clflurry;

import android.content.Context;

import com.renvivel.common.utility.Log;

import java.util.Map;

/**
 * The SDK's usage events. Between onStart and onStop, and only while the server's settings and the
 * user allow it (needToLogEvents), each event is written to the log with the user id.
 */
public final class CLFlurryAgentHelper {
    private static final String TAG = "CLFlurryAgentHelper";
    public static volatile String userId;
    public static volatile boolean needToLogEvents = true;
    private static volatile boolean started;

    private CLFlurryAgentHelper() {
    }

    public static void init(Context context) {
        Log.d(TAG, "[init] package=" + context.getPackageName());
    }

    public static void onStart() {
        started = true;
    }

    public static void onStop() {
        started = false;
    }

    static void logEvent(String name, Map<String, String> params) {
        if (started && needToLogEvents) {
            Log.d(TAG, "[logEvent] name=" + name + ", userId=" + userId + ", params=" + params);
        }
    }
}
