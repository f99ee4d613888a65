// Stand-in for the native engine's blush texture type (native engine, see CUIMakeupLive); swigValue
// is the ordinal.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's blush texture type (native engine, see CUIMakeupLive); swigValue is the ordinal. */
public enum VN_BlushType {
    VN_BLUSH_MATTE;

    public final int swigValue() {
        return ordinal();
    }
}
