package com.renvivel.common.utility;

import com.renvivel.common.logger.LoggerConfig;

/**
 * The SDK's log, with the calls of {@link android.util.Log}. Each line goes to logcat and to the
 * log file as {@link LoggerConfig} sets them; both are off until it turns them on.
 */
public final class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    private Log() {
    }

    public static void v(String tag, String msg) {
        LoggerConfig.log(VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        LoggerConfig.log(VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        LoggerConfig.log(DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        LoggerConfig.log(DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        LoggerConfig.log(INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        LoggerConfig.log(INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        LoggerConfig.log(WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        LoggerConfig.log(WARN, tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        LoggerConfig.log(WARN, tag, "", tr);
    }

    public static void e(String tag, String msg) {
        LoggerConfig.log(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        LoggerConfig.log(ERROR, tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        LoggerConfig.log(ASSERT, tag, msg, null);
    }

    public static void wtf(String tag, Throwable tr) {
        LoggerConfig.log(ASSERT, tag, "", tr);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        LoggerConfig.log(ASSERT, tag, msg, tr);
    }
}
