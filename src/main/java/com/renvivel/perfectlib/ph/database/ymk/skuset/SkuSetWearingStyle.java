/*
 * Plain data holder that Gson builds from a wearing style's metadata JSON, with skuSetGuid and
 * wearingStyleGuid supplied by the DAOs from table columns. It nests two lists, color references
 * and pattern references, each filled the same way, and exposes the shimmer color string to other
 * packages only as an int through getShimmerColorInt.
 */
package com.renvivel.perfectlib.ph.database.ymk.skuset;

import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class SkuSetWearingStyle {

    /**
     * For GSON only
     */
    SkuSetWearingStyle() {
        skuSetGuid = "";
        wearingStyleGuid = "";
        styleGuid = "";
        thumbnail = "";
        innerRatio = 0;
        featherStrength = 0;
        gloss = 0;
        transparency = 0;
        shimmerColor = "";
        shimmerIntensity = 0;
        shimmerDensity = 0;
        shimmerGranularity = 0;
        fullness = 0;
        wrinkless = 0;
        colorReferences = Collections.emptyList();
        patterns = Collections.emptyList();
    }

    public final String skuSetGuid;
    public final String wearingStyleGuid;
    @SerializedName("style_guid")
    public final String styleGuid;
    public final String thumbnail;
    @SerializedName("inner_ratio")
    public final int innerRatio;
    @SerializedName("feather_strength")
    public final int featherStrength;
    /**
     * gloss, transparency, fullness and wrinkless have no SerializedName, so Gson reads them from
     * JSON keys spelled exactly like the fields.
     */
    public final int gloss;
    public final int transparency;
    /**
     * Package-private; code outside the package reads it through getShimmerColorInt.
     */
    @SerializedName("shimmer_color")
    final String shimmerColor;
    @SerializedName("shimmer_intensity")
    public final int shimmerIntensity;
    @SerializedName("shimmer_density")
    public final int shimmerDensity;
    @SerializedName("shimmer_granularity")
    public final int shimmerGranularity;
    public final int fullness;
    public final int wrinkless;
    @SerializedName("color_references")
    public final List<WearingStyleColorReference> colorReferences;
    /**
     * The JSON key is the singular "pattern", though it holds an array mapped to this list.
     */
    @SerializedName("pattern")
    public final List<PatternReference> patterns;

    /**
     * Parses the stored string on every call with TemplateUtils.parseColor; nothing is cached, and
     * the result for the empty default depends on that method.
     */
    public final int getShimmerColorInt() {
        return TemplateUtils.parseColor(shimmerColor);
    }

    public static final class WearingStyleColorReference {
        /**
         * Defaults for keys missing from a color_references entry.
         */
        WearingStyleColorReference() {
            skuGuid = "";
            itemGuid = "";
            patternGuid = "";
            paletteGuid = "";
            paletteColorIndex = 0;
            colorIntensity = 0;
        }

        @SerializedName("sku_guid")
        public final String skuGuid;
        @SerializedName("item_guid")
        public final String itemGuid;
        @SerializedName("pattern_guid")
        public final String patternGuid;
        @SerializedName("palette_guid")
        public final String paletteGuid;
        @SerializedName("palette_color_index")
        public final int paletteColorIndex;
        @SerializedName("color_intensity")
        public final int colorIntensity;
    }

    public static final class PatternReference {
        PatternReference() {
            skuGuid = "";
            itemGuid = "";
            patternGuid = "";
            objectDistanceRatio = 0.0F;
            position = "";
            objectDistanceRatioBack = 0.0F;
            objectDistanceRatioPalm = 0.0F;
        }

        @SerializedName("sku_guid")
        public final String skuGuid;
        @SerializedName("item_guid")
        public final String itemGuid;
        @SerializedName("pattern_guid")
        public final String patternGuid;
        @SerializedName("object_distance_ratio")
        public final float objectDistanceRatio;
        /**
         * No SerializedName, so the JSON key is "position" as spelled here.
         */
        public final String position;
        @SerializedName("object_distance_ratio_back")
        public final float objectDistanceRatioBack;
        @SerializedName("object_distance_ratio_palm")
        public final float objectDistanceRatioPalm;
    }
}
