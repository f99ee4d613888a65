package com.renvivel.perfectlib.ph.database.ymk.look;

/**
 * A look category of a template: the look's guid and type, and the category name (its default
 * text; the other languages are Localization rows keyed by it).
 */
public final class Look {
    public final String guid;
    public final String type;
    public final String name;
    public final String extStr1;
    public final String extStr2;
    public final String extStr3;
    public final String extStr4;

    public Look(String guid, String type, String name, String extStr1, String extStr2, String extStr3, String extStr4) {
        this.guid = guid;
        this.type = type;
        this.name = name;
        this.extStr1 = extStr1;
        this.extStr2 = extStr2;
        this.extStr3 = extStr3;
        this.extStr4 = extStr4;
    }
}
