package com.renvivel.perfectlib;

/**
 * The nail of a hand that an effect is on.
 */
public enum NailPosition {
    THUMB("thumb"),
    FOREFINGER("fore"),
    MIDDLE_FINGER("middle"),
    RING_FINGER("ring"),
    LITTLE_FINGER("little"),
    ;

    /**
     * The position's name in looks and SKU data.
     */
    final String lookString;

    NailPosition(String lookString) {
        this.lookString = lookString;
    }

    /**
     * Matches the name ignoring case. Unmatched or null input gives null.
     */
    static NailPosition of(String lookString) {
        for (NailPosition position : values()) {
            if (position.lookString.equalsIgnoreCase(lookString)) {
                return position;
            }
        }
        return null;
    }
}
