// Stand-in for the native engine's UIFaceRect proxy (native engine, see UIMakeupJNI): it holds the
// number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIFaceRect proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIFaceRect {
    private final long swigCPtr;

    protected UIFaceRect(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIFaceRect obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
