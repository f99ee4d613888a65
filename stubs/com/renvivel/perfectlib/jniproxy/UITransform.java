// Stand-in for the native engine's UITransform proxy (native engine, see UIMakeupJNI): it holds the
// number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UITransform proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UITransform {
    private final long swigCPtr;

    protected UITransform(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UITransform obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
