package com.renvivel.perfectlib.hc.preferences;

import com.renvivel.common.utility.BasicPreferences;

import java.util.Map;

/**
 * The message digest of the last SKU list received for each SKU type.
 */
public final class SkuHandlerPreferences {

    private static final BasicPreferences PREFERENCES = new BasicPreferences("SkuHandlerPreferences");

    private SkuHandlerPreferences() {
    }

    public static String getMessageDigest(String skuType) {
        return PREFERENCES.getString(skuType, "");
    }

    public static void saveMessageDigest(Map<String, String> messageDigestBySkuType) {
        for (final Map.Entry<String, String> entry : messageDigestBySkuType.entrySet()) {
            PREFERENCES.putString(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Forgets the digests, so the next sync asks for the full lists.
     */
    public static void resetStatusModifiedDate() {
        PREFERENCES.clear();
    }
}
