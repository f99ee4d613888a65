// Stand-in for the native engine's UIIntPointVector proxy (native engine, see UIMakeupJNI): it
// holds the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIIntPointVector proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIIntPointVector {
    private final long swigCPtr;

    protected UIIntPointVector(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIIntPointVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
