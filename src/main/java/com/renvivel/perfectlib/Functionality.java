/*
 * Constants naming the feature areas, from makeup and hair to hand jewelry, background and
 * tutorial.
 */
package com.renvivel.perfectlib;

public enum Functionality {
    MAKEUP,
    HAIR_COLOR,
    SKIN_CARE,
    SKIN_CARE_HD,
    SHADE_FINDER,
    FUN_STICKER,
    RESHAPE,
    EYEWEAR,
    EYEWEAR_3D,
    FACE_ATTRIBUTE,
    EARRINGS,
    NAIL,
    RING,
    WATCH,
    BRACELET,
    JEWELRY,
    BACKGROUND,
    HAIR_STYLIST,
    TUTORIAL,
    NECKLACE,
    HAIR_CARE,
}
