// Stand-in for the video consultation SDK's frame source (another SDK, not served): the calls that
// its video call makes on a source of camera frames.
package com.renvivel.videoconsultsdk.api;

/**
 * Stand-in for the video consultation SDK's frame source (another SDK, not served): the calls
 * that its video call makes on a source of camera frames.
 */
public interface VideoCaptureSource<T> {
    void dispose();

    int getFrameType();

    void notifyTextureFrameConsumed(int textureId);

    void resetFormat(int width, int height, int frameRate);

    void resumeCapturer();

    void setStreamingSink(Object sink);

    void stopCapture();
}
