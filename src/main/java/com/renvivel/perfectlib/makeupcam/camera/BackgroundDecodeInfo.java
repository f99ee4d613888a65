/*
 * Decodes one animated background or foreground sticker layer through its decoder index and
 * uploads each decoded 4-byte-per-pixel frame to one of the helper's two filters. The constructor
 * starts an asynchronous decode and sizes a direct buffer from the dimensions the decoder reports.
 * decodeNextFrame then pulls frames paced by each frame's period, while prefetchFrames restarts
 * the stream and reads up to the layer's best frame. Every upload goes through the abstract
 * renderFrame while the helper's render lock is held, and the two nested subclasses differ only in
 * which filter they target.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.util.TextureAlignmentUtil;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;

import java.nio.ByteBuffer;

/**
 * Decoding info of the background sticker.
 */
abstract class BackgroundDecodeInfo {
    final BackgroundHelper helper;
    final int decoderIndex;
    private int bestFrameIndex;
    final int width;
    final int height;
    protected String alignMode;
    private String backgroundPath;
    final ByteBuffer frameBuffer;
    private long nextDecodeTime;
    private boolean paused;
    private final Decoder decoder;

    private BackgroundDecodeInfo(final BackgroundHelper helper,
                                 final BackgroundPayload.BackgroundSticker layer,
                                 final String parentPath,
                                 final int decoderIndex,
                                 final int bestFrameIndex) {
        this.helper = helper;
        this.decoderIndex = decoderIndex;
        this.bestFrameIndex = bestFrameIndex;
        backgroundPath = parentPath + "/" + layer.fileName;
        paused = false;
        this.alignMode = layer.alignMode;
        decoder = Decoder.VenusDecoder.create(helper.venus);

        final MutableInteger w = new MutableInteger();
        final MutableInteger h = new MutableInteger();

        // Stops whatever decode is still running on this decoder index before a new one starts on
        // it. If asyncDecode fails, width and height are 0, so the frame buffer below has zero
        // capacity.
        stopDecoding();
        if (decoder.asyncDecode(decoderIndex, backgroundPath, false, w, h)) {
            width = w.value;
            height = h.value;
        } else {
            width = height = 0;
            Log.w("BackgroundDecodeInfo", "Call asyncDecode() failed!!! backgroundPath=" + backgroundPath);//NON-NLS
        }
        // Four bytes per pixel, so a 320x240 animation gets 307200 bytes.
        frameBuffer = ByteBuffer.allocateDirect((width * height) << 2);
    }

    /**
     * Uploads the current frame; called while holding the helper's render lock.
     */
    abstract void renderFrame();

    /**
     * Decodes and uploads at most one frame per call, and only once the scheduled time has come,
     * so calling it more often than the frame period just returns early.
     */
    final void decodeNextFrame() {
        final long now = System.currentTimeMillis();
        // A schedule of zero means no frame has been shown yet, so the first call decodes at once.
        if (nextDecodeTime <= 0) {
            nextDecodeTime = now;
        }
        if (now >= nextDecodeTime) {
            final MutableInteger w = new MutableInteger();
            final MutableInteger h = new MutableInteger();
            final MutableInteger period = new MutableInteger();
            if (decoder.getNextImage(decoderIndex, frameBuffer, width, height, period, w, h)) {
                // Rewinds so that the upload reads the frame from position 0.
                frameBuffer.rewind();
                synchronized (helper.renderLock) {
                    renderFrame();
                }
                // Schedules the next frame one period after the previous scheduled time, but never
                // more than 500 ms behind now. With nextDecodeTime 1000, period 40 and now 1010 it
                // becomes 1040; after a late call at now 2000 it becomes 1500, so at most half a
                // second of lag is caught up by back-to-back decodes.
                nextDecodeTime = Math.max(now - 500, nextDecodeTime + period.value);
            } else {
                // The schedule is not advanced, so the next call retries at once.
                Log.w("BackgroundDecodeInfo", "Call getNextImage() failed!!!");//NON-NLS
            }
        }
    }

    /**
     * Restarts the stream and reads frames until the index the decoder reports in w passes
     * bestFrameIndex, then uploads the last frame. With bestFrameIndex 2, reported indices 1, 2
     * and 3 move n to 1, 2 and 3, and the loop ends after the third read.
     */
    final void prefetchFrames() {
        decoder.resetDecoder(decoderIndex);
        int n = 0;

        boolean decoded = false;
        try {
            while (n <= bestFrameIndex) {
                final MutableInteger w = new MutableInteger();
                final MutableInteger h = new MutableInteger();
                final MutableInteger period = new MutableInteger();
                try {
                    decoded = decoder.getNextImage(decoderIndex, frameBuffer, width, height, period, w, h);
                } catch (Throwable e) {
                    Log.e("BackgroundDecodeInfo", "Call getNextImage() failed", e);
                    break;
                }
                if (decoded) {
                    // A reported index of -1 ends the prefetch early.
                    if (w.value == -1) {
                        break;
                    }
                    frameBuffer.rewind();
                    n = w.value;
                    Log.v("BackgroundDecodeInfo", "Success! next image index=" + w.value);//NON-NLS
                }
                // Waits 10 ms between reads. A failed read leaves n unchanged, so the loop tries
                // again after the wait.
                Thread.sleep(10);
            }
            // decoded reflects only the last read; an exception from getNextImage leaves the
            // result of the read before it.
            if (decoded) {
                synchronized (helper.renderLock) {
                    renderFrame();
                }
            } else {
                Log.w("BackgroundDecodeInfo", "Call getNextImage() failed!!!");//NON-NLS
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers still see it; no frame is uploaded.
            Thread.currentThread().interrupt();
        }
    }

    final void stopDecoding() {
        decoder.stopDecode(decoderIndex);
    }

    /**
     * Sends frames to the helper's background filter, aligned by the layer's alignMode.
     */
    static final class BackgroundStickerDecode extends BackgroundDecodeInfo {
        BackgroundStickerDecode(final BackgroundHelper helper,
                                final BackgroundPayload.BackgroundSticker layer,
                                final String parentPath,
                                final int decoderIndex,
                                final int bestFrameIndex) {
            super(helper, layer, parentPath, decoderIndex, bestFrameIndex);
        }

        @Override
        final void renderFrame() {
            helper.backgroundFilter.uploadAnimatedFrame(frameBuffer, width, height, TextureAlignmentUtil.AlignMode.of(alignMode), false);
        }
    }

    /**
     * Sends frames to the helper's foreground filter, aligned by the layer's alignMode.
     */
    static final class ForegroundStickerDecode extends BackgroundDecodeInfo {
        ForegroundStickerDecode(final BackgroundHelper helper,
                                final BackgroundPayload.BackgroundSticker layer,
                                final String parentPath,
                                final int decoderIndex,
                                final int bestFrameIndex) {
            super(helper, layer, parentPath, decoderIndex, bestFrameIndex);
        }

        @Override
        final void renderFrame() {
            helper.foregroundFilter.uploadAnimatedFrame(frameBuffer, width, height, TextureAlignmentUtil.AlignMode.of(alignMode), false);
        }
    }
}
