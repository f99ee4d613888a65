/*
 * Callback contract for an OpenGL renderer: set up on EGL context creation, draw into a given
 * buffer id, release resources, and report when it needs redrawing.
 */
package com.renvivel.perfectlib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface FramebufferRenderer {

    public void onEGLContextCreated(GL10 gl, EGLConfig config);

    public void onDraw(GL10 gl, int buffer_id);

    public void setOnDirtyListener(OnDirtyListener onDirtyListener);

    public void release(GL10 gl);

    public interface OnDirtyListener {
        void onDirty(FramebufferRenderer renderer);

        /**
         * Does nothing, so it can be installed in place of a null listener.
         */
        OnDirtyListener NOP = new OnDirtyListener() {
            @Override
            public void onDirty(FramebufferRenderer renderer) {

            }
        };
    }
}
