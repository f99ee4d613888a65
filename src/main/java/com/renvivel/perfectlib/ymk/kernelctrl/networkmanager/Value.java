package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager;

import java.util.Locale;

/**
 * Values the requests carry.
 */
public final class Value {
    private Value() {
    }

    /**
     * The language the server localizes its replies in, such as "en_US".
     */
    public static String getLanguage() {
        return Locale.getDefault().toString();
    }
}
