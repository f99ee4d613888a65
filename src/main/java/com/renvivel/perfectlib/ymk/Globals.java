package com.renvivel.perfectlib.ymk;

import android.content.Context;
import android.content.ContextWrapper;

import com.renvivel.common.PfCommons;

/**
 * The SDK's application context. PerfectLib.init makes it once per process; onCreate hands the
 * context to the common layer.
 */
public final class Globals extends ContextWrapper {
    private static volatile Globals instance;

    public Globals(Context context) {
        super(context);
    }

    public void onCreate() {
        instance = this;
        PfCommons.setApplicationContext(getBaseContext());
    }

    public static Globals getInstance() {
        return instance;
    }

    /**
     * Called when init has finished every step.
     */
    public static void initFully() {
    }
}
