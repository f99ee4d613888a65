// Stand-in for the GPU renderer's texture alignment (native GL code, see GPUImageFilter).
package com.cyberlink.clgpuimage.util;

import java.util.Locale;

/** Stand-in for the GPU renderer's texture alignment (native GL code, see GPUImageFilter). */
public final class TextureAlignmentUtil {
    private TextureAlignmentUtil() {
    }

    /** How a sticker image is laid over the camera frame. */
    public enum AlignMode {
        FILL, FIT, CENTER;

        /** The mode that a template names; FILL for a name it doesn't know. */
        public static AlignMode of(String name) {
            for (AlignMode mode : values()) {
                if (mode.name().equals(name == null ? "" : name.toUpperCase(Locale.US))) {
                    return mode;
                }
            }
            return FILL;
        }
    }
}
