/*
 * Helpers that inspect GL state through DebugGLES20 and log problems. The report methods log each
 * issue under the given tag and return false when something is wrong. The check methods turn that
 * false into an IllegalStateException. The string lookups turn GL codes into readable names for
 * those log lines.
 */
package com.renvivel.common.opengl;

import android.opengl.GLES20;

import com.renvivel.common.debug.opengl.DebugGLES20;
import com.renvivel.common.utility.Log;

public final class GLMoreUtils {
    private GLMoreUtils() {
    }

    public static void checkErrors() {
        checkErrors("GLMoreUtils");
    }

    /**
     * Logs every pending error before throwing, so the log shows all of them and not only the
     * first.
     */
    public static void checkErrors(String tag) {
        if (!reportErrors(tag)) {
            throw new IllegalStateException("There were unchecked GL errors.");
        }
    }

    public static void checkFramebufferStatus(String tag) {
        if (!reportFramebufferStatus(tag)) {
            throw new IllegalStateException("There had an invalid framebuffer status.");
        }
    }

    public static String getErrorString(int error) {
        switch(error) {
            case GLES20.GL_NO_ERROR:
                return "GL_NO_ERROR";
            case GLES20.GL_INVALID_ENUM:
                return "GL_INVALID_ENUM";
            case GLES20.GL_INVALID_VALUE:
                return "GL_INVALID_VALUE";
            case GLES20.GL_INVALID_OPERATION:
                return "GL_INVALID_OPERATION";
            case 1283:
                return "GL_STACK_OVERFLOW";
            case 1284:
                return "GL_STACK_UNDERFLOW";
            case GLES20.GL_OUT_OF_MEMORY:
                return "GL_OUT_OF_MEMORY";
            case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                return "GL_INVALID_FRAMEBUFFER_OPERATION";
            default:
                // Unknown codes map to null, which string concatenation prints as the text "null"
                // beside the hex value.
                return null;
        }
    }

    public static String getFramebufferStatusString(int status) {
        switch(status) {
            case GLES20.GL_FRAMEBUFFER_COMPLETE:
                return "GL_FRAMEBUFFER_COMPLETE";
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                return "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT";
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                return "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                return "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS";
            case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
                return "GL_FRAMEBUFFER_UNSUPPORTED";
            default:
                return null;
        }
    }

    /**
     * Suits only parameters that return one integer; getViewport allocates four slots for
     * GL_VIEWPORT.
     */
    public static int getIntegerValue(int name) {
        int[] value = new int[1];
        DebugGLES20.glGetIntegerv(name, value, 0);
        return value[0];
    }

    public static int[] getViewport() {
        // GL_VIEWPORT yields x, y, width and height, in that order.
        int[] value = new int[4];
        DebugGLES20.glGetIntegerv(GLES20.GL_VIEWPORT, value, 0);
        return value;
    }

    public static boolean reportErrors() {
        return reportErrors("GLMoreUtils");
    }

    public static boolean reportErrors(String tag) {
        // glGetError returns one queued flag per call, so the loop keeps calling it until
        // GL_NO_ERROR to drain and log every flag.
        int err = DebugGLES20.glGetError();
        if (err == GLES20.GL_NO_ERROR) {
            return true;
        } else {
            do {
                String serr = "0x" + Integer.toHexString(err);
                String errorString = getErrorString(err);
                Log.e(tag, "Unchecked OpenGL error: " + serr + ": " + errorString);

                // This error concerns the framebuffer, so the bound framebuffer's status is logged
                // too. Its result is ignored because false is returned anyway.
                if (err == GLES20.GL_INVALID_FRAMEBUFFER_OPERATION) {
                    reportFramebufferStatus(tag);
                }

                err = DebugGLES20.glGetError();
            } while(err != GLES20.GL_NO_ERROR);

            return false;
        }
    }

    public static boolean reportFramebufferStatus(String tag) {
        // Checks whatever framebuffer is bound to GL_FRAMEBUFFER, so the answer depends on the
        // caller's current binding.
        int status = DebugGLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            return true;
        } else {
            String str = "0x" + Integer.toHexString(status);
            String fbStatusStr = getFramebufferStatusString(status);
            Log.e(tag, "Invalid framebuffer status: " + str + ": " + fbStatusStr);
            return false;
        }
    }
}
