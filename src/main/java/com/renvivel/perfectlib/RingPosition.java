/*
 * Lists five finger positions, each paired with a lowercase label that of() matches
 * case-insensitively to map text back to a constant.
 */
package com.renvivel.perfectlib;

/**
 * The representation of position of the ring on a hand.
 */
public enum RingPosition {
    THUMB("thumb"),
    FOREFINGER("fore"),
    MIDDLE_FINGER("middle"),
    RING_FINGER("ring"),
    LITTLE_FINGER("little"),
    ;

    private final String label;

    RingPosition(String label) {
        this.label = label;
    }

    public static RingPosition of(String label) {
        for (RingPosition position : values()) {
            if (position.label.equalsIgnoreCase(label)) {
                return position;
            }
        }
        // Any label matching no constant, including null, falls back to RING_FINGER, e.g.
        // of("index") returns RING_FINGER while of("FORE") returns FOREFINGER.
        return RING_FINGER;
    }
}
