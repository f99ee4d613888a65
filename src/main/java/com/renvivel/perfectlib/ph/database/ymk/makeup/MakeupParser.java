/*
 * Turns a parsed makeup look template into the records a TemplateBuilder collects: localizations,
 * looks, palettes, patterns, color sets, styles, effect infos and components. toProcessData is the
 * entry point. It reads only the first preset, runs the declared palette and pattern lists through
 * parsePalettes and parsePatterns, then walks the preset's effects in order. Each pattern/palette
 * pair, or each bare effect, goes to parseEffect, which appends to the one shared builder. Effects
 * with patterns collect mask-index pairs that TemplateParser.mergePatterns combines afterwards.
 * buildPatternFileMap and processEyeContact work separately on the eye-contact patterns: the first
 * maps their download sources, the second parses them with a DownloadContext.
 */
package com.renvivel.perfectlib.ph.database.ymk.makeup;

import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.SkuDataForProtocol;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.database.ymk.localization.Localization;
import com.renvivel.perfectlib.ph.database.ymk.look.Look;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteStyle;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfo;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.style.StyleRecord;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadContext;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourceDownloadSpec;
import com.renvivel.perfectlib.ph.template.ColorSetRecord;
import com.renvivel.perfectlib.ph.template.TemplateParser;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.MultiLangText;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All parsing state lives in the TemplateBuilder passed from method to method. The instance holds
 * only the final makeup field, which the methods here read but never modify.
 */
public final class MakeupParser {

    /**
     * Shared instance. Its makeup field is MakeupTemplate.INSTANCE, whose presets list is empty as
     * constructed; in that case toProcessData logs "preset is empty" and returns absent.
     */
    public static final MakeupParser INSTANCE = new MakeupParser();

    // Effect types that are stored as ID-system content instead of pattern components.
    private static final Set<String> ACCESSORY_TYPES = ImmutableSet.copyOf(
            new String[]{SkuBeautyMode.FeatureType.EYE_WEAR.toString(), SkuBeautyMode.FeatureType.EARRINGS.toString()});

    /**
     * The template that every public method reads; the parse methods only iterate it.
     */
    public final MakeupParser.MakeupTemplate makeup = MakeupTemplate.INSTANCE;

    /**
     * Private, so callers go through INSTANCE.
     */
    private MakeupParser() {
    }

    /**
     * Returns the trimmed element at index, or "" when the list is empty or index is past its end;
     * with a two-element list, index 2 gives "". The level-color loop uses it to fetch each
     * per-level value as text.
     */
    private static String getItem(List<String> list, int index) {
        return MoreCollections.isEmpty(list) ? "" : (index >= list.size() ? "" : (list.get(index)).trim());
    }

    /**
     * Resolves an accessory effect's pattern reference. It scans only the first pattern list of
     * the first category and returns the attr_patternGuid of the entry whose attr_guid equals the
     * effect's first pattern_guid, ignoring case, or null when none matches. Requires categories
     * to have a first element whose patterns list is non-empty, because get(0) is called without a
     * check.
     */
    private static String findPatternGuid(List<MakeupParser.MakeupTemplate.MakeupCategory> categories, MakeupParser.MakeupTemplate.Preset.Effect effect) {
        for (int i = 0; i < (categories.get(0)).patterns.get(0).pattern.size(); ++i) {
            // firstOrDefault trims the effect's guid, so " ABC " matches an entry whose attr_guid
            // is "abc". An effect with no pattern_guid compares against "" and matches only an
            // entry with an empty attr_guid.
            if ((categories.get(0)).patterns.get(0).pattern.get(i).attr_guid.equalsIgnoreCase(firstOrDefault(effect.pattern_guid, ""))) {
                return (categories.get(0)).patterns.get(0).pattern.get(i).attr_patternGuid;
            }
        }
        // A null result makes parseEffect fall back to the effect's own pattern_guid.
        return null;
    }

    /**
     * Reads the first value of a repeated template field. Only that element is trimmed.
     * defaultValue is returned as given and may be null, so callers that pass null must cope with
     * a null result.
     */
    private static String firstOrDefault(List<String> list, String defaultValue) {
        return MoreCollections.isEmpty(list) ? defaultValue : (list.get(0)).trim();
    }

