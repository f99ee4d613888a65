/*
 * Builds and holds an immutable identifier for one applied effect: its PerfectEffect, a set of
 * GUID strings, intensities, colors, config, parameter and camera object. Values enter through the
 * nested Builder, whose GUID setters turn INVALID_ID into blank strings. build() validates the
 * builder, and the private constructor turns every blank or null GUID back into INVALID_ID. The
 * constructor then derives a palette GUID and a pattern GUID by choosing among the stored GUIDs
 * according to the beauty mode. toBuilder reverses this so an existing id can be copied, changed
 * and built again.
 */
package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.camera.CameraObject;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class EffectId {

    /**
     * Marks an absent GUID, matched case-insensitively by blankIfNotApplicable.
     */
    public static final String INVALID_ID = "N/A";

    /**
     * After construction no GUID field is null or empty, because orNotApplicable replaces either
     * with INVALID_ID.
     */
    final String skuSetGuid;
    final String productGuid;
    final String skuGuid;
    final String subItemGuid;
    final String subSubItemGuid;
    final String funStickerGuid;
    final String wearingStyleGuid;
    final List<Integer> intensities;
    final NailPosition nailPosition;

    //UUID of palette.
    private final String paletteGuid;
    //UUID of pattern.
    private final String patternGuid;

    final PerfectEffect effect;

    /**
     * Set only when the parameter is a HandParameter, otherwise null; toBuilder does not copy it
     * but copies the parameter, so a rebuilt id derives it again.
     */
    private RingPosition ringPosition;

    /**
     * Immutable copy; build() requires the same length as intensities, though the beauty-mode
     * constructor skips that check.
     */
    final List<YMKPrimitiveData.MakeupColor> colors;
    final EffectConfig config;
    final VtoSetting.Parameter parameter;
    final CameraObject cameraObject;

    private EffectId(Builder builder) {
        this.effect = builder.effect;
        this.skuSetGuid = orNotApplicable(builder.skuSetGuid);
        this.productGuid = orNotApplicable(builder.productGuid);
        this.skuGuid = orNotApplicable(builder.skuGuid);
        this.subItemGuid = orNotApplicable(builder.subItemGuid);
        this.subSubItemGuid = orNotApplicable(builder.subSubItemGuid);
        this.funStickerGuid = orNotApplicable(builder.funStickerGuid);
        this.wearingStyleGuid = orNotApplicable(builder.wearingStyleGuid);
        // ImmutableList.copyOf rejects null elements, so a null intensity or color fails here.
        this.intensities = ImmutableList.copyOf(builder.intensities);
        this.nailPosition = builder.nailPosition;
        this.ringPosition = builder.parameter instanceof HandParameter ? ((HandParameter) builder.parameter).ringPosition : null;
        this.colors = ImmutableList.copyOf(builder.colors);
        this.config = builder.config;
        this.parameter = builder.parameter;
        this.cameraObject = builder.cameraObject;

        // Runs after every GUID field is normalized, so an unset choice yields INVALID_ID, never
        // null. The checks are tried in order: EARRINGS has no palette, while NAIL, SKU-template
        // modes and palette modes take subItemGuid. Any other mode takes skuGuid.
        paletteGuid = new Callable<String>() {
            @Override public String call() {
                if (effect.beautyMode == BeautyMode.EARRINGS) {
                    return INVALID_ID;
                }
                if (effect.beautyMode == BeautyMode.NAIL) {
                    return subItemGuid;
                }
                if (SkuTemplateUtils.usesSkuTemplate(effect.beautyMode)) {
                    return subItemGuid;
                }
                if (SubItemInfo.isPaletteMode(effect.beautyMode)) {
                    return subItemGuid;
                } else {
                    return skuGuid;
                }
            }
        }.call();

        // Tried in the same order: EARRINGS takes subItemGuid, NAIL has no pattern, SKU-template
        // modes take skuGuid, palette modes take subSubItemGuid and others take subItemGuid.
        // Example: a palette mode with subItemGuid "A" and subSubItemGuid "B" gives palette "A"
        // and pattern "B".
        patternGuid = new Callable<String>() {
            @Override public String call() {
                if (effect.beautyMode == BeautyMode.EARRINGS) {
                    return subItemGuid;
                }
                if (effect.beautyMode == BeautyMode.NAIL) {
                    return INVALID_ID;
                }
                if (SkuTemplateUtils.usesSkuTemplate(effect.beautyMode)) {
                    return skuGuid;
                }
                if (SubItemInfo.isPaletteMode(effect.beautyMode)) {
                    return subSubItemGuid;
                } else {
                    return subItemGuid;
                }
            }
        }.call();
    }

    /**
     * Calls the private constructor directly, skipping build()'s checks, with ItemSubType.NONE and
     * empty colors. Every GUID becomes INVALID_ID, so the palette and pattern GUIDs are INVALID_ID
     * as well.
     */
    EffectId(BeautyMode beautyMode, List<Integer> intensities) {
        this(builder(PerfectEffect.of(beautyMode, ItemSubType.NONE)).setIntensities(intensities));
    }

    /**
     * Stored INVALID_ID values pass through the setters and become blank, so build() treats them
     * as unset and the new id restores them. The palette GUID, pattern GUID and ring position are
     * not copied; they are derived again.
     */
    static Builder toBuilder(EffectId id) {
        return new Builder(id.effect)
            .setSkuSetGuid(id.skuSetGuid)
            .setProductGuid(id.productGuid)
            .setSkuGuid(id.skuGuid)
            .setSubItemGuid(id.subItemGuid)
            .setSubSubItemGuid(id.subSubItemGuid)
            .setFunStickerGuid(id.funStickerGuid)
            .setWearingStyleGuid(id.wearingStyleGuid)
            .setIntensities(id.intensities)
            .setNailPosition(id.nailPosition)
            .setColors(id.colors)
            .setConfig(id.config)
            .setParameter(id.parameter)
            .setCameraObject(id.cameraObject);
    }

    static Builder builder(PerfectEffect perfectEffect) {
        return new Builder(perfectEffect);
    }

    /**
     * Null and "" both become INVALID_ID; any other string, including lowercase "n/a", is kept as
     * is.
     */
    static String orNotApplicable(String value) {
        return TextUtils.isEmpty(value) ? INVALID_ID : value;
    }

    /**
     * Case-insensitive, so "n/a" also becomes "". Null stays null because equalsIgnoreCase(null)
     * is false.
     */
    static String blankIfNotApplicable(String value) {
        return INVALID_ID.equalsIgnoreCase(value) ? "" : value;
    }

    public final String getFunStickerGuid() {
        return funStickerGuid;
    }

    public final List<Integer> getIntensities() {
        return intensities;
    }

    public final NailPosition getNailPosition() {
        return nailPosition;
    }

    public final String getPaletteGuid() {
        return paletteGuid;
    }

    public final String getPatternGuid() {
        return patternGuid;
    }

    public final String getProductGuid() {
        return productGuid;
    }

    public final RingPosition getRingPosition() {
        return ringPosition;
    }

    public final String getSkuGuid() {
        return skuGuid;
    }

    public final String getSkuSetGuid() {
        return skuSetGuid;
    }

    public final PerfectEffect getType() {
        return effect;
    }

    public final String getWearingStyleGuid() {
        return wearingStyleGuid;
    }

    /**
     * Leaves out colors, config, parameter, camera object, palette, pattern and ring position.
     */
    @Override public final String toString() {
        return MoreObjects.toStringHelper(EffectId.class)
            .add("type", effect.name())
            .add("skuSetGuid", skuSetGuid)
            .add("skuGuid", productGuid)
            .add("skuItemGuid", skuGuid)
            .add("subItemGuid", subItemGuid)
            .add("subSubItemGuid", subSubItemGuid)
            .add("funStickerGuid", funStickerGuid)
            .add("wearingStyleGuid", wearingStyleGuid)
            .add("intensities", intensities)
            .add("nailPosition", nailPosition)
            .toString();
    }

    /**
     * Mutable collector for build(). Lists default to empty, config to EffectConfig.DEFAULT, and
     * the GUIDs stay null until set.
     */
    static final class Builder {
        private final PerfectEffect effect;

        private List<Integer> intensities = Collections.emptyList();
        private List<YMKPrimitiveData.MakeupColor> colors = Collections.emptyList();
        private NailPosition nailPosition;
        private VtoSetting.Parameter parameter;
        private CameraObject cameraObject;
        private EffectConfig config = EffectConfig.DEFAULT;

        private String skuSetGuid;
        private String productGuid;
        private String skuGuid;
        private String subItemGuid;
        private String funStickerGuid;
        private String wearingStyleGuid;
        private String subSubItemGuid;

        private Builder(PerfectEffect effect) {
            // A null effect throws at once instead of failing later in the constructor's mode
            // checks.
            this.effect = Objects.requireNonNull(effect);
        }

        final Builder setConfig(EffectConfig config) {
            // Passing null restores the default instead of storing null.
            this.config = (config == null) ? EffectConfig.DEFAULT : config;
            return this;
        }

        final Builder setNailPosition(NailPosition nailPosition) {
            this.nailPosition = nailPosition;
            return this;
        }

        final Builder setParameter(VtoSetting.Parameter parameter) {
            this.parameter = parameter;
            return this;
        }

        final Builder setCameraObject(CameraObject cameraObject) {
            this.cameraObject = cameraObject;
            return this;
        }

        final Builder setSkuSetGuid(final String skuSetGuid) {
            this.skuSetGuid = blankIfNotApplicable(skuSetGuid);
            return this;
        }

        final Builder setIntensities(List<Integer> intensities) {
            this.intensities = MoreCollections.nullToEmpty(intensities);
            return this;
        }

        final EffectId build() {
            // skuSetGuid and productGuid exclude each other. Because setters blank INVALID_ID, an
            // id copied with one of them set and the other INVALID_ID still passes.
            if (!TextUtils.isEmpty(skuSetGuid) && !TextUtils.isEmpty(productGuid)) {
                throw new IllegalStateException("Only can setup one of skuSetGuid and skuGuid, both of them are not empty!");
            }
            // Example: two intensities with one color throws; two lists that are both empty pass.
            if (intensities.size() != colors.size()) {
                throw new IllegalStateException("Size of intensity and color list is not the same!");
            }


            return new EffectId(this);
        }

        final Builder setProductGuid(final String productGuid) {
            this.productGuid = blankIfNotApplicable(productGuid);
            return this;
        }

        final Builder setColors(List<YMKPrimitiveData.MakeupColor> colors) {
            this.colors = MoreCollections.nullToEmpty(colors);
            return this;
        }

        final Builder setSkuGuid(final String skuGuid) {
            this.skuGuid = blankIfNotApplicable(skuGuid);
            return this;
        }

        final Builder setSubItemGuid(final String subItemGuid) {
            this.subItemGuid = blankIfNotApplicable(subItemGuid);
            return this;
        }

        final Builder setSubSubItemGuid(final String subSubItemGuid) {
            this.subSubItemGuid = blankIfNotApplicable(subSubItemGuid);
            return this;
        }

        final Builder setFunStickerGuid(final String funStickerGuid) {
            this.funStickerGuid = blankIfNotApplicable(funStickerGuid);
            return this;
        }

        final Builder setWearingStyleGuid(final String wearingStyleGuid) {
            this.wearingStyleGuid = blankIfNotApplicable(wearingStyleGuid);
            return this;
        }
    }
}
