/*
 * Template data types for the live pipeline. A Look holds Effects, and each Effect names a Pattern
 * and a Palette by GUID and carries its own MakeupColors. Masks place a pattern's images on the
 * face, and the enums turn template names into engine values. Lists are frozen with ImmutableList
 * when built. MakeupColor alone has setters, for intensity, shimmer, shine and metallic, so
 * changing a color held in several lists changes it in all of them. Many getters return fixed
 * defaults (UNSET, -1, 0, empty points) rather than stored data.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

import com.renvivel.perfectlib.jniproxy.UIShimmer;
import com.renvivel.perfectlib.jniproxy.VN_EyebrowMode;
import com.renvivel.perfectlib.jniproxy.VN_HairDyeMode;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.LocalizedString;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The makeup template's data as the live pipeline reads it: looks made of effects, and the
 * patterns, masks, palettes and colors that the effects point at by GUID.
 */
public final class YMKPrimitiveData {
    /** The shimmer of a classic lipstick whose template sets none: no shimmer at all. */
    public static final UIShimmer LIPSTICK_DEFAULT_SHIMMER = new UIShimmer(0, 0, 0, 0);

    private YMKPrimitiveData() {
    }

    public enum SourceType {
        DEFAULT, DOWNLOAD, SKU, CUSTOM
    }

    public enum HiddenInRoom {
        NO, YES;

        /**
         * Locale.US keeps the lower-casing the same whatever the device locale is, so YES always
         * gives "yes".
         */
        public String getName() {
            return name().toLowerCase(Locale.US);
        }
    }

    public enum FaceArtLayer2 {
        NO, YES
    }

    public enum HairDyePatternType {
        NONE, ONE_COLOR, ONE_COLOR_OMBRE
    }

    /** How a 3D eyebrow pattern changes the brows, as the engine names it. */
    public enum EyebrowMode3d {
        /**
         * The only constant, so every Pattern's getEyebrowMode3d maps to the engine's default
         * mode.
         */
        DEFAULT(VN_EyebrowMode.EYEBROW_MODE_DEFAULT);

        private final VN_EyebrowMode engineEyebrowMode;

        EyebrowMode3d(VN_EyebrowMode engineEyebrowMode) {
            this.engineEyebrowMode = engineEyebrowMode;
        }

        public VN_EyebrowMode getEngineEyebrowMode() {
            return engineEyebrowMode;
        }
    }

    public enum TextureSupportedMode {
        NONE, REAL_3D, CUBE_EYEWEAR;

        /** The mode named in a template, NONE for an unknown or empty name. */
        public static TextureSupportedMode fromName(String name) {
            // The match ignores case, so "real_3d" gives REAL_3D. equalsIgnoreCase returns false
            // for a null argument, so a null name also falls through to NONE.
            for (TextureSupportedMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return NONE;
        }

        /** Whether the pattern has a 3D texture (any mode but NONE). */
        public boolean is3dSupported() {
            return this != NONE;
        }

        /** The modes of a template attribute that lists several names, separated by commas. */
        public static Collection<TextureSupportedMode> of(String names) {
            // Each piece is trimmed before matching, so "REAL_3D, cube_eyewear" gives {REAL_3D,
            // CUBE_EYEWEAR}. An empty or unknown piece adds NONE, so "" gives {NONE}, while null
            // gives an empty set. Repeated names collapse into one entry in the EnumSet.
            final EnumSet<TextureSupportedMode> modes = EnumSet.noneOf(TextureSupportedMode.class);
            if (names != null) {
                for (String name : names.split(",")) {
                    modes.add(fromName(name.trim()));
                }
            }
            return modes;
        }
    }

    public enum LipstickType {
        BRIGHT, THICK, GLOSS, ESTEE_HIGH_GLOSS, ESTEE_WET_PEARL, TOM_FORD_METALLIC, HOLOGRAPHIC;

        /**
         * The type that a lipstick pattern's GUID names (for example "..._gloss"); BRIGHT when the
         * GUID names none.
         */
        public static LipstickType getByPatternId(String patternId) {
            // A null id becomes "" and matches no type, so it ends as BRIGHT. Upper-casing with
            // Locale.US lets "_gloss" match GLOSS.
            final String id = patternId == null ? "" : patternId.toUpperCase(Locale.US);
            LipstickType found = BRIGHT;
            for (LipstickType type : values()) {
                // The longest suffix wins. For "x_estee_high_gloss", GLOSS matches first (length 5
                // > 0), then ESTEE_HIGH_GLOSS replaces it (16 > 5). While found is still BRIGHT
                // the bar is 0, so any match replaces it. The suffix needs no separator, so
                // "xgloss" also matches GLOSS.
                if (id.endsWith(type.name()) && type.name().length() > (found == BRIGHT ? 0 : found.name().length())) {
                    found = type;
                }
            }
            return found;
        }

