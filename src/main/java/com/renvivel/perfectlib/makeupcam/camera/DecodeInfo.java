/*
 * Plays one animated face-sticker layer. The constructor starts an asynchronous decode and sizes a
 * direct 4-byte-per-pixel buffer. decodeFrame pulls frames paced by each frame's period and
 * uploads them to the sticker renderer's filter while holding the renderer's lock, and reset
 * restarts the stream. Layers with an overlay also turn their event model on in the
 * FaceDistortionHelper when a frame is shown, and off when no face is present or a decode fails.
 * DecodeParams gathers the constructor's inputs from a sticker layer.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;

import java.nio.ByteBuffer;

/**
 * Decoding info of the sticker.
 */
abstract class DecodeInfo {
    final StickerHelper renderer;
    private FaceDistortionHelper eventListener;
    final int layerIndex;
    final int eventId;
    /**
     * True when the layer has an overlay; it gates every call to the event listener.
     */
    private final boolean hasEvent;
    private int decoderIndex;
    final int width;
    final int height;
    final ByteBuffer frameBuffer;
    private long nextDecodeTime;
    private final Decoder decoder;


    private DecodeInfo(final DecodeParams params) {
        renderer = params.renderer;
        eventListener = params.eventListener;
        decoderIndex = params.decoderIndex;
        layerIndex = params.layerIndex;
        eventId = params.eventId;
        decoder = Decoder.VenusDecoder.create(params.renderer.venus);
        hasEvent = params.hasOverlay;

        final MutableInteger w = new MutableInteger();
        final MutableInteger h = new MutableInteger();

        // Stops any decode still running on this index before reusing it. isOnceEvent goes to the
        // decoder for layers with a one-shot event type.
        stopDecoding();
        if (decoder.asyncDecode(decoderIndex, params.stickerPath, params.isOnceEvent, w, h)) {
            width = w.value;
            height = h.value;
        } else {
            width = height = 0;
            Log.w("DecodeInfo", "Call asyncDecode() failed!!! stickerPath=" + params.stickerPath);//NON-NLS
        }
        // Four bytes per pixel; the capacity is zero when asyncDecode failed.
        frameBuffer = ByteBuffer.allocateDirect((width * height) << 2);
    }

    private void stopEvent() {
        if (!hasEvent) {
            return;
        }

        eventListener.disableModel(eventId);
    }

    abstract void renderFrame();

    /**
     * Without a face, the event model is turned off and no frame is decoded. The schedule stays as
     * it is, so once a face returns the first frame decodes at once and later ones resume at most
     * 500 ms behind the clock.
     */
    final void decodeFrame(final boolean hasFace) {
        if (!hasFace) {
            stopEvent();
            return;
        }

        final long now = System.currentTimeMillis();
        if (nextDecodeTime <= 0) {
            nextDecodeTime = now;
        }
        if (now >= nextDecodeTime) {
            final MutableInteger w = new MutableInteger();
            final MutableInteger h = new MutableInteger();
            final MutableInteger period = new MutableInteger();
            if (decoder.getNextImage(decoderIndex, frameBuffer, width, height, period, w, h)) {
                frameBuffer.rewind();
                // The renderer's lock covers both the upload and the switch of the event model.
                synchronized (renderer.lock) {
                    renderFrame();
                    if (hasEvent) {
                        eventListener.enableModel(eventId);
                    }
                }
                // Schedules the next frame one period after the previous scheduled time, but never
                // more than 500 ms behind now: 1000 plus a period of 40 gives 1040, while a late
                // call at now 2000 gives 1500.
                nextDecodeTime = Math.max(now - 500, nextDecodeTime + period.value);
            } else {
                Log.w("DecodeInfo", "Call getNextImage() failed!!!");//NON-NLS
                stopEvent();
            }
        }
    }

    /**
     * Rewinds the decoder and clears the schedule, so the next decodeFrame shows a frame at once
     * and times the following frames from there.
     */
    final void reset() {
        decoder.resetDecoder(decoderIndex);
        nextDecodeTime = 0;
    }

    final void stopDecoding() {
        decoder.stopDecode(decoderIndex);
    }

    static final class StickerDecodeInfo extends DecodeInfo {
        StickerDecodeInfo(final DecodeParams params) {
            super(params);
        }

        @Override
        final void renderFrame() {
            // Uploads the frame into this layer's slot on the filter.
            renderer.filter.uploadSingleFrame(frameBuffer, width, height, layerIndex);
        }
    }

    static final class EventStickerDecodeInfo extends DecodeInfo {
        EventStickerDecodeInfo(final DecodeParams params) {
            super(params);
        }

        @Override
        final void renderFrame() {
            // Uploads the frame keyed by both the layer index and the event id.
            renderer.filter.uploadMultiFrame(frameBuffer, width, height, layerIndex, eventId);
        }
    }

    /**
     * Parameters of the {@link DecodeInfo}
     */
    static final class DecodeParams {
        private final StickerHelper renderer;
        private final String stickerPath;
        private final int layerIndex;
        private final int eventId;
        private final FaceDistortionHelper eventListener;
        private final boolean isOnceEvent;
        private final boolean hasOverlay;
        private final int decoderIndex;

        DecodeParams(final StickerHelper renderer,
                     final FaceDistortionHelper eventListener,
                     final FunStickerTemplate.StickerLayer layer,
                     final String parentPath,
                     final int decoderIndex,
                     final int layerIndex,
                     final int eventId) {
            this.renderer = renderer;
            this.eventListener = eventListener;
            this.decoderIndex = decoderIndex;
            this.layerIndex = layerIndex;
            this.eventId = eventId;
            this.stickerPath = layer.getStickerPath(parentPath);
            final int eventType = layer.getEventType();
            // One-shot events are the three ONCE types, compared by ordinal against the layer's
            // event type.
            this.isOnceEvent = eventType == FunStickerTemplate.StickerLayer.EventType.EYE_BLINKING_EVENT_ONCE.ordinal() ||
                    eventType == FunStickerTemplate.StickerLayer.EventType.MOUTH_OPENING_EVENT_ONCE.ordinal() ||
                    eventType == FunStickerTemplate.StickerLayer.EventType.MOUTH_CLOSING_EVENT_ONCE.ordinal();
            this.hasOverlay = layer.overlay != null;
        }
    }
}