    /**
     * Turns one effect into an EffectInfo, plus the color, color-set, style, palette-style and
     * component records it needs, all appended to builder. The effect may be narrowed to one
     * pattern entry and one palette entry. patternEntry, paletteEntry and patternPalettes are null
     * on the no-pattern path, and specifiedPatternGuid is set only for accessories resolved by
     * findPatternGuid. paletteGuid is reassigned several times; its final value is what the
     * extras, the pattern/palette pair and the palette component use.
     */
    private static void parseEffect(YMKPrimitiveData.SourceType type, TemplateUtils.TemplateBuilder builder, MakeupParser.MakeupTemplate.Preset.Effect effect, String presetGuid, float version, int index, MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup.PatternEntry patternEntry, MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup.PatternEntry.PaletteGroup.PaletteEntry paletteEntry, List<Pair<Integer, PatternPaletteInfo>> patternPalettes, String specifiedPatternGuid) {
        // Runs before any other work; the blush branch below may read YMKDatabase.
        Threads.assertWorkerThread();
        Objects.requireNonNull(type);
        Objects.requireNonNull(builder);
        Objects.requireNonNull(effect);
        // Ids are fresh on every call. When toProcessData calls this once per palette entry of one
        // effect, each call gets its own EffectInfo and color set, while presetGuid and the order
        // value are shared.
        String effectId = TemplateUtils.generateId();
        String colorSetId = TemplateUtils.generateId();

        // May be null when the effect lists no effect_type; the "blush" equals test and the
        // LIPSTICK equals test then simply fail.
        String effectType = firstOrDefault(effect.effect_type, null);
        String paletteGuid;
        // Pattern-only effect types carry no palette. paletteGuid starts null and can only be set
        // later, either from a color's SKU item guid or, when a color set is needed, from the
        // generated colorSetId.
        if (TemplateConsts.PATTERN_ONLY_EFFECTS.contains(effectType)) {
            paletteGuid = null;
        } else {
            // A palette entry from the pattern path takes precedence over the effect-level
            // palette_guid.
            paletteGuid = paletteEntry != null ? paletteEntry.attr_palette_guid : firstOrDefault(effect.palette_guid, null);
        }

        String patternId;
        // Pattern precedence: the pattern entry's guid first, then a non-empty
        // specifiedPatternGuid, then the effect's first pattern_guid, and otherwise "".
        if (patternEntry != null) {
            patternId = patternEntry.attr_pattern_guid;
        } else {
            // A null or empty specifiedPatternGuid, as returned when findPatternGuid finds no
            // match, falls through to the effect's own pattern_guid.
            if (TextUtils.isEmpty(specifiedPatternGuid)) {
                patternId = MakeupParser.firstOrDefault(effect.pattern_guid, "");
            } else {
                patternId = specifiedPatternGuid;
            }
        }

        // A lipstick without its own pattern falls back to the pattern of its first color reference.
        if (patternId.isEmpty() && SkuBeautyMode.FeatureType.LIPSTICK.toString().equals(effectType) && !effect.color_references.isEmpty()) {
            // Requires the first ColorReferences to hold at least one color_reference; an empty
            // inner list makes get(0) throw.
            patternId = effect.color_references.get(0).color_reference.get(0).patternGuid;
        }
        // Only non-empty SKU guids are recorded on the builder.
        String skuGuid = MakeupParser.firstOrDefault(effect.sku_guid, null);
        if (!TextUtils.isEmpty(skuGuid)) {
            builder.skuGuids.add(skuGuid);
        }

        // Settings read with a null default are passed straight to the extras and finish setters,
        // so an absent value reaches them as null.
        String itemGuid = MakeupParser.firstOrDefault(effect.item_guid, null);
        String nailPosition = MakeupParser.firstOrDefault(effect.nail_position, null);
        String transparency = MakeupParser.firstOrDefault(effect.transparency, null);
        String light = MakeupParser.firstOrDefault(effect.light, null);
        String diffuse = MakeupParser.firstOrDefault(effect.diffuse, null);
        String reflection = MakeupParser.firstOrDefault(effect.reflection, null);
        String contrast = MakeupParser.firstOrDefault(effect.contrast, null);
        String roughness = MakeupParser.firstOrDefault(effect.roughness, null);
        String finishType = MakeupParser.firstOrDefault(effect.finish_type, null);
        String shimmerOpacity = MakeupParser.firstOrDefault(effect.shimmer_opacity, null);
        String texturedGranularity = MakeupParser.firstOrDefault(effect.textured_granularity, null);
        String shimmerGranularity = MakeupParser.firstOrDefault(effect.shimmer_granularity, null);
        String styleGuid = MakeupParser.firstOrDefault(effect.style_guid, null);
        // Most settings from here default to "" because they go to TemplateConsts.atoi or, for
        // innerRatio and featherStrength, to String.isEmpty. sku_set, the two ombre fields and
        // coloring_section keep a null default.
        String featherStrength = MakeupParser.firstOrDefault(effect.feather_strength, "");
        String innerRatio = MakeupParser.firstOrDefault(effect.inner_ratio, "");
        String globalIntensity = MakeupParser.firstOrDefault(effect.global_intensity, "");
        String coloredMaskIndex = MakeupParser.firstOrDefault(effect.colored_mask_index, "");
        String position = MakeupParser.firstOrDefault(effect.position, "");
        String skuSet = MakeupParser.firstOrDefault(effect.sku_set, null);
        String ombreRange = MakeupParser.firstOrDefault(effect.ombre_range, null);
        String ombreLineOffset = MakeupParser.firstOrDefault(effect.ombre_line_offset, null);
        String coloringSection = MakeupParser.firstOrDefault(effect.coloring_section, null);
        String thickness = MakeupParser.firstOrDefault(effect.thickness, "");
        String smoothness = MakeupParser.firstOrDefault(effect.smoothness, "");
        String intensity = MakeupParser.firstOrDefault(effect.intensity, "");
        String hiddenIntensity = MakeupParser.firstOrDefault(effect.hidden_intensity, "");
        String radius = MakeupParser.firstOrDefault(effect.radius, "");
        String foundationIntensityMode = MakeupParser.firstOrDefault(effect.foundation_intensity_mode, "");
        String browDefinition = MakeupParser.firstOrDefault(effect.browdefinition, "");
        String browCurvature = MakeupParser.firstOrDefault(effect.browcurvature, "");
        String browThickness = MakeupParser.firstOrDefault(effect.browthickness, "");
        String browPositionX = MakeupParser.firstOrDefault(effect.browpositionx, "");
        String browPositionY = MakeupParser.firstOrDefault(effect.browpositiony, "");
        String browHeadLocation = MakeupParser.firstOrDefault(effect.browheadlocation, "");
        String browTailLocation = MakeupParser.firstOrDefault(effect.browtaillocation, "");
        String objectDistanceRatio = MakeupParser.firstOrDefault(effect.object_distance_ratio, "");
        String objectDistanceRatioBack = MakeupParser.firstOrDefault(effect.object_distance_ratio_back, "");
        String objectDistanceRatioPalm = MakeupParser.firstOrDefault(effect.object_distance_ratio_palm, "");
        String adaptiveRotate = MakeupParser.firstOrDefault(effect.adaptive_rotate, "");
        String isRigidBody = MakeupParser.firstOrDefault(effect.is_rigid_body, "");
        String fullness = MakeupParser.firstOrDefault(effect.fullness, "");
        String wrinkless = MakeupParser.firstOrDefault(effect.wrinkless, "");
        String shapeGuid = MakeupParser.firstOrDefault(effect.shape_guid, "");
        // Only the first ColorGroup is read. colorCount counts plain color entries and
        // levelColorCount counts level_color strings. An effect may carry both kinds, and each
        // kind becomes ColorInfos in its own loop below.
        int colorCount = effect.colors.isEmpty() ? 0 : effect.colors.get(0).color.size();
        int levelColorCount = effect.colors.isEmpty() ? 0 : effect.colors.get(0).level_color.size();
        // A mismatch is only logged. In the loop, a color whose index has no shimmer flag is
        // treated as not shimmer, and extra flags are ignored.
        if (!MoreCollections.isEmpty(effect.color_is_shimmers) && (effect.color_is_shimmers.get(0)).color_is_shimmer.size() != colorCount) {
            Log.w("ZipInfo", "parse() warning. colorCount(" + colorCount + ") != isShimmerCount(" + (effect.color_is_shimmers.get(0)).color_is_shimmer.size() + ") (presetGUID=" + presetGuid + ")");
        }

        // The list is put into colorInfosBySet under effectId before it is filled. The map holds
        // this same list, so the colors added by both loops below are the ones stored for the
        // effect. An effect with no colors still gets an empty entry.
        List<ColorInfo> colorInfos = new ArrayList<>();
        builder.colorInfosBySet.put(effectId, colorInfos);
        boolean needsColorSet;
        String colorIntensities;
        String colorCountText;
        // Plain colors: each attribute list is read in parallel by index, and a missing list or an
        // index past its end yields -1. With three colors and color_intensity ["80","60"], the
        // third color's intensity is -1.
        if (colorCount > 0) {
            colorCountText = String.valueOf(colorCount);
            colorIntensities = null;
            // i ranges over plain colors only, and the same i indexes every parallel attribute
            // list below.
            for (int i = 0; i < colorCount; ++i) {
                int colorIntensity;
                // Only the intensity text is trimmed before atoi; the other per-color values reach
                // atoi untrimmed.
                if (!MoreCollections.isEmpty(effect.color_intensities) && i < (effect.color_intensities.get(0)).color_intensity.size()) {
                    colorIntensity = TemplateConsts.atoi((effect.color_intensities.get(0)).color_intensity.get(i).trim());
                } else {
                    colorIntensity = -1;
                }

                List<MakeupTemplate.Preset.Effect.ColorIsShimmerGroup> colorIsShimmers = effect.color_is_shimmers;
                boolean isShimmer;
                // A color counts as shimmer only if a flag exists at this index and
                // TemplateUtils.parseBoolean accepts it.
                if (!MoreCollections.isEmpty(colorIsShimmers) && i < (colorIsShimmers.get(0)).color_is_shimmer.size() && TemplateUtils.parseBoolean(colorIsShimmers.get(0).color_is_shimmer.get(i))) {
                    isShimmer = true;
                } else {
                    isShimmer = false;
                }

                int colorShimmerIntensity;
                if (!MoreCollections.isEmpty(effect.shimmer_intensities) && i < (effect.shimmer_intensities.get(0)).shimmer_intensity.size()) {
                    colorShimmerIntensity = TemplateConsts.atoi((effect.shimmer_intensities.get(0)).shimmer_intensity.get(i));
                } else {
                    colorShimmerIntensity = -1;
                }

                int colorShineIntensity;
                if (!MoreCollections.isEmpty(effect.shine_intensities) && i < (effect.shine_intensities.get(0)).shine_intensity.size()) {
                    colorShineIntensity = TemplateConsts.atoi((effect.shine_intensities.get(0)).shine_intensity.get(i));
                } else {
                    colorShineIntensity = -1;
                }

                int colorShimmerDensity;
                if (!MoreCollections.isEmpty(effect.shimmer_densities) && i < (effect.shimmer_densities.get(0)).shimmer_density.size()) {
                    colorShimmerDensity = TemplateConsts.atoi((effect.shimmer_densities.get(0)).shimmer_density.get(i));
                } else {
                    colorShimmerDensity = -1;
                }

                int colorShimmerGranularity;
                if (!MoreCollections.isEmpty(effect.shimmer_granularities) && i < (effect.shimmer_granularities.get(0)).shimmer_granularity.size()) {
                    colorShimmerGranularity = TemplateConsts.atoi((effect.shimmer_granularities.get(0)).shimmer_granularity.get(i));
                } else {
                    colorShimmerGranularity = -1;
                }

                int colorGlowIntensity;
                if (!MoreCollections.isEmpty(effect.glow_intensities) && i < (effect.glow_intensities.get(0)).glow_intensity.size()) {
                    colorGlowIntensity = TemplateConsts.atoi((effect.glow_intensities.get(0)).glow_intensity.get(i));
                } else {
                    colorGlowIntensity = -1;
                }

                int colorMetallicIntensity;
                if (!MoreCollections.isEmpty(effect.metallic_intensities) && i < (effect.metallic_intensities.get(0)).metallic_intensity.size()) {
                    colorMetallicIntensity = TemplateConsts.atoi((effect.metallic_intensities.get(0)).metallic_intensity.get(i));
                } else {
                    colorMetallicIntensity = -1;
                }

                int colorGloss;
                if (!MoreCollections.isEmpty(effect.glosses) && i < (effect.glosses.get(0)).gloss.size()) {
                    colorGloss = TemplateConsts.atoi((effect.glosses.get(0)).gloss.get(i));
                } else {
                    colorGloss = -1;
                }

                int colorTransparency;
                if (!MoreCollections.isEmpty(effect.transparencies) && i < (effect.transparencies.get(0)).transparency.size()) {
                    colorTransparency = TemplateConsts.atoi((effect.transparencies.get(0)).transparency.get(i));
                } else {
                    colorTransparency = -1;
                }

                int shimmerColor;
                if (!MoreCollections.isEmpty(effect.shimmer_colors) && i < (effect.shimmer_colors.get(0)).shimmer_color.size()) {
                    String shimmerColorText = (effect.shimmer_colors.get(0)).shimmer_color.get(i);
                    shimmerColor = TemplateConsts.atoi(shimmerColorText);
                    // An atoi result of -1 is taken to mean the text is not numeric, and the same
                    // text is then parsed as a color. shimmer_color therefore accepts either form.
                    if (shimmerColor == -1) {
                        shimmerColor = TemplateUtils.parseColor(shimmerColorText);
                    }
                } else {
                    shimmerColor = -1;
                }

                // Indexes color.get(i) directly; i is bounded by colorCount, which is this same
                // list's size.
                String colorGuid = (effect.colors.get(0)).color.get(i).attr_guid.trim();
                // The per-color values are stored as strings in the extra-data JSON, so a missing
                // value appears as "-1" and isShimmer as "true" or "false".
                JSONObject extraDataJSON = YMKPrimitiveData.MakeupColor.ExtraData.toJSON("", "", String.valueOf(isShimmer),
                        String.valueOf(colorShimmerIntensity), "", String.valueOf(colorShineIntensity), null,
                        String.valueOf(colorGlowIntensity), "", "", String.valueOf(colorShimmerDensity),
                        String.valueOf(colorShimmerGranularity), String.valueOf(colorMetallicIntensity),
                        String.valueOf(shimmerColor), String.valueOf(colorIntensity), String.valueOf(colorGloss),
                        String.valueOf(colorTransparency), "");
                String colorText = (effect.colors.get(0)).color.get(i).inner_text.trim();
                String intensityText = String.valueOf(colorIntensity);
                String sourceType = type.name();
                String extraData = extraDataJSON.toString();
                ColorInfo colorInfo = new ColorInfo(colorSetId, effectType, colorText, intensityText, sourceType, extraData, colorGuid, "");

                // Builds the comma-separated intensity text later stored in PatternPaletteInfo.
                // The first color starts the string and each further color appends "," plus its
                // getIntensity(), so three colors give "a,b,c". It stays null when there are no
                // plain colors.
                colorIntensities = colorIntensities == null ? colorInfo.getIntensity() : colorIntensities + "," + colorInfo.getIntensity();
                // A color carrying a SKU item guid overrides paletteGuid; when several colors do,
                // the last one wins.
                if (!colorInfo.getSkuItemGUID().isEmpty()) {
                    paletteGuid = colorInfo.getSkuItemGUID();
                }

                colorInfos.add(colorInfo);
            }

            // A color set is needed only when the builder holds no component for paletteGuid and
            // the palette is not stored. Otherwise the existing palette is reused and no
            // ColorSetRecord is added.
            needsColorSet = !ComponentDownloader.hasComponent(builder, paletteGuid) && !ComponentDownloader.isPaletteStored(paletteGuid);
        } else {
            colorIntensities = null;
            colorCountText = null;
            needsColorSet = false;
        }
        // Level colors: a second pass over the level_color strings. It uses the same colorSetId
        // and appends to the same colorInfos list, so level colors join any plain colors in one
        // set.
        if (levelColorCount > 0) {
            colorCountText = String.valueOf(colorCount);

            for (int i = 0; i < levelColorCount; ++i) {
                int levelIntensity;
                if (!effect.color_intensities.isEmpty() && effect.color_intensities.get(0).color_intensity.size() > i) {
                    // Per-level values go through TemplateConsts.atof with -1.0F as the second
                    // argument and are then cast to int, which drops any fraction toward zero
                    // (45.7f becomes 45). The size check before each read keeps a missing entry at
                    // -1.
                    levelIntensity = (int) TemplateConsts.atof(MakeupParser.getItem((effect.color_intensities.get(0)).color_intensity, i), -1.0F);
                } else {
                    levelIntensity = -1;
                }

                int levelGloss = !effect.glosses.isEmpty() && effect.glosses.get(0).gloss.size() > i
                        ? (int) TemplateConsts.atof(MakeupParser.getItem((effect.glosses.get(0)).gloss, i), -1.0F) : -1;
                int levelShimmerColor = !effect.shimmer_colors.isEmpty() && effect.shimmer_colors.get(0).shimmer_color.size() > i
                        ? (int) TemplateConsts.atof(MakeupParser.getItem((effect.shimmer_colors.get(0)).shimmer_color, i), -1.0F) : -1;
                int levelTransparency = !effect.transparencies.isEmpty() && effect.transparencies.get(0).transparency.size() > i
                        ? (int) TemplateConsts.atof(MakeupParser.getItem((effect.transparencies.get(0)).transparency, i), -1.0F) : -1;
                int levelShimmerIntensity = !effect.shimmer_intensities.isEmpty() && effect.shimmer_intensities.get(0).shimmer_intensity.size() > i
                        ? (int) TemplateConsts.atof(MakeupParser.getItem((effect.shimmer_intensities.get(0)).shimmer_intensity, i), -1.0F) : -1;
                int levelShimmerDensity = !effect.shimmer_densities.isEmpty() && effect.shimmer_densities.get(0).shimmer_density.size() > i
                        ? (int) TemplateConsts.atof(MakeupParser.getItem((effect.shimmer_densities.get(0)).shimmer_density, i), -1.0F) : -1;
                int levelShimmerGranularity = !effect.shimmer_granularities.isEmpty() && effect.shimmer_granularities.get(0).shimmer_granularity.size() > i
                        ? (int) TemplateConsts.atof(MakeupParser.getItem((effect.shimmer_granularities.get(0)).shimmer_granularity, i), -1.0F) : -1;

                // The level string is trimmed before the length test below, so surrounding spaces
                // do not break the 12-character format.
                String levelColor = (effect.colors.get(0)).level_color.get(i).trim();
                String textureGuid;
                // When texture_guids is present, its first group must have an entry for every
                // level color, because get(i) is called without a bounds check.
                if (!effect.texture_guids.isEmpty()) {
                    textureGuid = (effect.texture_guids.get(0)).texture_guid.get(i).trim();
                } else {
                    textureGuid = "";
                }

                ColorInfo colorInfo;
                // A string of any length other than 12 becomes a black "000000" entry with extra
                // data "{}", so the entry is still added.
                if (levelColor.length() != 12) {
                    String intensityText = String.valueOf(levelIntensity);
                    String sourceType = type.name();
                    colorInfo = new ColorInfo(colorSetId, effectType, "000000", intensityText, sourceType, "{}", "", "");
                } else {
                    // Two hex digits each for the first two values, then the color itself.
                    String rawLevelColor = levelColor;
                    // Worked example: "0A5000FF8800" gives 0x0A = 10 and 0x50 = 80 for the two
                    // leading values and "FF8800" as the color; the characters at index 4 and 5
                    // are not read. A non-hex character in the first four positions makes
                    // Integer.parseInt throw NumberFormatException.
                    String colorHex = rawLevelColor.substring(6).toUpperCase(Locale.getDefault());
                    // Fields not taken from the template here are filled with constants: isShimmer
                    // false and fixed 0, -1 or -1000 values. The texture guid is included only
                    // when one was given.
                    JSONObject extraDataJSON = YMKPrimitiveData.MakeupColor.ExtraData.toJSON(Integer.parseInt(rawLevelColor.substring(0,
                            2), 16), Integer.parseInt(rawLevelColor.substring(2, 4), 16), false, levelShimmerIntensity, "", 0, "", -1000, -1, -1000,
                            levelShimmerDensity, levelShimmerGranularity, 0, levelShimmerColor, levelIntensity, levelGloss, levelTransparency,
                            !TextUtils.isEmpty(textureGuid) ? textureGuid : "");
                    String intensityText = String.valueOf(levelIntensity);
                    String sourceType = type.name();
                    String extraData = extraDataJSON.toString();
                    colorInfo = new ColorInfo(colorSetId, effectType, colorHex, intensityText, sourceType, extraData, "", "");
                    if (!colorInfo.getSkuItemGUID().isEmpty()) {
                        paletteGuid = colorInfo.getSkuItemGUID();
                    }
                }

                colorInfos.add(colorInfo);
            }

            // Recomputed after the level colors, because a level color's SKU item guid may have
            // replaced paletteGuid. This result overrides the one from the plain-color pass.
            needsColorSet = !ComponentDownloader.hasComponent(builder, paletteGuid) && !ComponentDownloader.isPaletteStored(paletteGuid);
        }

        String styleId;
        // A style is created only when both feather_strength and inner_ratio are present as lists,
        // even if their first values are blank.
        if (!effect.feather_strength.isEmpty() && !effect.inner_ratio.isEmpty()) {
            styleId = TemplateUtils.generateId();
            Collection<StyleRecord> styleRecords = builder.styleRecords;
            MakeupParser.firstOrDefault(effect.style_guid, "");
            styleRecords.add(new StyleRecord(styleId, innerRatio, featherStrength));
            Collection<PaletteStyle> paletteRecords = builder.paletteRecords;
            // The palette style is keyed by the palette guid known at this point, or by colorSetId
            // when there is none. A color set created below for a null paletteGuid also uses
            // colorSetId as its guid, so the two records match.
            String recordPaletteId = paletteGuid != null ? paletteGuid : colorSetId;
            int innerRatioValue = TemplateConsts.atoi(innerRatio);
            int featherStrengthValue = TemplateConsts.atoi(featherStrength);
            // The third value is the constant 100, not a template value.
            int maxValue = TemplateConsts.atoi("100");
            paletteRecords.add(new PaletteStyle(recordPaletteId, styleId, innerRatioValue, featherStrengthValue, maxValue));
        } else {
            styleId = null;
        }

        // Textures are either plain IDs or objects carrying the ID as "inner_text".
        List<String> textureIds = new ArrayList<>();
        // Only the first TextureGroup is read. Its entries are raw objects because either form may
        // appear.
        if (!effect.textures.isEmpty()) {
            for (Object texture : effect.textures.get(0).texture) {
                String textureId;
                if (texture instanceof String) {
                    textureId = (String) texture;
                } else {
                    // Entries that are neither strings nor maps, and maps without "inner_text",
                    // are skipped without a log.
                    if (!(texture instanceof Map)) {
                        continue;
                    }

                    Map<?, ?> textureMap = (Map<?, ?>) texture;
                    if (!textureMap.containsKey("inner_text")) {
                        continue;
                    }

                    textureId = textureMap.get("inner_text").toString();
                }
                textureIds.add(textureId);
            }
        }

        // An effect whose texture entries were all skipped ends up with the same empty list as an
        // effect with no textures.
        if (effect.textures.isEmpty() || textureIds.isEmpty()) {
            textureIds = Collections.emptyList();
        }

        // True only for SourceType.DOWNLOAD; the value is stored on any ColorSetRecord built
        // below.
        boolean isDownloaded;
        if (type == YMKPrimitiveData.SourceType.DOWNLOAD) {
            isDownloaded = true;
        } else {
            isDownloaded = false;
        }

        // Built from the effect-level finish values and used only when the color set is keyed by a
        // real palette guid. A color set created under colorSetId gets an empty finish instead.
        PaletteParser.Finish paletteFinish = new PaletteParser.Finish.FinishBuilder().setTransparency(transparency)
                .setLight(light).setDiffuse(diffuse).setReflection(reflection)
                .setContrast(contrast).setRoughness(roughness)
                .setFinishType(finishType).build();

        // A new color set is registered only when the palette is not already known. Without a
        // palette guid, the generated colorSetId becomes both the color set's guid and
        // paletteGuid, so the extras, the pattern/palette pair and the palette component below all
        // refer to it.
        if (needsColorSet) {
            if (paletteGuid != null) {
                String sourceType = type.name();
                String finishJson = GsonHelper.GSON_NO_EMPTY_STRING.toJson(paletteFinish);
                ColorSetRecord colorSetRecord = new ColorSetRecord(paletteGuid, colorSetId, colorCount, "", "", sourceType, version, isDownloaded, "", effectType, "", "", finishJson);
                builder.colorSetRecords.add(colorSetRecord);
            } else {
                String sourceType = type.name();
                String finishJson = GsonHelper.GSON_NO_EMPTY_STRING.toJson(new PaletteParser.Finish.FinishBuilder().build());
                ColorSetRecord colorSetRecord = new ColorSetRecord(colorSetId, colorSetId, colorCount, "", "", sourceType, version, isDownloaded, "", effectType, "", "", finishJson);
                builder.colorSetRecords.add(colorSetRecord);
                paletteGuid = colorSetId;
            }

            // Each new color set starts an empty effect-id list in paletteEffectIds. put replaces
            // any list already stored under the same guid.
            builder.paletteEffectIds.put(paletteGuid, new ArrayList<>());
        }

        // Intensity, hidden intensity, radius and brow definition use single-argument atoi. The
        // six other brow values use atoi with -1000 as the second argument.
        EffectInfo.Intensities intensities = new EffectInfo.Intensities.Builder().setIntensity(TemplateConsts.atoi(intensity)).setHiddenIntensity(TemplateConsts.atoi(hiddenIntensity)).setRadius(TemplateConsts.atoi(radius)).setEyebrowValue(TemplateConsts.atoi(browDefinition), TemplateConsts.atoi(browCurvature, -1000), TemplateConsts.atoi(browThickness, -1000), TemplateConsts.atoi(browPositionX, -1000), TemplateConsts.atoi(browPositionY, -1000), TemplateConsts.atoi(browHeadLocation, -1000), TemplateConsts.atoi(browTailLocation, -1000)).build();

        // innerRatio and featherStrength use Integer.parseInt, not atoi. A blank value means 0,
        // but any other non-integer text throws NumberFormatException, which nothing here catches,
        // so the whole look fails.
        EffectInfo.Extras.Builder extrasBuilder = new EffectInfo.Extras.Builder().setPaletteID(paletteGuid).setItemGuid(itemGuid).setStyleGuid(styleGuid).setInnerRatio(innerRatio.isEmpty() ? 0 : Integer.parseInt(innerRatio)).setFeatherStrength(featherStrength.isEmpty() ? 0 : Integer.parseInt(featherStrength)).setVersion(version).setGlobalIntensity(TemplateConsts.atoi(globalIntensity)).setColoredMaskIndex(TemplateConsts.atoi(coloredMaskIndex)).setPosition(position).setFoundationIntensityMode(foundationIntensityMode).setColoringSection(coloringSection).setShapeGuid(shapeGuid);
        // Mask and palette-color indices are recorded only for pattern/palette pairs that carry
        // both and were given a list to collect into. The pair is keyed by mask index for
        // TemplateParser.mergePatterns.
        if (patternEntry != null && !TextUtils.isEmpty(patternEntry.attr_pattern_mask_index) && paletteEntry != null && !TextUtils.isEmpty(paletteEntry.attr_palette_color_index) && patternPalettes != null) {
            extrasBuilder.setPatternMaskIndex(TemplateConsts.atoi(patternEntry.attr_pattern_mask_index)).setPaletteColorIndex(TemplateConsts.atoi(paletteEntry.attr_palette_color_index));
            // Example: mask index "2" with palette color index "0" records the pair (2, info). The
            // info carries patternId, the final paletteGuid, the color index text, the source
            // name, colorCount and the joined intensities.
            Integer maskIndex = TemplateConsts.atoi(patternEntry.attr_pattern_mask_index);
            PatternPaletteInfo patternPaletteInfo = new PatternPaletteInfo(patternId, paletteGuid, paletteEntry.attr_palette_color_index, type.name(), colorCount, colorIntensities, "", "", null);
            patternPalettes.add(new Pair<>(maskIndex, patternPaletteInfo));
        }

        extrasBuilder.setSkuGuid(skuGuid).setSkuSetId(skuSet).setOmbreRange(ombreRange).setOmbreLineOffset(ombreLineOffset).setTextureIDs(textureIds).setThickness(TemplateConsts.atoi(thickness)).setSmoothness(TemplateConsts.atoi(smoothness)).setNailPosition(nailPosition).setTransparency(transparency).setLight(light).setDiffuse(diffuse).setReflection(reflection).setContrast(contrast).setRoughness(roughness).setFinishType(finishType).setShimmerOpacity(shimmerOpacity).setTexturedGranularity(texturedGranularity).setShimmerGranularity(shimmerGranularity).setColorReferences(effect.color_references).setObjectDistanceRatio(objectDistanceRatio).setObjectDistanceRatioBackStr(objectDistanceRatioBack).setObjectDistanceRatioPalmStr(objectDistanceRatioPalm).setIsRigidBodyStr(isRigidBody).setAdaptiveRotateStr(adaptiveRotate).setFullness(fullness).setWrinkless(wrinkless);

        // Blush takes its texture settings from the parsed textures, else from the stored palette.
        if ("blush".equals(effectType)) {
            List<TextureInfo> textures;
            TextureInfo textureInfo;
            // A non-empty builder.textureInfos wins, and its first entry is used whichever palette
            // it belongs to. Only an empty list leads to a database lookup.
            if (!MoreCollections.isEmpty(builder.textureInfos)) {
                textures = builder.textureInfos;
                textureInfo = textures.get(0);
            } else {
                // The lookup uses paletteGuid as it stands after color-set handling, which may be
                // the generated colorSetId.
                textures = TextureInfoDao.getByPaletteId(YMKDatabase.getReadableDatabase(), paletteGuid);
                if (textures.isEmpty()) {
                    textureInfo = null;
                } else {
                    textureInfo = textures.get(0);
                }
            }

            // Without any texture, the blush extras keep the builder's defaults.
            if (textureInfo != null) {
                extrasBuilder.setTextureType(textureInfo.getTextureId()).setGlow(textureInfo.getExtraData().getGlowStrength()).setShimmerDensity(textureInfo.getExtraData().getShimmerDensity()).setShimmerColor(textureInfo.getExtraData().getShimmerColor());
            }
        }

        EffectInfo.Extras extras = extrasBuilder.build();
        // The order value is the effect's 1-based position in the preset; the third effect (i = 2)
        // gets "3". Every call for the same effect shares one order value.
        builder.effectInfos.add(new EffectInfo.Builder(effectId, presetGuid, patternId, effectType).setColors(colorSetId, colorCountText).setIntensitiesJSON(intensities.toJSON().toString()).setOrder(String.valueOf(index + 1)).setExtrasJSON(extras.toJSON().toString()).setStyleID(styleId).build());
        // Eye wear and earrings are registered as ID-system content zips keyed by patternId. Every
        // other effect type, including a null one, adds a pattern component instead.
        if (ACCESSORY_TYPES.contains(effectType)) {
            builder.idSystemContentZips.put(patternId, new SkuDataForProtocol.IdSystemContentZip(patternId));
        } else {
            ComponentDownloader.addPatternComponent(builder, patternId, effectType, type);
        }

        // A non-empty shape guid is also registered, through addTextureComponentIfAbsent.
        if (!TextUtils.isEmpty(shapeGuid)) {
            ComponentDownloader.addTextureComponentIfAbsent(builder, shapeGuid, effectType, type);
        }

        // Registered last, after paletteGuid has reached its final value.
        ComponentDownloader.addComponentIfMissing(builder, paletteGuid, effectType, type);
    }

