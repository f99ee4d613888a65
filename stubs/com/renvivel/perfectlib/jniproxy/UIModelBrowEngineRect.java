// Stand-in for the native engine's UIModelBrowEngineRect proxy (native engine, see UIMakeupJNI): it
// holds the number of its native object.
package com.renvivel.perfectlib.jniproxy;

/**
 * Stand-in for the native engine's UIModelBrowEngineRect proxy (native engine, see UIMakeupJNI): it holds the
 * number of its native object.
 */
public class UIModelBrowEngineRect {
    private final long swigCPtr;

    protected UIModelBrowEngineRect(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(UIModelBrowEngineRect obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
