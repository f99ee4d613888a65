package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * One camera preview frame (NV21 bytes and its size) for {@link MakeupCam#sendCameraBuffer}. The
 * first frame of a preview starts the face tracking over.
 */
public final class CameraFrame {
    final byte[] data;
    final int width;
    final int height;
    final boolean isFirstFrame;
    /**
     * Degrees; -1 keeps the orientation given at onCameraOpened.
     */
    int frameOrientation = -1;

    public CameraFrame(byte[] data, int width, int height, boolean isFirstFrame) {
        this.data = Objects.requireNonNull(data, "data can't be null");
        this.width = width;
        this.height = height;
        this.isFirstFrame = isFirstFrame;
    }

    public void setFrameOrientation(int frameOrientation) {
        this.frameOrientation = frameOrientation;
    }
}
