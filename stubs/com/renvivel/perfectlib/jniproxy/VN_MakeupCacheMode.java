// Stand-in for the native engine's VN_MakeupCacheMode values (native engine, see UIMakeupJNI): the
// engine's number.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's VN_MakeupCacheMode values (native engine, see UIMakeupJNI): the engine's number. */
public final class VN_MakeupCacheMode {
    private final int swigValue;

    private VN_MakeupCacheMode(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static VN_MakeupCacheMode swigToEnum(int swigValue) {
        return new VN_MakeupCacheMode(swigValue);
    }
}
