package com.renvivel.perfectlib.core;

import java.util.Objects;

/** Checks of the arguments that the native engine's calls take. */
final class ArgsChecker {
    private ArgsChecker() {
    }

    /** The array itself, once it and its first count elements are known to be non-null. */
    static Object[] requireAllElementsNonNull(Object[] array, String name, int count) {
        Objects.requireNonNull(array, name + " == null");
        for (int i = 0; i < count; i++) {
            Objects.requireNonNull(array[i], name + "[" + i + "] == null");
        }
        return array;
    }
}