        /** The type's name in usage events: its name in lower case. */
        public String getEventTextureName() {
            // Example: ESTEE_HIGH_GLOSS gives "estee_high_gloss".
            return name().toLowerCase(Locale.US);
        }
    }

    /** A lipstick pattern's profile: the lipstick type that its template names. */
    public static final class LipstickProfile {
        private final LipstickType type;

        public LipstickProfile(LipstickType type) {
            this.type = type;
        }

        public LipstickType getType() {
            return type;
        }
    }

    /** A lipstick palette's style: how its inner and outer colors share the lips. */
    public static final class LipstickStyle {
        public enum Style {
            /**
             * FULL colors the whole lips; UPPER_LOWER reports true from isUpperLower.
             */
            FULL(false), UPPER_LOWER(true);

            private final boolean upperLower;

            Style(boolean upperLower) {
                this.upperLower = upperLower;
            }

            public boolean isUpperLower() {
                return upperLower;
            }
        }

        private final String guid;
        private final Style style;
        private final int innerRatio;
        private final int featherStrength;

        public LipstickStyle(Style style, int innerRatio, int featherStrength) {
            // A style built in code has no template GUID, so getGuid returns "".
            this("", style, innerRatio, featherStrength);
        }

        /** A palette's style as its template names it (TemplateUtils.getLipstickStyle). */
        public LipstickStyle(String guid, Style style, int innerRatio, int featherStrength) {
            this.guid = guid;
            // A null style throws NullPointerException here, so getStyle never returns null.
            this.style = Objects.requireNonNull(style);
            this.innerRatio = innerRatio;
            this.featherStrength = featherStrength;
        }

        public String getGuid() {
            return guid;
        }

        public Style getStyle() {
            return style;
        }

        public int getInnerRatio() {
            return innerRatio;
        }

        public int getFeatherStrength() {
            return featherStrength;
        }
    }

    /** One color of a palette, with the finish values that its template gives it. */
    public static final class MakeupColor {
        /** Values that a template leaves out read -1000. */
        public static final int UNSET = -1000;

        private final int color;
        /**
         * One of the four settable fields. Palette and Effect lists copy only the references, so
         * setIntensity on a color from a palette changes that color wherever else it is held; use
         * the copy constructor to change one alone.
         */
        private int intensity;
        private final String setGUID;
        private final int levelMax;
        private final int levelDefault;
        private final boolean shimmer;
        private int shimmerIntensity;
        private final String engineColor;
        private int shineIntensity;
        private final String hairDyeMode;
        private final int glowIntensity;
        private final int coverageIntensity;
        private final int skinSmoothIntensity;
        private final int shimmerDensity;
        private final int shimmerGranularity;
        private int metallicIntensity;
        private final int shimmerColor;
        private final int colorIntensity;
        private final int gloss;
        private final int transparency;
        private final String textureName;

        public MakeupColor(int color) {
            // Defaults for a bare color: intensity is LiveSettingCtrl.DEFAULT_INTENSITY (50),
            // hairDyeMode null (which reads as normal mode), and glow, coverage and skin smoothing
            // are UNSET. Every other field is 0, false or "".
            this(color, LiveSettingCtrl.DEFAULT_INTENSITY, "", 0, 0, false, 0, "", 0, null, UNSET, UNSET, UNSET,
                    0, 0, 0, 0, 0, 0, 0, "");
        }

        public MakeupColor(MakeupColor other) {
            // Copies every field one for one, including the current values of the settable ones,
            // so the copy can be changed without touching the original.
            this(other.color, other.intensity, other.setGUID, other.levelMax, other.levelDefault, other.shimmer,
                    other.shimmerIntensity, other.engineColor, other.shineIntensity, other.hairDyeMode,
                    other.glowIntensity, other.coverageIntensity, other.skinSmoothIntensity, other.shimmerDensity,
                    other.shimmerGranularity, other.metallicIntensity, other.shimmerColor, other.colorIntensity,
                    other.gloss, other.transparency, other.textureName);
        }

