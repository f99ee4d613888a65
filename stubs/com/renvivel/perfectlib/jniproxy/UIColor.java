// Stand-in for the native engine's UIColor proxy (native engine, see UIMakeupJNI): it holds the
// number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIColor proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIColor {
    private final long swigCPtr;

    protected UIColor(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIColor obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
