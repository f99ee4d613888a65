// Stand-in for the native engine's UIWigColor proxy (native engine, see UIMakeupJNI): it holds the
// number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIWigColor proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIWigColor {
    private final long swigCPtr;

    protected UIWigColor(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIWigColor obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
