/*
 * Mutable pixel buffer of a face contour mask with its size, row stride and ROI start, filled by
 * FaceContourModel or by its own allocators.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Point;

import java.util.Arrays;

public class FaceContourProfile {
    public byte[] m_data = null;
    public Point m_roi_start = new Point(0, 0);
    public int m_width = 0;
    public int m_height = 0;
    public int m_stride = 0;

    public static FaceContourProfile newProfile() {
        return new FaceContourProfile();
    }

    FaceContourProfile() {
    }

    /**
     * Allocates stride * height zero bytes only when a dimension changes; otherwise existing
     * contents are kept.
     */
    public void AllocByteArray(int width, int height, int stride) {
        if (m_width != width || m_height != height || m_stride != stride) {
            m_width = width;
            m_height = height;
            m_stride = stride;

            m_data = new byte[stride * height];
        }
    }

    /**
     * A 16 x 16 image of 256 bytes, each 0x02.
     */
    public void InitWithDummyData() {

        m_stride = 16;
        m_height = 16;
        m_width = 16;

        m_data = new byte[m_stride * m_height];
        Arrays.fill(m_data, (byte) 0x02);

        m_roi_start = new Point(0, 0);
    }
}
