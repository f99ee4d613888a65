package com.renvivel.perfectlib.ymk.utility;

import android.text.TextUtils;

import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.Locale;

/**
 * The country and language the SDK asks the server for. Each kind of content (SKUs, looks, nail
 * looks, jewelry looks) remembers the language it was last synced in, so a language change tells
 * its handler to drop what it has.
 */
public final class SettingHelper {

    private SettingHelper() {
    }

    /**
     * The country the app set, else the device's.
     */
    public static String getCountryCode() {
        final String countryCode = QuickLaunchPreferenceHelper.getSettingCountryCode();
        return !TextUtils.isEmpty(countryCode) ? countryCode : Locale.getDefault().getCountry();
    }

    public static void setCountryCode(String countryCode) {
        QuickLaunchPreferenceHelper.setSettingCountryCode(countryCode);
    }

    /**
     * The locale the app set, such as "en_US", else the device's.
     */
    public static String getLanguageLocaleCode() {
        final Locale locale = Locale.getDefault();
        return PreferenceStore.getInstance().getString("LANGUAGE_LOCALE_CODE", locale.getLanguage() + "_" + locale.getCountry());
    }

    public static void setLanguageLocaleCode(String localeCode) {
        PreferenceStore.getInstance().putString("LANGUAGE_LOCALE_CODE", localeCode);
    }

    /**
     * Adds the country to the request under the given key, unless there is none.
     */
    public static void setupCountry(HttpRequest request, String key) {
        final String countryCode = getCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            request.addPara(key, countryCode);
        }
    }

    public static boolean isSkuLanguageChanged() {
        return isLanguageChanged("SKU_LANGUAGE");
    }

    public static void syncSkuLanguageSetting() {
        syncLanguage("SKU_LANGUAGE");
    }

    public static boolean isLookLanguageChanged() {
        return isLanguageChanged("LOOK_LANGUAGE");
    }

    public static void syncLookLanguageSetting() {
        syncLanguage("LOOK_LANGUAGE");
    }

    public static boolean isNailLookLanguageChanged() {
        return isLanguageChanged("NAIL_LOOK_LANGUAGE");
    }

    public static void syncNailLookLanguageSetting() {
        syncLanguage("NAIL_LOOK_LANGUAGE");
    }

    public static boolean isJewelryLookLanguageChanged() {
        return isLanguageChanged("JEWELRY_LOOK_LANGUAGE");
    }

    public static void syncJewelryLookLanguageSetting() {
        syncLanguage("JEWELRY_LOOK_LANGUAGE");
    }

    /**
     * Content never synced counts as changed.
     */
    private static boolean isLanguageChanged(String key) {
        return !getLanguageLocaleCode().equals(PreferenceStore.getInstance().getString(key, ""));
    }

    private static void syncLanguage(String key) {
        PreferenceStore.getInstance().putString(key, getLanguageLocaleCode());
    }
}
