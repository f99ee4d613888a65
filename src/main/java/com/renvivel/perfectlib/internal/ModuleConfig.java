package com.renvivel.perfectlib.internal;

import com.renvivel.perfectlib.PerfectLib;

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
     * The SDK version the modules of this build were built for.
     */
    static final String VERSION = "5.25.0.106231115";

    /**
     * Init stops here when the modules were built for another SDK version than PerfectLib's.
     */
    public static void checkModuleVersion() {
        if (!VERSION.equals(PerfectLib.getVersion())) {
            throw new IllegalStateException("Modules version " + VERSION + " doesn't match SDK version " + PerfectLib.getVersion());
        }
    }
}
