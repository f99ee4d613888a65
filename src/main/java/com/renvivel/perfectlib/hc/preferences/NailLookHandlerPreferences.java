package com.renvivel.perfectlib.hc.preferences;

import com.renvivel.common.utility.BasicPreferences;

/**
 * The last modified time of each nail look (LOOK, by look guid), and the look tree (the digest
 * of the list, sent back on the next sync) with the look list of the last response.
 */
public final class NailLookHandlerPreferences {

    public static final BasicPreferences LOOK = new BasicPreferences("NailLookHandlerLookPreferences");
    private static final BasicPreferences PREFERENCES = new BasicPreferences("NailLookHandlerPreferences");

    private NailLookHandlerPreferences() {
    }

    public static String getMessageDigest() {
        return PREFERENCES.getString("LOOK_TREE", "");
    }

    public static String getNailLookList() {
        return PREFERENCES.getString("LOOK_LIST", "[]");
    }

    public static void saveLookTree(String lookTree, String lookListJson) {
        PREFERENCES.putString("LOOK_TREE", lookTree);
        PREFERENCES.putString("LOOK_LIST", lookListJson);
    }

    public static void resetStatusModifiedDate() {
        PREFERENCES.remove("LOOK_TREE");
    }

    public static void clearAll() {
        PREFERENCES.clear();
        LOOK.clear();
    }
}
