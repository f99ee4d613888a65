package com.renvivel.perfectlib.internal;

/**
 * Which optional modules this build of the SDK holds.
 */
public final class ModuleConfig {
    /**
     * The hair stylist module (com.renvivel.perfectlib.HairStylist) is not in this build.
     */
    public static final boolean SUPPORT_HAIR_STYLIST = false;

    private ModuleConfig() {
    }
}
