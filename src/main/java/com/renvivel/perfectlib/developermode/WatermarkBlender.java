package com.renvivel.perfectlib.developermode;

/** Marks the SDK's output in developer mode, which the SDK's configuration turns on. */
public final class WatermarkBlender {
    public static volatile boolean isDeveloperMode;

    private WatermarkBlender() {
    }
}
