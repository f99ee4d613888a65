package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.debug.PerformanceCounter;
import com.renvivel.common.utility.ImageUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.jniproxy.UIShimmer;
import com.renvivel.perfectlib.jniproxy.VN_EyebrowMode;
import com.renvivel.perfectlib.jniproxy.VN_HairDyeMode;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
    This class is responsible to handle beauty effect related logic
 */
public final class ApplyEffectCtrl {

    /**
     * Static, so one lock pair covers the native engine for every instance of this class.
     */
    private static final ReentrantReadWriteLock venusLock;
    public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK;
    public static final ReentrantReadWriteLock.WriteLock VENUS_WRITE_LOCK;

    private final BaseVenus venus;

    private final Set<BeautyMode> enabledModes;
    private final int faceCount;
    private final CLMakeupLiveFilter makeupFilter;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
    private final String tag;
    private final String cacheKey;
    private final AccessoryCamWrapper accessoryCam;
    private final NecklaceFilter necklaceFilter;

    private boolean hairDyeEnabled;

    private final Object configLock = new Object();
    private final Predicate<YMKPrimitiveData.Effect> effectFilter;

    /**
     * These three are written together in EyebrowConfiguration.configure, so read them under
     * configLock to get one consistent set.
     */
    private PointF[] eyePoints; // guarded by configLock
    private String eyebrowPatternId; // guarded by configLock
    private VN_EyebrowMode eyebrowMode; // guarded by configLock


    private boolean configured;

    final Object lock = new Object();
    /**
     * Both fields name the same monitor; synchronizing on either one excludes the other.
     */
    final Object lockAlias = lock;

    static final Set<BeautyMode> supportedBeautyModes;

    public static final class Setting {
        public List<String> patternIds;
        public String patternId;
        public String paletteId;
        public List<YMKPrimitiveData.MakeupColor> colors;
        public String skuGuid;
        public String skuItemGuid;
        public String skuSetId;
        public float lookVersion = -1;
        public Object payload;
        public int hiddenIntensity = -1;
        public int sizeIntensity = 0;

        @Override
        public final String toString() {
            return "Setting [patternId='" + patternId + "', paletteId='" + paletteId + "', colors=" + colors + ", lookVersion=" + lookVersion + ", hiddenIntensity=" + hiddenIntensity + ", sizeIntensity=" + sizeIntensity + "]";
        }
    }



    private abstract class FaceArtBaseConfiguration extends FeatureConfiguration {

        CLMakeupLiveFilter.LiveFaceArtTemplate faceArtTemplate;

        FaceArtBaseConfiguration(ConfigurationBuilder builder, BeautyMode beautyMode, CLMakeupLiveFilter.MakeupLiveFeatures features) {
            super(ApplyEffectCtrl.this, beautyMode, builder, features);
        }

        private CLMakeupLiveFilter.LiveFaceArtTemplate createFaceArtTemplate(FaceArtMaskData[] masks) {
            CLMakeupLiveFilter.LiveFaceArtTemplate faceArtTemplate = new CLMakeupLiveFilter.LiveFaceArtTemplate();
            FaceArtMaskData tattooMask = new FaceArtMaskData();
            PerformanceCounter.Tracer mTracerKernelFaceArtAndTattoo = perfCounter("applyEffect FACE_ART kernel.UpdateFaceArtAndTattooTexture time:: ").startTracing();
            // Texture setup only takes the shared read lock, so several configurations can
            // initialise textures at once while a write-locked parameter change waits.
            ApplyEffectCtrl.VENUS_READ_LOCK.lock();
            try {
                venus.InitializeFaceArtTexture(masks, tattooMask);
            } finally {
                ApplyEffectCtrl.VENUS_READ_LOCK.unlock();
            }
            mTracerKernelFaceArtAndTattoo.close();

            // The native call fills tattooMask; when it leaves data null the template keeps no
            // bitmap and no texture size.
            if (tattooMask.data != null) {
                ByteBuffer buffer = ByteBuffer.wrap(tattooMask.data);
                faceArtTemplate.faceart_template = Bitmap.createBitmap(tattooMask.width, tattooMask.height, Bitmap.Config.ARGB_8888);
                // Data must hold at least width * height * 4 bytes to fill an ARGB_8888 bitmap.
                faceArtTemplate.faceart_template.copyPixelsFromBuffer(buffer);
                faceArtTemplate.texture_width = tattooMask.width;
                faceArtTemplate.texture_height = tattooMask.height;
            }

            return faceArtTemplate;
        }

