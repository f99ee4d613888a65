package com.renvivel.common.debug.opengl;

import android.opengl.GLES20;

/**
 * The GLES20 calls the SDK checks its GL state with.
 */
public final class DebugGLES20 {
    private DebugGLES20() {
    }

    public static int glGetError() {
        return GLES20.glGetError();
    }

    public static void glGetIntegerv(int pname, int[] params, int offset) {
        GLES20.glGetIntegerv(pname, params, offset);
    }

    public static int glCheckFramebufferStatus(int target) {
        return GLES20.glCheckFramebufferStatus(target);
    }
}