    /**
     * Feeds every declared palette of one makeup category to PaletteParser.toProcessData, tagged
     * with categoryName. These palettes are always marked DOWNLOAD, whatever source type
     * toProcessData was given.
     */
    private static void parsePalettes(Iterable<MakeupParser.MakeupTemplate.MakeupCategory> categories, String categoryName, TemplateUtils.TemplateBuilder builder) {
        for (MakeupParser.MakeupTemplate.MakeupCategory category : categories) {
            for (MakeupParser.MakeupTemplate.MakeupCategory.PaletteList paletteList : category.palettes) {
                for (PaletteParser palette : paletteList.palette) {
                    palette.toProcessData(builder, categoryName, YMKPrimitiveData.SourceType.DOWNLOAD);
                }
            }
        }
    }

    /**
     * The same walk for declared patterns, each parsed with ItemTemplateParser.parse at
     * TemplateUtils.MAKEUP_VERSION with source DOWNLOAD.
     */
    private static void parsePatterns(Iterable<MakeupParser.MakeupTemplate.MakeupCategory> categories, String categoryName, TemplateUtils.TemplateBuilder builder) {
        for (MakeupParser.MakeupTemplate.MakeupCategory category : categories) {
            for (MakeupParser.MakeupTemplate.MakeupCategory.PatternList patternList : category.patterns) {
                for (ItemTemplateParser pattern : patternList.pattern) {
                    try {
                        pattern.parse(builder, YMKPrimitiveData.SourceType.DOWNLOAD, categoryName, TemplateUtils.MAKEUP_VERSION);
                    } catch (JSONException e) {
                        // A pattern that fails with JSONException is logged and skipped; the
                        // remaining patterns and the rest of the look still parse.
                        Log.e("ZipInfo", "handleDeclaredPatterns failed. ", e);
                    }
                }
            }
        }
    }

