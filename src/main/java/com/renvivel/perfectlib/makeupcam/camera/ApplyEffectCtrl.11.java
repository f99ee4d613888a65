package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.jniproxy.VN_BlushType;
import com.renvivel.perfectlib.jniproxy.VN_Lipliner_Type;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Range;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The nested Configuration types are composed by LookConfiguration, which wraps a list of child
 * configurations. PayloadCreatorParameters and its Builder carry the per-effect values, with
 * defaults applied in the Builder.
 */
public final class ApplyEffectCtrl {
    static final Set<BeautyMode> BEAUTY_MODES;
    private static final ReentrantReadWriteLock READ_WRITE_LOCK;
    private static final Range<Float> VALUE_RANGE;
    final Object syncObject = new Object();
    // Shares the same monitor as syncObject.
    final Object lockObject = syncObject;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
    final int index;
    private final Predicate<YMKPrimitiveData.Effect> effectFilter;
    private final CLMakeupLiveFilter makeupLiveFilter;
    private final NecklaceFilter necklaceFilter;
    private final AccessoryCamWrapper accessoryCamWrapper;
    private final BaseVenus venus;
    private final LiveSettingCtrl settingCtrl;
    private final String effectGuid;
    private final String lookGuid;
    private final String skuGuid;
    private final String paletteGuid;
    private boolean enabled;
    private boolean paused;
    private boolean released;
    private boolean initialized;
    private boolean dirty;
    private boolean applied;
    private boolean pending;

    /**
     * A configuration for one look: it records the look's source type and ID on the owner's
     * LiveSettingCtrl, then runs its child configurations.
     */
    private final class LookConfiguration extends ListConfiguration {

        private final YMKPrimitiveData.Look look;
        private final LiveSettingCtrl settings;

        LookConfiguration(ConfigurationBuilder builder) {
            // The children come from the same builder as the look.
            super(collectConfigurations(builder));
            // Only the first entry of builder.looks is used. A null list throws
            // NullPointerException, and an empty list throws IndexOutOfBoundsException from
            // get(0), so a LookConfiguration cannot exist without at least one look.
            look = Objects.requireNonNull(builder.looks).get(0);
            // Settings are written to the builder owner's LiveSettingCtrl, not to the enclosing
            // instance of this inner class.
            settings = builder.owner.settingCtrl;
        }

        @Override
        public final void configure() {
            // The source type and look ID are set before the children run, so every child
            // configures against this look's values. Moving super.configure() above these two
            // lines would reverse that.
            settings.setSourceType(look.getSourceType());
            settings.setLookID(look.getId());

            super.configure();
        }

        @Override
        public final YMKPrimitiveData.Look getLook() {
            return look;
        }

        @Override
        public final boolean isValid() {
            // Any single invalid child makes the whole look invalid, and the check stops at the
            // first one.
            for (final Configuration configuration : configurations) {
                if (!configuration.isValid()) {
                    return false;
                }
            }
            // The loop passes vacuously for an empty list, so emptiness is rejected separately: a
            // look with no child configurations is never valid.
            return !configurations.isEmpty();
        }
    }

    /**
     * A configuration step that can be checked with isValid before configure is run. getLook
     * reports the look it belongs to.
     */
    public interface Configuration {
        void configure();

        boolean isValid();

        YMKPrimitiveData.Look getLook();
    }

    /**
     * Runs a fixed list of child configurations. Subclasses decide what validity means for the
     * group.
     */
    private abstract static class ListConfiguration implements Configuration {
        final List<Configuration> configurations;

        ListConfiguration(Collection<Configuration> configurations) {
            // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collection
            // are not seen here. It throws NullPointerException on a null collection or on a null
            // element, so every child is non-null.
            this.configurations = ImmutableList.copyOf(configurations);
        }

        @Override
        public void configure() {
            // Children run strictly in list order, once each. Reordering the source collection
            // changes the order in which settings are applied.
            for (Configuration c : configurations) {
                c.configure();
            }
        }
    }

