package com.renvivel.perfectlib.ymk.utility;

import com.renvivel.perfectlib.RingPosition;

/**
 * A ring position as the hand engine names and numbers fingers: from 0 for the thumb to 4 for the
 * little finger.
 */
public final class RingPositionHelper {

    private RingPositionHelper() {
    }

    public static String getEngineTypeString(RingPosition position) {
        switch (position) {
            case THUMB: return "thumb";
            case FOREFINGER: return "fore";
            case MIDDLE_FINGER: return "middle";
            case RING_FINGER: return "ring";
            case LITTLE_FINGER: return "little";
        }
        throw new AssertionError();
    }

    public static int getIndex(RingPosition position) {
        switch (position) {
            case THUMB: return 0;
            case FOREFINGER: return 1;
            case MIDDLE_FINGER: return 2;
            case RING_FINGER: return 3;
            case LITTLE_FINGER: return 4;
        }
        throw new AssertionError();
    }
}