        public MakeupColor(int color, int intensity, String setGUID, int levelMax, int levelDefault, boolean shimmer,
                           int shimmerIntensity, String engineColor, int shineIntensity, String hairDyeMode,
                           int glowIntensity, int coverageIntensity, int skinSmoothIntensity, int shimmerDensity,
                           int shimmerGranularity, int metallicIntensity, int shimmerColor, int colorIntensity,
                           int gloss, int transparency, String textureName) {
            this.color = color;
            this.intensity = intensity;
            this.setGUID = setGUID;
            this.levelMax = levelMax;
            this.levelDefault = levelDefault;
            this.shimmer = shimmer;
            this.shimmerIntensity = shimmerIntensity;
            this.engineColor = engineColor;
            this.shineIntensity = shineIntensity;
            this.hairDyeMode = hairDyeMode;
            this.glowIntensity = glowIntensity;
            this.coverageIntensity = coverageIntensity;
            this.skinSmoothIntensity = skinSmoothIntensity;
            this.shimmerDensity = shimmerDensity;
            this.shimmerGranularity = shimmerGranularity;
            this.metallicIntensity = metallicIntensity;
            this.shimmerColor = shimmerColor;
            this.colorIntensity = colorIntensity;
            this.gloss = gloss;
            this.transparency = transparency;
            this.textureName = textureName;
        }

        public int getColor() {
            return color;
        }

        /** The color as "RRGGBB" hex digits. */
        public String getColorCode() {
            // The mask drops alpha, and %06X pads to six digits. 0x80FF8000 gives "FF8000", and
            // 0xFF0000FF gives "0000FF".
            return String.format(Locale.US, "%06X", color & 0xFFFFFF);
        }

        public int getRLevel() {
            // Color.red takes bits 16 to 23. For 0xFFFF8000, red is 255, green 128 and blue 0.
            return Color.red(color);
        }

        public int getGLevel() {
            return Color.green(color);
        }

