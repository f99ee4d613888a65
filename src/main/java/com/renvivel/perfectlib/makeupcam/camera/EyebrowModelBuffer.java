/*
 * Holds eyebrow model points and a byte image buffer that is reused between calls.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.PointF;

final class EyebrowModelBuffer {
    int mode;

    PointF model_eyebrow_lower1;
    PointF model_eyebrow_lower2;
    PointF model_eyebrow_lower3;
    PointF model_eyebrow_upper1;
    PointF model_eyebrow_upper2;
    PointF model_eyebrow_upper3;

    PointF model_eyebrow_top;
    PointF model_eyebrow_head;
    PointF model_eyebrow_tail;

    byte[] data = null;
    int width = 0;
    int height = 0;
    int stride = 0;
    byte[] feather_data;

    /**
     * Reallocates only when width or height change; w 10, h 5 and pitch 4 give stride 40 and a
     * 200-byte buffer. A change of pitch alone keeps the old stride and buffer.
     */
    public final void AllocByteArray(int w, int h, int pitch) {
        if (width != w || height != h) {
            this.width = w;
            this.height = h;
            this.stride = w * pitch;
            data = new byte[stride * height];
        }
    }
}
