// Stand-in for the native engine's hair dye mode (native engine, see CUIMakeupLive); swigValue is
// the ordinal.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's hair dye mode (native engine, see CUIMakeupLive); swigValue is the ordinal. */
public enum VN_HairDyeMode {
    HAIR_DYE_NORMAL_MODE, HAIR_DYE_SALON_MODE;

    public final int swigValue() {
        return ordinal();
    }
}