        public int getBLevel() {
            return Color.blue(color);
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public String getSetGUID() {
            return setGUID;
        }

        public int getLevelMax() {
            return levelMax;
        }

        public int getLevelDefault() {
            return levelDefault;
        }

        public boolean isShimmer() {
            return shimmer;
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public void setShimmerIntensity(int shimmerIntensity) {
            this.shimmerIntensity = shimmerIntensity;
        }

        public String getEngineColor() {
            return engineColor;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        /** The template's hair dye mode; salon mode only when the template names it. */
        public VN_HairDyeMode getHairDyeMode() {
            // equalsIgnoreCase handles a null argument, so null, "" or any name other than "salon"
            // (in any case) gives normal mode.
            return "salon".equalsIgnoreCase(hairDyeMode) ? VN_HairDyeMode.HAIR_DYE_SALON_MODE : VN_HairDyeMode.HAIR_DYE_NORMAL_MODE;
        }

        public int getGlowIntensity() {
            return glowIntensity;
        }

        public int getCoverageIntensity() {
            return coverageIntensity;
        }

        public int getSkinSmoothIntensity() {
            return skinSmoothIntensity;
        }

        public int getShimmerDensity() {
            return shimmerDensity;
        }

        public int getShimmerGranularity() {
            return shimmerGranularity;
        }

        public int getMetallicIntensity() {
            return metallicIntensity;
        }

        public void setMetallicIntensity(int metallicIntensity) {
            this.metallicIntensity = metallicIntensity;
        }

        public int getShimmerColor() {
            return shimmerColor;
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public int getGloss() {
            return gloss;
        }

        public int getTransparency() {
            return transparency;
        }

        public String getTextureName() {
            return textureName;
        }

        @Override
        public String toString() {
            // Example: "MakeupColor [color=FF8000, intensity=50]". Only the color and intensity
            // are shown.
            return "MakeupColor [color=" + getColorCode() + ", intensity=" + intensity + "]";
        }

        /**
         * The extra data of a template color, as the templates keep it (JSON): warp and scale of
         * the color level, shimmer, engine color, shine, hair dye mode, glow, coverage, skin
         * smoothing, shimmer density, granularity, metallic, shimmer color, color intensity, gloss,
         * transparency and texture name. Null and empty values are left out.
         */
        public static final class ExtraData {
            /**
             * Order matters: the value at index i of the arrays built in both toJSON overloads
             * goes under KEYS[i]. A key added here needs a value at the same place in both arrays,
             * or the loop reads past their end.
             */
            static final String[] KEYS = {"warp", "scale", "shimmer", "shimmer_intensity", "engine_color",
                    "shine_intensity", "hair_dye_mode", "glow_intensity", "coverage_intensity",
                    "skin_smooth_intensity", "shimmer_density", "shimmer_granularity", "metallic_intensity",
                    "shimmer_color", "color_intensity", "gloss", "transparency", "texture_name"};

            private ExtraData() {
            }

            /** An engine color as the templates keep it: hex digits in upper case, no "#"; "" for none. */
            public static String formatEngineColorString(String engineColor) {
                // Blank means null, empty or only spaces, and all of these give "".
                if (engineColor == null || engineColor.trim().isEmpty()) {
                    return "";
                }
                final String hex = engineColor.trim();
                // Example: " #ff8800 " becomes "#ff8800", then "ff8800", then "FF8800". Only one
                // leading "#" is removed, and the digits are not checked.
                return (hex.startsWith("#") ? hex.substring(1) : hex).toUpperCase(Locale.US);
            }

            public static JSONObject toJSON(int warp, int scale, boolean shimmer, int shimmerIntensity,
                                            String engineColor, int shineIntensity, String hairDyeMode,
                                            int glowIntensity, int coverageIntensity, int skinSmoothIntensity,
                                            int shimmerDensity, int shimmerGranularity, int metallicIntensity,
                                            int shimmerColor, int colorIntensity, int gloss, int transparency,
                                            String textureName) {
                // The numbers and the boolean are boxed, so they always appear in the JSON, even
                // when 0 or UNSET. Only engineColor, hairDyeMode and textureName can be left out,
                // when null or "".
                return toJSON(new Object[]{warp, scale, shimmer, shimmerIntensity, engineColor, shineIntensity,
                        hairDyeMode, glowIntensity, coverageIntensity, skinSmoothIntensity, shimmerDensity,
                        shimmerGranularity, metallicIntensity, shimmerColor, colorIntensity, gloss, transparency,
                        textureName});
            }

            public static JSONObject toJSON(String warp, String scale, String shimmer, String shimmerIntensity,
                                            String engineColor, String shineIntensity, String hairDyeMode,
                                            String glowIntensity, String coverageIntensity, String skinSmoothIntensity,
                                            String shimmerDensity, String shimmerGranularity, String metallicIntensity,
                                            String shimmerColor, String colorIntensity, String gloss,
                                            String transparency, String textureName) {
                // Every value is a String here, so each non-empty one is stored as a JSON string:
                // "warp":"10", not 10. Any null or empty argument drops its key.
                return toJSON(new Object[]{warp, scale, shimmer, shimmerIntensity, engineColor, shineIntensity,
                        hairDyeMode, glowIntensity, coverageIntensity, skinSmoothIntensity, shimmerDensity,
                        shimmerGranularity, metallicIntensity, shimmerColor, colorIntensity, gloss, transparency,
                        textureName});
            }

            private static JSONObject toJSON(Object[] values) {
                final JSONObject json = new JSONObject();
                for (int i = 0; i < KEYS.length; i++) {
                    // One test drops both null and "", so the JSON never holds a null or empty
                    // value.
                    if (values[i] != null && !"".equals(values[i])) {
                        try {
                            json.put(KEYS[i], values[i]);
                        } catch (JSONException e) {
                            // JSONObject.put declares a checked exception; it is rethrown
                            // unchecked so that neither overload has to declare it.
                            throw new IllegalArgumentException(e);
                        }
                    }
                }
                return json;
            }
        }
    }

    /** A pattern of a template: its GUID and the values that tune how the engine draws it. */
    public static final class Pattern {
        private final String patternID;
        private final TextureSupportedMode textureSupportedMode;
        private final FaceArtLayer2 faceArtLayer2;
        private final HairDyePatternType hairDyePatternType;
        private final float ombreLineOffset;
        private final float ombreRange;
        private final int widthEnlarge;
        private final int upperEnlarge;
        private final int lowerEnlarge;
        private final LocalizedString name;
        private final String thumbPath;
        private final String skuGuid;
        private final String lipstickMode;
        /** The pattern's own settings from its template (nail polish and finish); "" or 0 when not set. */
        public final String color;
        public final String textureMode;
        public final String finishType;
        public final int transparency;
        public final int roughness;
        public final int reflection;
        public final int contrast;
        public final int shimmerOpacity;
        public final int texturedGranularity;
        public final int shimmerGranularity;
        public final float tipRatioThumb;
        public final float tipRatioFore;
        public final float tipRatioMiddle;
        public final float tipRatioRing;
        public final float tipRatioLittle;

        public Pattern(String patternID) {
            // Bare pattern: no 3D texture, no second face-art layer, no hair dye and no
            // enlargement. The ombre values are passed through as written.
            this(patternID, TextureSupportedMode.NONE, FaceArtLayer2.NO, HairDyePatternType.NONE, -2, -1, 0, 0, 0);
        }

        public Pattern(String patternID, TextureSupportedMode textureSupportedMode, FaceArtLayer2 faceArtLayer2,
                       HairDyePatternType hairDyePatternType, float ombreLineOffset, float ombreRange,
                       int widthEnlarge, int upperEnlarge, int lowerEnlarge) {
            // Every setting key reads "", so the string settings become "" and the numeric ones
            // are whatever the TemplateConsts parsers make of "". The name is empty, the thumbnail
            // path "", and skuGuid is null.
            this(patternID, textureSupportedMode, faceArtLayer2, hairDyePatternType, ombreLineOffset, ombreRange,
                    widthEnlarge, upperEnlarge, lowerEnlarge, new LocalizedString(), "", null, key -> "");
        }

        /**
         * A stored pattern: its name (localized JSON), thumbnail, SKU and its template settings, read
         * from setting by their template names ("texture_mode", "tip_ratio_thumb", ...).
         */
        public Pattern(String patternID, TextureSupportedMode textureSupportedMode, FaceArtLayer2 faceArtLayer2,
                       HairDyePatternType hairDyePatternType, float ombreLineOffset, float ombreRange,
                       int widthEnlarge, int upperEnlarge, int lowerEnlarge, LocalizedString name, String thumbPath,
                       String skuGuid, java.util.function.Function<String, String> setting) {
            this.name = name;
            this.thumbPath = thumbPath;
            this.skuGuid = skuGuid;
            // The function may return null for a key the template lacks. nullToEmpty makes each
            // string field "" instead. The numeric fields go through TemplateConsts, and the float
            // ones fall back to 0.
            this.lipstickMode = nullToEmpty(setting.apply("lipstick_mode"));
            this.color = nullToEmpty(setting.apply("color"));
            this.textureMode = nullToEmpty(setting.apply("texture_mode"));
            this.finishType = nullToEmpty(setting.apply("finish_type"));
            this.transparency = TemplateConsts.atoi(setting.apply("transparency"));
            this.roughness = TemplateConsts.atoi(setting.apply("roughness"));
            this.reflection = TemplateConsts.atoi(setting.apply("reflection"));
            this.contrast = TemplateConsts.atoi(setting.apply("contrast"));
            this.shimmerOpacity = TemplateConsts.atoi(setting.apply("shimmer_opacity"));
            this.texturedGranularity = TemplateConsts.atoi(setting.apply("textured_granularity"));
            this.shimmerGranularity = TemplateConsts.atoi(setting.apply("shimmer_granularity"));
            this.tipRatioThumb = TemplateConsts.atof(setting.apply("tip_ratio_thumb"), 0);
            this.tipRatioFore = TemplateConsts.atof(setting.apply("tip_ratio_fore"), 0);
            this.tipRatioMiddle = TemplateConsts.atof(setting.apply("tip_ratio_middle"), 0);
            this.tipRatioRing = TemplateConsts.atof(setting.apply("tip_ratio_ring"), 0);
            this.tipRatioLittle = TemplateConsts.atof(setting.apply("tip_ratio_little"), 0);
            // The ids and tuning values are stored after the settings. None of them feeds the
            // setting reads above, so this order has no effect.
            this.patternID = patternID;
            this.textureSupportedMode = textureSupportedMode;
            this.faceArtLayer2 = faceArtLayer2;
            this.hairDyePatternType = hairDyePatternType;
            this.ombreLineOffset = ombreLineOffset;
            this.ombreRange = ombreRange;
            this.widthEnlarge = widthEnlarge;
            this.upperEnlarge = upperEnlarge;
            this.lowerEnlarge = lowerEnlarge;
        }

        public String getPatternID() {
            return patternID;
        }

        public TextureSupportedMode getTextureSupportedMode() {
            return textureSupportedMode;
        }

        public FaceArtLayer2 getFaceArtLayer2() {
            return faceArtLayer2;
        }

        public HairDyePatternType getHairDyePatternType() {
            return hairDyePatternType;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public int getWidthEnlarge() {
            return widthEnlarge;
        }

        public int getUpperEnlarge() {
            return upperEnlarge;
        }

        public int getLowerEnlarge() {
            return lowerEnlarge;
        }

        public EyebrowMode3d getEyebrowMode3d() {
            // Always DEFAULT, whatever the template holds.
            return EyebrowMode3d.DEFAULT;
        }

        public LocalizedString getName() {
            return name;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        /** The profile of the lipstick type that the template names; null when it names none. */
        public LipstickProfile getLipstickProfile() {
            // The whole lipstick_mode value must equal a type name, ignoring case, so "gloss"
            // gives a GLOSS profile. "" or an unknown name gives null. Unlike
            // LipstickType.getByPatternId, there is no suffix match and no BRIGHT default.
            for (LipstickType type : LipstickType.values()) {
                if (type.name().equalsIgnoreCase(lipstickMode)) {
                    return new LipstickProfile(type);
                }
            }
            return null;
        }

        /** The SKU that the pattern came with; null when it has none. */
        public String getSkuGuid() {
            // Null for patterns built with the shorter constructors, which pass no SKU.
            return skuGuid;
        }

        private static String nullToEmpty(String value) {
            return value == null ? "" : value;
        }
    }

    /** A palette of a template: the colors that a pattern can be drawn with. */
    public static final class Palette {
        private final String paletteGUID;
        private final String skuGUID;
        private final SourceType source;
        private final List<MakeupColor> colors;

        /** The palette's finish (transparency, light, roughness, ...) as its template gives it: JSON. */
        private final String extraData;

        public Palette(String paletteGUID, String skuGUID, SourceType source, List<MakeupColor> colors) {
            // Without template extras the finish is "{}", an empty JSON object, so readers parse
            // an object with no keys.
            this(paletteGUID, skuGUID, source, colors, "{}");
        }

        public Palette(String paletteGUID, String skuGUID, SourceType source, List<MakeupColor> colors, String extraData) {
            this.paletteGUID = paletteGUID;
            this.skuGUID = skuGUID;
            this.source = source;
            // ImmutableList.copyOf rejects null elements with NullPointerException and makes
            // getColors unmodifiable. The MakeupColor objects themselves are shared with the
            // caller.
            this.colors = ImmutableList.copyOf(colors);
            this.extraData = extraData;
        }

        public String getExtraData() {
            return extraData;
        }

        public List<MakeupColor> getColors() {
            return colors;
        }

        public String getPaletteGUID() {
            return paletteGUID;
        }

        public String getSkuGUID() {
            return skuGUID;
        }

        public SourceType getSource() {
            return source;
        }
    }

    /**
     * A mask image of a pattern, with where it sits on the face. Paths and points that a pattern
     * leaves out are empty.
     */
    public static final class Mask {
        /** The face contour's configuration reads HIGHLIGHT and CONTOUR by ordinal (4 and 5). */
        public enum Position {
            /**
             * Since configurations read HIGHLIGHT and CONTOUR by ordinal, a constant inserted or
             * moved ahead of them changes which mask they pick.
             */
            NONE, UPPER, LOWER, LEFT, HIGHLIGHT, CONTOUR, RIGHT
        }

        public enum EyeShadowSide {
            BOTH, LEFT, RIGHT
        }

        private final String src;
        private final Position position;
        private final EyeShadowSide eyeShadowSide;
        private final Point anchorLeftTop;
        private final String objectDistanceRatio;
        private final String objectDistanceRatioBack;
        private final String objectDistanceRatioPalm;
        private final boolean rigidBody;
        private final boolean adaptiveRotate;
        private final String obbPath;
        private final String obbPathLeft;
        private final String obbPathRight;
        private final String occluderPath;
        private final String shapeSrc3d;
        private final String featherSrc3d;

        public Mask(String src, Position position, EyeShadowSide eyeShadowSide, Point anchorLeftTop) {
            // The distance ratios and all paths are "", and rigidBody and adaptiveRotate are
            // false.
            this(src, position, eyeShadowSide, anchorLeftTop, "", "", "", false, false, "", "", "", "", "", "");
        }

        /**
         * A hand accessory's mask also gives its distance ratios (as the template writes them); a 3D
         * mask its model files (both sides' for earrings), occluder, and 3D shape and feather images.
         */
        public Mask(String src, Position position, EyeShadowSide eyeShadowSide, Point anchorLeftTop,
                    String objectDistanceRatio, String objectDistanceRatioBack, String objectDistanceRatioPalm,
                    boolean rigidBody, boolean adaptiveRotate, String obbPath, String obbPathLeft, String obbPathRight,
                    String occluderPath, String shapeSrc3d, String featherSrc3d) {
            this.src = src;
            this.position = position;
            this.eyeShadowSide = eyeShadowSide;
            this.anchorLeftTop = anchorLeftTop;
            this.objectDistanceRatio = objectDistanceRatio;
            this.objectDistanceRatioBack = objectDistanceRatioBack;
            this.objectDistanceRatioPalm = objectDistanceRatioPalm;
            this.rigidBody = rigidBody;
            this.adaptiveRotate = adaptiveRotate;
            this.obbPath = obbPath;
            this.obbPathLeft = obbPathLeft;
            this.obbPathRight = obbPathRight;
            this.occluderPath = occluderPath;
            this.shapeSrc3d = shapeSrc3d;
            this.featherSrc3d = featherSrc3d;
        }

        public String getObjectDistanceRatio() {
            return objectDistanceRatio;
        }

        public String getObjectDistanceRatioBack() {
            return objectDistanceRatioBack;
        }

        public String getObjectDistanceRatioPalm() {
            return objectDistanceRatioPalm;
        }

        public boolean isRigidBody() {
            return rigidBody;
        }

        public boolean getAdaptiveRotate() {
            return adaptiveRotate;
        }

        public String getSrc() {
            return src;
        }

        public String getImageSrc() {
            // Same string as getSrc.
            return src;
        }

        public Position getPosition() {
            return position;
        }

        public EyeShadowSide getEyeShadowSide() {
            return eyeShadowSide;
        }

        public Point getAnchorLeftTop() {
            return anchorLeftTop;
        }

        public String getShapeSrc3d() {
            return shapeSrc3d;
        }

        public String getFeatherSrc3d() {
            return featherSrc3d;
        }

        public String getObbPath() {
            return obbPath;
        }

        public String getObbPathLeft() {
            return obbPathLeft;
        }

        public String getObbPathRight() {
            return obbPathRight;
        }

        public String getOccluderPath() {
            return occluderPath;
        }

        public PointF getBrowHead3d() {
            // Each of these 3D point getters returns a new (0, 0) PointF on every call, so a
            // caller can change the result without affecting later calls.
            return new PointF();
        }

        public PointF getBrowTop3d() {
            return new PointF();
        }

        public PointF getBrowTail3d() {
            return new PointF();
        }

        public PointF getUpperHead3d() {
            return new PointF();
        }

        public PointF getUpperMiddle3d() {
            return new PointF();
        }

        public PointF getUpperTail3d() {
            return new PointF();
        }

        public PointF getLowerHead3d() {
            return new PointF();
        }

        public PointF getLowerMiddle3d() {
            return new PointF();
        }

        public PointF getLowerTail3d() {
            return new PointF();
        }

        public int getBrowCurvature() {
            // The brow shape getters below return fixed 0 or false values; nothing is stored for
            // them.
            return 0;
        }

        public int getBrowDefinition() {
            return 0;
        }

        public int getBrowHeadLocation() {
            return 0;
        }

        public int getBrowTailLocation() {
            return 0;
        }

        public int getBrowPositionX() {
            return 0;
        }

        public int getBrowPositionY() {
            return 0;
        }

        public int getBrowThickness() {
            return 0;
        }

        public float getBrowOversizeRatio() {
            return 0;
        }

        public boolean isEnabledBrowGoldenRatio() {
            return false;
        }

        public boolean isEnabledBrowMatchThickness() {
            return false;
        }
    }

    /** One effect of a look: a mode drawn with a pattern and colors of a palette. */
    public static final class Effect {
        public enum Position {
            UNDEFINED, LEFT, RIGHT
        }

        /** Brow shape values of an effect; -1000 where the look sets none. */
        public static final class Intensities {
            public int getCurvature() {
                // Every getter returns UNSET (-1000), and getIntensities builds a new instance
                // each time.
                return MakeupColor.UNSET;
            }

            public int getDefinition() {
                return MakeupColor.UNSET;
            }

            public int getHeadLocation() {
                return MakeupColor.UNSET;
            }

            public int getTailLocation() {
                return MakeupColor.UNSET;
            }

            public int getPositionX() {
                return MakeupColor.UNSET;
            }

            public int getPositionY() {
                return MakeupColor.UNSET;
            }

            public int getThickness() {
                return MakeupColor.UNSET;
            }
        }

        private final String effectId;
        private final BeautyMode effectType;
        private final String patternGUID;
        private final String paletteGUID;
        public final List<MakeupColor> colors;
        private final int paletteColorIndex;
        private final int patternMaskIndex;
        private final EffectInfo.Extras extras;

        public Effect(BeautyMode effectType, String patternGUID, String paletteGUID, List<MakeupColor> colors,
                      int paletteColorIndex, int patternMaskIndex, EffectInfo.Extras extras) {
            // An effect built in code has the effect id "".
            this("", effectType, patternGUID, paletteGUID, colors, paletteColorIndex, patternMaskIndex, extras);
        }

        /** An effect of a look's template, under the id of its effect entry (EffectInfo.getId). */
        public Effect(String effectId, BeautyMode effectType, String patternGUID, String paletteGUID, List<MakeupColor> colors,
                      int paletteColorIndex, int patternMaskIndex, EffectInfo.Extras extras) {
            this.effectId = effectId;
            this.effectType = effectType;
            this.patternGUID = patternGUID;
            this.paletteGUID = paletteGUID;
            // Copied into an immutable list: a null color throws here, and a change to the
            // caller's list later does not reach the effect. The field is public but can't be
            // reassigned, and its list can't be changed.
            this.colors = ImmutableList.copyOf(colors);
            this.paletteColorIndex = paletteColorIndex;
            this.patternMaskIndex = patternMaskIndex;
            this.extras = extras;
        }

        /** The same effect under another mode. */
        public Effect(Effect effect, BeautyMode effectType) {
            // Every field except the mode is carried over, so the two effects share their extras
            // and color objects.
            this(effect.effectId, effectType, effect.patternGUID, effect.paletteGUID, effect.colors, effect.paletteColorIndex,
                    effect.patternMaskIndex, effect.extras);
        }

        public String getEffectId() {
            return effectId;
        }

        /** Whether the effect comes from a SKU set (its extras name a valid set id). */
        public boolean isSkuSet() {
            // Null extras give false. Otherwise SkuSetUnit decides whether the set id is valid.
            return extras != null && SkuSetUnit.isValidSkuId(extras.getSkuSetId());
        }

        public BeautyMode getEffectType() {
            return effectType;
        }

        public String getPatternGUID() {
            return patternGUID;
        }

        public String getPaletteGUID() {
            return paletteGUID;
        }

        public List<MakeupColor> getColors() {
            return colors;
        }

        public int getPaletteColorIndex() {
            return paletteColorIndex;
        }

        public int getPatternMaskIndex() {
            return patternMaskIndex;
        }

        public EffectInfo.Extras getExtras() {
            return extras;
        }

        public Intensities getIntensities() {
            return new Intensities();
        }

        public String getItemGuid() {
            // The item GUID is the pattern GUID; no separate item id is stored.
            return patternGUID;
        }

        public String getStyleGUID() {
            return "";
        }

        public int getHiddenIntensity() {
            // Fixed values: the hidden and global intensities read -1, the radius 0 and the
            // position UNDEFINED.
            return -1;
        }

        public int getRadius() {
            return 0;
        }

        public int getGlobalIntensity() {
            return -1;
        }

        public Position getPosition() {
            return Position.UNDEFINED;
        }
    }

    /** A look: a named set of effects of one version, from one source. */
    public static final class Look {
        private final String id;
        private final float version;
        private final SourceType sourceType;
        private final List<Effect> effects;

        private final String type;
        private final LocalizedString name;
        private final LocalizedString description;
        private final String thumbnail;

        public Look(String id, float version, SourceType sourceType, List<Effect> effects) {
            // A look built in code has type "", empty localized name and description, and
            // thumbnail "".
            this(id, version, sourceType, effects, "", new LocalizedString(), new LocalizedString(), "");
        }

        /** A downloaded look: its look type (LookCategory.typeName), name, description and thumbnail path. */
        public Look(String id, float version, SourceType sourceType, List<Effect> effects, String type,
                    LocalizedString name, LocalizedString description, String thumbnail) {
            this.id = id;
            this.version = version;
            this.sourceType = sourceType;
            // Frozen with ImmutableList.copyOf, so getCachedEffects returns this same unmodifiable
            // list each time. A null effect throws here.
            this.effects = ImmutableList.copyOf(effects);
            this.type = type;
            this.name = name;
            this.description = description;
            this.thumbnail = thumbnail;
        }

        public String getType() {
            return type;
        }

        public LocalizedString getName() {
            return name;
        }

        public String getLocaleDescription() {
            // The text is chosen by LocalizedString.getLocaleText; the name is returned whole,
            // with no locale choice.
            return description.getLocaleText();
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getId() {
            return id;
        }

        public float getVersion() {
            return version;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public List<Effect> getCachedEffects() {
            return effects;
        }
    }
}
