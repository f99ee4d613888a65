// Stand-in for the native engine's UIFaceBrow proxy (native engine, see UIMakeupJNI): it holds the
// number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIFaceBrow proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIFaceBrow {
    private final long swigCPtr;

    protected UIFaceBrow(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIFaceBrow obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
