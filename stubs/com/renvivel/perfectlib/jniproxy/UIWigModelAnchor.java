// Stand-in for the native engine's UIWigModelAnchor proxy (native engine, see UIMakeupJNI): it
// holds the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIWigModelAnchor proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIWigModelAnchor {
    private final long swigCPtr;

    protected UIWigModelAnchor(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIWigModelAnchor obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
