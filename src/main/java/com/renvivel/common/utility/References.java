package com.renvivel.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Reference helpers.
 */
public final class References {
    private References() {
    }

    /**
     * A reference that holds nothing: its get() returns null.
     */
    public static <T> Reference<T> toNull() {
        return new WeakReference<>(null);
    }
}
