package com.renvivel.perfectlib;

/**
 * A task that can be stopped before it ends, such as a download.
 */
public interface Cancelable {
    void cancel();
}
