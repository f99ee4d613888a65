package com.renvivel.perfectlib.hc.preferences;

import com.renvivel.common.utility.BasicPreferences;

/**
 * The last modified time of each makeup look (LOOK, by look guid) and the digest of the last look
 * list received.
 */
public final class LookHandlerPreferences {

    public static final BasicPreferences LOOK = new BasicPreferences("LookHandlerLookPreferences");
    private static final BasicPreferences PREFERENCES = new BasicPreferences("LookHandlerPreferences");

    private LookHandlerPreferences() {
    }

    public static String getMessageDigest() {
        return PREFERENCES.getString("MESSAGE_DIGEST", "");
    }

    public static void saveMessageDigest(String messageDigest) {
        PREFERENCES.putString("MESSAGE_DIGEST", messageDigest);
    }

    public static void resetStatusModifiedDate() {
        PREFERENCES.remove("MESSAGE_DIGEST");
    }
}
