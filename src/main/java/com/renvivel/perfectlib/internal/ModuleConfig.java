package com.renvivel.perfectlib.internal;

/**
 * Which modules of the SDK this build holds. A module is on when its classes are in the build:
 * makeup, hand (nail, ring, watch, bracelet, jewelry), accessory (necklace), the product handlers
 * and skin care recommendation. Shade finder, face attribute, hair stylist and tutorial have no
 * classes here, so the code never reaches for them.
 */
public final class ModuleConfig {
    public static final boolean SUPPORT_MAKEUP = true;
    public static final boolean SUPPORT_HAND = true;
    public static final boolean SUPPORT_ACCESSORY = true;
    public static final boolean SUPPORT_PRODUCT_HANDLER = true;
    public static final boolean SUPPORT_SKIN_CARE_3 = true;
    public static final boolean SUPPORT_SHADE_FINDER = false;
    public static final boolean SUPPORT_FACE_ATTRIBUTE = false;
    public static final boolean SUPPORT_HAIR_STYLIST = false;
    public static final boolean SUPPORT_TUTORIAL = false;

    private ModuleConfig() {
    }

    /**
     * Init stops here when the build lacks the entry class of a module that is on.
     */
    public static void checkModuleVersion() throws ClassNotFoundException {
        if (SUPPORT_MAKEUP) {
            Class.forName("com.renvivel.perfectlib.MakeupCam");
        }
        if (SUPPORT_HAND) {
            Class.forName("com.renvivel.perfectlib.HandCam");
        }
        if (SUPPORT_ACCESSORY) {
            Class.forName("com.renvivel.perfectlib.AccessoryCamWrapper");
        }
        if (SUPPORT_PRODUCT_HANDLER) {
            Class.forName("com.renvivel.perfectlib.SkuHandler");
        }
        if (SUPPORT_SKIN_CARE_3) {
            Class.forName("com.renvivel.perfectlib.RecommendationHandler");
        }
    }
}
