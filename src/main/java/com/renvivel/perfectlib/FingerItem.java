/*
 * Pairs a name string with a RingPosition; both are fixed at construction and only read back
 * through getters.
 */
package com.renvivel.perfectlib;

public class FingerItem {
    private final String name;
    private final RingPosition ringPosition;

    public FingerItem(String name, RingPosition ringPosition) {
        this.name = name;
        this.ringPosition = ringPosition;
    }

    public String getName() {
        return name;
    }

    public RingPosition getRingPosition() {
        return ringPosition;
    }
}
