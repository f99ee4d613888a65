// Stand-in for the native engine's UIHairDyeMode values (native engine, see UIMakeupJNI): the
// engine's number.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's UIHairDyeMode values (native engine, see UIMakeupJNI): the engine's number. */
public final class UIHairDyeMode {
    private final int swigValue;

    private UIHairDyeMode(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static UIHairDyeMode swigToEnum(int swigValue) {
        return new UIHairDyeMode(swigValue);
    }
}
