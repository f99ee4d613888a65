package com.renvivel.perfectlib.internal;

/** The modules that this build of the SDK holds. */
public final class ModuleConfig {
    public static final boolean SUPPORT_MAKEUP = true;
    public static final boolean SUPPORT_ACCESSORY = true;
    public static final boolean SUPPORT_HAND = true;
    public static final boolean SUPPORT_HAIR_STYLIST = true;
    public static final boolean SUPPORT_PRODUCT_HANDLER = true;
    public static final boolean SUPPORT_TUTORIAL = true;
    public static final boolean SUPPORT_SHADE_FINDER = true;
    public static final boolean SUPPORT_SKIN_CARE_3 = true;
    public static final boolean SUPPORT_FACE_ATTRIBUTE = true;

    private ModuleConfig() {
    }
}
