// Stand-in for the native engine's UIFaceAlignmentData proxy (native engine, see UIMakeupJNI): it
// holds the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIFaceAlignmentData proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIFaceAlignmentData {
    private final long swigCPtr;

    protected UIFaceAlignmentData(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIFaceAlignmentData obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
