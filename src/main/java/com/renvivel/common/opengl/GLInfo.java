/*
 * Reads the driver's maximum texture size once, during class initialization, using a throwaway EGL
 * environment. TextureSizeQuery starts a thread and joins it. On that thread EglHelper sets up the
 * default display, an RGBA config, a context and a 1x1 pbuffer, and makes them current so the
 * GLES20 query has a context to answer from. EglHelper.release then tears everything down, and the
 * result lands in a one-element array that the caller reads after the join.
 */
package com.renvivel.common.opengl;

import android.opengl.GLES20;

import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class GLInfo {

    // Queried once on a dedicated thread with its own temporary EGL context.
    public static final int MAX_TEXTURE_SIZE = new TextureSizeQuery().values[0];

    private GLInfo() {
    }

    static final class EglHelper {

        private EGL10 egl;
        private EGLDisplay display;
        private EGLSurface surface;
        private EGLContext context;

        EglHelper() {
            // Starting from the EGL_NO_* sentinels lets release() skip objects that were never
            // created when a later step throws.
            this.display = EGL10.EGL_NO_DISPLAY;
            this.surface = EGL10.EGL_NO_SURFACE;
            this.context = EGL10.EGL_NO_CONTEXT;
            this.egl = (EGL10)EGLContext.getEGL();
            try {
                this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (this.display == EGL10.EGL_NO_DISPLAY) {
                    throw new RuntimeException();
                } else if (!this.egl.eglInitialize(this.display, new int[2])) {
                    throw new RuntimeException();
                } else {
                    int[] configAttributes = new int[]{EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE};
                    int[] configCount = new int[1];
                    // The first call passes a null array only to count the matching configs; the
                    // second call fills an array of that size.
                    if (!this.egl.eglChooseConfig(this.display, configAttributes, null, 0, configCount)) {
                        throw new RuntimeException();
                    } else {
                        EGLConfig[] configs = new EGLConfig[configCount[0]];
                        if (!this.egl.eglChooseConfig(this.display, configAttributes, configs, configCount[0], configCount)) {
                            throw new RuntimeException();
                        } else {
                            // With zero matches the array is empty and this index throws, which
                            // the catch below handles like any other failure.
                            EGLConfig config = configs[0];
                            int[] contextAttributes = new int[]{12440, 2, EGL10.EGL_NONE};
                            this.context = this.egl.eglCreateContext(this.display, config, EGL10.EGL_NO_CONTEXT, contextAttributes);
                            if (this.context == EGL10.EGL_NO_CONTEXT) {
                                throw new RuntimeException();
                            } else {
                                int[] surfaceAttributes = new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
                                this.surface = this.egl.eglCreatePbufferSurface(this.display, config, surfaceAttributes);
                                if (this.surface == EGL10.EGL_NO_SURFACE) {
                                    throw new RuntimeException();
                                } else if (!this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context)) {
                                    throw new RuntimeException();
                                }
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Tears down whatever was already created before the exception reaches run().
                release();
                throw e;
            }
        }

        /**
         * Each object is destroyed only if it no longer holds its sentinel, so this also works on
         * a partly built helper.
         */
        final void release() {
            if (this.surface != EGL10.EGL_NO_SURFACE) {
                this.egl.eglDestroySurface(this.display, this.surface);
            }

            if (this.context != EGL10.EGL_NO_CONTEXT) {
                this.egl.eglDestroyContext(this.display, this.context);
            }

            if (this.display != EGL10.EGL_NO_DISPLAY) {
                this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.egl.eglTerminate(this.display);
            }

        }
    }

    static final class TextureSizeQuery implements Runnable {
        int[] values = new int[1];

        TextureSizeQuery() {
            // EGL binds a context per thread, so working on a fresh thread leaves the caller's
            // current context untouched; join also makes values visible to the caller.
            final Thread thread = new Thread(this);
            thread.start();
            try {
                thread.join();
            } catch (Exception e) {
                throw Unchecked.of(e);
            }
        }

        @Override
        public final void run() {
            EglHelper eglHelper = null;

            try {
                eglHelper = new EglHelper();
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, this.values, 0);
            } catch (Throwable e) {
                // Catching Throwable keeps a failing EGL setup or query from ending the thread
                // with an uncaught error, and values[0] stays 0.
                Log.w("GLInfo", "", e);
            } finally {
                // This is still null when the constructor threw, and the constructor has already
                // released its partial state.
                if (eglHelper != null) {
                    eglHelper.release();
                }

            }

        }
    }
}
