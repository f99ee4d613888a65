// Stand-in for the native engine's UIEyebrowMode values (native engine, see UIMakeupJNI): the
// engine's number.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's UIEyebrowMode values (native engine, see UIMakeupJNI): the engine's number. */
public final class UIEyebrowMode {
    private final int swigValue;

    private UIEyebrowMode(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static UIEyebrowMode swigToEnum(int swigValue) {
        return new UIEyebrowMode(swigValue);
    }
}