    /**
     * Immutable holder of everything a payload creator reads. It can only be built through
     * Builder. To get a modified copy, pass an instance to Builder(PayloadCreatorParameters) and
     * change fields there.
     */
    public static class PayloadCreatorParameters {
        private final BeautyMode beautyMode;
        private final String skuSetId;
        private final String skuId;
        private final String skuItemId;
        private final String lookSpecifiedStyleGuid;
        private final String lookLipstickStyleGuid;
        private final String patternId;
        private final int innerRatio;
        private final int featherStrength;
        private final int lipstickTransitionDurationInMS;
        private final int lipstickTransitionColor;
        private final int browPositionX;
        private final int browPositionY;
        private final int browThickness;
        private final int browCurvature;
        private final int browDefinition;
        private final int browHeadLocation;
        private final int browTailLocation;
        private final FaceContourPayload.Setting highlightSetting;
        private final FaceContourPayload.Setting contourSetting;
        private final String paletteId;
        private final List<String> paletteIds;
        private final List<Integer> colorIntensities;
        private final List<Integer> shineIntensities;
        private final int coverageLevel;
        private final int colorUnderEyeIntensity;
        private final float ombreLineOffset;
        private final float ombreRange;
        private final int globalIntensity;
        private final YMKPrimitiveData.HairDyePatternType hairDyePatternType;
        private final String coloringSection;
        private final List<EyeShadowLinerPayload.Setting> eyeShadowLinerSettings;
        private final List<BlushPayload.Setting> blushSettings;
        private final VN_Lipliner_Type lipLinerType;
        private final int lipLinerThickness;
        private final int lipLinerSmoothness;
        private final int lipLinerWidthEnlarge;
        private final int lipLinerUpperEnlarge;
        private final int lipLinerLowerEnlarge;
        private final List<LipLinerPayload.Setting> lipLinerSettings;
        private final int glowIntensity;
        private final int smoothIntensity;
        private final VN_BlushType blushType;
        private final int lipBlurLevel;
        private final int lipGlossLevel;
        private final int lipFinishLevel;
        private final String backgroundGuid;
        private final List<YMKPrimitiveData.MakeupColor> colors;
        private final String shapeId;
        private final YMKPrimitiveData.Effect.Position position;

        PayloadCreatorParameters(Builder builder) {
            this.beautyMode = builder.beautyMode;
            this.skuSetId = builder.skuSetId;
            this.skuId = builder.skuId;
            this.skuItemId = builder.skuItemId;
            this.paletteId = builder.paletteId;
            this.lookSpecifiedStyleGuid = builder.lookSpecifiedStyleGuid;
            this.patternId = builder.patternId;
            this.lookLipstickStyleGuid = builder.lookLipstickStyleGuid;
            this.innerRatio = builder.innerRatio;
            this.featherStrength = builder.featherStrength;
            this.lipstickTransitionDurationInMS = builder.lipstickTransitionDurationInMS;
            this.lipstickTransitionColor = builder.lipstickTransitionColor;
            this.browPositionX = builder.browPositionX;
            this.browPositionY = builder.browPositionY;
            this.browThickness = builder.browThickness;
            this.browCurvature = builder.browCurvature;
            this.browDefinition = builder.browDefinition;
            this.browHeadLocation = builder.browHeadLocation;
            this.browTailLocation = builder.browTailLocation;
            this.highlightSetting = builder.highlightSetting;
            this.contourSetting = builder.contourSetting;
            this.globalIntensity = builder.globalIntensity;
            this.paletteIds = builder.paletteIds;
            this.colorIntensities = builder.colorIntensities;
            this.shineIntensities = builder.shineIntensities;
            this.ombreLineOffset = builder.ombreLineOffset;
            this.ombreRange = builder.ombreRange;
            this.hairDyePatternType = builder.hairDyePatternType;
            this.coloringSection = builder.coloringSection;
            this.eyeShadowLinerSettings = builder.eyeShadowLinerSettings;
            this.blushSettings = builder.blushSettings;
            this.lipLinerType = builder.lipLinerType;
            this.lipLinerThickness = builder.lipLinerThickness;
            this.lipLinerSmoothness = builder.lipLinerSmoothness;
            this.lipLinerWidthEnlarge = builder.lipLinerWidthEnlarge;
            this.lipLinerUpperEnlarge = builder.lipLinerUpperEnlarge;
            this.lipLinerLowerEnlarge = builder.lipLinerLowerEnlarge;
            this.lipLinerSettings = builder.lipLinerSettings;
            this.glowIntensity = builder.glowIntensity;
            this.smoothIntensity = builder.smoothIntensity;
            this.blushType = builder.blushType;
            this.lipBlurLevel = builder.lipBlurLevel;
            this.lipGlossLevel = builder.lipGlossLevel;
            this.lipFinishLevel = builder.lipFinishLevel;
            this.backgroundGuid = builder.backgroundGuid;
            this.coverageLevel = builder.coverageLevel;
            this.colorUnderEyeIntensity = builder.colorUnderEyeIntensity;
            this.shapeId = builder.shapeId;
            this.colors = builder.colors;
            // A null position is turned into UNDEFINED here, so getPosition never returns null
            // even when the builder's setter was not called.
            this.position = builder.position != null ? builder.position : YMKPrimitiveData.Effect.Position.UNDEFINED;
        }

