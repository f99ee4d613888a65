package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import com.renvivel.thirdparty.com.google.common.cache.CacheBuilder;
import com.renvivel.thirdparty.com.google.common.cache.CacheLoader;
import com.renvivel.thirdparty.com.google.common.cache.LoadingCache;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ApplyEffectCtrl {

    private static final Set<BeautyMode> supportedBeautyModes;

    final Object lock = new Object();
    // Same monitor as lock
    final Object sharedLock = lock;

    final int faceCount;
    private final String defaultOccluderPath;
    private final String resourcePath;
    private final Set<BeautyMode> enabledModes;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
    private final Predicate<YMKPrimitiveData.Effect> effectFilter;

    final class ConcealerConfiguration extends FeatureConfiguration {
        ConcealerConfiguration(final ConfigurationBuilder builder)
        {
            super(ApplyEffectCtrl.this, BeautyMode.CONCEALER, builder, CLMakeupLiveFilter.MakeupLiveFeatures.CONCEALER);
        }

        /**
         * Concealer sends nothing here. Its colors go through the pending action queued in
         * prepare.
         */
        @Override
        public final void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
        {

        }

        @Override
        public final void prepare(final ConfigurationBuilder builder, final int faceId)
        {
            applySetting(builder, faceId);
            tracer = newPerformanceCounter("----- CONCEALER prepare spend time:: ").startTracing();
            // The timer wraps only the addPendingAction call.
            addPendingAction(() -> putMakeupColors(builder, faceId));
            tracer.stopTracing();
        }
    }

    public interface Configuration
    {
        void configure();
        YMKPrimitiveData.Look getLook();
        boolean isValid();
    }

    public static final class Setting
    {

        public String patternId;

        public String paletteId;

        public List<YMKPrimitiveData.MakeupColor> colors;

        public List<String> patternIds;

        /**
         * -1 marks the value as not set. sizeIntensity defaults to 0 instead.
         */
        public float lookVersion = -1.0F;

        public int hiddenIntensity = -1;

        public int sizeIntensity = 0;

        public String skuGuid;

        public String skuItemGuid;

        public String skuSetId;

        public Object payload;

        /**
         * SKU fields and payload are not included in the output.
         */
        @Override
        public final String toString()
        {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Setting [patternId='");
            stringBuilder.append(patternId).append("', paletteId='");
            stringBuilder.append(paletteId).append("', colors=");
            stringBuilder.append(colors).append(", lookVersion=");
            stringBuilder.append(lookVersion).append(", hiddenIntensity=");
            stringBuilder.append(hiddenIntensity).append(", sizeIntensity=");
            stringBuilder.append(sizeIntensity).append("]");
            return stringBuilder.toString();
        }
    }

    private final class TeethWhitenConfiguration extends FeatureConfiguration
    {
        private int whitenLevel;

        TeethWhitenConfiguration(final ConfigurationBuilder builder)
        {
            super(ApplyEffectCtrl.this, BeautyMode.TEETH_WHITENER,builder, CLMakeupLiveFilter.MakeupLiveFeatures.TEETH_WHITEN);
        }

        @Override
        final void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
        {
            makeupFilter.setTeethWhitenAlpha((float) whitenLevel,-1);
        }

        @Override
        final void prepare(final ConfigurationBuilder builder, final int faceId)
        {
            // Teeth whitening always reads the first face's setting
            final Integer intensityLevel=(Integer)builder.getSetting(0).payload;
            // Same range rule as skin smoothing: 0, negatives and values over 100 all turn
            // whitening off.
            if(intensityLevel!=null && intensityLevel>0 && intensityLevel<=100)
                this.whitenLevel = intensityLevel;
            else
                this.whitenLevel=0;
        }
    }

    public static final class ConfigurationBuilder
    {
        private final BeautyMode mode;

        private final SkuIdGetter skuIdGetter;

        private final PayloadCreator payloadCreator;

        private final List<YMKPrimitiveData.Look> looks;

        private final ApplyEffectCtrl owner;

        private final int slot;

        private final boolean keepBackground;

        boolean backgroundDisabled;

        /**
         * Mode-based builder: slot 0, and no payload creator or SKU id getter.
         */
        public ConfigurationBuilder(final ApplyEffectCtrl owner, final BeautyMode mode,final boolean keepBackground)
        {
            this.owner = Objects.requireNonNull(owner);
            this.looks = null;
            this.mode = Objects.requireNonNull(mode);
            this.keepBackground = keepBackground;
            this.slot=0;
            this.payloadCreator = null;
            this.skuIdGetter = null;
        }

        public ConfigurationBuilder(final ApplyEffectCtrl owner, final BeautyMode mode)
        {
            this(owner,mode,true);
        }

        /**
         * Look-based builder: mode stays null, so build returns a LookConfiguration and
         * validateSetting cannot be used.
         */
        public ConfigurationBuilder(final ApplyEffectCtrl owner, final List<YMKPrimitiveData.Look> looks,
                                    final int slot, final PayloadCreator payloadCreator,
                                    final SkuIdGetter skuIdGetter)
        {
            this.owner = Objects.requireNonNull(owner);
            this.looks = Objects.requireNonNull(looks);
            this.mode = null;
            // For look-based builders keepBackground depends on the looks. For mode-based builders
            // it defaults to true.
            this.keepBackground = ApplyEffectCtrl.hasBackgroundLook(looks);
            this.slot=slot;
            this.payloadCreator = payloadCreator;
            this.skuIdGetter = skuIdGetter;
        }

        private Configuration createConfigurationFor(final BeautyMode effect)
        {
            // A null mode maps to UNDEFINED, which falls to the default branch and throws
            // IllegalArgumentException.
            switch (effect != null ? effect : BeautyMode.UNDEFINED)
            {
                case EYE_SHADOW:
                    return owner.new EyeShadowConfiguration(this);
                case EYE_LINES:
                    return owner.new EyeLinerConfiguration(this);
                case EYE_LASHES:
                    return owner.new EyeLashesConfiguration(this);
                case LIP_STICK:
                    return owner.new LipStickConfiguration(this);
                case BLUSH:
                    return owner.new BlushConfiguration(this);
                case EYE_CONTACT:
                    return owner.new EyeContactConfiguration(this);
                case SKIN_TONER:
                    return owner.new FoundationConfiguration(this);
                case EYE_BROW:
                    return owner.new EyebrowConfiguration(this);
                case FACE_ART:
                    return owner.new FaceArtConfiguration(this);
                case FACE_ART_LAYER_2:
                    return owner.new FaceArtLayer2Configuration(this);
                case FACE_CONTOUR:
                    return owner.new FaceContourConfiguration(this);
                case LIP_LINER:
                    return owner.new LipLinerConfiguration(this);
                case BRONZER:
                    return owner.new BronzerConfiguration(this);
                case CONCEALER:
                    return owner.new ConcealerConfiguration(this);
                case BACKGROUND:
                    return owner.new BackgroundConfiguration(this);
                case HAIR_DYE:
                    return owner.new HairDyeConfiguration(this);
                case REAL_3D_EYEWEAR:
                    return owner.new Real3DEyewearConfiguration(this);
                case EARRINGS:
                    return owner.new EarringsConfiguration(this);
                case TEETH_WHITENER:
                    return owner.new TeethWhitenConfiguration(this);
                case FACE_RESHAPE:
                case FACE_RESHAPE_LEFT:
                case FACE_RESHAPE_RIGHT:
                case CHIN_RESHAPE:
                case CHIN_RESHAPE_LEFT:
                case CHIN_RESHAPE_RIGHT:
                case CHIN_LENGTH:
                case FACE_WIDTH:
                case FACE_CHEEKBONE:
                case FACE_JAW:
                case NOSE_SIZE:
                case NOSE_LENGTH:
                case NOSE_BRIDGE:
                case NOSE_TIP:
                case NOSE_WING:
                case NOSE_WIDTH:
                case EYE_SIZE:
                case EYE_SIZE_LEFT:
                case EYE_SIZE_RIGHT:
                case EYE_WIDTH:
                case EYE_HEIGHT:
                case EYE_DISTANCE:
                case EYE_SLANT:
                case LIP_SIZE:
                case LIP_WIDTH:
                case LIP_HEIGHT:
                case LIP_HEIGHT_UPPER:
                case LIP_HEIGHT_LOWER:
                case LIP_PEAK:
                    // All reshape modes share one class. The actual mode is passed so it can tell
                    // them apart.
                    return owner.new ReshapeConfiguration(effect,this);
                case NECKLACE:
                    return owner.new NecklaceConfiguration(this);
                case CUBE_EYEWEAR:
                    return owner.new CubeEyewearConfiguration(this);
                case SKIN_SMOOTHER:
                    return owner.new SkinSmoothConfiguration(this);
                default:
                    throw new IllegalArgumentException("UnsupportedEffect=" + effect);
            }
        }

        /**
         * Only payloads implementing PayloadValidator are checked. Any other payload, including
         * null, passes silently.
         */
        private void validatePayload(final int faceId)
        {
            final Object payload = getSetting(faceId).payload;
            if (payload instanceof PayloadValidator) ((PayloadValidator) payload).validate();
        }

        final Configuration createConfiguration()
        {

            return createConfigurationFor(mode != null ? mode : BeautyMode.UNDEFINED);
        }

        /**
         * Throws NullPointerException for look-based builders, whose mode is null.
         */
        final void validateSetting(final int faceId)
        {
            Objects.requireNonNull(mode, "beautyMode == null");

            // Face contour checks only its payload. The pattern, palette and color checks below do
            // not apply to it.
            if(mode==BeautyMode.FACE_CONTOUR)
            {
                validatePayload(faceId);
                return;
            }
            Objects.requireNonNull(mode, "beautyMode == null");
            Objects.requireNonNull(getSetting(faceId).patternId, "patternId == null");
            Objects.requireNonNull(getSetting(faceId).paletteId, "paletteId == null");
            Objects.requireNonNull(getSetting(faceId).colors, "colors == null");
            // Eye shadow needs both the common fields and a valid payload.
            if (mode == BeautyMode.EYE_SHADOW)
            {
                validatePayload(faceId);
            }
        }

        // Creates an empty setting per face on first access
        private final LoadingCache<Integer, Setting> settingCache = CacheBuilder.newBuilder()
                .build(new CacheLoader<Integer, Setting>()
                {
                    @Override
                    public Setting load(final Integer index)
                    {
                        return new Setting();
                    }
                });

        /**
         * A look-based builder skips the mode and license checks and never runs doPrepare.
         */
        public final Configuration build()
        {
            if (looks != null) return owner.new LookConfiguration(this);
            Objects.requireNonNull(mode);
            // The first check is against the modes this controller was built with. The second is
            // the license check. Each throws UnsupportedOperationException with a different
            // message.
            if (!owner.enabledModes.contains(mode))
            {
                throw new UnsupportedOperationException("Unsupported effect " + mode);
            }
            if (!owner.isModeEnabled(mode))
            {
                throw new UnsupportedOperationException("Unsupported effect " + mode + " since the license doesn't enable the feature");
            }
            final Configuration configuration = createConfiguration();
            // Only FeatureConfiguration instances are prepared here. Other configuration types are
            // returned as created.
            if (configuration instanceof FeatureConfiguration)
            {
                ((FeatureConfiguration) configuration).doPrepare(this);
            }
            return configuration;
        }

        public final ConfigurationBuilder colors(int faceId, final Collection<YMKPrimitiveData.MakeupColor> colors)
        {
            // The copy detaches the stored list from the caller's collection. ImmutableList.copyOf
            // throws NullPointerException on a null element. A null collection stores null, which
            // validateSetting rejects.
            final List<YMKPrimitiveData.MakeupColor> immutableColors = (colors == null) ? null : ImmutableList.copyOf(colors);
            getSetting(faceId).colors = immutableColors;
            return this;
        }

        /**
         * One ImmutableList is built per face. With faceCount 0 nothing is set.
         */
        public final ConfigurationBuilder colors(final Collection<YMKPrimitiveData.MakeupColor> colors)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                colors(ii, colors);
            }
            return this;
        }

        public final ConfigurationBuilder disableBackground()
        {
            backgroundDisabled = true;
            return this;
        }

        public final Setting getSetting(int faceId)
        {
            return settingCache.getUnchecked(faceId);
        }

        @Deprecated
        public final ConfigurationBuilder hiddenIntensity(int hiddenIntensity)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                hiddenIntensity(ii, hiddenIntensity);
            }
            return this;
        }

        @Deprecated
        public final ConfigurationBuilder hiddenIntensity(int faceId, int hiddenIntensity)
        {
            getSetting(faceId).hiddenIntensity = hiddenIntensity;
            return this;
        }

        @Deprecated
        public final ConfigurationBuilder lookVersion(float lookVersion)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                lookVersion(ii, lookVersion);
            }
            return this;
        }

        @Deprecated
        public final ConfigurationBuilder lookVersion(int faceId, float lookVersion)
        {
            getSetting(faceId).lookVersion = lookVersion;
            return this;
        }

        public final ConfigurationBuilder paletteId(int faceId, final String paletteId)
        {
            getSetting(faceId).paletteId = paletteId;
            return this;
        }

        public final ConfigurationBuilder paletteId(final String paletteId)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                paletteId(ii, paletteId);
            }
            return this;
        }

        public final ConfigurationBuilder patternId(int faceId, final String patternId)
        {
            getSetting(faceId).patternId = patternId;
            return this;
        }

        public final ConfigurationBuilder patternId(final String patternId)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                patternId(ii, patternId);
            }
            return this;
        }

        /**
         * The list is stored as given, so later changes by the caller show through.
         */
        public final ConfigurationBuilder patternIds(int faceId, final List<String> patternIds)
        {
            getSetting(faceId).patternIds = patternIds;
            return this;
        }

        /**
         * Every face shares the same list instance.
         */
        public final ConfigurationBuilder patternIds(final List<String> patternIds)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                patternIds(ii, patternIds);
            }
            return this;
        }

        public final ConfigurationBuilder payload(int faceId, final Object payload)
        {
            getSetting(faceId).payload = payload;
            return this;
        }

        /**
         * Every face receives the same payload instance, so changing it affects all faces.
         */
        public final ConfigurationBuilder payload(final Object payload)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                payload(ii, payload);
            }
            return this;
        }

        @Deprecated
        public final ConfigurationBuilder sizeIntensity(int sizeIntensity)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                sizeIntensity(ii, sizeIntensity);
            }
            return this;
        }

        @Deprecated
        public final ConfigurationBuilder sizeIntensity(int faceId, int sizeIntensity)
        {
            getSetting(faceId).sizeIntensity = sizeIntensity;
            return this;
        }

        public final ConfigurationBuilder skuGuid(int faceId, final String skuGuid)
        {
            getSetting(faceId).skuGuid = skuGuid;
            return this;
        }

        public final ConfigurationBuilder skuGuid(final String skuGuid)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                skuGuid(ii, skuGuid);
            }
            return this;
        }

        public final ConfigurationBuilder skuItemGuid(int faceId, final String skuItemGuid)
        {
            getSetting(faceId).skuItemGuid = skuItemGuid;
            return this;
        }

        public final ConfigurationBuilder skuItemGuid(final String skuItemGuid)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                skuItemGuid(ii, skuItemGuid);
            }
            return this;
        }

        public final ConfigurationBuilder skuSetId(int faceId, final String skuSetId)
        {
            getSetting(faceId).skuSetId = skuSetId;
            return this;
        }

        public final ConfigurationBuilder skuSetId(final String skuSetId)
        {
            for (int ii = 0; ii < owner.faceCount; ii++)
            {
                skuSetId(ii, skuSetId);
            }
            return this;
        }
    }

    @FunctionalInterface
    public interface SkuIdGetter
    {

        final class Ids
        {

            final String skuGuid;

            final String skuItemGuid;

            final String subPaletteGuid;

            final ItemSubType itemSubType;

            /**
             * All four ids are required. A null for any of them throws NullPointerException with
             * its name.
             */
            public Ids(final String skuGuid, final String skuItemGuid, final String subPaletteGuid,
                       final ItemSubType itemSubType)
            {
                this.skuGuid = Objects.requireNonNull(skuGuid, "skuGuid can't be null");
                this.skuItemGuid = Objects.requireNonNull(skuItemGuid, "skuItemGuid can't be null");
                this.subPaletteGuid = Objects.requireNonNull(subPaletteGuid, "subPaletteGuid can't be null");
                this.itemSubType = Objects.requireNonNull(itemSubType, "itemSubType can't be null");
            }


            public final String getSkuGuid()
            {
                return skuGuid;
            }

            public final String getSkuItemGuid()
            {
                return skuItemGuid;
            }

        }

        Ids getSkuIds(YMKPrimitiveData.Effect effect);
    }

    @FunctionalInterface
    public interface PayloadCreator
    {
        Object getPayload(PayloadCreatorParameters p);
    }

    private final class SkinSmoothConfiguration extends FeatureConfiguration
    {
        private int smoothLevel;

        SkinSmoothConfiguration(final ConfigurationBuilder builder)
        {
            super(ApplyEffectCtrl.this, BeautyMode.SKIN_SMOOTHER,builder);
        }

        /**
         * When the controller is ready, the change runs on the AsyncTask pool and may finish after
         * this returns. Otherwise it runs on the calling thread.
         */
        private void applySmoothing(final boolean enable, final int slot)
        {
            if (liveMakeupCtrl.isReady())
            {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> liveMakeupCtrl.setFilterEnabled(enable, slot));
            }
            else
            {
                liveMakeupCtrl.setFilterEnabled(enable, slot);
            }
        }

        @Override
        final void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
        {
            liveMakeupCtrl.setSkinSmoothIntensity(smoothLevel);
            // Face ids are used directly as slot numbers. With no faces, slots 0, 1 and 2 are all
            // switched off.
            if (faceIds.isEmpty())
            {
                // No faces: turn smoothing off on all three slots
                for (int ii = 0; ii < 3; ii++)
                {
                    applySmoothing(false, ii);
                }
            }
            else
            {
                for (final int faceId : faceIds)
                {
                    applySmoothing(true, faceId);
                }
            }
        }

        /**
         * Skin smoothing always reports itself valid, whatever the payload.
         */
        @Override
        public final boolean isValid()
        {
            return true;
        }

        @Override
        final void prepare(final ConfigurationBuilder builder, final int faceId)
        {
            // Each call overwrites smoothLevel, so one level is kept for all faces. A payload that
            // is not an Integer throws ClassCastException.
            final Integer intensityLevel = (Integer) builder.getSetting(faceId).payload;
            // Values outside 1..100 become 0, not clamped to the range. For example, 150 gives 0
            // and 100 stays 100.
            smoothLevel = ((intensityLevel != null && intensityLevel > 0 && intensityLevel <= 100) ? intensityLevel : 0);
        }
    }

    private class LipLinerConfiguration extends FeatureConfiguration
    {
        private int color;
        private int intensity;
        private int lineParam1;
        private int lineParam2;
        private int lineParam3;
        private int lineParam4;
        private int lineParam5;
        private int lipType;

        LipLinerConfiguration(final ConfigurationBuilder builder)
        {
            super(ApplyEffectCtrl.this, BeautyMode.LIP_LINER, builder,CLMakeupLiveFilter.MakeupLiveFeatures.LIPLINER);
        }

        @Override
        void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
        {
            tracer = newPerformanceCounter("----- LIP LINER configure spend time:: ").startTracing();
            // The write lock is held for the whole loop, so all faces get the same liner settings
            // before any reader sees them. finally releases it even if a call throws.
            ApplyEffectCtrl.VENUS_WRITE_LOCK.lock();
            try
            {
                for (int faceId : faceIds)
                {
                    venus.SetLipliner(lipType, color, intensity, lineParam1, lineParam2,
                            lineParam3, lineParam4, lineParam5, faceId);
                }
            }
            finally
            {
                ApplyEffectCtrl.VENUS_WRITE_LOCK.unlock();
            }
            tracer.stopTracing();
        }

        @Override
        void prepare(final ConfigurationBuilder builder, final int faceId) throws Exception
        {
            applySetting(builder, faceId);
            final Object payload = builder.getSetting(faceId).payload;
            // A null payload also fails this check, because instanceof is false for null.
            if (!(payload instanceof LipLinerPayload))
            {
                throw new IllegalArgumentException("Lip liner's payload is not valid!");
            }
            final LipLinerPayload linerPayload = (LipLinerPayload) payload;
            tracer = newPerformanceCounter("----- LIP LINER prepare spend time:: ").startTracing();
            this.lipType = linerPayload.type.swigValue();
            // Only the first color is used. An empty list throws IndexOutOfBoundsException and a
            // null list throws NullPointerException.
            final YMKPrimitiveData.MakeupColor color = builder.getSetting(faceId).colors.get(0);
            this.color = color.getColor();
            this.intensity = color.getIntensity();
            // The five payload values map in order to lineParam1..lineParam5, and configure passes
            // them to SetLipliner in that order.
            this.lineParam1 = linerPayload.thickness;
            this.lineParam2 = linerPayload.smoothness;
            this.lineParam3 = linerPayload.widthEnlarge;
            this.lineParam4 = linerPayload.upperEnlarge;
            this.lineParam5 = linerPayload.lowerEnlarge;
            addPendingAction(() -> putMakeupColors(builder, faceId));
            tracer.stopTracing();
        }
    }

    private class FaceContourConfiguration extends FeatureConfiguration
    {
        private int globalIntensity;
        private int highlightColor;
        private int highlightIntensity;
        private int shimmerIntensity;
        private int shimmerDensity;
        private int shimmerGranularity;
        private int glowIntensity;
        private Bitmap highlightBitmap;
        private Bitmap highlightModelBitmap;
        private Bitmap shadowBitmap;
        private Point highlightRoi;
        private int contourColor;
        private int contourIntensity;
        private Bitmap contourModelBitmap;
        private Point contourRoi;


        FaceContourConfiguration(final ConfigurationBuilder builder)
        {
            super(ApplyEffectCtrl.this, BeautyMode.FACE_CONTOUR, builder, CLMakeupLiveFilter.MakeupLiveFeatures.FACE_CONTOUR);
        }

        @Override
        void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
        {
            // configure dereferences highlightRoi and contourRoi, so prepare must have run first.
            Objects.requireNonNull(makeupFilter);
            tracer = newPerformanceCounter("----- FACE CONTOUR configure spend time:: ").startTracing();
            makeupFilter.SetFaceContourModel(globalIntensity,
                    highlightColor,highlightIntensity,highlightRoi.x,highlightRoi.y,shimmerIntensity,highlightBitmap,
                    glowIntensity,shadowBitmap,highlightModelBitmap,contourColor,contourIntensity,contourRoi.x,
                    contourRoi.y,contourModelBitmap);
            tracer.stopTracing();
        }

        @Override
        void prepare(final ConfigurationBuilder builder, final int faceId) throws Exception
        {
            applySetting(builder, faceId);
            tracer = newPerformanceCounter("----- FACE CONTOUR prepare spend time:: ").startTracing();
            // This cast fails with ClassCastException unless the payload is a FaceContourPayload.
            // A null payload fails on the next line.
            final FaceContourPayload payload=(FaceContourPayload)builder.getSetting(faceId).payload;
            final FaceContourPayload.Setting highlightSetting=payload.getHighlightSetting();
            final FaceContourPayload.Setting contourSetting=payload.getContourSetting();
            // The serial number is bumped inside the same pending action, after the colors are
            // stored.
            addPendingAction(() -> {
                putMakeupColors(builder, faceId);
                payload.updateSerialNumber();
            });

            globalIntensity=payload.getGlobalIntensity();
            highlightColor =FaceContourModel.getColor(highlightSetting);
            highlightIntensity=FaceContourModel.getIntensity(highlightSetting);
            // With no highlight intensity, shimmer is forced to 0 even if the setting carries a
            // shimmer value.
            shimmerIntensity=(highlightIntensity>0 ? FaceContourModel.getShimmerIntensity(highlightSetting) : 0);
            shimmerDensity=FaceContourModel.getShimmerDensity(highlightSetting);
            shimmerGranularity=FaceContourModel.getShimmerGranularity(highlightSetting);
            glowIntensity=FaceContourModel.getGlowIntensity(highlightSetting);
            highlightModelBitmap= FaceContourModel.getFaceContourModelImage(settingCtrl, highlightSetting);
            highlightRoi=FaceContourModel.getFaceContourRoi(settingCtrl, highlightSetting);
            contourColor=FaceContourModel.getColor(contourSetting);
            contourIntensity=FaceContourModel.getIntensity(contourSetting);
            contourModelBitmap=FaceContourModel.getFaceContourModelImage(settingCtrl, contourSetting);
            contourRoi=FaceContourModel.getFaceContourRoi(settingCtrl, contourSetting);
            // Both profiles must be built here, before contourModelBitmap and contourRoi are
            // overwritten below with values derived from the shimmer profile.
            FaceContourProfile highlightProfile = FaceContourModel.getFaceContourProfile(highlightModelBitmap, highlightRoi);
            FaceContourProfile contourProfile = FaceContourModel.getFaceContourProfile(contourModelBitmap, contourRoi);
            FaceContourProfile highlightBaseProfile,highlightShimmerProfile,contourShadowProfile;
            highlightBaseProfile = new FaceContourProfile();
            highlightShimmerProfile= new FaceContourProfile();
            contourShadowProfile = new FaceContourProfile();
            // InitializeFaceContour fills the three empty output profiles. It runs under the
            // shared read lock, so it can overlap other readers but not a writer such as
            // SetLipliner.
            ApplyEffectCtrl.VENUS_READ_LOCK.lock();
            try{
                venus.InitializeFaceContour(highlightProfile, contourProfile, highlightBaseProfile,
                        highlightShimmerProfile, contourShadowProfile, shimmerIntensity, shimmerDensity,
                        shimmerGranularity, glowIntensity);
            }finally{
                ApplyEffectCtrl.VENUS_READ_LOCK.unlock();
            }
            ByteBuffer buffer;
            if(highlightBaseProfile.m_data!=null){
                buffer = ByteBuffer.wrap(highlightBaseProfile.m_data);
                // ARGB_8888 takes four bytes per pixel, so m_data must hold at least
                // width*height*4 bytes (a 100x50 profile needs 20000 bytes).
                highlightBitmap = Bitmap.createBitmap(highlightBaseProfile.m_width, highlightBaseProfile.m_height, Bitmap.Config.ARGB_8888);
                highlightBitmap.copyPixelsFromBuffer(buffer);
            }else {
                highlightBitmap=null;
            }
            buffer = ByteBuffer.wrap(highlightShimmerProfile.m_data);
            // contourModelBitmap is replaced by the shimmer mask, so configure passes the shimmer
            // mask, not the model image loaded above.
            contourModelBitmap = Bitmap.createBitmap(highlightShimmerProfile.m_width, highlightShimmerProfile.m_height, Bitmap.Config.ALPHA_8);
            contourModelBitmap.copyPixelsFromBuffer(buffer);
            if(contourShadowProfile.m_data!=null){
                buffer = ByteBuffer.wrap(contourShadowProfile.m_data);
                // ALPHA_8 stores one byte per pixel, so using the stride as the width makes each
                // bitmap row as long as a padded row in m_data. copyPixelsFromBuffer throws if the
                // buffer holds fewer bytes than the bitmap needs.
                shadowBitmap = Bitmap.createBitmap(contourShadowProfile.m_stride, contourShadowProfile.m_height, Bitmap.Config.ALPHA_8);
                shadowBitmap.copyPixelsFromBuffer(buffer);
            }else {
                shadowBitmap=  null;
            }
            // contourRoi is changed in place to the shimmer profile's ROI start. configure sends
            // these coordinates, not the ROI read from the setting.
            contourRoi.x=highlightShimmerProfile.m_roi_start.x;
            contourRoi.y=highlightShimmerProfile.m_roi_start.y;
            tracer.stopTracing();

        }

    }

    private final class FaceArtLayer2Configuration extends FaceArtBaseConfiguration
    {
        FaceArtLayer2Configuration(final ConfigurationBuilder builder)
        {
            super(builder, BeautyMode.FACE_ART_LAYER_2, CLMakeupLiveFilter.MakeupLiveFeatures.FACEART_LAYER2);
        }
        @Override
        final void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
        {
            Objects.requireNonNull(makeupFilter);
            tracer = newPerformanceCounter("----- FACE_ART_LAYER_2 configure spend time:: ").startTracing();
            // Layer 2 uses applyFaceArtTemplate. The base layer uses applyBaseFaceArtTemplate.
            makeupFilter.applyFaceArtTemplate(faceArtTemplate);
            tracer.stopTracing();
        }
    }

    private final class FaceArtConfiguration extends FaceArtBaseConfiguration
    {
        FaceArtConfiguration(final ConfigurationBuilder builder)
        {
            super(builder, BeautyMode.FACE_ART, CLMakeupLiveFilter.MakeupLiveFeatures.FACEART);
        }

        @Override
        final void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
        {
            Objects.requireNonNull(makeupFilter);
            tracer = newPerformanceCounter("----- FACE_ART configure spend time:: ").startTracing();
            makeupFilter.applyBaseFaceArtTemplate(faceArtTemplate);
            tracer.stopTracing();
        }


    }
}
