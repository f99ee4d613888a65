package com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import java.util.Collection;

/**
 * Request parameter helpers.
 */
public final class RequestUrlHelper {
    private RequestUrlHelper() {
    }

    /**
     * A list as one parameter value: "a,b,c".
     */
    public static String getQueryString(Collection<String> values) {
        return TextUtils.join(",", values);
    }
}
