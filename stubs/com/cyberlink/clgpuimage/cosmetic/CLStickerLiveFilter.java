// Stand-in for the GPU renderer's sticker filter (native GL code, see GPUImageFilter).
package com.cyberlink.clgpuimage.cosmetic;

import com.cyberlink.clgpuimage.GPUImageFilter;

/** Stand-in for the GPU renderer's sticker filter (native GL code, see GPUImageFilter). */
public class CLStickerLiveFilter extends GPUImageFilter {
    /**
     * What the renderer tells the stickers of one face event after a frame: which decoders to
     * restart and which stickers show.
     */
    public static class StickerData {
        public boolean[] reset_decoder;
        public boolean[] is_face_sticker_displayed;
        public boolean[] reset_scene_decoder;
        public boolean[] is_scene_displayed;
    }
}
