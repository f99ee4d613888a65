// Stand-in for the GPU renderer's lipstick filter (native GL code that can't run here).
package com.cyberlink.clgpuimage.cosmetic;

import com.cyberlink.clgpuimage.GPUImageFilter;

/** Stand-in for the GPU renderer's lipstick filter (native GL code that can't run here). */
public class CLMakeupLiveLipStickFilter extends GPUImageFilter {
    public enum BlendMode {
        BRIGHT, THICK, GLOSS, HIGH_GLOSS, WET_PEARLIZED, METALLIC, HOLOGRAPHIC
    }

    /** One lipstick color as the renderer takes it. */
    public static final class LipStickProfile {
        public BlendMode blend_mode = BlendMode.BRIGHT;
        public int red;
        public int green;
        public int blue;
        public int intensity;
        public int max_highlight;
        public int def_highlight;
        public int layer_ratio;
        public int ratio;
        public int feather_strength;
        public int gloss;
        public int transparency;
        public int shimmer_red;
        public int shimmer_green;
        public int shimmer_blue;
        public int shimmer_intensity;
        public int shimmer_granularity;
        public int shimmer_density;

        public LipStickProfile(int red, int green, int blue, int maxHighlight, int defHighlight) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.max_highlight = maxHighlight;
            this.def_highlight = defHighlight;
        }

        public LipStickProfile(BlendMode blendMode, int red, int green, int blue, int intensity, int maxHighlight,
                               int defHighlight, int layerRatio, int featherStrength, int gloss, int transparency,
                               int shimmerRed, int shimmerGreen, int shimmerBlue, int shimmerIntensity,
                               int shimmerGranularity, int shimmerDensity) {
            this(red, green, blue, maxHighlight, defHighlight);
            this.blend_mode = blendMode;
            this.intensity = intensity;
            this.layer_ratio = layerRatio;
            this.feather_strength = featherStrength;
            this.gloss = gloss;
            this.transparency = transparency;
            this.shimmer_red = shimmerRed;
            this.shimmer_green = shimmerGreen;
            this.shimmer_blue = shimmerBlue;
            this.shimmer_intensity = shimmerIntensity;
            this.shimmer_granularity = shimmerGranularity;
            this.shimmer_density = shimmerDensity;
        }
    }
}
