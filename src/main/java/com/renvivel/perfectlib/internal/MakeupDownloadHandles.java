package com.renvivel.perfectlib.internal;

/**
 * The SDK session's side of the makeup downloads: they may run between a successful init and the
 * next release.
 */
public final class MakeupDownloadHandles {
    private static final MakeupDownloadHandles INSTANCE = new MakeupDownloadHandles();
    private volatile boolean active;

    private MakeupDownloadHandles() {
    }

    public static MakeupDownloadHandles getInstance() {
        return INSTANCE;
    }

    public void onInitialized() {
        active = true;
    }

    public void onRelease() {
        active = false;
    }
}
