package com.renvivel.perfectlib.ymk.utility;

import java.util.Collections;
import java.util.List;

/**
 * Turns null into the empty value of its type.
 */
public final class Nulls {

    private Nulls() {
    }

    public static String toEmpty(String string) {
        return string != null ? string : "";
    }

    public static <T> List<T> toEmpty(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }
}