        public String getBackgroundGuid() {
            return backgroundGuid;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public List<BlushPayload.Setting> getBlushSettings() {
            return blushSettings;
        }

        public int getBrowCurvature() {
            return browCurvature;
        }

        public int getBrowDefinition() {
            return browDefinition;
        }

        public int getBrowHeadLocation() {
            return browHeadLocation;
        }

        public int getBrowPositionX() {
            return browPositionX;
        }

        public int getBrowPositionY() {
            return browPositionY;
        }

        public int getBrowTailLocation() {
            return browTailLocation;
        }

        public int getBrowThickness() {
            return browThickness;
        }

        public List<Integer> getColorIntensities() {
            // Collections.unmodifiableList throws NullPointerException on a null list. The builder
            // leaves this list null until setColorIntensities is called, so the getter throws in
            // that case.
            return Collections.unmodifiableList(colorIntensities);
        }

        public int getColorUnderEyeIntensity() {
            return colorUnderEyeIntensity;
        }

        public String getColoringSection() {
            return coloringSection;
        }

        public List<YMKPrimitiveData.MakeupColor> getColors() {
            // Returned as stored. It may be null when never set, and it is the caller's own list,
            // because setColors does not copy it.
            return colors;
        }

        public FaceContourPayload.Setting getContourSetting() {
            return contourSetting;
        }

        public int getCoverageLevel() {
            return coverageLevel;
        }

        public List<EyeShadowLinerPayload.Setting> getEyeShadowLinerSettings() {
            return eyeShadowLinerSettings;
        }

        public int getFeatherStrength() {
            return featherStrength;
        }

        public int getGlobalIntensity() {
            return globalIntensity;
        }

        public int getGlowIntensity() {
            return glowIntensity;
        }

        public YMKPrimitiveData.HairDyePatternType getHairDyePatternType() {
            return hairDyePatternType;
        }

        public FaceContourPayload.Setting getHighlightSetting() {
            return highlightSetting;
        }

        public int getInnerRatio() {
            return innerRatio;
        }

        public int getLipLinerLowerEnlarge() {
            return lipLinerLowerEnlarge;
        }

        public List<LipLinerPayload.Setting> getLipLinerSettings() {
            return lipLinerSettings;
        }

        public int getLipLinerSmoothness() {
            return lipLinerSmoothness;
        }

        public int getLipLinerThickness() {
            return lipLinerThickness;
        }

        public VN_Lipliner_Type getLipLinerType() {
            return lipLinerType;
        }

        public int getLipLinerUpperEnlarge() {
            return lipLinerUpperEnlarge;
        }

        public int getLipLinerWidthEnlarge() {
            return lipLinerWidthEnlarge;
        }

        public int getLipstickTransitionColor() {
            return lipstickTransitionColor;
        }

        public int getLipstickTransitionDurationInMS() {
            return lipstickTransitionDurationInMS;
        }

        public String getLookLipstickStyleGuid() {
            return lookLipstickStyleGuid;
        }

        public String getLookSpecifiedStyleGuid() {
            return lookSpecifiedStyleGuid;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public List<String> getPaletteIds() {
            // Throws NullPointerException when setPalettes was never called, because paletteIds
            // stays null.
            return Collections.unmodifiableList(paletteIds);
        }

        public String getPatternId() {
            return patternId;
        }

        public YMKPrimitiveData.Effect.Position getPosition() {
            return position;
        }

        public String getShapeId() {
            return shapeId;
        }

        public List<Integer> getShineIntensities() {
            // Throws NullPointerException when setShineIntensities was never called.
            return Collections.unmodifiableList(shineIntensities);
        }

        public String getSkuId() {
            return skuId;
        }

        public String getSkuItemId() {
            return skuItemId;
        }

        public String getSkuSetId() {
            return skuSetId;
        }

        public int getSmoothIntensity() {
            return smoothIntensity;
        }

        public static final class Builder {
            BeautyMode beautyMode;
            String skuSetId;
            String skuId;
            String skuItemId;
            String paletteId;
            String lookSpecifiedStyleGuid;
            String patternId;
            String lookLipstickStyleGuid;
            int innerRatio;
            int featherStrength;
            int lipstickTransitionDurationInMS;
            int lipstickTransitionColor;
            int browPositionX;
            int browPositionY;
            int browThickness;
            int browCurvature;
            int browDefinition;
            int browHeadLocation;
            int browTailLocation;
            FaceContourPayload.Setting highlightSetting;
            FaceContourPayload.Setting contourSetting;
            /**
             * The default matches the fallback used by setGlobalIntensity for out-of-range input.
             */
            int globalIntensity = 50;
            List<String> paletteIds;
            List<Integer> colorIntensities;
            List<Integer> shineIntensities;
            int coverageLevel;
            int colorUnderEyeIntensity;
            float ombreLineOffset;
            float ombreRange;
            /**
             * Defaults that are not zero or null. A builder that never calls the matching setter
             * passes these values on to create().
             */
            YMKPrimitiveData.HairDyePatternType hairDyePatternType = YMKPrimitiveData.HairDyePatternType.NONE;
            String coloringSection;
            List<EyeShadowLinerPayload.Setting> eyeShadowLinerSettings;
            List<BlushPayload.Setting> blushSettings;
            VN_Lipliner_Type lipLinerType = VN_Lipliner_Type.LIPLINER_THICK;
            /**
             * These lip liner values default to -1 rather than 0. An unset field stays
             * distinguishable from an explicit 0 only as long as these defaults are kept.
             */
            int lipLinerThickness = -1;
            int lipLinerSmoothness = -1;
            int lipLinerWidthEnlarge = -1;
            int lipLinerUpperEnlarge = -1;
            int lipLinerLowerEnlarge = -1;
            List<LipLinerPayload.Setting> lipLinerSettings;
            /**
             * Glow and smooth default to -1000, not 0. Code reading them sees -1000 unless the
             * setter was called.
             */
            int glowIntensity = -1000;
            int smoothIntensity = -1000;
            VN_BlushType blushType = VN_BlushType.VN_BLUSH_MATTE;
            int lipBlurLevel = -1;
            int lipGlossLevel = -1;
            int lipFinishLevel = -1;
            String backgroundGuid;
            List<YMKPrimitiveData.MakeupColor> colors;
            String shapeId;
            YMKPrimitiveData.Effect.Position position;

            public Builder() {
            }

            /**
             * Seeds a builder from existing parameters. Lists are shared, not copied again; those
             * set through copying setters are already immutable. position arrives already
             * resolved, so it is never null here even if it was null in the original builder.
             */
            public Builder(PayloadCreatorParameters parameters) {
                this.beautyMode = parameters.beautyMode;
                this.skuSetId = parameters.skuSetId;
                this.skuId = parameters.skuId;
                this.skuItemId = parameters.skuItemId;
                this.paletteId = parameters.paletteId;
                this.lookSpecifiedStyleGuid = parameters.lookSpecifiedStyleGuid;
                this.patternId = parameters.patternId;
                this.lookLipstickStyleGuid = parameters.lookLipstickStyleGuid;
                this.innerRatio = parameters.innerRatio;
                this.featherStrength = parameters.featherStrength;
                this.lipstickTransitionDurationInMS = parameters.lipstickTransitionDurationInMS;
                this.lipstickTransitionColor = parameters.lipstickTransitionColor;
                this.browPositionX = parameters.browPositionX;
                this.browPositionY = parameters.browPositionY;
                this.browThickness = parameters.browThickness;
                this.browCurvature = parameters.browCurvature;
                this.browDefinition = parameters.browDefinition;
                this.browHeadLocation = parameters.browHeadLocation;
                this.browTailLocation = parameters.browTailLocation;
                this.highlightSetting = parameters.highlightSetting;
                this.contourSetting = parameters.contourSetting;
                this.globalIntensity = parameters.globalIntensity;
                this.paletteIds = parameters.paletteIds;
                this.colorIntensities = parameters.colorIntensities;
                this.shineIntensities = parameters.shineIntensities;
                this.ombreLineOffset = parameters.ombreLineOffset;
                this.ombreRange = parameters.ombreRange;
                this.hairDyePatternType = parameters.hairDyePatternType;
                this.eyeShadowLinerSettings = parameters.eyeShadowLinerSettings;
                this.blushSettings = parameters.blushSettings;
                this.lipLinerType = parameters.lipLinerType;
                this.lipLinerThickness = parameters.lipLinerThickness;
                this.lipLinerSmoothness = parameters.lipLinerSmoothness;
                this.lipLinerWidthEnlarge = parameters.lipLinerWidthEnlarge;
                this.lipLinerUpperEnlarge = parameters.lipLinerUpperEnlarge;
                this.lipLinerLowerEnlarge = parameters.lipLinerLowerEnlarge;
                this.lipLinerSettings = parameters.lipLinerSettings;
                this.glowIntensity = parameters.glowIntensity;
                this.smoothIntensity = parameters.smoothIntensity;
                this.backgroundGuid = parameters.backgroundGuid;
                this.coverageLevel = parameters.coverageLevel;
                this.colorUnderEyeIntensity = parameters.colorUnderEyeIntensity;
                this.position = parameters.position;
                this.colors = parameters.colors;
                this.shapeId = parameters.shapeId;
            }

            /**
             * Each call builds a new instance from the builder's current state, so one builder can
             * produce several parameter objects that differ only in what was set between calls.
             */
            public final PayloadCreatorParameters create() {
                return new PayloadCreatorParameters(this);
            }

            public final Builder setBackgroundGuid(String backgroundGuid) {
                this.backgroundGuid = backgroundGuid;
                return this;
            }

            public final Builder setBeautyMode(BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            public final Builder setBlushSettings(List<BlushPayload.Setting> settings) {
                // Snapshot copy: later edits to the caller's list are not seen. A null list or a
                // null element throws NullPointerException.
                this.blushSettings = ImmutableList.copyOf(settings);
                return this;
            }

            public final Builder setBrowCurvature(int browCurvature) {
                this.browCurvature = browCurvature;
                return this;
            }

            public final Builder setBrowDefinition(int browDefinition) {
                this.browDefinition = browDefinition;
                return this;
            }

            public final Builder setBrowHeadLocation(int browHeadLocation) {
                this.browHeadLocation = browHeadLocation;
                return this;
            }

            public final Builder setBrowPositionX(int browPositionX) {
                this.browPositionX = browPositionX;
                return this;
            }

            public final Builder setBrowPositionY(int browPositionY) {
                this.browPositionY = browPositionY;
                return this;
            }

            public final Builder setBrowTailLocation(int browTailLocation) {
                this.browTailLocation = browTailLocation;
                return this;
            }

            public final Builder setBrowThickness(int browThickness) {
                this.browThickness = browThickness;
                return this;
            }

            public final Builder setColorIntensities(List<Integer> colorIntensities) {
                // Snapshot copy, as with the other list setters. A null list or element throws
                // NullPointerException.
                this.colorIntensities = ImmutableList.copyOf(colorIntensities);
                return this;
            }

            public final Builder setColorUnderEyeIntensity(int intensity) {
                this.colorUnderEyeIntensity = intensity;
                return this;
            }

            public final Builder setColoringSection(String section) {
                this.coloringSection = section;
                return this;
            }

            public final Builder setColors(List<YMKPrimitiveData.MakeupColor> colors) {
                // Stored without copying, unlike the other list setters, so later changes to the
                // caller's list show through in the built parameters.
                this.colors = colors;
                return this;
            }

            public final Builder setContourSetting(FaceContourPayload.Setting contourSetting) {
                this.contourSetting = contourSetting;
                return this;
            }

            public final Builder setCoverageLevel(int coverageLevel) {
                this.coverageLevel = coverageLevel;
                return this;
            }

            public final Builder setEyeShadowLinerSettings(List<EyeShadowLinerPayload.Setting> settings) {
                this.eyeShadowLinerSettings = ImmutableList.copyOf(settings);
                return this;
            }

            public final Builder setFeatherStrength(int featherStrength) {
                this.featherStrength = featherStrength;
                return this;
            }

            public final Builder setGlobalIntensity(int intensity) {
                // Accepts 0 through 100 inclusive. Anything else falls back to 50 instead of being
                // clamped: 150 and -1 both become 50, while 0 and 100 are kept.
                if (intensity < 0 || intensity > 100) {
                    this.globalIntensity = 50;
                } else {
                    this.globalIntensity = intensity;
                }
                return this;
            }

            public final Builder setGlowIntensity(int glowIntensity) {
                this.glowIntensity = glowIntensity;
                return this;
            }

            public final Builder setHairDyePatternType(YMKPrimitiveData.HairDyePatternType patternType) {
                this.hairDyePatternType = patternType;
                return this;
            }

            public final Builder setHighlightSetting(FaceContourPayload.Setting highlightSetting) {
                this.highlightSetting = highlightSetting;
                return this;
            }

            public final Builder setInnerRatio(int innerRatio) {
                this.innerRatio = innerRatio;
                return this;
            }

            public final Builder setLipLinerLowerEnlarge(int lipLinerLowerEnlarge) {
                this.lipLinerLowerEnlarge = lipLinerLowerEnlarge;
                return this;
            }

            public final Builder setLipLinerSettings(List<LipLinerPayload.Setting> settings) {
                // An empty list throws IllegalArgumentException, and a null list throws
                // NullPointerException at isEmpty, so lipLinerSettings is either never set or
                // non-empty.
                Preconditions.checkArgument(!settings.isEmpty());
                this.lipLinerSettings = ImmutableList.copyOf(settings);
                return this;
            }

            public final Builder setLipLinerSmoothness(int lipLinerSmoothness) {
                this.lipLinerSmoothness = lipLinerSmoothness;
                return this;
            }

            public final Builder setLipLinerThickness(int lipLinerThickness) {
                this.lipLinerThickness = lipLinerThickness;
                return this;
            }

            public final Builder setLipLinerType(VN_Lipliner_Type lipLinerType) {
                // Null is rejected with NullPointerException, so lipLinerType keeps a non-null
                // value: its default or the last value set.
                this.lipLinerType = Objects.requireNonNull(lipLinerType);
                return this;
            }

            public final Builder setLipLinerUpperEnlarge(int lipLinerUpperEnlarge) {
                this.lipLinerUpperEnlarge = lipLinerUpperEnlarge;
                return this;
            }

            public final Builder setLipLinerWidthEnlarge(int lipLinerWidthEnlarge) {
                this.lipLinerWidthEnlarge = lipLinerWidthEnlarge;
                return this;
            }

            public final Builder setLipstickTransitionColor(int lipstickTransitionColor) {
                this.lipstickTransitionColor = lipstickTransitionColor;
                return this;
            }

            public final Builder setLipstickTransitionDurationInMS(int lipstickTransitionDurationInMS) {
                this.lipstickTransitionDurationInMS = lipstickTransitionDurationInMS;
                return this;
            }

            public final Builder setLookLipstickStyleGuid(String lookLipstickStyleGuid) {
                this.lookLipstickStyleGuid = lookLipstickStyleGuid;
                return this;
            }

            public final Builder setLookSpecifiedStyleGuid(String lookSpecifiedStyleGuid) {
                this.lookSpecifiedStyleGuid = lookSpecifiedStyleGuid;
                return this;
            }

            public final Builder setOmbreLineOffset(float ombreLineOffset) {
                this.ombreLineOffset = ombreLineOffset;
                return this;
            }

            public final Builder setOmbreRange(float ombreRange) {
                this.ombreRange = ombreRange;
                return this;
            }

            public final Builder setPaletteId(String paletteId) {
                this.paletteId = paletteId;
                return this;
            }

            public final Builder setPalettes(List<String> paletteIds) {
                // Snapshot copy, and the only setter for paletteIds. Until it is called,
                // getPaletteIds on the built object throws NullPointerException.
                this.paletteIds = ImmutableList.copyOf(paletteIds);
                return this;
            }

            public final Builder setPatternId(String patternId) {
                this.patternId = patternId;
                return this;
            }

            public final Builder setPosition(YMKPrimitiveData.Effect.Position position) {
                // Null is allowed here. The PayloadCreatorParameters constructor maps it to
                // UNDEFINED.
                this.position = position;
                return this;
            }

            public final Builder setShapeId(String shapeId) {
                this.shapeId = shapeId;
                return this;
            }

            public final Builder setShineIntensities(List<Integer> shineIntensities) {
                // Snapshot copy. Null or null elements throw NullPointerException.
                this.shineIntensities = ImmutableList.copyOf(shineIntensities);
                return this;
            }

            public final Builder setSkuId(String skuId) {
                this.skuId = skuId;
                return this;
            }

            public final Builder setSkuItemId(String skuItemId) {
                this.skuItemId = skuItemId;
                return this;
            }

            public final Builder setSkuSetId(String skuSetId) {
                this.skuSetId = skuSetId;
                return this;
            }

            public final Builder setSmoothIntensity(int smoothIntensity) {
                this.smoothIntensity = smoothIntensity;
                return this;
            }
        }
    }
}
