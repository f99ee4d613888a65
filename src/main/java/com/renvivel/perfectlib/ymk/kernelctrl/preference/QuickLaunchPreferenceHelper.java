package com.renvivel.perfectlib.ymk.kernelctrl.preference;

import com.renvivel.common.utility.BasicPreferences;

/**
 * Settings read early at start, from a small preferences file of their own: the country code the
 * app set.
 */
public final class QuickLaunchPreferenceHelper {
    private static volatile BasicPreferences preferences;

    private QuickLaunchPreferenceHelper() {
    }

    private static BasicPreferences getPreferences() {
        if (preferences == null) {
            synchronized (QuickLaunchPreferenceHelper.class) {
                if (preferences == null) {
                    preferences = new BasicPreferences("QuickLaunchPreferences");
                }
            }
        }
        return preferences;
    }

    /**
     * Empty when the app set none.
     */
    public static String getSettingCountryCode() {
        return getPreferences().getString("SETTING_COUNTRY_CODE", "");
    }

    public static void setSettingCountryCode(String countryCode) {
        getPreferences().putString("SETTING_COUNTRY_CODE", countryCode);
    }
}
