/*
 * Adapts a TextureStreamer to the VideoCaptureSource interface, forwarding dispose, resume, stop
 * and frame-consumed calls directly to the one streamer it owns.
 */
package com.renvivel.perfectlib;

import com.renvivel.videoconsultsdk.api.StreamingSinkMakeupCam;
import com.renvivel.videoconsultsdk.api.VideoCaptureSource;
import com.renvivel.videoconsultsdk.streaming.TextureStreamer;

final class VideoCaptureSourceImpl implements VideoCaptureSource<StreamingSinkMakeupCam> {

  final TextureStreamer streamer = new TextureStreamer();

  @Override
  public void dispose() {
    streamer.release();
  }

  @Override
  public int getFrameType() {
    // The frame type is a fixed constant, independent of streamer state.
    return 1;
  }

  @Override
  public void notifyTextureFrameConsumed(int textureId) {
    streamer.onTextureFrameConsumed(textureId);
  }

  @Override
  public void resetFormat(int i, int i1, int i2) {
  }

  @Override
  public void resumeCapturer() {
    streamer.resume();
  }

  @Override
  public void setStreamingSink(Object o) {
    // The sink arrives as Object; anything other than a StreamingSinkMakeupCam throws
    // ClassCastException here.
    StreamingSinkMakeupCam streamingSink = (StreamingSinkMakeupCam) o;
    streamer.setStreamingSink(streamingSink);
  }

  @Override
  public void stopCapture() {
    streamer.stop();
  }
}