        @Override
        void prepare(ConfigurationBuilder builder, int setting) throws Exception {

            mainTracer = perfCounter("----- FACE_ART prepare spend time:: ").startTracing();

            stepTracer = perfCounter("----- FACE_ART setupFaceArtTattooProfile spend time:: ").startTracing();

            // A non-empty patternIds list wins; only when it is null or empty does the single
            // patternId stand in, so both are never combined.
            List<String> tattooEffectIDList = builder.getSetting(setting).patternIds;
            if( MoreCollections.isEmpty(tattooEffectIDList) ){
                tattooEffectIDList = Collections.singletonList(builder.getSetting(setting).patternId);
            }
            List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
            for( String tattooEffectID : tattooEffectIDList) {
                masks.addAll(settingCtrl.getMasks(tattooEffectID));
            }
            // Masks from every pattern id are merged into one list; if none yield a mask there is
            // nothing to build a texture from, so prepare fails here.
            if( MoreCollections.isEmpty(masks) ){
                throw new IllegalArgumentException("Empty mask list.");
            }
            FaceArtMaskData[] maskBits = new FaceArtMaskData[masks.size()];
            for (int i = 0; i < masks.size(); i++) {
                maskBits[i] = new FaceArtMaskData();
                YMKPrimitiveData.Mask mask = masks.get(i);
                Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), mask.getSrc());
                maskBits[i].width = bitmap.getWidth();
                maskBits[i].height = bitmap.getHeight();
                // Four bytes per pixel: a 256-pixel-wide mask gives a 1024-byte stride.
                maskBits[i].stride = maskBits[i].width << 2;
                maskBits[i].data = LiveMakeupCtrl.getBitmapBytes(bitmap);
                // The mask is placed by its left-top anchor; only the anchor's x and y are copied.
                maskBits[i].face_art_roi = new Point(mask.getAnchorLeftTop().x, mask.getAnchorLeftTop().y);
            }

            stepTracer.close();

            stepTracer = perfCounter("----- FACE_ART setupLiveFaceArtTemplate spend time:: ").startTracing();
            faceArtTemplate = createFaceArtTemplate(maskBits);
            stepTracer.close();

