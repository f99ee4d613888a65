package com.renvivel.perfectlib.ph.database.ymk.palette;

/**
 * A style used by a palette, with its inner ratio, feather strength and strength.
 */
public final class PaletteStyle {
    public final String paletteGuid;
    public final String styleGuid;
    public final int innerRatio;
    public final int featherStrength;
    public final int strength;

    public PaletteStyle(String paletteGuid, String styleGuid, int innerRatio, int featherStrength, int strength) {
        this.paletteGuid = paletteGuid;
        this.styleGuid = styleGuid;
        this.innerRatio = innerRatio;
        this.featherStrength = featherStrength;
        this.strength = strength;
    }
}
