// Stand-in for the video consultation SDK's texture streamer (another SDK, not served).
package com.renvivel.videoconsultsdk.streaming;

import com.renvivel.videoconsultsdk.api.StreamingSinkMakeupCam;

/**
 * Stand-in for the video consultation SDK's texture streamer (another SDK, not served). It sends
 * nothing; it keeps its sink, whether it streams, and the last texture that the call consumed.
 */
public class TextureStreamer {
    private volatile StreamingSinkMakeupCam sink;
    private volatile boolean streaming;
    private volatile int lastConsumedTexture = -1;

    public void setStreamingSink(StreamingSinkMakeupCam sink) {
        this.sink = sink;
    }

    public StreamingSinkMakeupCam getStreamingSink() {
        return sink;
    }

    public void resume() {
        streaming = true;
    }

    public void stop() {
        streaming = false;
    }

    public void release() {
        streaming = false;
        sink = null;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void onTextureFrameConsumed(int textureId) {
        lastConsumedTexture = textureId;
    }

    public int getLastConsumedTexture() {
        return lastConsumedTexture;
    }
}
