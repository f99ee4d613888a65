package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

import android.os.Process;

/**
 * The thread priority that download threads run at.
 */
public final class DownloadPriority {
    private DownloadPriority() {
    }

    public static int getDownloadPriority() {
        return Process.THREAD_PRIORITY_BACKGROUND;
    }
}
