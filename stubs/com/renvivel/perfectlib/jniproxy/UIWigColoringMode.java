// Stand-in for the native engine's UIWigColoringMode values (native engine, see UIMakeupJNI): the
// engine's number.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's UIWigColoringMode values (native engine, see UIMakeupJNI): the engine's number. */
public final class UIWigColoringMode {
    private final int swigValue;

    private UIWigColoringMode(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static UIWigColoringMode swigToEnum(int swigValue) {
        return new UIWigColoringMode(swigValue);
    }
}
