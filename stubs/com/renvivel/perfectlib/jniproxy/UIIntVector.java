// Stand-in for the native engine's UIIntVector proxy (native engine, see UIMakeupJNI): it holds the
// number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIIntVector proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIIntVector {
    private final long swigCPtr;

    protected UIIntVector(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIIntVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
