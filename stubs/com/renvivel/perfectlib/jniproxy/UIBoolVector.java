// Stand-in for the native engine's UIBoolVector proxy (native engine, see UIMakeupJNI): it holds
// the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIBoolVector proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIBoolVector {
    private final long swigCPtr;

    protected UIBoolVector(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIBoolVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
