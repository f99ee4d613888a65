/*
 * Turns one palette entry of template data into records on a shared TemplateUtils.TemplateBuilder:
 * per-color ColorInfo rows, palette styles, shapes, textures, pattern links, one ColorSetRecord,
 * and download components for the ids they name. Work starts in the private static toProcessData,
 * which the two public overloads reach with this instance. The builder is passed in and returned
 * so several palettes can fill the same one. isPaletteAvailable reads the palette database to
 * decide whether to skip a palette already stored, so processing must run on a worker thread. The
 * nested classes mirror the nested lists and attributes of the palette data.
 */
package com.renvivel.perfectlib.ph.template.attribute;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.SourceType;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteStyle;
import com.renvivel.perfectlib.ph.database.ymk.palette.ShapeInfo;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfo;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadContext;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourceDownloadSpec;
import com.renvivel.perfectlib.ph.template.ColorSetRecord;
import com.renvivel.perfectlib.ph.template.TemplateResults;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A palette item of the template data, converted into color, style, shape, texture and pattern records
 * by {@link #toProcessData}.
 */
public final class PaletteParser {
    /**
     * Shared instance that carries only the empty defaults from the private constructor. Passed to
     * toProcessData, it adds no sku guid, hits the empty-guid check, logs an error and returns the
     * builder untouched.
     */
    @NonNull
    public static final PaletteParser INSTANCE = new PaletteParser();

    /**
     * When non-empty, it is added to builder.skuGuids before the guid check. It is therefore
     * recorded even when the palette itself is skipped. It is also stored on the ColorSetRecord.
     */
    @NonNull
    public final String attr_sku_guid;
    /**
     * Palette id. When it is empty, processing stops after the sku guid step. Otherwise it keys
     * the styles, shapes, textures, pattern list, ColorSetRecord and thumbnail path.
     */
    @NonNull
    public final String attr_guid;
    /**
     * Key looked up in downloadContext.components; the value found is resolved by
     * ResourceDownloadSpec.getLocalPath into the record's thumbnail path.
     */
    @NonNull
    public final String attr_thumbnail;
    @NonNull
    public final String attr_color_number;
    @NonNull
    public final String attr_subtype;
    /**
     * Comma-separated, read by position; entry i becomes the intensity of plain color i and
     * missing entries give -1. For example, "80,60" with three colors yields 80, 60 and -1. Pieces
     * are not trimmed before TemplateConsts.atoi.
     */
    @NonNull
    public final String attr_color_intensities;
    /**
     * Comma-separated like attr_color_intensities. Entry i becomes the shine value of plain color
     * i, or -1 when absent.
     */
    @NonNull
    public final String attr_shine_intensities;
    /**
     * Copied unchanged into the extra data of every plain color of this palette.
     */
    @NonNull
    public final String attr_hair_dye_mode;
    /* ==================== Finish Type ==================== */
    @NonNull
    public final String attr_transparency;
    /**
     * The finish attributes from attr_transparency through attr_finish_type go into one Finish. It
     * is serialized with GsonHelper.GSON_NO_EMPTY_STRING into the ColorSetRecord.
     */
    @NonNull
    public final String attr_light;
    @NonNull
    public final String attr_diffuse;
    @NonNull
    public final String attr_reflection;
    @NonNull
    public final String attr_contrast;
    @NonNull
    public final String attr_roughness;
    @NonNull
    public final String attr_finish_type;
    /**
     * Only the first entry is used, localized through MultiLangText.toLocalizedJson; an empty list
     * gives an empty name.
     */
    @NonNull
    public final List<MultiLangText> name = Collections.emptyList();
    /**
     * Only the first element's pattern_guid objects are read, each becoming a PatternPaletteInfo.
     */
    @NonNull
    public final List<PatternGuidList> patterns = Collections.emptyList();
    /**
     * Only the first ColorList is read. Its color entries and its level_color entries each add
     * ColorInfo rows under one shared color id.
     */
    @NonNull
    public final List<ColorList> colors = Collections.emptyList();
    /**
     * Only the first list is used; entry i is the engine color of plain color i.
     */
    @NonNull
    public final List<EngineColorList> engine_colors = Collections.emptyList();
    /**
     * The per-color lists from here to metallic_intensities are read only from their first element
     * and are aligned by index with the plain colors. A missing list or index leaves the value at
     * -1. A texture at the same index can override these values.
     */
    @NonNull
    public final List<ShimmerIntensityList> shimmer_intensities = Collections.emptyList();
    @NonNull
    public final List<ColorIsShimmerList> color_is_shimmers = Collections.emptyList();
    @NonNull
    public final List<GlowIntensityList> glow_intensities = Collections.emptyList();
    @NonNull
    public final List<ShimmerDensityList> shimmer_densities = Collections.emptyList();
    @NonNull
    public final List<ShimmerGranularityList> shimmer_granularities = Collections.emptyList();
    @NonNull
    public final List<MetallicIntensityList> metallic_intensities = Collections.emptyList();
    /**
     * Only the first StyleList is read.
     */
    @NonNull
    public final List<StyleList> styles = Collections.emptyList();
    /**
     * Only the first PatternList is read; items with an empty pattern guid are ignored.
     */
    @NonNull
    public final List<PatternList> supported_patterns = Collections.emptyList();
    /**
     * Only the first TextureList is read; each entry is either a JSON object of attributes or a
     * primitive texture id.
     */
    @NonNull
    public final List<TextureList> textures = Collections.emptyList();
    /**
     * Unlike the other lists, every ShapeList is read, not just the first.
     */
    @NonNull
    public final List<ShapeList> shapes = Collections.emptyList();

    /**
     * Every attribute starts as an empty string and every list as an immutable empty list. Code
     * reading the fields never has to check for null strings or lists.
     */
    private PaletteParser() {
        attr_sku_guid = "";
        attr_guid = "";
        attr_thumbnail = "";
        attr_color_number = "";
        attr_subtype = "";
        attr_color_intensities = "";
        attr_shine_intensities = "";
        attr_hair_dye_mode = "";
        attr_transparency = "";
        attr_light = "";
        attr_diffuse = "";
        attr_reflection = "";
        attr_contrast = "";
        attr_roughness = "";
        attr_finish_type = "";
    }

    /**
     * Appends one palette's records to the builder, or only its sku guid when the guid is empty or
     * the stored palette is kept. Steps run in order: colors, styles, shapes, textures, patterns,
     * color set record, then download components. The later steps reuse colorSize and the shape,
     * texture and pattern lists built earlier.
     */
    @NonNull
    private static Optional<TemplateUtils.TemplateBuilder> toProcessData(@NonNull PaletteParser paletteItem,
                                                                         @Nullable TemplateUtils.TemplateBuilder builderRef,
                                                                         @NonNull String categoryId,
                                                                         @NonNull SourceType sourceType,
                                                                         @NonNull DownloadContext downloadContext) {
        // Required because isPaletteAvailable queries the database on this thread.
        Threads.assertWorkerThread();
        final PaletteParser p = Objects.requireNonNull(paletteItem);
        // Reusing the caller's builder lets many palettes accumulate into one result; a null
        // reference starts a fresh builder.
        final TemplateUtils.TemplateBuilder builder = builderRef == null ? new TemplateUtils.TemplateBuilder() : builderRef;
        if (!TextUtils.isEmpty(p.attr_sku_guid)) {
            builder.skuGuids.add(p.attr_sku_guid);
        }

        if (TextUtils.isEmpty(p.attr_guid)) {
            Log.e("IDC-Palette", "[toProcessData] palette guid is empty");
            return TemplateResults.fromBuilder(builder);
        }

        // True means a stored copy wins and nothing but the sku guid is added; see
        // isPaletteAvailable for which source types get replaced.
        if (!isPaletteAvailable(p.attr_guid, sourceType)) {
            // id level color + normal color
            String colorId = TemplateUtils.newColorId();

            // Copied so later reads by index do not depend on the source list.
            List<String> engineColorInfo = null;
            if (!MoreCollections.isEmpty(p.engine_colors)) {
                engineColorInfo = new ArrayList<>(p.engine_colors.get(0).engine_color);
            }

            // 1. ColorInfo
            int colorSize = 0;
            // colorSize is the larger of the two color counts. For example, 3 colors and 5 level
            // colors give 5. This value becomes the color set's bundle size and the size passed to
            // every pattern link.
            if (!MoreCollections.isEmpty(p.colors)) {
                colorSize = Math.max(p.colors.get(0).color.size(), p.colors.get(0).level_color.size());

                // An empty attribute gives a zero-length array, so every intensity stays -1.
                String[] colorIdensities = TextUtils.isEmpty(p.attr_color_intensities)
                        ? new String[0] : p.attr_color_intensities.split(",");
                String[] shineIdensities = TextUtils.isEmpty(p.attr_shine_intensities)
                        ? new String[0] : p.attr_shine_intensities.split(",");

                // A count mismatch only logs a warning; isShimmerAt returns false for indexes past
                // the end of the flag list.
                if (!MoreCollections.isEmpty(p.color_is_shimmers) && (p.color_is_shimmers.get(0).color_is_shimmer.size() != colorSize)) {
                    Log.w("IDC-Palette", "parse() warning. colorCount(" + colorSize + ") != isShimmerCount("
                            + p.color_is_shimmers.get(0).color_is_shimmer.size() + ") (paletteGuid=" + p.attr_guid + ")");
                }
                // One ColorInfo per plain color, all sharing colorId so the color set can find
                // them.
                for (int i = 0; i < p.colors.get(0).color.size(); i++) {
                    boolean isShimmer = isShimmerAt(p.color_is_shimmers, i);
                    int shimmerIntensity = -1;
                    if (!MoreCollections.isEmpty(p.shimmer_intensities) && (i < p.shimmer_intensities.get(0).shimmer_intensity.size())) {
                        shimmerIntensity = TemplateConsts.atoi(p.shimmer_intensities.get(0).shimmer_intensity.get(i));
                    }
                    int intensity = -1;
                    if (i < colorIdensities.length) {
                        intensity = TemplateConsts.atoi(colorIdensities[i]);
                    }
                    int shine = -1;
                    if (shineIdensities.length > i) {
                        shine = TemplateConsts.atoi(shineIdensities[i]);
                    }
                    int glowStrength = -1;
                    if (!MoreCollections.isEmpty(p.glow_intensities) && (i < p.glow_intensities.get(0).glow_intensity.size())) {
                        glowStrength = TemplateConsts.atoi(p.glow_intensities.get(0).glow_intensity.get(i));
                    }
                    int shimmerDensity = -1;
                    if (!MoreCollections.isEmpty(p.shimmer_densities) && (i < p.shimmer_densities.get(0).shimmer_density.size())) {
                        shimmerDensity = TemplateConsts.atoi(p.shimmer_densities.get(0).shimmer_density.get(i));
                    }
                    int shimmerGranularity = -1;
                    if (!MoreCollections.isEmpty(p.shimmer_granularities) && (i < p.shimmer_granularities.get(0).shimmer_granularity.size())) {
                        shimmerGranularity = TemplateConsts.atoi(p.shimmer_granularities.get(0).shimmer_granularity.get(i));
                    }
                    int metallicIntensity = -1;
                    if (!MoreCollections.isEmpty(p.metallic_intensities) && (i < p.metallic_intensities.get(0).metallic_intensity.size())) {
                        metallicIntensity = TemplateConsts.atoi(p.metallic_intensities.get(0).metallic_intensity.get(i));
                    }

                    // A texture entry at index i overrides the shimmer values taken from the
                    // per-color lists.
                    int shimmerColor = -1;
                    String textureId = "";
                    if (p.textures != null && !p.textures.isEmpty()) {
                        final List<JsonElement> textureJsons = p.textures.get(0).texture;
                        if (i < textureJsons.size()) {
                            final JsonElement textureJson = textureJsons.get(i);
                            // An object texture supplies its own attributes through
                            // toFinishBuilder and forces shimmer on. Its texture id comes from
                            // inner_text. Intensity and shine still come from the comma lists.
                            if (textureJson.isJsonObject()) {
                                TextureEntry textureEntry = new TextureEntry(textureJson.getAsJsonObject());
                                TextureInfo.TextureExtra textureExtra = textureEntry.toFinishBuilder();
                                isShimmer = true;
                                shimmerIntensity = textureExtra.getShimmerIntensity();
                                metallicIntensity = textureExtra.getMetallicIntensity();
                                glowStrength = textureExtra.getGlowStrength();
                                shimmerDensity = textureExtra.getShimmerDensity();
                                shimmerColor = textureExtra.getShimmerColor();
                                shimmerGranularity = textureExtra.getShimmerGranularity();
                                textureId = textureEntry.getInnerText();
                            } else {
                                // A primitive entry is a bare texture id. Any other non-object
                                // leaves the id empty. In both cases shimmer is off and shimmer
                                // and metallic intensity become 0, while glow, density and
                                // granularity keep their list values.
                                if (textureJson.isJsonPrimitive()) {
                                    textureId = textureJson.getAsString();
                                }
                                isShimmer = false;
                                shimmerIntensity = 0;
                                metallicIntensity = 0;
                            }
                        }
                    }

                    // With no engine color at this index, null is passed on to
                    // formatEngineColorString.
                    String hexEngineColor = null;
                    if (engineColorInfo != null && engineColorInfo.size() > i) {
                        hexEngineColor = engineColorInfo.get(i);
                    }
                    hexEngineColor = YMKPrimitiveData.MakeupColor.ExtraData.formatEngineColorString(hexEngineColor);
                    // The arguments are positional, so adding or moving one shifts every later
                    // slot; empty strings fill the slots this path does not set.
                    String extraData = YMKPrimitiveData.MakeupColor.ExtraData.toJSON(
                            "",
                            "",
                            String.valueOf(isShimmer),
                            String.valueOf(shimmerIntensity),
                            hexEngineColor,
                            String.valueOf(shine),
                            p.attr_hair_dye_mode,
                            String.valueOf(glowStrength),
                            "",
                            "",
                            String.valueOf(shimmerDensity),
                            String.valueOf(shimmerGranularity),
                            String.valueOf(metallicIntensity),
                            String.valueOf(shimmerColor),
                            "",
                            "",
                            "",
                            textureId
                    ).toString();
                    // The plain color is trimmed before normalizing, so spaces around a list entry
                    // do not reach the record.
                    final String attr_color = TemplateUtils.normalizeColor(p.colors.get(0).color.get(i).trim());
                    ColorInfo colorInfo = new ColorInfo(
                            colorId,
                            categoryId,
                            attr_color,
                            String.valueOf(intensity),
                            sourceType.name(),
                            extraData,
                            "",
                            ""
                    );
                    builder.colorInfos.add(colorInfo);
                }

                // Level colors add a second run of ColorInfo rows after the plain colors. idx
                // grows with i, so each pass reads entry i.
                int idx = 0;
                for (int i = 0; i < p.colors.get(0).level_color.size(); i++) {
                    String levelColor = p.colors.get(0).level_color.get(idx).trim();
                    ColorInfo colorInfo;
                    // Only 12-character values are decoded. Any other length still adds a black
                    // placeholder with "{}" extra data, so the number of rows still matches the
                    // entry count.
                    if (levelColor.length() != 12) { // invalid LevelColor length
                        colorInfo = new ColorInfo(colorId, categoryId, "000000", "-1", sourceType.name(), "{}", "", "");
                    } else {
                        boolean isShimmer = isShimmerAt(p.color_is_shimmers, i);
                        // The last six characters become the color, and the first two hex pairs
                        // are parsed into the first two extra-data values. For example,
                        // "1E3200FFAA33" gives 30, 50 and color "FFAA33", with characters 4 and 5
                        // unused. Non-hex text in the first four characters makes Integer.parseInt
                        // throw NumberFormatException.
                        String hexColorBundle = levelColor.substring(6).toUpperCase(Locale.getDefault());
                        String extraData = YMKPrimitiveData.MakeupColor.ExtraData.toJSON(
                                Integer.parseInt(levelColor.substring(0, 2), 16),
                                Integer.parseInt(levelColor.substring(2, 4), 16),
                                isShimmer,
                                0,
                                "",
                                0,
                                "",
                                -1000,
                                -1,
                                -1000,
                                -1,
                                -1,
                                0,
                                -1,
                                -1,
                                -1,
                                -1,
                                ""
                        ).toString();
                        colorInfo = new ColorInfo(colorId, categoryId, hexColorBundle, "-1", sourceType.name(), extraData, "", "");
                    }
                    builder.colorInfos.add(colorInfo);
                    idx++;
                }
            }

            // 2. PaletteStyle
            if (!MoreCollections.isEmpty(p.styles)) {
                // Ratio and feather are parsed as floats and truncated toward zero. For example,
                // "45.7" becomes 45. An empty or non-numeric value throws NumberFormatException.
                for (StyleItem item : p.styles.get(0).style_guid) {
                    final int innerRatio = (int) Float.parseFloat(item.attr_inner_ratio);
                    final float featherValue = Float.parseFloat(item.attr_feather_strength);
                    final int featherStrength = (int) featherValue;
                    // Every style gets strength 100.
                    int strength = (int) Float.parseFloat("100");
                    final String styleGuid = item.inner_text.trim();
                    final PaletteStyle style = new PaletteStyle(
                            p.attr_guid,
                            styleGuid,
                            innerRatio,
                            featherStrength,
                            strength);
                    builder.paletteStyles.add(style);
                }
            }

            // 3. Shape
            List<ShapeInfo> shapeList = new ArrayList<>();
            // Empty or null shape strings are skipped. Kept shapes go both to the builder and to
            // shapeList, which later drives download components.
            if (!MoreCollections.isEmpty(p.shapes)) {
                for (ShapeList item : p.shapes) {
                    for (String inner_text : item.shape) {
                        if (!TextUtils.isEmpty(inner_text)) {
                            final ShapeInfo shapeInfo = new ShapeInfo(p.attr_guid, inner_text.trim());
                            shapeList.add(shapeInfo);
                            builder.shapeInfos.add(shapeInfo);
                        }
                    }
                }
            }

            // 4. TextureInfo
            List<TextureInfo> textureList = new ArrayList<>();
            if (!MoreCollections.isEmpty(p.textures)) {
                // Every texture entry becomes a TextureInfo. Objects keep all their attributes,
                // while other entries are read as a string and wrapped as a bare inner_text.
                for (JsonElement textureItem : p.textures.get(0).texture) {
                    TextureEntry textureEntry;
                    if (textureItem.isJsonObject()) {
                        textureEntry = new TextureEntry(textureItem.getAsJsonObject());
                    } else {
                        textureEntry = new TextureEntry(textureItem.getAsString());
                    }

                    final TextureInfo textureInfo = new TextureInfo(p.attr_guid,
                            textureEntry.getInnerText(), textureEntry.toFinishBuilder());
                    textureList.add(textureInfo);
                    builder.textureInfos.add(textureInfo);
                }
            }

            // 5. PatternPaletteInfo
            List<PatternPaletteInfo> patternManagers = new ArrayList<>();
            // The list is registered before it is filled, so a palette without patterns still maps
            // to an empty list. Both pattern sources below append to this same list.
            builder.patternInfosByGuid.put(p.attr_guid, patternManagers);
            if (!MoreCollections.isEmpty(p.patterns)) {
                // Each object becomes a link whose extra data holds the object's remaining
                // attributes; see PatternEntry.toPatternExtra.
                for (JsonObject patternItem : p.patterns.get(0).pattern_guid) {
                    final PatternEntry patternEntry = new PatternEntry(patternItem);
                    final String patternGuid = patternEntry.getInnerText();
                    final String attr_color_intensities = patternEntry.getColorIntensities();
                    final String attr_hidden_intensity = patternEntry.getHiddenIntensity();
                    PatternPaletteInfo manager = new PatternPaletteInfo(patternGuid, p.attr_guid, sourceType.name(), colorSize, attr_color_intensities, "", attr_hidden_intensity, patternEntry.toPatternExtra());
                    patternManagers.add(manager);
                }
            }
            if (!MoreCollections.isEmpty(p.supported_patterns)) {
                for (PatternItem patternItem : p.supported_patterns.get(0).pattern) {
                    if (TextUtils.isEmpty(patternItem.attr_pattern_guid)) {
                        continue;
                    }
                    // A pattern with no color references gets an empty extra object and empty
                    // bundle strings.
                    if (MoreCollections.isEmpty(patternItem.color_references)) { // pattern without color references
                        PatternPaletteInfo.PatternPaletteExtra patternExtra = new PatternPaletteInfo.PatternPaletteExtra(new JsonObject(), false);
                        PatternPaletteInfo manager = new PatternPaletteInfo(
                                patternItem.attr_pattern_guid,
                                p.attr_guid,
                                "",
                                sourceType.name(), colorSize,
                                "",
                                "",
                                "",
                                patternExtra
                        );
                        patternManagers.add(manager);
                    } else {
                        String paletteColorIndexBundle = "";
                        String attr_color_intensitiesBundle = "";
                        String shine_intensitiesBundle = "";
                        String ombreRangeBundle = "";
                        String ombreLineOffsetBundle = "";
                        String coloringSectionBundle = "";
                        String colorUnderEyeIntensityBundle = "";
                        String coverageLevelBundle = "";

                        String separator = "";
                        // Only the first ColorReferenceList is read. Each attribute joins into its
                        // own ", "-separated string in reference order. For example, indexes "0"
                        // and "2" give "0, 2".
                        for (ColorReference colorReference : patternItem.color_references.get(0).color_reference) {
                            // Every reference after the first adds the separator, so an empty
                            // value keeps its slot. For example, "" then "5" joins to ", 5".
                            paletteColorIndexBundle += separator + colorReference.attr_palette_color_index;
                            attr_color_intensitiesBundle += separator + colorReference.attr_color_intensity;
                            shine_intensitiesBundle += separator + colorReference.attr_shine_intensity;
                            ombreRangeBundle += separator + colorReference.attr_ombre_range;
                            ombreLineOffsetBundle += separator + colorReference.attr_ombre_line_offset;
                            coloringSectionBundle += separator + colorReference.attr_coloring_section;
                            colorUnderEyeIntensityBundle += separator + colorReference.attr_color_under_eye_intensity;
                            coverageLevelBundle += separator + colorReference.attr_coverage_level;
                            separator = ", ";
                        }

                        // Palette color indexes and color intensities go to constructor arguments.
                        // Thickness, smoothness and the other joined bundles travel in this extra
                        // object.
                        final JsonObject patternExtra = new JsonObject();

                        patternExtra.addProperty("thickness", patternItem.attr_thickness);
                        patternExtra.addProperty("smoothness", patternItem.attr_smoothness);

                        patternExtra.addProperty("shine_intensities", shine_intensitiesBundle);
                        patternExtra.addProperty("ombre_range", ombreRangeBundle);
                        patternExtra.addProperty("ombre_line_offset", ombreLineOffsetBundle);
                        patternExtra.addProperty("coloring_section", coloringSectionBundle);
                        patternExtra.addProperty("color_under_eye_intensity", colorUnderEyeIntensityBundle);
                        patternExtra.addProperty("coverage_level", coverageLevelBundle);
                        final PatternPaletteInfo.PatternPaletteExtra patternExtraManager = new PatternPaletteInfo.PatternPaletteExtra(patternExtra, false);

                        PatternPaletteInfo manager = new PatternPaletteInfo(
                                patternItem.attr_pattern_guid,
                                p.attr_guid,
                                paletteColorIndexBundle,
                                sourceType.name(), colorSize,
                                attr_color_intensitiesBundle,
                                "",
                                "",
                                patternExtraManager
                        );
                        patternManagers.add(manager);
                    }
                }
            }

            // Gathers the palette-level values for the single ColorSetRecord this palette adds.
            final String paletteId = p.attr_guid;
            final String thumbnailLocalPath = ResourceDownloadSpec.getLocalPath(
                    p.attr_guid,
                    downloadContext.components.get(p.attr_thumbnail));
            final String paletteName = MoreCollections.isEmpty(p.name)
                    ? "" : MultiLangText.toLocalizedJson(p.name.get(0)).toString();
            final String paletteColorId = colorId;
            final int colorBundle = colorSize;
            final String category = categoryId;
            final String source = sourceType.name();
            final int version = TemplateUtils.MAKEUP_VERSION;
            // Marked available only when the palette came from a download.
            final boolean availableVal = sourceType == SourceType.DOWNLOAD;
            String paletteSkuGuid = p.attr_sku_guid;
            final String attr_subtype = p.attr_subtype;
            final Finish.FinishBuilder finishBuilder = new Finish.FinishBuilder();
            finishBuilder.setTransparency(p.attr_transparency);
            finishBuilder.setLight(p.attr_light);
            finishBuilder.setDiffuse(p.attr_diffuse);
            finishBuilder.setContrast(p.attr_contrast);
            finishBuilder.setFinishType(p.attr_finish_type);
            finishBuilder.setReflection(p.attr_reflection);
            finishBuilder.setRoughness(p.attr_roughness);
            final Finish finish = finishBuilder.build();
            // Positional constructor; the argument order must match ColorSetRecord's parameters.
            final ColorSetRecord colorSetRecord = new ColorSetRecord(
                    paletteId, paletteColorId, colorBundle, paletteName, thumbnailLocalPath,
                    source, version, availableVal, paletteSkuGuid,
                    category, p.attr_color_number, attr_subtype,
                    GsonHelper.GSON_NO_EMPTY_STRING.toJson(finish)
            );

            builder.colorSetRecords.add(colorSetRecord);

            // Each linked pattern guid becomes a download component; putTemplateItem ignores empty
            // guids.
            for (PatternPaletteInfo item : patternManagers) {
                putTemplateItem(builder, item.getPatternGuid(), categoryId, sourceType);
            }

            // Textures become download components except for blush, eye shadow, eye brow and eye
            // line categories.
            for (TextureInfo textureInfo : textureList) {
                final BeautyMode beautyMode = TemplateConsts.convertCategoryToBeautyMode(categoryId);
                if (beautyMode != BeautyMode.BLUSH &&
                        beautyMode != BeautyMode.EYE_SHADOW &&
                        beautyMode != BeautyMode.EYE_BROW &&
                        beautyMode != BeautyMode.EYE_LINES) {
                    putTemplateItem(builder, textureInfo.getTextureId(), categoryId, sourceType);
                }
            }

            // Shapes are downloaded only for lipstick, and never the shape named
            // "shape_lipstick_original".
            for (ShapeInfo shapeInfo : shapeList) {
                final BeautyMode beautyMode = TemplateConsts.convertCategoryToBeautyMode(categoryId);
                if (beautyMode == BeautyMode.LIP_STICK && !TextUtils.equals(shapeInfo.getShapeId(), "shape_lipstick_original")) {
                    putTemplateItem(builder, shapeInfo.getShapeId(), categoryId, sourceType);
                }
            }
        } else {
            Log.d("IDC-Palette", "[toProcessData] skip add palette guid=" + p.attr_guid);
        }
        return TemplateResults.fromBuilder(builder);
    }

    /**
     * Records one ID_SYSTEM download component for id under the beauty mode of categoryId. Empty
     * or null ids are ignored.
     */
    private static void putTemplateItem(@NonNull TemplateUtils.TemplateBuilder builder, @Nullable String id, @NonNull String categoryId, SourceType sourceType) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        builder.downloadComponents.put(id, new TemplateUtils.DownloadComponent(
                id,
                TemplateUtils.DownloadComponent.ComponentType.ID_SYSTEM,
                TemplateConsts.convertCategoryToBeautyMode(categoryId),
                sourceType));
    }

    /**
     * Returns true when the stored palette should be kept, which makes toProcessData skip it. An
     * empty id or an id not in the database gives false. A stored DEFAULT palette is always kept.
     * Any other stored palette is kept unless the incoming source is SKU. For example, a stored
     * DOWNLOAD palette met again as SKU returns false and is rebuilt.
     */
    public static boolean isPaletteAvailable(@NonNull String paletteId, SourceType sourceType) {
        Threads.assertWorkerThread();
        Threads.assertWorkerThread();
        final String guid = paletteId;

        if (TextUtils.isEmpty(guid)) {
            return false;
        }

        boolean isPaletteAvailable = PaletteDao.exists(YMKDatabase.getReadableDatabase(), guid);
        if (!isPaletteAvailable) {
            return false;
        }

        // Don't overwrite DEFAULT type.
        final String srcType = PaletteDao.getSourceType(YMKDatabase.getReadableDatabase(), guid, true);
        // An empty stored type counts as no type. A stored string that is not a SourceType name
        // makes valueOf throw IllegalArgumentException.
        final SourceType existingSourceType = !TextUtils.isEmpty(srcType) ? SourceType.valueOf(srcType) : null;
        return existingSourceType == SourceType.DEFAULT || sourceType != SourceType.SKU;
    }

    /**
     * Reads flag index of the first flag list through TemplateUtils.isTrueFlag; an empty list or
     * an index past its end gives false.
     */
    private static boolean isShimmerAt(List<ColorIsShimmerList> mColorIsShimmer, int index) {
        boolean isShimmer = false;
        if (!MoreCollections.isEmpty(mColorIsShimmer) && (index < mColorIsShimmer.get(0).color_is_shimmer.size())) {
            isShimmer = TemplateUtils.isTrueFlag(mColorIsShimmer.get(0).color_is_shimmer.get(index));
        }
        return isShimmer;
    }

    /**
     * Same as the four-argument overload with DownloadContext.EMPTY as the thumbnail source.
     */
    @NonNull
    public final Optional<TemplateUtils.TemplateBuilder> toProcessData(@Nullable TemplateUtils.TemplateBuilder builderRef, @NonNull String payloadName, SourceType download) {
        return toProcessData(builderRef, payloadName, download, DownloadContext.EMPTY);
    }

    /**
     * Runs the static conversion on this instance; payloadName is used as the category id.
     */
    @NonNull
    public final Optional<TemplateUtils.TemplateBuilder> toProcessData(@Nullable TemplateUtils.TemplateBuilder builderRef, @NonNull String payloadName, SourceType download,
                                                                       DownloadContext downloadContext) {
        return toProcessData(this, builderRef, payloadName, download, downloadContext);
    }

    /* ======================== sub-entity ======================== */

    static final class PatternEntry {
        /**
         * Raw pattern object; the getters read its fields and default to an empty string when one
         * is absent.
         */
        private final JsonObject json;

        PatternEntry(JsonObject json) {
            this.json = json;
        }

        @NonNull
        final String getInnerText() {
            return GsonHelper.getString(json, "inner_text", "");
        }

        @NonNull
        final String getColorIntensities() {
            return GsonHelper.getString(json, "attr_color_intensities", "");
        }

        @NonNull
        final String getHiddenIntensity() {
            return GsonHelper.getString(json, "attr_hidden_intensity", "");
        }

        /**
         * Copies every attribute except the three read by the getters, stripping a leading
         * "attr_". For example, {"inner_text":"p1","attr_thickness":"3","width":"2"} yields
         * {"thickness":"3","width":"2"}. Values are deep-copied so the result shares no elements
         * with the source.
         */
        final PatternPaletteInfo.PatternPaletteExtra toPatternExtra() {
            final JsonObject patternExtra = new JsonObject();
            final String attrPrefix = "attr_";
            final int attrPrefixLength = attrPrefix.length();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                String key = entry.getKey();
                if ("inner_text".equals(key) ||
                        "attr_color_intensities".equals(key) ||
                        "attr_hidden_intensity".equals(key)) {
                    // skip
                } else {
                    if (key.startsWith(attrPrefix)) {
                        key = key.substring(attrPrefixLength);
                    }
                    patternExtra.add(key, entry.getValue().deepCopy());
                }
            }

            return new PatternPaletteInfo.PatternPaletteExtra(patternExtra, false);
        }
    }

    /**
     * One color reference of a supported pattern. Each field is joined with the same field of the
     * other references into one bundle string.
     */
    public static final class ColorReference {
        @NonNull
        public final String attr_palette_color_index;
        @NonNull
        public final String attr_color_intensity;
        @NonNull
        public final String attr_shine_intensity;
        @NonNull
        public final String attr_ombre_range;
        @NonNull
        public final String attr_ombre_line_offset;
        @NonNull
        public final String attr_coloring_section;
        @NonNull
        public final String attr_color_under_eye_intensity;
        @NonNull
        public final String attr_coverage_level;

        private ColorReference() {
            attr_palette_color_index = "";
            attr_color_intensity = "";
            attr_shine_intensity = "";
            attr_ombre_range = "";
            attr_ombre_line_offset = "";
            attr_coloring_section = "";
            attr_color_under_eye_intensity = "";
            attr_coverage_level = "";
        }
    }

    /**
     * The field is private but still read by the enclosing class, which Java allows for nested
     * classes.
     */
    public static final class ColorReferenceList {
        @NonNull
        private final List<ColorReference> color_reference = Collections.emptyList();
    }

    /**
     * A supported pattern. Only the first color_references entry is read, and an empty list leads
     * to a link without color data.
     */
    public static final class PatternItem {
        @NonNull
        public final String attr_pattern_guid;
        @NonNull
        public final String attr_thickness;
        @NonNull
        public final String attr_smoothness;
        @NonNull
        public final List<ColorReferenceList> color_references;

        private PatternItem() {
            attr_pattern_guid = "";
            attr_thickness = "";
            attr_smoothness = "";
            color_references = Collections.emptyList();
        }
    }

    public static final class PatternList {
        @NonNull
        public final List<PatternItem> pattern = Collections.emptyList();

        private PatternList() {
        }
    }

    public static final class ShapeList {
        @NonNull
        public final List<String> shape = Collections.emptyList();

        private ShapeList() {
        }
    }

    /**
     * A texture described either by a JSON object of attributes or by a bare id stored as
     * inner_text.
     */
    public static final class TextureEntry {
        private final JsonObject json;

        public TextureEntry(JsonObject json) {
            this.json = json;
        }

        /**
         * Wraps a bare texture id so it goes through the same getters as object entries.
         */
        public TextureEntry(String innerText) {
            json = new JsonObject();
            json.addProperty("inner_text", innerText);
        }

        @NonNull
        public final String getInnerText() {
            return GsonHelper.getString(json, "inner_text", "");
        }

        /**
         * Copies every attribute except inner_text, stripping a leading "attr_". For example,
         * {"inner_text":"t1","attr_shimmer_intensity":"40"} yields {"shimmer_intensity":"40"}. If
         * both "attr_x" and "x" are present, JsonObject.add keeps whichever comes later.
         */
        public final TextureInfo.TextureExtra toFinishBuilder() {
            final JsonObject attrProperties = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                final String attrPrefix = "attr_";
                final int attrPrefixLength = attrPrefix.length();
                String key = entry.getKey();
                if ("inner_text".equals(key)) {
                    continue;
                }
                if (key.startsWith(attrPrefix)) {
                    key = key.substring(attrPrefixLength);
                }
                JsonElement value = entry.getValue().deepCopy();
                attrProperties.add(key, value);
            }
            return new TextureInfo.TextureExtra(attrProperties, false);
        }
    }

    public static final class TextureList {
        @NonNull
        public final List<JsonElement> texture = Collections.emptyList();

        private TextureList() {
        }
    }

    /**
     * Immutable finish values serialized as JSON into the color set record. They are built only
     * through FinishBuilder in this code.
     */
    public static class Finish {
        public final String transparency;
        public final String light;
        public final String diffuse;
        public final String reflection;
        public final String contrast;
        public final String roughness;
        public final String finishType;

        @SuppressWarnings("unused")
        private Finish() {
            transparency = null;
            light = null;
            diffuse = null;
            reflection = null;
            contrast = null;
            roughness = null;
            finishType = null;
        }

        Finish(FinishBuilder builder) {
            transparency = builder.transparency;
            light = builder.light;
            diffuse = builder.diffuse;
            reflection = builder.reflection;
            contrast = builder.contrast;
            roughness = builder.roughness;
            finishType = builder.finishType;
        }

        /**
         * Fluent setters that each return this; build copies the current values into a new Finish.
         */
        public static final class FinishBuilder {
            String transparency;
            String light;
            String diffuse;
            String reflection;
            String contrast;
            String roughness;
            String finishType;

            public final FinishBuilder setTransparency(String transparency) {
                this.transparency = transparency;
                return this;
            }

            public final FinishBuilder setLight(String light) {
                this.light = light;
                return this;
            }

            public final FinishBuilder setDiffuse(String diffuse) {
                this.diffuse = diffuse;
                return this;
            }

            public final FinishBuilder setReflection(String reflection) {
                this.reflection = reflection;
                return this;
            }

            public final FinishBuilder setContrast(String contrast) {
                this.contrast = contrast;
                return this;
            }

            public final FinishBuilder setRoughness(String roughness) {
                this.roughness = roughness;
                return this;
            }

            public final FinishBuilder setFinishType(String finishType) {
                this.finishType = finishType;
                return this;
            }

            public final Finish build() {
                return new Finish(this);
            }
        }
    }

    /**
     * A style reference. inner_text is trimmed into the style guid, and the ratio and feather
     * strings must parse as floats.
     */
    public static final class StyleItem {
        @NonNull
        public final String attr_inner_ratio;
        @NonNull
        public final String attr_feather_strength;
        @NonNull
        public final String inner_text;
        @NonNull
        public final String attr_pattern1_idx;
        @NonNull
        public final String attr_pattern2_idx;

        private StyleItem() {
            attr_inner_ratio = "";
            attr_feather_strength = "";
            inner_text = "";
            attr_pattern1_idx = "-1";
            attr_pattern2_idx = "-1";
        }
    }

    public static final class StyleList {
        @NonNull
        public final List<StyleItem> style_guid = Collections.emptyList();

        private StyleList() {
        }
    }

    public static final class MetallicIntensityList {
        @NonNull
        public final List<String> metallic_intensity = Collections.emptyList();

        private MetallicIntensityList() {
        }
    }

    public static final class ShimmerGranularityList {
        @NonNull
        public final List<String> shimmer_granularity = Collections.emptyList();

        private ShimmerGranularityList() {
        }
    }

    public static final class ShimmerDensityList {
        @NonNull
        public final List<String> shimmer_density = Collections.emptyList();

        private ShimmerDensityList() {
        }
    }

    public static final class GlowIntensityList {
        @NonNull
        public final List<String> glow_intensity = Collections.emptyList();

        private GlowIntensityList() {
        }
    }

    public static final class ColorIsShimmerList {
        @NonNull
        public final List<String> color_is_shimmer = Collections.emptyList();

        private ColorIsShimmerList() {
        }
    }

    public static final class ShimmerIntensityList {
        @NonNull
        public final List<String> shimmer_intensity = Collections.emptyList();

        private ShimmerIntensityList() {
        }
    }

    public static final class EngineColorList {
        @NonNull
        public final List<String> engine_color = Collections.emptyList();

        private EngineColorList() {
        }
    }

    /**
     * level_color entries are decoded when 12 characters long, while color entries are normalized
     * plain colors.
     */
    public static final class ColorList {
        @NonNull
        public final List<String> level_color = Collections.emptyList();
        @NonNull
        public final List<String> color = Collections.emptyList();

        private ColorList() {
        }
    }

    /**
     * Each object holds a pattern guid in inner_text plus attributes that PatternEntry reads.
     */
    public static final class PatternGuidList {
        @NonNull
        public final List<JsonObject> pattern_guid = Collections.emptyList();

        private PatternGuidList() {
        }
    }
}
