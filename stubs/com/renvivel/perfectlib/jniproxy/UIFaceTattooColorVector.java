// Stand-in for the native engine's UIFaceTattooColorVector proxy (native engine, see UIMakeupJNI):
// it holds the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIFaceTattooColorVector proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIFaceTattooColorVector {
    private final long swigCPtr;

    protected UIFaceTattooColorVector(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIFaceTattooColorVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
