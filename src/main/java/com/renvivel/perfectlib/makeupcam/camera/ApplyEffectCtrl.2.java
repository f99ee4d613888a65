package com.renvivel.perfectlib.makeupcam.camera;
import android.text.TextUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.cache.LoadingCache;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ApplyEffectCtrl {
    static final Set<BeautyMode> supportedBeautyModes;
    final Object lock = new Object();
    /**
     * lockAlias refers to the same object as lock, so synchronizing on either one excludes holders
     * of the other.
     */
    final Object lockAlias = lock;

    /**
     * Guid getter
     * Given一個 Effect, 判斷 SKU Guid 與 SKU Item Guid 應該是多少
     */
    @FunctionalInterface
    public interface SkuIdGetter {
        Ids getSkuIds(YMKPrimitiveData.Effect effect);

        /**
         * Immutable holder. The constructor rejects null in every field, so readers never need
         * null checks on these values.
         */
        final class Ids {
            final String skuGuid;
            final String skuItemGuid;
            final String subPaletteGuid;
            final ItemSubType itemSubType;

            /**
             * @param skuGuid        must not be null
             * @param skuItemGuid    must not be null
             * @param subPaletteGuid must not be null
             * @param itemSubType    must not be null
             */
            public Ids(String skuGuid,
                       String skuItemGuid,
                       String subPaletteGuid,
                       ItemSubType itemSubType) {
                // Fails fast with a NullPointerException naming the field, instead of letting a
                // null surface later inside a builder.
                this.skuGuid = Objects.requireNonNull(skuGuid, "skuGuid can't be null");
                this.skuItemGuid = Objects.requireNonNull(skuItemGuid, "skuItemGuid can't be null");
                this.subPaletteGuid = Objects.requireNonNull(subPaletteGuid, "subPaletteGuid can't be null");
                this.itemSubType = Objects.requireNonNull(itemSubType, "itemSubType can't be null");
            }

            public final String getSkuGuid() {
                return this.skuGuid;
            }

            public final String getSkuItemGuid() {
                return this.skuItemGuid;
            }
        }
    }

    /**
     * Payload creator
     */
    @FunctionalInterface
    public interface PayloadCreator {
        Object getPayload(PayloadCreatorParameters parameters);
    }

    /**
     * Groups the effects by beauty mode and fills one configuration builder per mode at the given
     * slot, then attaches the payload built from that mode's parameters. A failure in one mode is
     * logged and the remaining modes are still processed, so the result can be partial.
     */
    private static void generateBuilders(LiveSettingCtrl liveSettingCtrl,
                                         LoadingCache<BeautyMode, ConfigurationBuilder> builderCache,
                                         Iterable<YMKPrimitiveData.Effect> effects,
                                         float intensity,
                                         int slot,
                                         PayloadCreator payloadCreator,
                                         SkuIdGetter skuIdGetter,
                                         String intensityOverrideCsv) {
        // EnumMap iterates in enum declaration order, not input order. Within one mode the effects
        // keep their input order. Branches that read index 0 or call indexOf rely on that order.
        final EnumMap<BeautyMode, List<YMKPrimitiveData.Effect>> modeEffectsMap = new EnumMap<>(BeautyMode.class);
        for (YMKPrimitiveData.Effect effect : effects) {
            List<YMKPrimitiveData.Effect> modeEffects = modeEffectsMap.get(effect.getEffectType());
            if (modeEffects == null) {
                modeEffects = new ArrayList<>();
                modeEffectsMap.put(effect.getEffectType(), modeEffects);
            }
            modeEffects.add(effect);
        }

        // Face-art pattern ids are gathered before the main loop so the face-art builder receives
        // every pattern id of the mode, not just one.
        final List<String> faceartPatternIds = new ArrayList<>();
        List<YMKPrimitiveData.Effect> faceArtEffects = modeEffectsMap.get(BeautyMode.FACE_ART);
        if (faceArtEffects != null) {
            for (YMKPrimitiveData.Effect effect : faceArtEffects) {
                faceartPatternIds.add(effect.getPatternGUID());
            }
        }
        // Each mode has its own try block. An exception such as an empty mask list or a missing
        // palette skips only that mode.
        for (BeautyMode beautyMode : modeEffectsMap.keySet()) {
            try {
                List<YMKPrimitiveData.Effect> modeEffects = modeEffectsMap.get(beautyMode);
                ConfigurationBuilder builder = null;
                final PayloadCreatorParameters.Builder payloadCreatorParameters = new PayloadCreatorParameters.Builder();
                if (MoreCollections.isEmpty(modeEffects)) {
                    continue;
                }
                // switch on the ordinal of the beauty mode
                switch (beautyMode.ordinal()) {
                    case 9:
                    case 7:
                        builder = getEyeshadowLinerConfigurationBuilder(
                                liveSettingCtrl, builderCache, slot, skuIdGetter, intensityOverrideCsv, modeEffects, payloadCreatorParameters);
                        break;
                    case 0:
                        builder = getBlushConfigurationBuilder(
                                liveSettingCtrl, builderCache, slot, skuIdGetter, intensityOverrideCsv, modeEffects, payloadCreatorParameters);
                        break;
                    case 14: {
                        // Only the first effect of this mode is used; any further effects are
                        // ignored.
                        final YMKPrimitiveData.Effect effect = modeEffects.get(0);
                        final SkuIdGetter.Ids ids = skuIdGetter.getSkuIds(effect);
                        final YMKPrimitiveData.Pattern pattern = liveSettingCtrl.getPattern(effect.getPatternGUID());
                        LipLinerPayload.Setting lipLinerSetting = new LipLinerPayload.Setting(
                                effect.getPatternGUID(),
                                effect.getPaletteGUID(),
                                ids.subPaletteGuid,
                                effect.getPaletteColorIndex(),
                                effect.getPatternMaskIndex(),
                                effect.getColors());

                        payloadCreatorParameters.setBeautyMode(effect.getEffectType())
                                .setSkuSetId(effect.getExtras().getSkuSetId())
                                .setPaletteId(effect.getPaletteGUID())
                                .setPatternId(effect.getPatternGUID())
                                .setLipLinerType(LipLinerPayload.guidToType(effect.getExtras().getTextureIDs(), list -> list.get(0)))
                                .setLipLinerThickness(effect.getExtras().getThickness())
                                .setLipLinerSmoothness(effect.getExtras().getSmoothness())
                                .setLipLinerWidthEnlarge(pattern.getWidthEnlarge())
                                .setLipLinerUpperEnlarge(pattern.getUpperEnlarge())
                                .setLipLinerLowerEnlarge(pattern.getLowerEnlarge())
                                .setLipLinerSettings(Collections.singletonList(lipLinerSetting));
                        builder = builderCache.getUnchecked(effect.getEffectType())
                                .patternId(slot, effect.getPatternGUID())
                                .paletteId(slot, effect.getPaletteGUID())
                                .colors(slot, effect.getColors())
                                .skuGuid(slot, ids.skuGuid)
                                .skuItemGuid(slot, ids.skuItemGuid)
                        ;
                        break;
                    }
                    case 57:
                        // only the payload parameters are set, no configuration builder is produced
                        payloadCreatorParameters.setBackgroundGuid(modeEffects.get(0).getItemGuid());
                        break;
                    case 44: {
                        payloadCreatorParameters.setBeautyMode(modeEffects.get(0).getEffectType())
                                .setPaletteId(modeEffects.get(0).getPaletteGUID())
                                .setPatternId(modeEffects.get(0).getPatternGUID());

                        // Intensities come from the first effect's own colors, before any palette
                        // merge, so they are not affected by the merged color list built below.
                        List<Integer> intensities = new ArrayList<>();
                        final List<Integer> shineIntensities = new ArrayList<>();
                        List<YMKPrimitiveData.MakeupColor> colors = modeEffects.get(0).getColors();
                        for (YMKPrimitiveData.MakeupColor color : colors) {
                            intensities.add(color.getIntensity());
                            shineIntensities.add(color.getShineIntensity());
                        }

                        List<String> palettes = new ArrayList<>();
                        // With several effects, the palette colors of all of them are concatenated
                        // in effect order and merged with the first effect's colors. A palette
                        // with no colors adds nothing to the merge, but its guid still goes into
                        // palettes, so palettes always has one entry per effect.
                        if (modeEffects.size() != 1) {
                            List<YMKPrimitiveData.MakeupColor> paletteColors = new ArrayList<>();
                            for (int i = 0; i < modeEffects.size(); i++) {
                                String paletteGuid = modeEffects.get(i).getPaletteGUID();
                                List<YMKPrimitiveData.MakeupColor> colorsPerPalette = liveSettingCtrl.getPaletteColors(paletteGuid);
                                if (!MoreCollections.isEmpty(colorsPerPalette)) {
                                    paletteColors.addAll(colorsPerPalette);
                                }
                                palettes.add(paletteGuid);
                            }
                            colors = HairDyeSettingHelper.mergeHairDyeColors(paletteColors, colors);
                        } else {
                            List<YMKPrimitiveData.MakeupColor> paletteColors = liveSettingCtrl.getPaletteColors(modeEffects.get(0).getPaletteGUID());
                            // With one effect, colors pass through unchanged unless both lists are
                            // non-empty and equal in size.
                            if (!MoreCollections.isEmpty(colors)
                                    && !MoreCollections.isEmpty(paletteColors)
                                    && colors.size() == paletteColors.size()) {
                                // For a single color only the hair-dye mode is copied from the
                                // palette. clear and add change the list object returned by
                                // getColors() in place.
                                if (colors.size() == 1) {
                                    YMKPrimitiveData.MakeupColor makeupColor = HairDyeSettingHelper.copyWithHairDyeMode(colors.get(0), paletteColors.get(0).getHairDyeMode());
                                    colors.clear();
                                    colors.add(makeupColor);
                                } else {
                                    colors = HairDyeSettingHelper.mergeHairDyeColors(paletteColors, colors);
                                }
                            }
                            palettes.add(modeEffects.get(0).getPaletteGUID());
                        }
                        payloadCreatorParameters.setPalettes(palettes)
                                .setColorIntensities(intensities)
                                .setShineIntensities(shineIntensities);

                        float ombreRange = modeEffects.get(0).getExtras().getOmbreRange();
                        // -1000 marks an unset value. Only a real ombre range is forwarded;
                        // otherwise the parameters keep their default.
                        if (-1000.0f != ombreRange) {
                            payloadCreatorParameters.setOmbreRange(ombreRange);
                        }

                        float lineOffset = modeEffects.get(0).getExtras().getOmbreLineOffset();
                        // An out-of-range line offset is dropped, not clamped.
                        if (isInIntensityRange(lineOffset)) {
                            payloadCreatorParameters.setOmbreLineOffset(lineOffset);
                        }

                        payloadCreatorParameters.setColoringSection(modeEffects.get(0).getExtras()
                                .getColoringSection());
                        final YMKPrimitiveData.Pattern pattern = liveSettingCtrl.getPattern(modeEffects.get(0).getPatternGUID());
                        // A missing pattern falls back to a one-color hair dye rather than failing
                        // the mode.
                        final YMKPrimitiveData.HairDyePatternType hairDyePatternType = (pattern == null)
                                ? YMKPrimitiveData.HairDyePatternType.ONE_COLOR : pattern.getHairDyePatternType();
                        payloadCreatorParameters.setHairDyePatternType(hairDyePatternType);
                        builder = builderCache.getUnchecked(modeEffects.get(0).getEffectType())
                                .patternId(slot, modeEffects.get(0).getPatternGUID())
                                .paletteId(slot, modeEffects.get(0).getPaletteGUID())
                                .colors(slot, colors)
                                .lookVersion(slot, intensity);
                        final String skuSetId = modeEffects.get(0).getExtras().getSkuSetId();
                        // Null or empty sku set ids are not written, so the builder keeps whatever
                        // it already holds for this slot.
                        if (!TextUtils.isEmpty(skuSetId)) {
                            builder.skuSetId(slot, skuSetId);
                        }
                        break;
                    }
                    case 50:
                    case 48: {
                        // Both ordinals share the position-based handling. Only the first effect
                        // is read.
                        SkuIdGetter.Ids positionSkuIds = skuIdGetter.getSkuIds(modeEffects.get(0));
                        payloadCreatorParameters.setBeautyMode(modeEffects.get(0).getEffectType())
                                .setPatternId(modeEffects.get(0).getPatternGUID())
                                .setPaletteId(modeEffects.get(0).getPaletteGUID())
                                .setPosition(modeEffects.get(0).getPosition())
                                .setSkuId(positionSkuIds.skuGuid)
                                .setSkuItemId(positionSkuIds.skuItemGuid);
                        builder = builderCache.getUnchecked(modeEffects.get(0).getEffectType())
                                .patternId(slot, modeEffects.get(0).getPatternGUID())
                                .paletteId(slot, modeEffects.get(0).getPaletteGUID())
                                .skuGuid(slot, positionSkuIds.skuGuid)
                                .skuItemGuid(slot, positionSkuIds.skuItemGuid);
                        break;
                    }
                    default:
                        // The builder is reassigned on each pass, so the one returned for the last
                        // effect receives the payload. payloadCreatorParameters is shared by all
                        // effects of the mode. Later effects overwrite fields set by earlier ones,
                        // except when they write different fields, as highlight and contour do.
                        for (YMKPrimitiveData.Effect commonEffect : modeEffects) {
                            BeautyMode effectType = commonEffect.getEffectType();
                            SkuIdGetter.Ids skuIds = skuIdGetter.getSkuIds(commonEffect);
                            builder = getConfigurationBuilder(builderCache,
                                    intensity,
                                    slot,
                                    intensityOverrideCsv,
                                    payloadCreatorParameters,
                                    commonEffect,
                                    skuIds
                            );

                            switch (effectType) {
                                case LIP_STICK:
                                    if (!TextUtils.isEmpty(commonEffect.getExtras().getShapeGuid())) {
                                        payloadCreatorParameters.setColors(commonEffect.colors);
                                        payloadCreatorParameters.setShapeId(commonEffect.getExtras().getShapeGuid());
                                    }
                                    break;
                                case SKIN_TONER: {
                                    List<YMKPrimitiveData.MakeupColor> skinTonePaletteColors = liveSettingCtrl.getPaletteColors(commonEffect.getPaletteGUID());
                                    if (!MoreCollections.isEmpty(skinTonePaletteColors)
                                            && !MoreCollections.isEmpty(commonEffect.getColors())) {
                                        YMKPrimitiveData.MakeupColor targetColor = commonEffect.getColors().get(0);
                                        YMKPrimitiveData.MakeupColor sourceColor = skinTonePaletteColors.get(0);
                                        // The skin-toner override applies only when the palette's
                                        // first color has glow or smooth set, meaning not -1000.
                                        // The new color keeps the target color's look and takes
                                        // glow, coverage and smoothing from the palette color.
                                        if (sourceColor.getGlowIntensity() != -1000 || sourceColor.getSkinSmoothIntensity() != -1000) {
                                            payloadCreatorParameters
                                                    .setGlowIntensity(sourceColor.getGlowIntensity())
                                                    .setSmoothIntensity(sourceColor.getSkinSmoothIntensity());
                                            final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(
                                                    targetColor.getColor(),
                                                    targetColor.getIntensity(),
                                                    targetColor.getSetGUID(),
                                                    targetColor.getLevelMax(),
                                                    targetColor.getLevelDefault(),
                                                    targetColor.isShimmer(),
                                                    targetColor.getShimmerIntensity(),
                                                    targetColor.getEngineColor(),
                                                    targetColor.getShineIntensity(),
                                                    null,
                                                    sourceColor.getGlowIntensity(),
                                                    sourceColor.getCoverageIntensity(),
                                                    sourceColor.getSkinSmoothIntensity(),
                                                    0,
                                                    0,
                                                    targetColor.getMetallicIntensity(),
                                                    targetColor.getShimmerColor(),
                                                    targetColor.getColorIntensity(),
                                                    targetColor.getGloss(),
                                                    targetColor.getTransparency(),
                                                    targetColor.getTextureName()
                                            );
                                            builder.colors(Collections.singletonList(color));
                                        }
                                    }
                                    break;
                                }
                                case EYE_BROW: {
                                    // The first mask supplies the defaults; an empty mask list
                                    // throws and skips the mode. Each brow value uses the effect's
                                    // intensity unless it is -1000, in which case the mask value
                                    // is used. Definition is the exception: its sentinel is -1,
                                    // and the hidden intensity is tried before the mask value.
                                    YMKPrimitiveData.Mask mask = liveSettingCtrl.getMasks(commonEffect.getPatternGUID()).get(0);
                                    payloadCreatorParameters
                                            .setBrowCurvature(commonEffect.getIntensities().getCurvature() != -1000
                                                    ? commonEffect.getIntensities().getCurvature() : mask.getBrowCurvature())
                                            .setBrowThickness(commonEffect.getIntensities().getThickness() != -1000
                                                    ? commonEffect.getIntensities().getThickness() : mask.getBrowThickness())
                                            .setBrowPositionX(commonEffect.getIntensities().getPositionX() != -1000
                                                    ? commonEffect.getIntensities().getPositionX() : mask.getBrowPositionX())
                                            .setBrowPositionY(commonEffect.getIntensities().getPositionY() != -1000
                                                    ? commonEffect.getIntensities().getPositionY() : mask.getBrowPositionY())
                                            .setBrowDefinition(commonEffect.getIntensities().getDefinition() != -1
                                                    ? commonEffect.getIntensities().getDefinition()
                                                    : (commonEffect.getHiddenIntensity() != -1 ? commonEffect.getHiddenIntensity() : mask.getBrowDefinition()))

                                            .setBrowHeadLocation(commonEffect.getIntensities().getHeadLocation() != -1000
                                                    ? commonEffect.getIntensities().getHeadLocation() : mask.getBrowHeadLocation())

                                            .setBrowTailLocation(commonEffect.getIntensities().getTailLocation() != -1000
                                                    ? commonEffect.getIntensities().getTailLocation() : mask.getBrowTailLocation());
                                    break;
                                }
                                case FACE_CONTOUR: {
                                    List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(commonEffect.getPatternGUID());
                                    YMKPrimitiveData.Mask.Position position;
                                    // A mask index of -1 means no mask position, which leads to
                                    // the default branch that sets both highlight and contour.
                                    if (commonEffect.getPatternMaskIndex() != -1) {
                                        position = masks.get(commonEffect.getPatternMaskIndex()).getPosition();
                                    } else {
                                        position = YMKPrimitiveData.Mask.Position.NONE;
                                    }
                                    List<YMKPrimitiveData.MakeupColor> paletteColors = liveSettingCtrl.getPaletteColors(commonEffect.getPaletteGUID());
                                    String subPaletteGuid = skuIds.subPaletteGuid;
                                    ItemSubType itemSubType = skuIds.itemSubType;
                                    // Only the three contour sub types are kept. Any other value
                                    // becomes NONE and is replaced below by a type derived from
                                    // the mask position.
                                    if (itemSubType != ItemSubType.CONTOUR
                                            && itemSubType != ItemSubType.HIGHLIGHT
                                            && itemSubType != ItemSubType.HIGHLIGHT_CONTOUR) {
                                        itemSubType = ItemSubType.NONE;
                                    }
                                    // switch on the ordinal of the mask position
                                    switch (position.ordinal()) {
                                        case 4:
                                            if (itemSubType == ItemSubType.NONE) {
                                                itemSubType = ItemSubType.HIGHLIGHT;
                                            }
                                            // The effect's index within modeEffects picks the
                                            // color. Example: the second face-contour effect
                                            // (index 1) writes getColors().get(1) into the palette
                                            // slot at its palette color index. The effect must
                                            // therefore carry at least index + 1 colors. set
                                            // changes the list returned by getPaletteColors in
                                            // place.
                                            paletteColors.set(commonEffect.getPaletteColorIndex(),
                                                    commonEffect.getColors().get(modeEffects.indexOf(commonEffect)));
                                            payloadCreatorParameters.setHighlightSetting(new FaceContourPayload.Setting(
                                                    commonEffect.getExtras().getSkuSetId(),
                                                    skuIds.skuGuid,
                                                    commonEffect.getPatternGUID(),
                                                    commonEffect.getPaletteGUID(),
                                                    subPaletteGuid,
                                                    paletteColors,
                                                    itemSubType,
                                                    commonEffect.getPatternMaskIndex(),
                                                    commonEffect.getPaletteColorIndex()));
                                            break;
                                        case 5:
                                            if (itemSubType == ItemSubType.NONE) {
                                                itemSubType = ItemSubType.CONTOUR;
                                            }
                                            paletteColors.set(commonEffect.getPaletteColorIndex(),
                                                    commonEffect.getColors().get(modeEffects.indexOf(commonEffect)));
                                            payloadCreatorParameters.setContourSetting(new FaceContourPayload.Setting(
                                                    commonEffect.getExtras().getSkuSetId(),
                                                    skuIds.skuGuid,
                                                    commonEffect.getPatternGUID(),
                                                    commonEffect.getPaletteGUID(),
                                                    subPaletteGuid,
                                                    paletteColors,
                                                    itemSubType,
                                                    commonEffect.getPatternMaskIndex(),
                                                    commonEffect.getPaletteColorIndex()));
                                            break;
                                        default:
                                            if (itemSubType == ItemSubType.NONE) {
                                                itemSubType = ItemSubType.HIGHLIGHT_CONTOUR;
                                            }
                                            // Without a position, one effect fills both settings
                                            // from its own colors. Negative indices default to 0
                                            // for the highlight and 1 for the contour. Example:
                                            // mask index -1 gives highlight mask 0 and contour
                                            // mask 1.
                                            payloadCreatorParameters.setHighlightSetting(new FaceContourPayload.Setting(
                                                    commonEffect.getExtras().getSkuSetId(),
                                                    skuIds.skuGuid,
                                                    commonEffect.getPatternGUID(),
                                                    commonEffect.getPaletteGUID(),
                                                    subPaletteGuid,
                                                    commonEffect.getColors(),
                                                    itemSubType,
                                                    commonEffect.getPatternMaskIndex() < 0 ? 0 : commonEffect.getPatternMaskIndex(),
                                                    commonEffect.getPaletteColorIndex() < 0 ? 0 : commonEffect.getPaletteColorIndex()));
                                            payloadCreatorParameters.setContourSetting(new FaceContourPayload.Setting(
                                                    commonEffect.getExtras().getSkuSetId(),
                                                    skuIds.skuGuid,
                                                    commonEffect.getPatternGUID(),
                                                    commonEffect.getPaletteGUID(),
                                                    subPaletteGuid,
                                                    commonEffect.getColors(),
                                                    itemSubType,
                                                    commonEffect.getPatternMaskIndex() < 0 ? 1 : commonEffect.getPatternMaskIndex(),
                                                    commonEffect.getPaletteColorIndex() < 0 ? 1 : commonEffect.getPaletteColorIndex()));
                                            break;
                                    }
                                    // When several effects share the mode, the global intensity of
                                    // the last one wins.
                                    payloadCreatorParameters.setGlobalIntensity(commonEffect.getGlobalIntensity());
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                }

                // Modes that produce no builder are dropped here, including the ordinal-57 branch,
                // so their payload parameters are never turned into a payload.
                if (builder == null) {
                    continue;
                }
                // The payload is created once per mode, after all of the mode's effects have
                // contributed to the parameters.
                builder.payload(slot, payloadCreator.getPayload(payloadCreatorParameters.create()));
                // Only face art receives the full pattern id list collected before the loop, and
                // only when that list is non-empty.
                if (beautyMode == BeautyMode.FACE_ART && !MoreCollections.isEmpty(faceartPatternIds)) {
                    builder.patternIds(slot, faceartPatternIds);
                }
            } catch (Throwable e) {
                Log.e("ApplyEffectCtrl", "generateBuilders::mode=" + beautyMode, e);
            }
        }
    }
}
