package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Point;

/** A face art mask as the engine takes it: its pixels, size, row stride and place on the face. */
public final class FaceArtMaskData {
    public byte[] data;
    public int width;
    public int height;
    public int stride;
    public Point face_art_roi;
}
