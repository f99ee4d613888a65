package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Pair;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.ImageUtils;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.makeupcam.template.TemplateWorkarounds;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.cache.LoadingCache;
import com.renvivel.thirdparty.com.google.common.collect.Collections2;
import com.renvivel.thirdparty.com.google.common.collect.Range;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ApplyEffectCtrl {
    static final Set<BeautyMode> supportedBeautyModes;
    private static final Range<Float> primaryIntensityRange;
    private static final Range<Float> alternateIntensityRange;
    final int faceCount;
    private final BaseVenus venus;
    private final LiveSettingCtrl settingCtrl;
    private final AccessoryCamWrapper accessoryCam;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
    private final NecklaceFilter necklaceFilter;
    final Object lock = new Object();
    /**
     * This is the same object as lock, so synchronizing on either one excludes the other.
     */
    final Object lockAlias = lock;
    private final Set<BeautyMode> enabledModes;
    private boolean configured;
    private boolean active;
    private boolean customModesEnabled;
    private boolean cubeEyewearEnabled;
    private boolean real3dEyewearEnabled;
    private boolean eyeEnlargerEnabled;
    private boolean earringsEnabled;
    private boolean necklaceEnabled;
    private boolean makeupEnabled;
    private boolean backgroundEnabled;
    private boolean dirty;
    private boolean hairDyeEnabled;

    /**
     * True only when every effect shares one palette GUID. An empty collection gives false, and a
     * null GUID counts as its own value.
     */
    static boolean hasSinglePalette(Collection collection) {
        return new HashSet<>(Collections2.transform(collection,
                effect -> ((YMKPrimitiveData.Effect) effect).getPaletteGUID())).size() == 1;
    }

    /**
     * The array length follows the mask count, not the color count. Missing colors become 0 and
     * extra colors are dropped. Example: 3 masks and 2 colors give [c0, c1, 0].
     */
    static int[] getMaskColors(LiveSettingCtrl settingCtrl, String patternId, List colors) {
        final int maskCount = getMaskCount(settingCtrl, patternId);
        final int[] result = new int[maskCount];
        for (int i = 0; i < maskCount; i++) {
            result[i] = colors.size() > i ? ((YMKPrimitiveData.MakeupColor) colors.get(i)).getColor() : 0;
        }
        return result;
    }

    static Bitmap[] loadAlphaBitmaps(List paths) {
        // An empty list yields null, not an empty array.
        if (!paths.isEmpty()) {
            final Bitmap[] bitmaps = new Bitmap[paths.size()];
            for (int i = 0; i < paths.size(); i++) {
                final Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), (String) paths.get(i),
                        BitmapUtils.alpha8Opt);
                // A failed decode throws NullPointerException here rather than leaving a null
                // slot.
                if (Objects.requireNonNull(bitmap).getConfig() == Bitmap.Config.ALPHA_8) {
                    bitmaps[i] = bitmap;
                } else {
                    // convert the decoded bitmap into an ALPHA_8 one
                    final byte[] alphaBytes = FaceContourModel.getAlphaBytes(bitmap);
                    // Width and height are read and the alpha bytes extracted before the source is
                    // recycled, since a recycled bitmap can no longer be read. ALPHA_8 takes one
                    // byte per pixel, so a 100x50 image needs 5000 bytes in the buffer, or the
                    // copy throws.
                    final Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
                    bitmap.recycle();
                    alphaBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(alphaBytes));
                    bitmaps[i] = alphaBitmap;
                }
            }
            return bitmaps;
        }
        return null;
    }

    /**
     * FACE_ART effects whose pattern has a second layer are replaced by a FACE_ART_LAYER_2 copy,
     * not added alongside. FACE_ART effects whose pattern is unknown are dropped. All other
     * effects pass through in order.
     */
    private static List<YMKPrimitiveData.Effect> expandFaceArtEffects(Iterable<YMKPrimitiveData.Effect> effects, LiveSettingCtrl settingCtrl) {
        final List<YMKPrimitiveData.Effect> ret = new ArrayList<>();
        for (YMKPrimitiveData.Effect effect : effects) {
            if (effect.getEffectType() == BeautyMode.FACE_ART) {
                final YMKPrimitiveData.Pattern pattern = settingCtrl.getPattern(effect.getPatternGUID());
                if (pattern == null) {
                    continue;
                }
                if (pattern.getFaceArtLayer2() == YMKPrimitiveData.FaceArtLayer2.YES) {
                    ret.add(new YMKPrimitiveData.Effect(effect, BeautyMode.FACE_ART_LAYER_2));
                    continue;
                }
            }
            ret.add(effect);
        }
        return ret;
    }

    static boolean isInPrimaryIntensityRange(float intensity) {
        return primaryIntensityRange.contains(intensity);
    }

    /**
     * There is one anchor per mask in the same order. No masks gives an empty array.
     */
    static Point[] getMaskAnchors(LiveSettingCtrl settingCtrl, String patternId) {
        final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
        final Point[] anchors = new Point[masks.size()];
        for (int i = 0; i < masks.size(); i++) {
            anchors[i] = masks.get(i).getAnchorLeftTop();
        }
        return anchors;
    }

    /**
     * Masks at the same position overwrite earlier ones, so the last LEFT and last RIGHT win. A
     * side that is missing, or a null mask list, throws NullPointerException with the message
     * below.
     */
    static Pair<String, String> getBlushModelImages(LiveSettingCtrl settingCtrl, String patternId) {
        final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
        String leftSrc = null;
        String rightSrc = null;
        if (masks != null) {
            for (int i = 0; i < masks.size(); i++) {
                if (masks.get(i).getPosition() == YMKPrimitiveData.Mask.Position.LEFT) {
                    leftSrc = masks.get(i).getSrc();
                }
                if (masks.get(i).getPosition() == YMKPrimitiveData.Mask.Position.RIGHT) {
                    rightSrc = masks.get(i).getSrc();
                }
            }
        }
        return Pair.create(Objects.requireNonNull(leftSrc, "blush left model image can't be found"),
                Objects.requireNonNull(rightSrc, "blush right model image can't be found"));
    }

    private static boolean isInIntensityRange(float intensity) {
        return alternateIntensityRange.contains(intensity);
    }

    /**
     * With no masks this returns an empty array, never null. Only the first mask's image is used.
     */
    static byte[] getFirstMaskImageBytes(LiveSettingCtrl settingCtrl, String patternId) {
        final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
        final byte[] empty = new byte[0];
        if (!masks.isEmpty()) {
            return LiveMakeupCtrl.bitmapToBytes(BitmapUtils.getBitmap(PfCommons.getApplicationContext(), masks.get(0).getImageSrc()));
        }
        return empty;
    }

    /**
     * There is one alpha byte array per mask, in mask order.
     */
    static byte[][] getMaskAlphaBytes(LiveSettingCtrl settingCtrl, String patternId) {
        final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
        final byte[][] alphas = new byte[masks.size()][];
        for (int i = 0; i < masks.size(); i++) {
            final Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), masks.get(i).getSrc(), EyeModel.decodeOptions);
            // The source is recycled once its alpha is extracted, since only the alpha copy is
            // kept.
            final Bitmap alphaBitmap = bitmap.extractAlpha();
            ImageUtils.recycleBitmap(bitmap);
            alphas[i] = EyeModel.getByteArray(alphaBitmap);
        }
        return alphas;
    }

    /**
     * Null when the pattern has no masks. Only the first mask's shape is used.
     */
    private static String getShapeSrc3d2(LiveSettingCtrl settingCtrl, String patternId) {
        final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
        return masks.isEmpty() ? null : masks.get(0).getShapeSrc3d();
    }

    private static int getMaskCount(LiveSettingCtrl settingCtrl, String maskGuid) {
        return settingCtrl.getMasks(maskGuid).size();
    }

    public static ConfigurationBuilder getBlushConfigurationBuilder(final LiveSettingCtrl liveSettingCtrl,
                                                                    LoadingCache<BeautyMode, ConfigurationBuilder> builders,
                                                                    int index,
                                                                    SkuIdGetter skuIdGetter,
                                                                    String lookGuid,
                                                                    List<YMKPrimitiveData.Effect> effects,
                                                                    PayloadCreatorParameters.Builder lastApiParamsBuilder) {
        // Effects must be non-empty. The first effect supplies pattern, palette, SKU ids and mode
        // for every setting.
        final SkuIdGetter.Ids skuIds = skuIdGetter.getSkuIds(effects.get(0));
        lastApiParamsBuilder
                .setBeautyMode(effects.get(0).getEffectType())
                .setSkuSetId(effects.get(0).getExtras().getSkuSetId())
                .setPaletteId(effects.get(0).getPaletteGUID())
                .setPatternId(effects.get(0).getPatternGUID());

        List<YMKPrimitiveData.MakeupColor> colors = null;

        List<BlushPayload.Setting> settings = new ArrayList<>();
        // A single effect with palette index -1 uses its own colors directly. It gets one setting
        // per color, with palette and mask index both equal to the color position.
        if (effects.size() == 1 && effects.get(0).getPaletteColorIndex() == -1) {
            colors = effects.get(0).getColors();
            TemplateWorkarounds.applyDefaultIntensity(colors, LiveSettingCtrl.getDefaultIntensity(BeautyMode.BLUSH));
            for (int i = 0; i < colors.size(); i++) {
                settings.add(new BlushPayload.Setting(
                        effects.get(0).getPatternGUID(),
                        effects.get(0).getPaletteGUID(),
                        skuIds.subPaletteGuid,
                        i,
                        i, // pattern mask index
                        colors
                ));
            }
        } else {
            colors = new ArrayList<>();
            for (int i = 0; i < effects.size(); i++) {
                final YMKPrimitiveData.Effect effect = effects.get(i);
                final List<YMKPrimitiveData.MakeupColor> originColors = effect.getColors();
                List<YMKPrimitiveData.MakeupColor> newColors = new ArrayList<>();
                for (YMKPrimitiveData.MakeupColor color : liveSettingCtrl.getPaletteColors(effect.getPaletteGUID())) {
                    // Palette colors are cloned so the intensity change below does not alter the
                    // palette held by liveSettingCtrl.
                    newColors.add(new YMKPrimitiveData.MakeupColor(color)); // clone color
                }
                // With an empty palette this falls back to the colors gathered from earlier
                // effects. These are the same objects, so the intensity set below changes a color
                // already in the list. For i=0 the list is still empty, so that effect is skipped.
                if (newColors.isEmpty()) {
                    newColors.addAll(colors);
                }
                int paletteIndex;
                // An effect's own palette index is used only when it points inside the palette and
                // the effect has a color at position i. Otherwise position i is used if both lists
                // reach it, and otherwise the effect is skipped. Example: i=2, index -1, 5 palette
                // colors, 2 own colors gives a skip.
                if (effect.getPaletteColorIndex() != -1 && effect.getPaletteColorIndex() < newColors.size() && i < originColors.size()) {
                    paletteIndex = effect.getPaletteColorIndex();
                } else if (i < newColors.size() && i < originColors.size()) {
                    paletteIndex = i;
                } else {
                    continue;
                }
                YMKPrimitiveData.MakeupColor makeupColor = newColors.get(paletteIndex);
                // Only the intensity of the effect's i-th color is carried over, onto the cloned
                // palette color. The palette's hue is kept.
                makeupColor.setIntensity(originColors.get(i).getIntensity());
                colors.add(newColors.get(paletteIndex));
                settings.add(new BlushPayload.Setting(
                        effects.get(0).getPatternGUID(),
                        effects.get(0).getPaletteGUID(),
                        skuIds.subPaletteGuid,
                        paletteIndex,
                        effect.getPatternMaskIndex() != -1 ? effect.getPatternMaskIndex() : i, // pattern mask index
                        newColors
                ));
                // Default intensity is reapplied to the whole accumulated list after every
                // addition, not once at the end.
                TemplateWorkarounds.applyDefaultIntensity(colors, LiveSettingCtrl.getDefaultIntensity(BeautyMode.BLUSH));
            }
        }

        lastApiParamsBuilder.setBlushSettings(settings);

        return builders.getUnchecked(effects.get(0).getEffectType())
                .patternId(index, effects.get(0).getPatternGUID())
                .paletteId(index, effects.get(0).getPaletteGUID())
                .colors(index, colors)
                .skuGuid(index, skuIds.skuGuid)
                .skuSetId(index, linkSkuSetGuidWithLookGuid(effects.get(0).getExtras().getSkuSetId(), lookGuid))
                .skuItemGuid(index, skuIds.skuItemGuid);
    }


    /**
     * This handles a single effect. Its colors, radius and hidden intensity go to the builder
     * unchanged.
     */
    public static ConfigurationBuilder getConfigurationBuilder(LoadingCache<BeautyMode, ConfigurationBuilder> builders,
                                                               float versionCode,
                                                               int index,
                                                               String lookGuid,
                                                               PayloadCreatorParameters.Builder lastApiParamsBuilder,
                                                               YMKPrimitiveData.Effect effect,
                                                               SkuIdGetter.Ids skuIds) {
        lastApiParamsBuilder
                .setBeautyMode(effect.getEffectType())
                .setSkuSetId(effect.getExtras().getSkuSetId())
                .setPaletteId(effect.getPaletteGUID())
                .setLookSpecifiedStyleGuid(effect.getStyleGUID())
                .setPatternId(effect.getPatternGUID())
                .setLookLipstickStyleGuid(effect.getExtras().getStyleGuid())
                .setInnerRatio(effect.getExtras().getInnerRatio())
                .setFeatherStrength(effect.getExtras().getFeatherStength());
        return builders.getUnchecked(effect.getEffectType())
                .patternId(index, effect.getPatternGUID())
                .paletteId(index, effect.getPaletteGUID())
                .skuSetId(index, linkSkuSetGuidWithLookGuid(effect.getExtras().getSkuSetId(), lookGuid))
                .colors(index, effect.getColors())
                .lookVersion(index, versionCode)
                .hiddenIntensity(index, effect.getHiddenIntensity())
                .sizeIntensity(index, effect.getRadius())
                .skuGuid(index, skuIds.skuGuid)
                .skuItemGuid(index, skuIds.skuItemGuid);

    }

    /**
     * This follows the same selection rules as blush, but stores whole colors instead of
     * intensities.
     */
    public static ConfigurationBuilder getEyeshadowLinerConfigurationBuilder(LiveSettingCtrl liveSettingCtrl,
                                                                             LoadingCache<BeautyMode, ConfigurationBuilder> builders,
                                                                             int index,
                                                                             SkuIdGetter skuIdGetter,
                                                                             String lookGuid,
                                                                             List<YMKPrimitiveData.Effect> effects,
                                                                             PayloadCreatorParameters.Builder lastApiParamsBuilder) {
        final SkuIdGetter.Ids skuIds = skuIdGetter.getSkuIds(effects.get(0));
        lastApiParamsBuilder
                .setBeautyMode(effects.get(0).getEffectType())
                .setSkuSetId(effects.get(0).getExtras().getSkuSetId())
                .setPaletteId(effects.get(0).getPaletteGUID())
                .setPatternId(effects.get(0).getPatternGUID());

        List<YMKPrimitiveData.MakeupColor> colors = null;

        List<EyeShadowLinerPayload.Setting> settings = new ArrayList<>();
        if (effects.size() == 1 && effects.get(0).getPaletteColorIndex() == -1) {
            colors = effects.get(0).getColors();
            TemplateWorkarounds.applyDefaultIntensity(colors, LiveSettingCtrl.getDefaultIntensity(BeautyMode.EYE_SHADOW));
            for (int i = 0; i < colors.size(); i++) {
                settings.add(new EyeShadowLinerPayload.Setting(
                        effects.get(0).getPatternGUID(),
                        effects.get(0).getPaletteGUID(),
                        skuIds.subPaletteGuid,
                        i,
                        i, // pattern mask index
                        colors
                ));
            }
        } else {
            colors = new ArrayList<>();
            for (int i = 0; i < effects.size(); i++) {
                final YMKPrimitiveData.Effect effect = effects.get(i);
                final List<YMKPrimitiveData.MakeupColor> originColors = effect.getColors();
                List<YMKPrimitiveData.MakeupColor> newColors = new ArrayList<>();
                for (YMKPrimitiveData.MakeupColor color : liveSettingCtrl.getPaletteColors(effect.getPaletteGUID())) {
                    newColors.add(new YMKPrimitiveData.MakeupColor(color)); // clone color
                }
                if (newColors.isEmpty()) {
                    newColors.addAll(colors);
                }
                int paletteIndex;
                if (effect.getPaletteColorIndex() != -1 && effect.getPaletteColorIndex() < newColors.size() && i < originColors.size()) {
                    paletteIndex = effect.getPaletteColorIndex();
                } else if (i < newColors.size() && i < originColors.size()) {
                    paletteIndex = i;
                } else {
                    continue;
                }
                // Unlike blush, the effect's own color replaces the palette slot. Each setting
                // therefore carries the full palette with the effect's color at paletteIndex.
                newColors.set(paletteIndex, originColors.get(i));
                colors.add(originColors.get(i));
                settings.add(new EyeShadowLinerPayload.Setting(
                        effects.get(0).getPatternGUID(),
                        effects.get(0).getPaletteGUID(),
                        skuIds.subPaletteGuid,
                        paletteIndex,
                        effect.getPatternMaskIndex() != -1 ? effect.getPatternMaskIndex() : i, // pattern mask index
                        newColors
                ));
                TemplateWorkarounds.applyDefaultIntensity(colors, LiveSettingCtrl.getDefaultIntensity(BeautyMode.EYE_SHADOW));
            }
        }

        lastApiParamsBuilder.setEyeShadowLinerSettings(settings);

        return builders.getUnchecked(effects.get(0).getEffectType())
                .patternId(index, effects.get(0).getPatternGUID())
                .paletteId(index, effects.get(0).getPaletteGUID())
                .colors(index, colors)
                .skuGuid(index, skuIds.skuGuid)
                .skuSetId(index, linkSkuSetGuidWithLookGuid(effects.get(0).getExtras().getSkuSetId(), lookGuid))
                .skuItemGuid(index, skuIds.skuItemGuid);
    }

    /**
     * Always returns nine points, all zero when the pattern has no masks. Only the first mask is
     * read. The order is brow head, top, tail, then upper head, middle, tail, then lower head,
     * middle, tail, and callers index by this order.
     */
    static PointF[] getEyePoints3d(LiveSettingCtrl settingCtrl, String patternId) {
        final PointF[] points = new PointF[9];
        for (int i = 0; i < 9; i++) {
            points[i] = new PointF();
        }
        final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
        if (!masks.isEmpty()) {
            final YMKPrimitiveData.Mask mask = masks.get(0);
            points[0].x = mask.getBrowHead3d().x;
            points[0].y = mask.getBrowHead3d().y;
            points[1].x = mask.getBrowTop3d().x;
            points[1].y = mask.getBrowTop3d().y;
            points[2].x = mask.getBrowTail3d().x;
            points[2].y = mask.getBrowTail3d().y;
            points[3].x = mask.getUpperHead3d().x;
            points[3].y = mask.getUpperHead3d().y;
            points[4].x = mask.getUpperMiddle3d().x;
            points[4].y = mask.getUpperMiddle3d().y;
            points[5].x = mask.getUpperTail3d().x;
            points[5].y = mask.getUpperTail3d().y;
            points[6].x = mask.getLowerHead3d().x;
            points[6].y = mask.getLowerHead3d().y;
            points[7].x = mask.getLowerMiddle3d().x;
            points[7].y = mask.getLowerMiddle3d().y;
            points[8].x = mask.getLowerTail3d().x;
            points[8].y = mask.getLowerTail3d().y;
        }
        return points;
    }

    /**
     * Null when there is no shape source, so callers must check before use.
     */
    static Bitmap getShapeBitmap3d(LiveSettingCtrl settingCtrl, String patternId) {
        final String shapeSrc = getShapeSrc3d2(settingCtrl, patternId);
        if (TextUtils.isEmpty(shapeSrc)) {
            return null;
        }
        return BitmapUtils.getBitmap(PfCommons.getApplicationContext(), shapeSrc);
    }

    /**
     * Null when there are no masks or the first mask has no feather source.
     */
    static Bitmap getFeatherBitmap3d(LiveSettingCtrl settingCtrl, String patternId) {
        final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
        final String featherSrc;
        if (masks.isEmpty()) {
            featherSrc = null;
        } else {
            featherSrc = masks.get(0).getFeatherSrc3d();
        }
        if (TextUtils.isEmpty(featherSrc)) {
            return null;
        }
        return BitmapUtils.getBitmap(PfCommons.getApplicationContext(), featherSrc);
    }

    /**
     * A null or empty SKU set id yields "" and the look is ignored. Example: "abc" and "L1" give
     * "abc_lk_L1". A null lookGuid is appended as the text "null".
     */
    public static String linkSkuSetGuidWithLookGuid(String skuSetGuid, String lookGuid) {
        if (TextUtils.isEmpty(skuSetGuid)) {
            return "";
        }
        return new StringBuilder(skuSetGuid).append("_lk_").append(lookGuid).toString();
    }

    final boolean isComparisonEnabled() {
        return venus.isLookComparisonLVEnabled && venus.enableComparison;
    }

    /**
     * Flags are OR'd per mode, so the order of checks does not matter. SKIN_TONER is on with
     * either configured or makeupEnabled. SKIN_SMOOTHER is always reported enabled.
     */
    final boolean isModeEnabled(BeautyMode mode) {
        if (configured && mode == BeautyMode.SKIN_TONER) {
            return true;
        }
        if (active && mode == BeautyMode.FACE_RESHAPE) {
            return true;
        }
        if (eyeEnlargerEnabled && mode == BeautyMode.EYE_SIZE) {
            return true;
        }
        if (makeupEnabled) {
            switch (mode) {
                case EYE_SHADOW:
                case EYE_LINES:
                case EYE_LASHES:
                case LIP_STICK:
                case BLUSH:
                case EYE_CONTACT:
                case SKIN_TONER:
                case EYE_BROW:
                case FACE_ART:
                case FACE_ART_LAYER_2:
                case FACE_CONTOUR:
                case LIP_LINER:
                case BRONZER:
                case CONCEALER:
                    return true;
            }
        }
        if (hairDyeEnabled && mode == BeautyMode.HAIR_DYE) {
            return true;
        }
        if (customModesEnabled && reshapeModes.contains(mode)) {
            return true;
        }
        if (cubeEyewearEnabled && mode == BeautyMode.CUBE_EYEWEAR) {
            return true;
        }
        if (real3dEyewearEnabled && mode == BeautyMode.REAL_3D_EYEWEAR) {
            return true;
        }
        if (earringsEnabled && mode == BeautyMode.EARRINGS) {
            return true;
        }
        if (backgroundEnabled && mode == BeautyMode.BACKGROUND) {
            return true;
        }
        if (dirty && mode == BeautyMode.TEETH_WHITENER) {
            return true;
        }
        if (necklaceEnabled && mode == BeautyMode.NECKLACE) {
            return true;
        }
        return mode == BeautyMode.SKIN_SMOOTHER;
    }

    /**
     * Both eyewear kinds are turned off together.
     */
    final void disableEyewear() {
        settingCtrl.disable(BeautyMode.CUBE_EYEWEAR);
        settingCtrl.disable(BeautyMode.REAL_3D_EYEWEAR);
    }

    public final Configuration buildInvalidConfiguration(BeautyMode mode) {
        return new ConfigurationBuilder(this, mode).buildConfiguration();
    }

    public final ConfigurationBuilder builder(YMKPrimitiveData.Look look, PayloadCreator creator, SkuIdGetter skuIdGetter) {
        // A look is always wrapped as a one-element list.
        return new ConfigurationBuilder(this, Collections.singletonList(look), 1, creator, skuIdGetter);
    }

    public final ConfigurationBuilder builder(BeautyMode mode) {
        return new ConfigurationBuilder(this, mode);
    }

    public final ConfigurationBuilder builder(BeautyMode mode, boolean enable) {
        return new ConfigurationBuilder(this, mode, enable);
    }

    /**
     * The setting and the filter are switched together so they never disagree.
     */
    final void disableNecklace() {
        settingCtrl.disable(BeautyMode.NECKLACE);
        necklaceFilter.SetEnabled(false);
    }

    final void enableNecklace() {
        settingCtrl.enable(BeautyMode.NECKLACE);
        necklaceFilter.SetEnabled(true);
    }

    /**
     * Concealer needs no per-face work, so configure does nothing.
     */
    final class ConcealerConfiguration extends ApplyEffectCtrl.FeatureConfiguration {
        ConcealerConfiguration(ApplyEffectCtrl.ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.CONCEALER, builder, CLMakeupLiveFilter.MakeupLiveFeatures.CONCEALER);
        }

        @Override
        public final void configure(List<Integer> preexistingFacesFound, List<Integer> newFacesFound) {
        }

        @Override
        public final void prepare(ApplyEffectCtrl.ConfigurationBuilder builder, int index) {
            applySetting(builder, index);
            // The tracer only times queuing the color update. The color work itself runs later as
            // a pending action.
            tracer = ApplyEffectCtrl.newPerformanceCounter("----- CONCEALER prepare spend time:: ").startTracing();
            addPendingAction(() -> {
                putMakeupColors(builder, index);
            });
            tracer.stopTracing();
        }
    }

    public interface Configuration {
        void configure();

        boolean isValid();

        YMKPrimitiveData.Look getLook();
    }

    @FunctionalInterface
    public interface SkuIdGetter {
        Ids getSkuIds(YMKPrimitiveData.Effect effect);

        /**
         * All four ids are required. A null throws NullPointerException naming the field.
         */
        final class Ids {
            final String skuGuid;
            final String skuItemGuid;
            final String subPaletteGuid;
            final ItemSubType itemSubType;

            public Ids(String skuGuid, String skuItemGuid, String subPaletteGuid, ItemSubType itemSubType) {
                this.skuGuid = Objects.requireNonNull(skuGuid, "skuGuid can't be null");
                this.skuItemGuid = Objects.requireNonNull(skuItemGuid, "skuItemGuid can't be null");
                this.subPaletteGuid = Objects.requireNonNull(subPaletteGuid, "subPaletteGuid can't be null");
                this.itemSubType = Objects.requireNonNull(itemSubType, "itemSubType can't be null");
            }

            public final String getSkuGuid() {
                return skuGuid;
            }

            public final String getSkuItemGuid() {
                return skuItemGuid;
            }
        }
    }

    @FunctionalInterface
    public interface PayloadCreator {
        Object getPayload(PayloadCreatorParameters parameters);
    }

}
