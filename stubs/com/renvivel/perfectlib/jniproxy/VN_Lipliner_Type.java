// Stand-in for the native engine's lip liner type (native engine, see CUIMakeupLive); swigValue is
// the ordinal.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's lip liner type (native engine, see CUIMakeupLive); swigValue is the ordinal. */
public enum VN_Lipliner_Type {
    LIPLINER_BRIGHT, LIPLINER_THICK;

    public final int swigValue() {
        return ordinal();
    }
}
