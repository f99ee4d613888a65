package com.renvivel.perfectlib.ymk.kernelctrl;

import android.os.Environment;

/**
 * The folder on the device's storage where a tester puts debug and test files for the SDK (such
 * as a preload folder or a test config). Nothing is read from it unless the files are there.
 */
public class BaseConfigHelper {
    public static final String DEBUG_ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PerfectLibDebug/";
}
