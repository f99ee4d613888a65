package com.renvivel.perfectlib.internal;

import com.renvivel.perfectlib.ymk.kernelctrl.BaseConfigHelper;

import java.io.File;

/**
 * Debug flags a tester sets on a device by putting files in the debug folder: "logcat" turns on
 * the logcat log, "file" the file log. Loaded at init, reset at release.
 */
public final class DebugConfig {
    private static final DebugConfig NONE = new DebugConfig(false, false);
    public static volatile DebugConfig config = NONE;

    public final boolean logcat;
    public final boolean file;

    private DebugConfig(boolean logcat, boolean file) {
        this.logcat = logcat;
        this.file = file;
    }

    public static void load() {
        config = new DebugConfig(new File(BaseConfigHelper.DEBUG_ROOT_FOLDER, "logcat").exists(),
                new File(BaseConfigHelper.DEBUG_ROOT_FOLDER, "file").exists());
    }

    public static void reset() {
        config = NONE;
    }
}
