// Stand-in for the GPU renderer's hand AR filter (native GL code, see GPUImageFilter): it draws no
// nails.
package com.cyberlink.clgpuimage.hand;

import com.cyberlink.clgpuimage.GPUImageFilter;

import java.nio.ByteBuffer;

/**
 * Stand-in for the GPU renderer's hand AR filter (native GL code, see GPUImageFilter): it draws no
 * nails. Its parameter types are plain holders of what the SDK sets for each of the five nails.
 */
public class CLHandARFilter extends GPUImageFilter {
    static final int NAIL_COUNT = 5;

    public enum NailFinishType {
        NailFinishCream, NailFinishJelly, NailFinishMatte, NailFinishMetallic, NailFinishPearl, NailFinishSheer,
        NailFinishShimmerCoarse, NailFinishShimmerFine, NailFinishTextured
    }

    public enum NailTipMode {
        NAIL_TIP_DEFAULT, NAIL_TIP_CUSTOMIZED
    }

    public static final class HandARMetadata {
        public enum CurrentVTOMode {
            NailPolishVTOMode, NailTipVTOMode
        }
    }

    /** A nail art or nail tip image, as the renderer takes it. */
    public static class NailArtImage {
        public ByteBuffer buffer;
        public int width;
        public int height;
    }

    public static class NailTipShape {
        public ByteBuffer buffer;
        public int width;
        public int height;
    }

    public static class NailTipParameter {
        public int m_nail_tip_mode;
        public float m_aspect_ratio;
    }

    /** One nail's polish. */
    public static class NailPbrFinish {
        public boolean is_enabled;
        public boolean is_nail_art;
        public int[] color = new int[3];
        public int finish_type;
        public int roughness;
        public int reflection;
        public int contrast;
        public int transparency;
        public int glitter_opacity;
        public int texture_granularity;
        public int shimmer_granularity;
        public HandARMetadata.CurrentVTOMode vtoMode = HandARMetadata.CurrentVTOMode.NailPolishVTOMode;
        public String skuGuid;
        public String skuItemGuid;
        public String paletteGuid;
        public String wearingStyleGuid;
        public Object payload;
    }

    /** The nails of one hand, thumb first, and the skin smoothing around them. */
    public static class HandARParameters {
        public boolean is_pbr;
        public String lookGuid;
        public int skin_smooth_intensity;
        public int skin_smooth_color_intensity;
        public NailPbrFinish[] nail_pbr_finish = new NailPbrFinish[NAIL_COUNT];
        public NailArtImage[] nail_art_images = new NailArtImage[NAIL_COUNT];
        public boolean[] is_nail_art_image_changed = new boolean[NAIL_COUNT];
        public NailTipParameter[] nail_tip_parameter = new NailTipParameter[NAIL_COUNT];
        public NailTipShape[] nail_tip_shapes = new NailTipShape[NAIL_COUNT];
        public boolean[] is_nail_tip_shape_changed = new boolean[NAIL_COUNT];

        public HandARParameters() {
            for (int i = 0; i < NAIL_COUNT; i++) {
                nail_pbr_finish[i] = new NailPbrFinish();
                nail_art_images[i] = new NailArtImage();
                nail_tip_parameter[i] = new NailTipParameter();
                nail_tip_shapes[i] = new NailTipShape();
            }
        }

        /** A copy whose arrays can be changed without changing this one's. */
        public HandARParameters duplicate() {
            final HandARParameters copy = new HandARParameters();
            copy.is_pbr = is_pbr;
            copy.lookGuid = lookGuid;
            copy.skin_smooth_intensity = skin_smooth_intensity;
            copy.skin_smooth_color_intensity = skin_smooth_color_intensity;
            copy.nail_pbr_finish = nail_pbr_finish.clone();
            copy.nail_art_images = nail_art_images.clone();
            copy.is_nail_art_image_changed = is_nail_art_image_changed.clone();
            copy.nail_tip_parameter = nail_tip_parameter.clone();
            copy.nail_tip_shapes = nail_tip_shapes.clone();
            copy.is_nail_tip_shape_changed = is_nail_tip_shape_changed.clone();
            return copy;
        }
    }
}