    /**
     * Entry point. Builds one TemplateBuilder from the first preset of the first preset list, or
     * returns absent when there is no such preset or it has no effects. lookMetadata must be
     * non-null because its content info and metadata are read at the end. type is stamped on
     * effects, colors and the LookType, while declared palettes and patterns are always recorded
     * as DOWNLOAD.
     */
    public final Optional<TemplateUtils.TemplateBuilder> toProcessData(LookMetadata lookMetadata, YMKPrimitiveData.SourceType type) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(type);
        MakeupParser.MakeupTemplate template = this.makeup;
        // Any further preset lists, and any further presets in the first list, are ignored.
        if (!MoreCollections.isEmpty(template.presets) && !MoreCollections.isEmpty((template.presets.get(0)).preset)) {
            // The same version text is parsed twice: as a float here, passed to every effect and
            // color set, and as an int for the LookType below.
            float version = TemplateConsts.atof(template.attr_version);
            MakeupParser.MakeupTemplate.Preset preset = template.presets.get(0).preset.get(0);
            if (MoreCollections.isEmpty(preset.effect)) {
                Log.e("ZipInfo", "[toProcessData] effect is empty");
                return Optional.absent();
            }
            String presetGuid = preset.attr_guid;
            // One builder collects everything for this look; every helper called below appends to
            // it.
            TemplateUtils.TemplateBuilder builder = new TemplateUtils.TemplateBuilder();

            // Each look category with at least one text adds 21 Localization rows, one per
            // language code starting with "def", and one Look named by its default text. Several
            // categories add several Looks with the same presetGuid.
            for (MakeupParser.MakeupTemplate.Preset.LookCategory lookCategory : preset.look_categories) {
                if (!MoreCollections.isEmpty(lookCategory.look_category)) {
                    // Only the first text of each category is used.
                    MultiLangText categoryText = lookCategory.look_category.get(0);
                    String def = MakeupParser.firstOrDefault(categoryText.def, "");
                    // The default text is the second argument of every row. The "def" row also
                    // carries it as the localized text, and a missing translation becomes "".
                    builder.localizations.add(new Localization("def", def, MakeupParser.firstOrDefault(categoryText.def, "")));
                    builder.localizations.add(new Localization("enu", def, MakeupParser.firstOrDefault(categoryText.enu, "")));
                    builder.localizations.add(new Localization("cht", def, MakeupParser.firstOrDefault(categoryText.cht, "")));
                    builder.localizations.add(new Localization("chs", def, MakeupParser.firstOrDefault(categoryText.chs, "")));
                    builder.localizations.add(new Localization("jpn", def, MakeupParser.firstOrDefault(categoryText.jpn, "")));
                    builder.localizations.add(new Localization("kor", def, MakeupParser.firstOrDefault(categoryText.kor, "")));
                    builder.localizations.add(new Localization("deu", def, MakeupParser.firstOrDefault(categoryText.deu, "")));
                    builder.localizations.add(new Localization("esp", def, MakeupParser.firstOrDefault(categoryText.esp, "")));
                    builder.localizations.add(new Localization("fra", def, MakeupParser.firstOrDefault(categoryText.fra, "")));
                    builder.localizations.add(new Localization("ita", def, MakeupParser.firstOrDefault(categoryText.ita, "")));
                    builder.localizations.add(new Localization("plk", def, MakeupParser.firstOrDefault(categoryText.plk, "")));
                    builder.localizations.add(new Localization("ptb", def, MakeupParser.firstOrDefault(categoryText.ptb, "")));
                    builder.localizations.add(new Localization("ptg", def, MakeupParser.firstOrDefault(categoryText.ptg, "")));
                    builder.localizations.add(new Localization("prt", def, MakeupParser.firstOrDefault(categoryText.prt, "")));
                    builder.localizations.add(new Localization("rus", def, MakeupParser.firstOrDefault(categoryText.rus, "")));
                    builder.localizations.add(new Localization("nld", def, MakeupParser.firstOrDefault(categoryText.nld, "")));
                    builder.localizations.add(new Localization("idn", def, MakeupParser.firstOrDefault(categoryText.idn, "")));
                    builder.localizations.add(new Localization("mys", def, MakeupParser.firstOrDefault(categoryText.mys, "")));
                    builder.localizations.add(new Localization("tha", def, MakeupParser.firstOrDefault(categoryText.tha, "")));
                    builder.localizations.add(new Localization("tur", def, MakeupParser.firstOrDefault(categoryText.tur, "")));
                    builder.localizations.add(new Localization("fas", def, MakeupParser.firstOrDefault(categoryText.fas, "")));
                    String lookName = MakeupParser.firstOrDefault(lookCategory.look_category.get(0).def, "");
                    // The remaining Look fields are left null.
                    builder.looks.add(new Look(presetGuid, preset.attr_look_type, lookName, null, null, null, null));
                }
            }

            // Declared palettes and patterns are parsed before any effect. Whatever they add to
            // the builder is therefore already visible to parseEffect's hasComponent and
            // builder.textureInfos checks.
            parsePalettes(template.eye_line, "eye_line", builder);
            parsePalettes(template.eye_lash, "eye_lash", builder);
            parsePalettes(template.eye_shadow, "eye_shadow", builder);
            parsePalettes(template.eye_brow, "eye_brow", builder);
            parsePalettes(template.eye_contact, "eye_contact", builder);
            parsePalettes(template.skin_toner, "skin_toner", builder);
            parsePalettes(template.blush, "blush", builder);
            parsePalettes(template.skin_smooth, "skin_smooth", builder);
            parsePalettes(template.lipstick, "lipstick", builder);
            parsePalettes(template.hair_dye, "hair_dye", builder);
            parsePalettes(template.lip_liner, "lip_liner", builder);
            parsePalettes(template.face_contour_pattern, "face_contour_pattern", builder);
            parsePalettes(template.nail, "nail", builder);
            // Rings, bracelets and watches declare patterns only. The accessory branch below looks
            // up pattern guids in these same lists.
            parsePatterns(template.ring, "ring", builder);
            parsePatterns(template.bracelet, "bracelet", builder);
            parsePatterns(template.watch, "watch", builder);

            // Effects are processed in preset order, and i becomes their 1-based order inside
            // parseEffect.
            for (int i = 0; i < preset.effect.size(); ++i) {
                MakeupParser.MakeupTemplate.Preset.Effect effect = preset.effect.get(i);
                // An effect with a pattern group produces one parseEffect call per palette entry
                // of each pattern entry, using only the first pattern group and each entry's first
                // palette group.
                if (!MoreCollections.isEmpty(effect.patterns)) {
                    List<List<Pair<Integer, PatternPaletteInfo>>> patternPaletteGroups = new ArrayList<>();
                    for (MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup.PatternEntry patternEntry : (effect.patterns.get(0)).pattern) {
                        // One pair list per pattern entry, added even when the entry has no
                        // palettes, so patternPaletteGroups keeps one slot per pattern entry in
                        // declaration order.
                        List<Pair<Integer, PatternPaletteInfo>> patternPalettes = new ArrayList<>();
                        patternPaletteGroups.add(patternPalettes);
                        // A pattern entry without palettes produces no effect record; only its
                        // empty pair list is kept.
                        if (!MoreCollections.isEmpty(patternEntry.palettes)) {
                            for (MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup.PatternEntry.PaletteGroup.PaletteEntry paletteEntry : (patternEntry.palettes.get(0)).palette) {
                                parseEffect(type, builder, effect, presetGuid, version, i, patternEntry, paletteEntry, patternPalettes, null);
                            }
                        }
                    }

                    // Runs once per effect, after all its pattern entries, over the pair lists
                    // those calls filled.
                    TemplateParser.mergePatterns(builder, patternPaletteGroups);
                } else {
                    // Accessories take their pattern from the matching declared pattern list.
                    String specifiedPatternGuid;
                    // Only watch, bracelet and ring, matched ignoring case, resolve a pattern guid
                    // through findPatternGuid. Any other type, or no type, leaves it null, and
                    // parseEffect then uses the effect's own pattern_guid.
                    if (!effect.effect_type.isEmpty()) {
                        String effectType = MakeupParser.firstOrDefault(effect.effect_type, "");
                        List<MakeupParser.MakeupTemplate.MakeupCategory> accessories;
                        if (effectType.equalsIgnoreCase("watch")) {
                            accessories = template.watch;
                            specifiedPatternGuid = findPatternGuid(accessories, effect);
                        } else if (effectType.equalsIgnoreCase("bracelet")) {
                            accessories = template.bracelet;
                            specifiedPatternGuid = findPatternGuid(accessories, effect);
                        } else if (!effectType.equalsIgnoreCase("ring")) {
                            specifiedPatternGuid = null;
                        } else {
                            accessories = template.ring;
                            specifiedPatternGuid = findPatternGuid(accessories, effect);
                        }
                    } else {
                        specifiedPatternGuid = null;
                    }

                    // With no pattern entry, palette entry or pair list, the effect is parsed once
                    // using its own palette_guid.
                    parseEffect(type, builder, effect, presetGuid, version, i, null, null, null, specifiedPatternGuid);
                }
            }

            // One LookType is added after all effects. Name and description become localized JSON
            // of their first entries, or "" when absent, and downloaded is true only for DOWNLOAD.
            builder.lookTypes.add(new LookType.Builder(presetGuid)
                    .setVersion(TemplateConsts.atoi(template.attr_version))
                    .setName(MoreCollections.isEmpty(preset.name) ? "" : MultiLangText.toLocalizedJson(preset.name.get(0)).toString())
                    .setDescription(MoreCollections.isEmpty(preset.description) ? "" : MultiLangText.toLocalizedJson(preset.description.get(0)).toString())
                    .setThumbnail(preset.attr_thumbnail).setPreviewImage(preset.attr_preview_image).setSource(type.name()).setSupportedMode(preset.attr_supported_mode)
                    .setDownloaded(type == YMKPrimitiveData.SourceType.DOWNLOAD).setExtraInfo("").setContentInfo(lookMetadata.getContentInfo().content).build());
            // The metadata is taken from lookMetadata before the builder is returned.
            builder.metadata = lookMetadata.getMetadata();
            return Optional.of(builder);
        }
        // Reached when presets or its first preset list is empty; an empty effect list returns
        // earlier with its own message.
        Log.e("ZipInfo", "[toProcessData] preset is empty");
        return Optional.absent();
    }

    /**
     * Maps each eye-contact pattern's attr_guid to the resources that
     * ResourceDownloadSpec.collectPatternSources gathers for it under the look's files folder.
     * Only eye_contact is scanned. When a guid appears twice, the later pattern's entry is kept.
     * Nothing is written to a builder.
     */
    public final Map<String, Map<String, ResourceDownloadSpec>> buildPatternFileMap(LookMetadata lookMetadata) {
        Iterable<MakeupParser.MakeupTemplate.MakeupCategory> eyeContact = this.makeup.eye_contact;
        Map<String, Map<String, ResourceDownloadSpec>> patternFiles = new HashMap<>();
        for (MakeupParser.MakeupTemplate.MakeupCategory category : eyeContact) {
            for (MakeupParser.MakeupTemplate.MakeupCategory.PatternList patternList : category.patterns) {
                for (ItemTemplateParser pattern : patternList.pattern) {
                    // The folder is the same on every iteration because it depends only on
                    // lookMetadata.
                    String filesFolderPath = DownloadFolderHelper.getFilesFolderPath(lookMetadata);
                    patternFiles.put(pattern.attr_guid, ResourceDownloadSpec.collectPatternSources(pattern, filesFolderPath));
                }
            }
        }
        return patternFiles;
    }

    /**
     * Parses the eye-contact patterns into builder with downloadContext and source DOWNLOAD.
     * Unlike parsePatterns, the first JSONException is rethrown unchecked through Unchecked.of,
     * which stops the remaining patterns.
     */
    public final void processEyeContact(TemplateUtils.TemplateBuilder builder, DownloadContext downloadContext) {
        for (MakeupParser.MakeupTemplate.MakeupCategory category : this.makeup.eye_contact) {
            for (MakeupParser.MakeupTemplate.MakeupCategory.PatternList patternList : category.patterns) {
                for (ItemTemplateParser pattern : patternList.pattern) {
                    try {
                        pattern.parse(builder, YMKPrimitiveData.SourceType.DOWNLOAD, "eye_contact", TemplateUtils.MAKEUP_VERSION, downloadContext);
                    } catch (JSONException e) {
                        throw Unchecked.of(e);
                    }
                }
            }
        }
    }

    /**
     * Shape of a makeup template: a version pair, a list of preset lists, and one list of
     * MakeupCategory per makeup or accessory category. Every field is a list even where the code
     * reads only its first element.
     */
    public static final class MakeupTemplate {
        public static final MakeupParser.MakeupTemplate INSTANCE = new MakeupParser.MakeupTemplate();
        /**
         * Read as a float for effects and color sets and as an int for the LookType.
         */
        public final String attr_version;
        public final String attr_content_version;
        /**
         * toProcessData uses only presets.get(0).preset.get(0).
         */
        public final List<MakeupParser.MakeupTemplate.PresetList> presets;
        /**
         * These category lists are walked by parsePalettes or parsePatterns in toProcessData, with
         * the field name passed as the category name.
         */
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> eye_line;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> eye_lash;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> eye_shadow;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> eye_brow;
        /**
         * toProcessData parses the palettes of eye_contact; buildPatternFileMap and
         * processEyeContact handle its patterns.
         */
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> eye_contact;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> skin_toner;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> blush;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> skin_smooth;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> lipstick;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> hair_dye;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> lip_liner;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> face_contour_pattern;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> nail;
        /**
         * ring, bracelet and watch are parsed as patterns, and findPatternGuid reads the first
         * pattern list of their first category.
         */
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> ring;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> bracelet;
        public final List<MakeupParser.MakeupTemplate.MakeupCategory> watch;

        /**
         * Sets every string to "" and every list to an immutable empty list, so an instance built
         * this way has no presets.
         */
        private MakeupTemplate() {
            this.attr_version = "";
            this.attr_content_version = "";
            this.presets = Collections.emptyList();
            this.eye_line = Collections.emptyList();
            this.eye_lash = Collections.emptyList();
            this.eye_shadow = Collections.emptyList();
            this.eye_brow = Collections.emptyList();
            this.eye_contact = Collections.emptyList();
            this.skin_toner = Collections.emptyList();
            this.blush = Collections.emptyList();
            this.skin_smooth = Collections.emptyList();
            this.lipstick = Collections.emptyList();
            this.hair_dye = Collections.emptyList();
            this.lip_liner = Collections.emptyList();
            this.face_contour_pattern = Collections.emptyList();
            this.nail = Collections.emptyList();
            this.ring = Collections.emptyList();
            this.bracelet = Collections.emptyList();
            this.watch = Collections.emptyList();
        }

        /**
         * Wrapper holding the repeated preset element; toProcessData reads only its first preset.
         */
        public static final class PresetList {
            public final List<MakeupParser.MakeupTemplate.Preset> preset = Collections.emptyList();

            private PresetList() {
            }
        }

        /**
         * One look. Its guid becomes the presetGuid of every effect, Look and LookType produced,
         * and its attributes fill the LookType.
         */
        public static final class Preset {
            public final String attr_thumbnail;
            public final String attr_preview_image;
            public final String attr_supported_mode;
            /**
             * Passed to every Look built from the preset's categories.
             */
            public final String attr_look_type;
            public final String attr_guid;
            /**
             * An empty list makes toProcessData log an error and return absent.
             */
            public final List<MakeupParser.MakeupTemplate.Preset.Effect> effect;
            public final List<MultiLangText> name;
            public final List<MultiLangText> description;
            public final List<MakeupParser.MakeupTemplate.Preset.LookCategory> look_categories;

            private Preset() {
                this.attr_thumbnail = "";
                this.attr_preview_image = "";
                this.attr_supported_mode = "";
                this.attr_look_type = "";
                this.attr_guid = "";
                this.effect = Collections.emptyList();
                this.name = Collections.emptyList();
                this.description = Collections.emptyList();
                this.look_categories = Collections.emptyList();
            }

            /**
             * One makeup effect. For almost every field parseEffect uses only the first element,
             * or the first group for the *Group types. color_references is the exception: it is
             * passed whole to the extras.
             */
            public static final class Effect {
                public final List<String> effect_type = Collections.emptyList();
                public final List<String> pattern_guid = Collections.emptyList();
                public final List<String> palette_guid = Collections.emptyList();
                public final List<String> sku_guid = Collections.emptyList();
                public final List<String> item_guid = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ColorGroup> colors = Collections.emptyList();
                /**
                 * The intensity, shimmer, shine, glow, metallic, gloss and transparency groups
                 * hold one value per color, matched by index. A shorter list leaves the remaining
                 * colors at -1.
                 */
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ColorIntensityGroup> color_intensities = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ColorIsShimmerGroup> color_is_shimmers = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ShimmerIntensityGroup> shimmer_intensities = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ShineIntensityGroup> shine_intensities = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ShimmerDensityGroup> shimmer_densities = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ShimmerGranularityGroup> shimmer_granularities = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.GlowIntensityGroup> glow_intensities = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.MetallicIntensityGroup> metallic_intensities = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.ShimmerColorGroup> shimmer_colors = Collections.emptyList();
                /**
                 * Set only for patterned effects. toProcessData then calls parseEffect once per
                 * palette entry instead of once for the whole effect.
                 */
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup> patterns = Collections.emptyList();
                /**
                 * Entries are raw objects: either a texture id string or a map whose "inner_text"
                 * holds the id.
                 */
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.TextureGroup> textures = Collections.emptyList();
                public final List<String> shape_guid = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.GlossGroup> glosses = Collections.emptyList();
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.TransparencyGroup> transparencies = Collections.emptyList();
                /**
                 * One texture guid per level color, indexed like level_color.
                 */
                public final List<MakeupParser.MakeupTemplate.Preset.Effect.TextureGuidGroup> texture_guids = Collections.emptyList();
                public final List<String> hidden_intensity = Collections.emptyList();
                public final List<String> browdefinition = Collections.emptyList();
                public final List<String> browcurvature = Collections.emptyList();
                public final List<String> browthickness = Collections.emptyList();
                public final List<String> browpositionx = Collections.emptyList();
                public final List<String> browpositiony = Collections.emptyList();
                public final List<String> browheadlocation = Collections.emptyList();
                public final List<String> browtaillocation = Collections.emptyList();
                public final List<String> radius = Collections.emptyList();
                /**
                 * feather_strength and inner_ratio together trigger a StyleRecord and a
                 * PaletteStyle; if either is missing, no style is created.
                 */
                public final List<String> feather_strength = Collections.emptyList();
                public final List<String> inner_ratio = Collections.emptyList();
                public final List<String> foundation_intensity_mode = Collections.emptyList();
                public final List<String> global_intensity = Collections.emptyList();
                public final List<String> colored_mask_index = Collections.emptyList();
                public final List<String> position = Collections.emptyList();
                public final List<String> sku_set = Collections.emptyList();
                public final List<String> ombre_range = Collections.emptyList();
                public final List<String> ombre_line_offset = Collections.emptyList();
                public final List<String> coloring_section = Collections.emptyList();
                public final List<String> thickness = Collections.emptyList();
                public final List<String> smoothness = Collections.emptyList();
                public final List<String> intensity = Collections.emptyList();
                public final List<String> nail_position = Collections.emptyList();
                public final List<String> transparency = Collections.emptyList();
                public final List<String> light = Collections.emptyList();
                public final List<String> diffuse = Collections.emptyList();
                public final List<String> reflection = Collections.emptyList();
                public final List<String> contrast = Collections.emptyList();
                public final List<String> roughness = Collections.emptyList();
                public final List<String> finish_type = Collections.emptyList();
                public final List<String> shimmer_opacity = Collections.emptyList();
                public final List<String> textured_granularity = Collections.emptyList();
                public final List<String> shimmer_granularity = Collections.emptyList();
                /**
                 * A lipstick without a pattern takes the pattern guid of the first reference's
                 * first color_reference.
                 */
                public final List<EffectInfo.Extras.ColorReferences> color_references = Collections.emptyList();
                public final List<String> style_guid = Collections.emptyList();
                public final List<String> object_distance_ratio = Collections.emptyList();
                public final List<String> object_distance_ratio_back = Collections.emptyList();
                public final List<String> object_distance_ratio_palm = Collections.emptyList();
                public final List<String> adaptive_rotate = Collections.emptyList();
                public final List<String> is_rigid_body = Collections.emptyList();
                public final List<String> fullness = Collections.emptyList();
                public final List<String> wrinkless = Collections.emptyList();

                private Effect() {
                }

                /**
                 * color holds plain colors, each with a guid and a text. level_color holds
                 * 12-character hex strings made of two leading values and a color.
                 */
                public static final class ColorGroup {
                    public final List<MakeupParser.MakeupTemplate.Preset.Effect.ColorGroup.ColorEntry> color;
                    /**
                     * A string of any other length becomes a black placeholder color.
                     */
                    public final List<String> level_color;

                    private ColorGroup() {
                        this.color = Collections.emptyList();
                        this.level_color = Collections.emptyList();
                    }

                    /**
                     * attr_guid becomes the ColorInfo guid and inner_text its color text, both
                     * trimmed.
                     */
                    public static final class ColorEntry {
                        public final String attr_guid;
                        public final String inner_text;

                        private ColorEntry() {
                            this.attr_guid = "";
                            this.inner_text = "";
                        }

                        /**
                         * Public constructor for building entries in code; the private one leaves
                         * both strings empty.
                         */
                        public ColorEntry(String attrGuid, String innerText) {
                            this.attr_guid = attrGuid;
                            this.inner_text = innerText;
                        }
                    }
                }

                /**
                 * Like the other single-list groups below, it holds one string per color, matched
                 * to colors by index.
                 */
                public static final class ColorIntensityGroup {
                    public final List<String> color_intensity = Collections.emptyList();

                    private ColorIntensityGroup() {
                    }
                }

                /**
                 * Flags are parsed with TemplateUtils.parseBoolean. A count that differs from the
                 * color count only logs a warning.
                 */
                public static final class ColorIsShimmerGroup {
                    public final List<String> color_is_shimmer = Collections.emptyList();

                    private ColorIsShimmerGroup() {
                    }
                }

                public static final class ShimmerIntensityGroup {
                    public final List<String> shimmer_intensity = Collections.emptyList();

                    private ShimmerIntensityGroup() {
                    }
                }

                public static final class ShimmerDensityGroup {
                    public final List<String> shimmer_density = Collections.emptyList();

                    private ShimmerDensityGroup() {
                    }
                }

                public static final class ShimmerGranularityGroup {
                    public final List<String> shimmer_granularity = Collections.emptyList();

                    private ShimmerGranularityGroup() {
                    }
                }

                public static final class GlowIntensityGroup {
                    public final List<String> glow_intensity = Collections.emptyList();

                    private GlowIntensityGroup() {
                    }
                }

                public static final class ShineIntensityGroup {
                    public final List<String> shine_intensity = Collections.emptyList();

                    private ShineIntensityGroup() {
                    }
                }

                public static final class MetallicIntensityGroup {
                    public final List<String> metallic_intensity = Collections.emptyList();

                    private MetallicIntensityGroup() {
                    }
                }

                /**
                 * On the plain-color path a value may be numeric text or a color string; the level
                 * path parses it only as a float.
                 */
                public static final class ShimmerColorGroup {
                    public final List<String> shimmer_color = Collections.emptyList();

                    private ShimmerColorGroup() {
                    }
                }

                public static final class GlossGroup {
                    public final List<String> gloss = Collections.emptyList();

                    private GlossGroup() {
                    }
                }

                public static final class TransparencyGroup {
                    public final List<String> transparency = Collections.emptyList();

                    private TransparencyGroup() {
                    }
                }

                public static final class TextureGuidGroup {
                    public final List<String> texture_guid = Collections.emptyList();

                    private TextureGuidGroup() {
                    }
                }

                /**
                 * Patterns of an effect; only the first group's entries are iterated.
                 */
                public static final class PatternGroup {
                    public final List<MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup.PatternEntry> pattern;

                    private PatternGroup() {
                        this.pattern = Collections.emptyList();
                    }

                    /**
                     * One pattern the effect is drawn with. Its guid overrides every other pattern
                     * source in parseEffect.
                     */
                    public static final class PatternEntry {
                        public final String attr_pattern_guid;
                        /**
                         * Together with a palette color index, it becomes the key of a
                         * pattern/palette pair for TemplateParser.mergePatterns; a blank value
                         * means no pair is recorded.
                         */
                        public final String attr_pattern_mask_index;
                        public final List<MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup.PatternEntry.PaletteGroup> palettes;

                        private PatternEntry() {
                            this.attr_pattern_guid = "";
                            this.attr_pattern_mask_index = "";
                            this.palettes = Collections.emptyList();
                        }

                        /**
                         * Only the first PaletteGroup of a pattern entry is iterated.
                         */
                        public static final class PaletteGroup {
                            public final List<MakeupParser.MakeupTemplate.Preset.Effect.PatternGroup.PatternEntry.PaletteGroup.PaletteEntry> palette;

                            private PaletteGroup() {
                                this.palette = Collections.emptyList();
                            }

                            /**
                             * Each entry yields one parseEffect call and therefore one EffectInfo.
                             */
                            public static final class PaletteEntry {
                                public final String attr_palette_guid;
                                /**
                                 * Stored on the extras and in the PatternPaletteInfo; a blank
                                 * value means no pair is recorded.
                                 */
                                public final String attr_palette_color_index;

                                private PaletteEntry() {
                                    this.attr_palette_guid = "";
                                    this.attr_palette_color_index = "";
                                }
                            }
                        }
                    }
                }

                public static final class TextureGroup {
                    public final List<Object> texture = Collections.emptyList();

                    private TextureGroup() {
                    }
                }
            }

            /**
             * Category label of a preset; only its first MultiLangText is read.
             */
            public static final class LookCategory {
                List<MultiLangText> look_category = Collections.emptyList();

                private LookCategory() {
                }
            }
        }

        /**
         * A declared category. Its palettes go through PaletteParser.toProcessData and its
         * patterns through ItemTemplateParser.parse, both tagged with the owning field's name.
         */
        public static final class MakeupCategory {
            public final List<MakeupParser.MakeupTemplate.MakeupCategory.PaletteList> palettes = Collections.emptyList();
            public final List<MakeupParser.MakeupTemplate.MakeupCategory.PatternList> patterns = Collections.emptyList();

            private MakeupCategory() {
            }

            /**
             * Patterns of a category. For accessories, findPatternGuid scans the first list of the
             * first category.
             */
            public static final class PatternList {
                public final List<ItemTemplateParser> pattern = Collections.emptyList();

                private PatternList() {
                }
            }

            /**
             * Palettes of a category, each handed to PaletteParser.toProcessData with source
             * DOWNLOAD.
             */
            public static final class PaletteList {
                public final List<PaletteParser> palette = Collections.emptyList();

                private PaletteList() {
                }
            }
        }
    }
}
