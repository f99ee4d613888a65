// Stand-in for the native engine's UIFoundationIntensityMode values (native engine, see
// UIMakeupJNI): the engine's number.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's UIFoundationIntensityMode values (native engine, see UIMakeupJNI): the engine's number. */
public final class UIFoundationIntensityMode {
    private final int swigValue;

    private UIFoundationIntensityMode(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static UIFoundationIntensityMode swigToEnum(int swigValue) {
        return new UIFoundationIntensityMode(swigValue);
    }
}
