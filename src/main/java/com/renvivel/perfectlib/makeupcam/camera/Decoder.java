package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;

import java.nio.ByteBuffer;

/**
 * Decodes sticker animations frame by frame into RGBA buffers, one animation per decoder index
 * (the engine's decoder slots, see BaseVenus.getDecoderIndex).
 */
interface Decoder {
    /** Starts decoding the file; its size goes to width and height. False when it can't be decoded. */
    boolean asyncDecode(int index, String path, boolean once, MutableInteger width, MutableInteger height);

    /**
     * Writes the next frame into the buffer; period gets the frame's duration in ms, nextIndex
     * the index of the frame after it (-1 at the end) and frameIndex the index of this one.
     */
    boolean getNextImage(int index, ByteBuffer buffer, int width, int height, MutableInteger period,
                         MutableInteger nextIndex, MutableInteger frameIndex);

    void resetDecoder(int index);

    void stopDecode(int index);

    /** The engine's decoder. */
    final class VenusDecoder implements Decoder {
        private final BaseVenus venus;

        private VenusDecoder(BaseVenus venus) {
            this.venus = venus;
        }

        static Decoder create(BaseVenus venus) {
            return new VenusDecoder(venus);
        }

        @Override
        public boolean asyncDecode(int index, String path, boolean once, MutableInteger width, MutableInteger height) {
            return venus.AsyncDecode(index, path, once, width, height);
        }

        @Override
        public boolean getNextImage(int index, ByteBuffer buffer, int width, int height, MutableInteger period,
                                    MutableInteger nextIndex, MutableInteger frameIndex) {
            return venus.GetNextImage(index, buffer, width, height, period, nextIndex, frameIndex);
        }

        @Override
        public void resetDecoder(int index) {
            venus.ResetDecoder(index);
        }

        @Override
        public void stopDecode(int index) {
            venus.StopDecode(index);
        }
    }
}
