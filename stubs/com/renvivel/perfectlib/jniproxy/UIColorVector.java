// Stand-in for the native engine's UIColorVector proxy (native engine, see UIMakeupJNI): it holds
// the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIColorVector proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIColorVector {
    private final long swigCPtr;

    protected UIColorVector(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIColorVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
