// Stand-in for the native engine's eyebrow mode (native engine, see CUIMakeupLive); swigValue is
// the ordinal.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's eyebrow mode (native engine, see CUIMakeupLive); swigValue is the ordinal. */
public enum VN_EyebrowMode {
    EYEBROW_MODE_DEFAULT;

    public final int swigValue() {
        return ordinal();
    }

    public static VN_EyebrowMode swigToEnum(int swigValue) {
        return values()[swigValue];
    }
}
