/*
 * Plain data holder that Gson fills from a supported pattern's metadata JSON: the snake_case keys
 * map through SerializedName, while skuSetGuid and supportedPatternGuid come from the keys the
 * DAOs add from the table columns.
 */
package com.renvivel.perfectlib.ph.database.ymk.skuset;

import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class SkuSetSupportedPattern {

    /**
     * For GSON only
     */
    SkuSetSupportedPattern() {
        skuSetGuid = "";
        supportedPatternGuid = "";
        patternGuid = "";
        thumbnail = "";
        ombreRange = 0.0F;
        ombreLineOffset = 0.0F;
        colorReferences = Collections.emptyList();
    }

    public final String skuSetGuid;
    public final String supportedPatternGuid;
    @SerializedName("pattern_guid")
    public final String patternGuid;
    public final String thumbnail;
    @SerializedName("ombre_range")
    public final float ombreRange;
    @SerializedName("ombre_line_offset")
    public final float ombreLineOffset;
    @SerializedName("color_references")
    public final List<PaletteColorReference> colorReferences;

    public static final class PaletteColorReference {
        /**
         * Gives Gson the same defaults of an empty string and zeros for keys absent from a
         * color_references entry.
         */
        public PaletteColorReference() {
            paletteGuid = "";
            paletteColorIndex = 0;
            colorIntensity = 0;
            shineIntensity = 0;
            shimmerIntensity = 0;
            metallicIntensity = 0;
        }

        @SerializedName("palette_guid")
        public final String paletteGuid;
        @SerializedName("palette_color_index")
        public final int paletteColorIndex;
        @SerializedName("color_intensity")
        public final int colorIntensity;
        @SerializedName("shine_intensity")
        public final int shineIntensity;
        @SerializedName("shimmer_intensity")
        public final int shimmerIntensity;
        @SerializedName("metallic_intensity")
        public final int metallicIntensity;
    }

}
