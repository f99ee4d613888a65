// Stand-in for the native engine's UIModelEyeRect proxy (native engine, see UIMakeupJNI): it holds
// the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIModelEyeRect proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIModelEyeRect {
    private final long swigCPtr;

    protected UIModelEyeRect(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIModelEyeRect obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