            mainTracer.stopTracing();
        }

    }//end of class FaceArtBaseConfiguration




    private final class EyebrowConfiguration extends FeatureConfiguration {

        /**
         * Volatile so that configure sees the latest values written by prepare, even when the two
         * run on different threads.
         */
        private volatile int colorValue;
        private volatile PointF[] anchorPoints;
        private volatile String eyebrowPatternId;
        private volatile VN_EyebrowMode eyebrowMode;
        private final CLMakeupLiveFilter.LiveEyebrow3DTemplate primaryTemplate = new CLMakeupLiveFilter.LiveEyebrow3DTemplate();
        private final CLMakeupLiveFilter.LiveEyebrow3DTemplate secondaryTemplate = new CLMakeupLiveFilter.LiveEyebrow3DTemplate();
        private UIShimmer shimmer;

        EyebrowConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_BROW, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYEBROW, CLMakeupLiveFilter.MakeupLiveFeatures.EYEBROW_WARP);
        }

        @Override
        final void configure(List<Integer> setttings, List<Integer> toRemoves) {
            Objects.requireNonNull(makeupFilter);
            mainTracer = perfCounter("----- EYE BROW configure spend time:: ").startTracing();

            // A template is pushed only when prepare produced its texture; the secondary one is
            // optional.
            if (primaryTemplate.eyebrow3d_template != null) {
                makeupFilter.setEyebrow3DTemplate(primaryTemplate);
            }
            if (secondaryTemplate.eyebrow3d_template != null) {
                makeupFilter.applyEyebrowTemplate(secondaryTemplate);
            }
            makeupFilter.setEyebrowColor(colorValue);

            // A zero shimmer color leaves the filter's shimmer color untouched; prepare forces
            // this whenever shimmer is off.
            if (shimmer.getColor() != 0) {
                makeupFilter.setShimmerColor(shimmer.getColor());
            }

            makeupFilter.setShimmerIntensity(shimmer.getIntensity());

            // Pattern id, mode and anchor points are published in one block so readers never mix
            // an old pattern with new points.
            synchronized (configLock) {
                ApplyEffectCtrl.this.eyebrowPatternId = eyebrowPatternId;
                ApplyEffectCtrl.this.eyebrowMode = eyebrowMode;
                eyePoints = anchorPoints;
            }

            mainTracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder builder, int setting) {
            // applySetting runs before any validation, so it still happens when prepare later
            // throws on a bad payload.
            applySetting(builder, setting);

            mainTracer = perfCounter("----- EYE BROW prepare spend time:: ").startTracing();

            String search_effect_id = builder.getSetting(setting).patternId;

            Object payload = builder.getSetting(setting).payload;
            if (!(payload instanceof EyebrowPayload) ) {
                throw new IllegalArgumentException("Eyebrow's payload is not valid!");
            }
            EyebrowPayload faceArtBeautyPayload = (EyebrowPayload) payload;

            // Only the first color and the first mask are used; an empty color or mask list fails
            // with an index error.
            final int start = 0;
            List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(setting).colors;
            List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(search_effect_id);
            final YMKPrimitiveData.MakeupColor firstColor = new YMKPrimitiveData.MakeupColor(colors.get(start));
            final YMKPrimitiveData.Mask firstMask = masks.get(start);

            colorValue = firstColor.getColor();
            eyebrowPatternId = ApplyEffectCtrl.getShapeSrc3d2( settingCtrl, search_effect_id );
            eyebrowMode = settingCtrl.getPattern(builder.getSetting(setting).patternId).getEyebrowMode3d()
                                                                        .getEngineEyebrowMode();
            anchorPoints = ApplyEffectCtrl.loadEyePoints(settingCtrl, search_effect_id);

            // With no shimmer in the payload or a first-color intensity of zero or less, an
            // all-zero shimmer is used, so shimmer is turned off rather than left unset.
            if ((shimmer = faceArtBeautyPayload.getShimmer()) == null || firstColor.getIntensity() <= 0) {
                shimmer = new UIShimmer(0, 0, 0, 0);
            }

            Bitmap searchingEyebrowMaskBitmap = ApplyEffectCtrl.loadEyeMask(settingCtrl, search_effect_id);

            // A missing eyebrow mask fails here with a NullPointerException.
            final Bitmap alphaBitmap = Objects.requireNonNull(searchingEyebrowMaskBitmap).extractAlpha();
            ImageUtils.recycleBitmap(searchingEyebrowMaskBitmap);
            byte[] alphaData = EyeModel.getByteArray(alphaBitmap);
            ImageUtils.recycleBitmap(alphaBitmap);

            EyebrowModelBuffer  eyebrowModelBuffer = new EyebrowModelBuffer();
            eyebrowModelBuffer.width = searchingEyebrowMaskBitmap.getWidth();
            eyebrowModelBuffer.height = searchingEyebrowMaskBitmap.getHeight();
            // Stride equals width because the alpha data holds one byte per pixel.
            eyebrowModelBuffer.stride = searchingEyebrowMaskBitmap.getWidth();
            eyebrowModelBuffer.data = alphaData;
            // The anchor array must hold at least nine points, in the order head, top, tail, three
            // upper points, then three lower points.
            eyebrowModelBuffer.model_eyebrow_head = anchorPoints[0];
            eyebrowModelBuffer.model_eyebrow_top = anchorPoints[1];
            eyebrowModelBuffer.model_eyebrow_tail = anchorPoints[2];
            eyebrowModelBuffer.model_eyebrow_upper1 = anchorPoints[3];
            eyebrowModelBuffer.model_eyebrow_upper2 = anchorPoints[4];
            eyebrowModelBuffer.model_eyebrow_upper3 = anchorPoints[5];
            eyebrowModelBuffer.model_eyebrow_lower1  = anchorPoints[6];
            eyebrowModelBuffer.model_eyebrow_lower2  = anchorPoints[7];
            eyebrowModelBuffer.model_eyebrow_lower3  = anchorPoints[8];
            eyebrowModelBuffer.mode = eyebrowMode.swigValue();

            // The feather mask is optional; without it feather_data stays unset.
            Bitmap bitmap = ApplyEffectCtrl.loadFeatherMask(this.settingCtrl, search_effect_id);
            if( bitmap != null ) {
                Bitmap tempBitmap = bitmap.extractAlpha();
                ImageUtils.recycleBitmap(bitmap);
                eyebrowModelBuffer.feather_data = EyeModel.getByteArray(tempBitmap);
                ImageUtils.recycleBitmap(tempBitmap);
            }

            EyebrowModelBuffer hairdyeBuffer = new EyebrowModelBuffer();
            EyebrowModelBuffer hairdyeBuffer_secondary =  new EyebrowModelBuffer();
            VENUS_READ_LOCK.lock();
            try {
                venus.InitializeEyebrowTexture( eyebrowModelBuffer, hairdyeBuffer, shimmer.getDensity(), shimmer.getGranularity(), hairdyeBuffer_secondary );
            } finally {
                VENUS_READ_LOCK.unlock();
            }
            // The primary output is always wrapped; the secondary one is used only when the native
            // call filled its data.
            primaryTemplate.eyebrow3d_template = ByteBuffer.wrap(hairdyeBuffer.data);
            primaryTemplate.texture_width = hairdyeBuffer.width;
            primaryTemplate.texture_height = hairdyeBuffer.height;

            if( hairdyeBuffer_secondary.data != null ) {
                secondaryTemplate.eyebrow3d_template = ByteBuffer.wrap(hairdyeBuffer_secondary.data);
                secondaryTemplate.texture_width = hairdyeBuffer_secondary.width;
                secondaryTemplate.texture_height = hairdyeBuffer_secondary.height;
            }

            final LiveParameters.Eyebrow.Setting mEyebrowSetting = new LiveParameters.Eyebrow.Setting(
                    eyebrowMode,
                    firstColor.getIntensity(),
                    faceArtBeautyPayload.getBrowPositionX(),
                    faceArtBeautyPayload.getBrowPositionY(),
                    faceArtBeautyPayload.getBrowThickness(),
                    faceArtBeautyPayload.getBrowCurvature(),
                    faceArtBeautyPayload.getBrowDefinition(),
                    firstMask.getBrowOversizeRatio(),
                    faceArtBeautyPayload.getBrowHeadLocation(),
                    faceArtBeautyPayload.getBrowTailLocation(),
                    firstMask.isEnabledBrowGoldenRatio(),
                    firstMask.isEnabledBrowMatchThickness(),
                    shimmer);
            // Color and eyebrow settings go through addPendingAction instead of being applied
            // during prepare.
            addPendingAction(new Runnable() {
                @Override
                public void run() {
                    putMakeupColor(firstColor);
                    settingCtrl.setEyebrowSetting(mEyebrowSetting);
                }
            });

            mainTracer.stopTracing();
        }

    }//end of class EyebrowConfiguration

    private final class HairDyeConfiguration extends FeatureConfiguration {

        private VN_HairDyeMode hairDyeMode;
        private int colorCount;
        private int[] redLevels;
        private int[] greenLevels;
        private int[] blueLevels;
        private int[] tintLevelsB;
        private int[] tintLevelsC;
        private float ombreLineOffset;
        private float ombreRange;


        public HairDyeConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.HAIR_DYE, builder, CLMakeupLiveFilter.MakeupLiveFeatures.HAIR_DYE);
        }

        @Override
        final void configure(List<Integer> setttings, List<Integer> toRemoves) {
            mainTracer = perfCounter("----- HAIR DYE configure spend time:: ").startTracing();

            // Changing hair dye parameters takes the write lock, so it waits for every texture
            // setup holding the read lock and blocks new ones until it is done.
            VENUS_WRITE_LOCK.lock();
            try {
                venus.SetHairDyeParameter(redLevels, greenLevels,
                        blueLevels, tintLevelsB, tintLevelsC, hairDyeMode.swigValue(),
                                colorCount, ombreLineOffset, ombreRange);
            } finally {
                VENUS_WRITE_LOCK.unlock();
            }

            mainTracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder builder, int setting) {

            Object payload = builder.getSetting(setting).payload;
            if (!(payload instanceof HairDyePayload) ) {
                throw new IllegalArgumentException("HairDye's payload is not valid!");
            }

            mainTracer = perfCounter("----- HAIR DYE prepare spend time:: ").startTracing();

            HairDyePayload hairDyePayload = (HairDyePayload) payload;
            List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(0).colors;
            List<HairDyePayload.Color> payloadColors = hairDyePayload.getColors();
            // Both lists must be non-empty: even one-color ombre reads the first payload tint.
            if( MoreCollections.isEmpty(colors) || MoreCollections.isEmpty(payloadColors) ) {
                throw new IllegalArgumentException("HairDye color count or intensities are empty");
            }

            // One-color ombre adds one slot past the color list; with one color, colorCount is 2.
            colorCount = hairDyePayload.getHairDyePatternType() == YMKPrimitiveData.HairDyePatternType.ONE_COLOR_OMBRE ?  colors.size() + 1: colors.size();

            // The count check is skipped for one-color ombre, where the payload may hold fewer
            // colors than slots.
            if (payloadColors.size() != colorCount
                && hairDyePayload.getHairDyePatternType() != YMKPrimitiveData.HairDyePatternType.ONE_COLOR_OMBRE ) {
                throw new IllegalArgumentException("HairDye color count and payload color count are not the same. color size: " + colorCount + ", payloadColors size: " + payloadColors.size());
            }

            redLevels = new int[colorCount];
            greenLevels = new int[colorCount];
            blueLevels = new int[colorCount];
            tintLevelsB = new int[colorCount];
            tintLevelsC = new int[colorCount];

            // Switched colors fill the arrays in reverse: with colorCount 2, slot 0 gets source
            // index 1 and slot 1 gets source index 0.
            if (hairDyePayload.isSwitchColor()) {
                for (int i = colorCount - 1, j = 0; i >= 0; i--, j++) {
                    fillColorLevels(colors, payloadColors, redLevels, greenLevels, blueLevels, tintLevelsB, tintLevelsC, i, j, hairDyePayload.getHairDyePatternType());
                }
            } else {
                for (int i = 0; i < colorCount; i++) {
                    fillColorLevels(colors, payloadColors, redLevels, greenLevels, blueLevels, tintLevelsB, tintLevelsC, i, i, hairDyePayload.getHairDyePatternType());
                }
            }

            final YMKPrimitiveData.Pattern pattern = settingCtrl.getPattern(builder.getSetting(setting).patternId);
            // Payload value first, then the pattern's value, then 0.400 when neither lies in the
            // intensity range.
            ombreLineOffset = hairDyePayload != null && ApplyEffectCtrl.isInIntensityRange(hairDyePayload.getOmbreLineOffset()) ? hairDyePayload.getOmbreLineOffset() :
                              pattern != null && ApplyEffectCtrl.isInIntensityRange(pattern.getOmbreLineOffset()) ? pattern.getOmbreLineOffset() :
                              0.400f;
            // Same fallback order as the line offset, ending at 0.0 when neither range is valid.
            ombreRange = hairDyePayload != null && ApplyEffectCtrl.isValidOmbreRange(hairDyePayload.getOmbreRange()) ? hairDyePayload.getOmbreRange() :
                         pattern != null && ApplyEffectCtrl.isValidOmbreRange(pattern.getOmbreRange()) ? pattern.getOmbreRange() :
                         0.0f;

            // The mode always comes from the first color, whatever the pattern type.
            hairDyeMode = colors.get(0).getHairDyeMode();

            addPendingAction(new Runnable() {
                @Override
                public void run() {
                    putMakeupColors(builder, setting);
                }
            });

            mainTracer.stopTracing();
        }

        // For one color ombre, every slot takes the first color; slots beyond the color list take the payload's first tint.
        private static void fillColorLevels(List<YMKPrimitiveData.MakeupColor> colors,
                                            List<HairDyePayload.Color> payloadColors,
                                            int[] redLevels, int[] greenLevels, int[] blueLevels,
                                            int[] tintLevelsB, int[] tintLevelsC,
                                            int loopIndex, int arrayIndex,
                                            YMKPrimitiveData.HairDyePatternType hairDyePatternType ) {

            // RGB in every slot comes from the first color; only the tints tell the slots apart.
            if( hairDyePatternType == YMKPrimitiveData.HairDyePatternType.ONE_COLOR_OMBRE ) {

                redLevels[arrayIndex] = colors.get(0).getRLevel();
                greenLevels[arrayIndex] = colors.get(0).getGLevel();
                blueLevels[arrayIndex] = colors.get(0).getBLevel();
                if( loopIndex > colors.size() - 1 ) {
                    tintLevelsB[arrayIndex] = payloadColors.get(0).firstTintLevel;
                    tintLevelsC[arrayIndex] = payloadColors.get(0).secondTintLevel;
                } else {
                    tintLevelsB[arrayIndex] = 0;
                    tintLevelsC[arrayIndex] = 0;
                }
            } else {

                // Source index loopIndex must be valid in both lists; the size check in prepare
                // ensures this for non-ombre types.
                redLevels[arrayIndex] = colors.get(loopIndex).getRLevel();
                greenLevels[arrayIndex] = colors.get(loopIndex).getGLevel();
                blueLevels[arrayIndex] = colors.get(loopIndex).getBLevel();
                tintLevelsB[arrayIndex] = payloadColors.get(loopIndex).firstTintLevel;
                tintLevelsC[arrayIndex] = payloadColors.get(loopIndex).secondTintLevel;
            }
        }

    }//end of class HairDyeConfiguration

    final class ReshapeConfiguration extends FeatureConfiguration {
        ReshapeConfiguration(BeautyMode beautyMode1, ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, beautyMode1, builder);
        }

        @Override
        final void configure(List<Integer> setttings, List<Integer> toRemoves) {

        }

        @Override
        final void prepare(ConfigurationBuilder builder, int setting) {

            // Anything invalid falls back to 0 rather than failing; the error is only logged.
            int intensity = 0;
            // The payload must be an Integer or null; any other type throws ClassCastException.
            final Integer oval = (Integer) builder.getSetting(0).payload;
            // Valid range is -100 to 100, except that FACE_CHEEKBONE and FACE_JAW accept only 0 to
            // 100: -20 gives 0 for FACE_JAW but stays -20 for other modes.
            if( oval != null
                    && oval != -1000
                    && oval >= -100
                    && (oval >= 0 || (mBeautyMode != BeautyMode.FACE_CHEEKBONE && mBeautyMode != BeautyMode.FACE_JAW))
                    && oval <= 100 ) {
                intensity = oval;
            } else {
                Log.e("ApplyEffectCtrl","invalid reshape. BeautyMode="+ mBeautyMode +", intensity="+oval);
            }
            final int appliedIntensity = intensity;
            addPendingAction(new Runnable() {
                @Override
                public void run() {
                    // Runs when the pending action runs, with the value fixed at prepare time.
                    settingCtrl.setFaceOvalIntensity(appliedIntensity);
                }
            });
        }

    }

    final class FoundationConfiguration extends FeatureConfiguration {

        private int intensity;
        private int coverageIntensity;
        private int[] rgbLevels = new int[3];

        FoundationConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.SKIN_TONER, builder, CLMakeupLiveFilter.MakeupLiveFeatures.FOUNDATION);
        }


        @Override
        public final void configure(List<Integer> setttings, List<Integer> toRemoves) {
            Objects.requireNonNull(makeupFilter);
            mainTracer = perfCounter("----- FOUNDATION configure spend time:: ").startTracing();
            // rgbLevels holds red, green and blue in that order, as filled in prepare.
            makeupFilter.setFoundationFeatures(rgbLevels);
            makeupFilter.setFoundationIntensity(((float) intensity));
            // A coverage intensity of -1 means unset and gives alpha 0.
            makeupFilter.setFoundationAlpha(coverageIntensity != -1 ? coverageIntensity : 0.0f);
            mainTracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder builder, int setting) {

            // A foundation needs a palette id and at least one color; otherwise prepare fails
            // before touching any state.
            if (builder.getSetting(0).paletteId == null || builder.getSetting(0).colors == null || builder.getSetting(0).colors.isEmpty()) {
                throw new IllegalStateException(mBeautyMode + "FoundationConfiguration");
            }

            mainTracer =  perfCounter("----- FOUNDATION prepare spend time:: ").startTracing();

            // Only the first color drives the filter; the pending action still records all colors
            // of setting 0.
            final YMKPrimitiveData.MakeupColor color = builder.getSetting(0).colors.get(0);

            rgbLevels[0] = color.getRLevel();
            rgbLevels[1] = color.getGLevel();
            rgbLevels[2] = color.getBLevel();
            intensity = color.getIntensity();
            this.coverageIntensity = color.getCoverageIntensity();


            addPendingAction(new Runnable() {
                @Override
                public void run() {
                    putMakeupColors(builder, 0);
                    putMakeupColor(color);
                }
            });

            mainTracer.stopTracing();
        }

    }//end of class FoundationConfiguration

    private final class TeethWhitenConfiguration extends FeatureConfiguration {

        private int whitenLevel;

        TeethWhitenConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.TEETH_WHITENER, builder, CLMakeupLiveFilter.MakeupLiveFeatures.TEETH_WHITEN);
        }


        @Override
        final void configure(List<Integer> setttings, List<Integer> toRemoves) {
            makeupFilter.setTeethWhitenAlpha((float) whitenLevel, -1);
        }

        @Override
        final void prepare(ConfigurationBuilder builder, int setting) {

            Integer level = (Integer) builder.getSetting(0).payload;
            // Only 1 to 100 is kept; null, zero, negative or over-100 levels all turn whitening
            // off with level 0.
            if( level != null && level > 0 && level <= 100 )
                 whitenLevel = level;
            else
                whitenLevel = 0;
        }

    }//end of class TeethWhitenConfiguration

}
