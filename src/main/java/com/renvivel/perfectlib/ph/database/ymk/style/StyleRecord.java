package com.renvivel.perfectlib.ph.database.ymk.style;

/**
 * A style of a template: its guid, inner ratio and feather strength, as the template writes them.
 */
public final class StyleRecord {
    public final String guid;
    public final String innerRatio;
    public final String featherStrength;

    public StyleRecord(String guid, String innerRatio, String featherStrength) {
        this.guid = guid;
        this.innerRatio = innerRatio;
        this.featherStrength = featherStrength;
    }
}
