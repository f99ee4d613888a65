// Stand-in for the native engine's UIFaceModelCacheVector proxy (native engine, see UIMakeupJNI):
// it holds the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIFaceModelCacheVector proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIFaceModelCacheVector {
    private final long swigCPtr;

    protected UIFaceModelCacheVector(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIFaceModelCacheVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
