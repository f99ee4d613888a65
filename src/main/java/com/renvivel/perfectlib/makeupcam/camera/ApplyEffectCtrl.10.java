package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyberlink.clgpuimage.CLShare3DRelatedClasses;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.jniproxy.VN_HairDyeMode;
import com.renvivel.perfectlib.makeupcam.template.TemplateWorkarounds;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Function;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ApplyEffectCtrl
{

    static final Set<BeautyMode> supportedBeautyModes;

    public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK;
    private final InvalidEyeBuffer invalidEyeBuffer = new InvalidEyeBuffer();
    final Object lock = new Object();
    /**
     * Both names refer to the same monitor, so synchronizing on either one excludes the other.
     */
    final Object lockAlias = lock;
    final int faceCount;
    private final Set<BeautyMode> enabledModes;
    private final Predicate<YMKPrimitiveData.Effect> effectFilter;
    private final CLMakeupLiveFilter makeupFilter;
    private final NecklaceFilter necklaceFilter;
    private final AccessoryCamWrapper accessoryCam;
    private final BaseVenus venus;
    private final LiveSettingCtrl settingCtrl;
    private final String defaultOccluderPath;
    private final String defaultEyewearOccluderPath;
    private final String cacheKey;
    private final String defaultNecklaceOccluderPath2;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
    private final String tag;
    private final String effectGuid;

    private boolean active;
    private boolean hairDyeEnabled;
    private boolean eyeEnlargerEnabled;
    private boolean makeupEnabled;
    private boolean configured;
    private boolean customModesEnabled;
    private boolean cubeEyewearEnabled;
    private boolean effectFlag;
    private boolean earringsEnabled;
    private boolean backgroundEnabled;
    private boolean dirty;

    private boolean necklaceEnabled;

    /**
     * leftMasks holds the left-eye patterns, which are the only patterns for eyeliner. alphaBytes
     * holds the right-eye patterns and is read only when hasMasks is true.
     */
    public static final class EyeShadowLinerModel
    {
        byte[][] leftMasks;
        byte[][] alphaBytes;
        boolean hasMasks;
    }

    /**
     * Per-face arrays are indexed by face. prepare allocates a slot and its pattern inputs, and
     * preprocess runs the native model into it; both need the same index. configure then hands the
     * filled buffers to the filter.
     */
    final class EyeLinerConfiguration extends FeatureConfiguration
    {
        private CLShare3DRelatedClasses.Live3DHDRTextureData hdrTexture;

        private final byte[][] maskBuffers;
        private final byte[][] alphaBuffers;
        private final int[][] colorBuffers;
        private final byte[][] edgeBuffers;
        private Bitmap sourceBitmap;
        private int[][] metallicIntensities;
        private int[][] shimmerIntensities;
        private int[][] shimmerColors;
        private final int[][] modelBuffers;
        private final int[][] colorsPerPattern;
        private byte[][][] patternSets;
        private int[][] intensitiesPerPattern;
        private int[] patternCounts;

        EyeLinerConfiguration(ConfigurationBuilder builder)
        {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_LINES, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYELINER);
            this.hdrTexture = new CLShare3DRelatedClasses.Live3DHDRTextureData();
            this.maskBuffers = new byte[faceCount][];
            this.alphaBuffers = new byte[faceCount][];
            this.colorBuffers = new int[faceCount][];
            this.edgeBuffers = new byte[faceCount][];
            this.metallicIntensities = new int[faceCount][];
            this.shimmerIntensities = new int[faceCount][];
            this.shimmerColors = new int[faceCount][];
            this.modelBuffers = new int[faceCount][];
            this.colorsPerPattern = new int[faceCount][];
            this.patternSets = new byte[faceCount][][];
            this.intensitiesPerPattern = new int[faceCount][];
            this.patternCounts = new int[faceCount];
        }

        @Override
        public final void configure(List<Integer> faces, List<Integer> invalidFaces)
        {
            // Throws NullPointerException here if makeupFilter is null, before any tracing starts.
            makeupFilter.getClass();
            tracer = performanceCounter("----- EYE_LINES configure spend time:: ").startTracing();
            lookTracer = performanceCounter("applyEffect EYE_LINES makeupLiveFilter.SetEyelinerModelIntermediateAndColor(true) time:: ").startTracing();
            makeupFilter.setHdrTexture(sourceBitmap, hdrTexture);
            // Single-face mode uses slot 0 with face index -1. Otherwise each listed face uses its
            // own slot, so every index must lie in 0..faceCount-1.
            if (singleFaceMode)
            {
                makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(true,
                        modelBuffers[0], maskBuffers[0], alphaBuffers[0], colorBuffers[0], edgeBuffers[0], -1);
            }
            else
            {
                // Every face gets the true pass before any face gets the false pass.
                for (int face : faces)
                {
                    makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(true,
                            modelBuffers[face], maskBuffers[face], alphaBuffers[face], colorBuffers[face], edgeBuffers[face], face);
                }
                // Invalid faces take the shared invalidEyeBuffer in place of a model buffer but
                // keep their own mask, alpha, color and edge slots. Those slots stay null unless
                // prepare ran for that index.
                for (int face : invalidFaces)
                {
                    makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(
                            true, invalidEyeBuffer.intBuffer, maskBuffers[face], alphaBuffers[face], colorBuffers[face], edgeBuffers[face], face);
                }
            }
            lookTracer.stopTracing();
            lookTracer = performanceCounter("applyEffect EYE_LINES makeupLiveFilter.SetEyelinerModelIntermediateAndColor(false) time:: ").startTracing();
            if (singleFaceMode)
            {
                makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(false,
                        modelBuffers[0], maskBuffers[0], alphaBuffers[0], colorBuffers[0], edgeBuffers[0], -1);
            }
            else
            {
                for (int face : faces)
                {
                    makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(false,
                            modelBuffers[face], maskBuffers[face], alphaBuffers[face], colorBuffers[face], edgeBuffers[face], face);
                }
                for (int face : invalidFaces)
                {
                    makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(
                            false, invalidEyeBuffer.intBuffer, maskBuffers[face], alphaBuffers[face], colorBuffers[face], edgeBuffers[face], face);
                }
            }
            lookTracer.stopTracing();
            tracer.stopTracing();
        }

        /**
         * Only the per-pattern inputs read by prepare and preprocess are dropped. Model, mask,
         * alpha, color and edge buffers stay for configure. Afterwards prepare and preprocess on
         * this instance throw NullPointerException.
         */
        @Override
        final void releaseBuffers() throws Exception
        {
            patternSets = null;
            intensitiesPerPattern = null;
            patternCounts = null;
            metallicIntensities = null;
            shimmerIntensities = null;
            shimmerColors = null;
        }

        @Override
        public final void prepare(final ConfigurationBuilder builder, final int faceIndex)
        {
            applySetting(builder, faceIndex);
            tracer = performanceCounter("----- EYE_LINES prepare spend time:: ").startTracing();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            // decodeFile returns null when the file cannot be decoded, and configure passes the
            // result to setHdrTexture either way. inSampleSize 1 keeps full resolution.
            sourceBitmap = BitmapFactory.decodeFile(effectGuid, options);
            builder.getSetting(faceIndex);
            final EyeShadowLinerPayload payload = (EyeShadowLinerPayload) Objects.requireNonNull(builder.getSetting(faceIndex).payload, "eye shadow payload can't be null");
            final List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
            final int colorCount = colors.size();
            lookTracer = performanceCounter("applyEffect EYE_LINES getEyeLinerModel time:: ").startTracing();
            final EyeShadowLinerModel model = createEyeShadowLinerModel(liveSettingCtrl, payload);
            lookTracer.stopTracing();
            final byte[][] patterns = model.leftMasks;
            final int patternCount = patterns.length;
            if (colorCount < patternCount)
            {
                Log.w("ApplyEffectCtrl", "[Eye Shadow left] Color count is less than pattern count. color=" + colorCount + ", pattern=" + patternCount);
            }
            final int[] patternColors = new int[patternCount];
            final int[] patternIntensities = new int[patternCount];
            // With two patterns and exactly one setting in the payload, both patterns take the
            // first color, whatever colorCount is.
            if (patternCount == 2 && payload.getSettings().size() == 1)
            {
                for (int i = 0; i < patternCount; i++)
                {
                    patternColors[i] = colors.get(0).getColor();
                    patternIntensities[i] = colors.get(0).getIntensity();
                }
            }
            else
            {
                for (int i = 0; i < patternCount; i++)
                {
                    // A single color is spread over every pattern. Otherwise pattern i reads color
                    // i, so two or more colors must number at least patternCount, or get(i)
                    // throws. With no colors and at least one pattern, get(0) throws.
                    if (colorCount == 1)
                    {
                        patternColors[i] = colors.get(0).getColor();
                        patternIntensities[i] = colors.get(0).getIntensity();
                    }
                    else
                    {
                        patternColors[i] = colors.get(i).getColor();
                        patternIntensities[i] = colors.get(i).getIntensity();
                    }
                }
            }

            final int[] shimmerIntensities = new int[patternCount];
            final int[] shimmerColors = new int[patternCount];
            final int[] metallicIntensities = new int[patternCount];
            // The two-pattern, one-setting case gets no special handling here. Shimmer and
            // metallic values depend only on colorCount.
            for (int i = 0; i < patternCount; i++)
            {
                if (colorCount == 1)
                {
                    shimmerIntensities[i] = colors.get(0).getShimmerIntensity();
                    shimmerColors[i] = colors.get(0).getShimmerColor();
                    metallicIntensities[i] = colors.get(0).getMetallicIntensity();
                }
                else
                {
                    shimmerIntensities[i] = colors.get(i).getShimmerIntensity();
                    shimmerColors[i] = colors.get(i).getShimmerColor();
                    metallicIntensities[i] = colors.get(i).getMetallicIntensity();
                }
            }

            if (!colors.isEmpty())
            {
                colors.get(0);
            }
            // 450*300 = 135000, the same width and height that preprocess passes to
            // PreprocessEyelinerModel. The allocation and those arguments must stay in step.
            modelBuffers[faceIndex] = new int[450 * 300];
            this.patternSets[faceIndex] = patterns;
            colorsPerPattern[faceIndex] = patternColors;
            this.intensitiesPerPattern[faceIndex] = patternIntensities;
            this.patternCounts[faceIndex] = patternCount;
            this.shimmerIntensities[faceIndex] = shimmerIntensities;
            this.metallicIntensities[faceIndex] = metallicIntensities;
            this.shimmerColors[faceIndex] = shimmerColors;
            // These four buffers share the 135000 length of the 450x300 model.
            maskBuffers[faceIndex] = new byte[135000];
            alphaBuffers[faceIndex] = new byte[135000];
            edgeBuffers[faceIndex] = new byte[135000];
            colorBuffers[faceIndex] = new int[135000];
            // The setting is applied now and queued again as a pending action, with the same
            // builder and faceIndex.
            addPendingAction(new Runnable()
            {
                @Override
                public void run()
                {
                    applySetting(builder, faceIndex);
                }
            });
            tracer.stopTracing();
        }

        @Override
        public final void preprocess(int faceIndex) throws Exception
        {
            tracer = performanceCounter("----- EYE_LINES preprocess spend time:: ").startTracing();
            liveMakeupCtrl.release();
            lookTracer = performanceCounter("applyEffect EYE_LINES kernel.PreprocessEyelinerModel time:: ").startTracing();
            // The native calls run under the shared read lock. finally releases it even if a call
            // throws.
            VENUS_READ_LOCK.lock();
            try
            {
                // A failed HDR load is only logged; preprocessing still runs.
                if (!venus.LoadObject3DHDR(tag, hdrTexture))
                {
                    Log.e("ApplyEffectCtrl", "EyeLiner load hdr file error.");
                }
                venus.PreprocessEyelinerModel(
                        modelBuffers[faceIndex],
                        patternSets[faceIndex],
                        colorsPerPattern[faceIndex],
                        intensitiesPerPattern[faceIndex],
                        patternCounts[faceIndex],
                        450,
                        300,
                        this.shimmerIntensities[faceIndex],
                        maskBuffers[faceIndex],
                        alphaBuffers[faceIndex],
                        shimmerColors[faceIndex],
                        colorBuffers[faceIndex],
                        this.metallicIntensities[faceIndex],
                        edgeBuffers[faceIndex]);
            }
            finally
            {
                VENUS_READ_LOCK.unlock();
            }
            lookTracer.stopTracing();
            tracer.stopTracing();
        }
    }

    /**
     * Like the eyeliner configuration, but with separate left and right buffer sets. Mask and
     * alpha lengths depend on the camera size at construction time.
     */
    final class EyeShadowConfiguration extends FeatureConfiguration
    {

        private final int bufferWidth;
        private final int bufferHeight;
        private final int bufferSize;
        private final byte[][] leftMaskBuffers;
        private final byte[][] leftAlphaBuffers;
        private final int[][] leftOutputBuffers;
        private final byte[][] leftEdgeBuffers;
        private int[][] leftColorsPerPattern;
        private byte[][][] leftPatternSets;
        private int[] leftPatternCounts;
        private int[][] leftIntensities;
        private int[][] leftShimmerIntensities;
        private int[][] leftMetallicIntensities;
        private final byte[][] rightMaskBuffers;
        private final byte[][] rightAlphaBuffers;
        private final int[][] rightOutputBuffers;
        private final byte[][] rightEdgeBuffers;
        private int[][] rightColorsPerPattern;
        private byte[][][] rightPatternSets;
        private int[] rightPatternCounts;
        private int[][] rightIntensities;
        private int[][] rightShimmerIntensities;
        private Bitmap sourceBitmap;
        private int[][] rightMetallicIntensities;
        private CLShare3DRelatedClasses.Live3DHDRTextureData hdrTexture;
        private boolean hasRightEye;

        EyeShadowConfiguration(ConfigurationBuilder builder)
        {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_SHADOW, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYESHADOW);
            this.hdrTexture = new CLShare3DRelatedClasses.Live3DHDRTextureData();
            this.leftMaskBuffers = new byte[faceCount][];
            this.leftAlphaBuffers = new byte[faceCount][];
            this.leftOutputBuffers = new int[faceCount][];
            this.leftEdgeBuffers = new byte[faceCount][];
            this.leftPatternSets = new byte[faceCount][][];
            this.leftColorsPerPattern = new int[faceCount][];
            this.leftIntensities = new int[faceCount][];
            this.leftPatternCounts = new int[faceCount];
            this.leftShimmerIntensities = new int[faceCount][];
            this.leftMetallicIntensities = new int[faceCount][];
            this.rightMaskBuffers = new byte[faceCount][];
            this.rightAlphaBuffers = new byte[faceCount][];
            this.rightOutputBuffers = new int[faceCount][];
            this.rightEdgeBuffers = new byte[faceCount][];
            this.rightPatternSets = new byte[faceCount][][];
            this.rightColorsPerPattern = new int[faceCount][];
            this.rightIntensities = new int[faceCount][];
            this.rightPatternCounts = new int[faceCount];
            this.rightShimmerIntensities = new int[faceCount][];
            this.rightMetallicIntensities = new int[faceCount][];
            final int cameraWidth = liveMakeupCtrl.getCameraWidth();
            final int cameraHeight = liveMakeupCtrl.getCameraHeight();
            // If either camera dimension is not yet positive, 1280 is used instead. For a
            // 1920x1080 camera, baseSize is 1080, which gives bufferWidth 540 and bufferHeight
            // 360. The 1280 fallback gives 640 and 426, because integer division drops the
            // remainder of 640*2/3.
            int baseSize = cameraWidth > 0 && cameraHeight > 0 ? Math.min(cameraWidth, cameraHeight) : 1280;
            bufferWidth = baseSize / 2;
            bufferHeight = bufferWidth * 2 / 3;
            // Two levels, each half the width and height of the previous one
            int combinedSize = 0;
            // The second level is added on top of the first to give one buffer length. For 540x360
            // this is 540*360 + 270*180 = 194400 + 48600 = 243000 bytes. For the 1280 fallback it
            // is 272640 + 68160 = 340800.
            for (int i = 0; i < 2; i++)
            {
                combinedSize += (bufferWidth >> i) * (bufferHeight >> i);
            }
            bufferSize = combinedSize;
        }

        @Override
        public final void configure(List<Integer> faces, List<Integer> invalidFaces)
        {
            tracer = performanceCounter("----- EYE_SHADOW configure spend time:: ").startTracing();
            lookTracer = performanceCounter("applyEffect EYE_SHADOW makeupLiveFilter.SetEyeshadowIntermediate(true) time:: ").startTracing();
            makeupFilter.setHdrTexture(sourceBitmap, hdrTexture);
            makeupFilter.setEyeFilterValue(venus.isSkinsmoothLVEnabled ? 105 : 0, -1);
            if (singleFaceMode)
            {
                makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                        true,
                        leftOutputBuffers[0],
                        leftMaskBuffers[0],
                        leftAlphaBuffers[0],
                        bufferWidth,
                        bufferHeight,
                        2,
                        leftEdgeBuffers[0], -1);
            }
            else
            {
                for (int face : faces)
                {
                    makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                            true,
                            leftOutputBuffers[face],
                            leftMaskBuffers[face],
                            leftAlphaBuffers[face],
                            bufferWidth,
                            bufferHeight,
                            2,
                            leftEdgeBuffers[face],
                            face);
                }
            }
            lookTracer.stopTracing();
            lookTracer = performanceCounter("applyEffect EYE_SHADOW makeupLiveFilter.SetEyeshadowIntermediate(false) time:: ").startTracing();
            // The false pass takes the right-eye buffers when the model has them. Otherwise it
            // reuses the left-eye buffers, so both passes are always set for each face.
            if (hasRightEye)
            {
                if (singleFaceMode)
                {
                    makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                            false,
                            rightOutputBuffers[0],
                            rightMaskBuffers[0],
                            rightAlphaBuffers[0],
                            bufferWidth,
                            bufferHeight,
                            2,
                            rightEdgeBuffers[0], -1);
                }
                else
                {
                    for (int face : faces)
                    {
                        makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                                false,
                                rightOutputBuffers[face],
                                rightMaskBuffers[face],
                                rightAlphaBuffers[face],
                                bufferWidth,
                                bufferHeight,
                                2,
                                rightEdgeBuffers[face],
                                face);
                    }
                }
            }
            else if (singleFaceMode)
            {
                makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                        false,
                        leftOutputBuffers[0],
                        leftMaskBuffers[0],
                        leftAlphaBuffers[0],
                        bufferWidth,
                        bufferHeight,
                        2,
                        leftEdgeBuffers[0], -1);
            }
            else
            {
                for (int face : faces)
                {
                    makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                            false,
                            leftOutputBuffers[face],
                            leftMaskBuffers[face],
                            leftAlphaBuffers[face],
                            bufferWidth,
                            bufferHeight,
                            2,
                            leftEdgeBuffers[face],
                            face);
                }
            }
            lookTracer.stopTracing();
            if (!singleFaceMode && !invalidFaces.isEmpty())
            {
                // Zero-filled masks, sized from the first valid face, serve every invalid face in
                // both passes. faces must hold at least one entry whenever invalidFaces is
                // non-empty, or get(0) throws IndexOutOfBoundsException.
                final int validFace = faces.get(0);
                final byte[] replacedMask = new byte[leftMaskBuffers[validFace].length];
                final byte[] replacedAlpha = new byte[leftAlphaBuffers[validFace].length];

                for (int face : invalidFaces)
                {
                    makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                            true,
                            invalidEyeBuffer.intBuffer,
                            replacedMask,
                            replacedAlpha,
                            bufferWidth,
                            bufferHeight,
                            2,
                            invalidEyeBuffer.byteBuffer,
                            face);
                    makeupFilter.SetEyeshadowIntermediateWithFaceIndex(
                            false,
                            invalidEyeBuffer.intBuffer,
                            replacedMask,
                            replacedAlpha,
                            bufferWidth,
                            bufferHeight,
                            2,
                            invalidEyeBuffer.byteBuffer,
                            face);
                }
            }
            tracer.stopTracing();
        }

        /**
         * Only the per-pattern inputs read by prepare and preprocess are dropped. Mask, alpha,
         * edge and output buffers stay, and configure still passes them to the filter. Afterwards
         * prepare and preprocess on this instance throw NullPointerException, so both must finish
         * first.
         */
        @Override
        final void releaseBuffers() throws Exception
        {
            leftPatternSets = null;
            leftColorsPerPattern = null;
            leftIntensities = null;
            leftPatternCounts = null;
            leftShimmerIntensities = null;
            leftMetallicIntensities = null;
            rightPatternSets = null;
            rightColorsPerPattern = null;
            rightIntensities = null;
            rightPatternCounts = null;
            rightShimmerIntensities = null;
            rightMetallicIntensities = null;
        }

        @Override
        public final void prepare(final ConfigurationBuilder builder, final int faceIndex)
        {
            applySetting(builder, faceIndex);
            tracer = performanceCounter("----- EYE_SHADOW prepare spend time:: ").startTracing();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            sourceBitmap = BitmapFactory.decodeFile(effectGuid, options);

            final EyeShadowLinerPayload payload = (EyeShadowLinerPayload) Objects.requireNonNull(builder.getSetting(faceIndex).payload, "eye shadow payload can't be null");
            final List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
            final int colorCount = colors.size();
            TemplateWorkarounds.fillDefaultIntensity(colors, LiveSettingCtrl.getDefaultIntensity(BeautyMode.EYE_SHADOW));
            addPendingAction(new Runnable()
            {
                @Override
                public void run()
                {
                    applySetting(builder, faceIndex);
                }
            });
            lookTracer = performanceCounter("applyEffect EYE_SHADOW getEyeShadowModel time:: ").startTracing();
            final EyeShadowLinerModel model = createEyeShadowLinerModel(liveSettingCtrl, payload);
            lookTracer.stopTracing();
            final byte[][] leftPatterns = model.leftMasks;
            final int leftPatternCount = leftPatterns.length;
            if (colorCount < leftPatternCount)
            {
                Log.w("ApplyEffectCtrl", "[Eye Shadow left] Color count is less than pattern count. color=" + colorCount + ", pattern=" + leftPatternCount);
            }
            final int[] leftPatternColors = new int[leftPatternCount];
            final int[] leftPatternIntensities = new int[leftPatternCount];
            // Patterns beyond the number of colors keep Java's default 0 for color and intensity.
            // For example, 3 patterns and 2 colors leave pattern 2 at color 0 and intensity 0. The
            // shimmer and metallic loops below work the same way.
            for (int i = 0; i < Math.min(colorCount, leftPatternCount); i++)
            {
                leftPatternColors[i] = colors.get(i).getColor();
                leftPatternIntensities[i] = colors.get(i).getIntensity();
            }
            final int[] leftPatternShimmerIntensities = new int[leftPatternCount];
            for (int i = 0; i < Math.min(colorCount, leftPatternCount); i++)
            {
                leftPatternShimmerIntensities[i] = colors.get(i).getShimmerIntensity();
            }
            final int[] leftPatternMetallicIntensities = new int[leftPatternCount];
            for (int i = 0; i < Math.min(colorCount, leftPatternCount); i++)
            {
                leftPatternMetallicIntensities[i] = colors.get(i).getMetallicIntensity();
            }
            // One flag covers all faces. The most recently prepared face decides whether configure
            // and preprocess use right-eye buffers for every face.
            hasRightEye = model.hasMasks;
            leftMaskBuffers[faceIndex] = new byte[bufferSize];
            leftAlphaBuffers[faceIndex] = new byte[bufferSize];
            // Edge and output buffers are fixed at 135000 (450*300, the size passed to
            // preprocess). Mask and alpha use bufferSize, which follows the camera size.
            leftEdgeBuffers[faceIndex] = new byte[135000];
            leftOutputBuffers[faceIndex] = new int[135000];
            leftPatternSets[faceIndex] = leftPatterns;
            leftColorsPerPattern[faceIndex] = leftPatternColors;
            leftIntensities[faceIndex] = leftPatternIntensities;
            leftPatternCounts[faceIndex] = leftPatternCount;
            leftShimmerIntensities[faceIndex] = leftPatternShimmerIntensities;
            leftMetallicIntensities[faceIndex] = leftPatternMetallicIntensities;
            if (hasRightEye)
            {
                final byte[][] rightPatterns = model.alphaBytes;
                final int rightPatternCount = rightPatterns.length;
                if (colorCount < rightPatternCount)
                {
                    Log.w("ApplyEffectCtrl", "[Eye Shadow right] Color count is less than pattern count. color=" + colorCount + ", pattern=" + rightPatternCount);
                }
                rightMaskBuffers[faceIndex] = new byte[bufferSize];
                rightAlphaBuffers[faceIndex] = new byte[bufferSize];
                rightEdgeBuffers[faceIndex] = new byte[135000];
                rightOutputBuffers[faceIndex] = new int[135000];
                rightPatternSets[faceIndex] = rightPatterns;
                // The right eye shares the per-pattern color settings of the left eye
                rightColorsPerPattern[faceIndex] = leftPatternColors;
                rightIntensities[faceIndex] = leftPatternIntensities;
                // The count comes from the right patterns. The color, intensity, shimmer and
                // metallic arrays are the same objects as the left ones, with length
                // leftPatternCount.
                rightPatternCounts[faceIndex] = rightPatternCount;
                rightShimmerIntensities[faceIndex] = leftPatternShimmerIntensities;
                rightMetallicIntensities[faceIndex] = leftPatternMetallicIntensities;
            }
            tracer.stopTracing();
        }

        @Override
        final void preprocess(int faceIndex) throws Exception
        {
            tracer = performanceCounter("----- EYE_SHADOW preprocess spend time:: ").startTracing();
            liveMakeupCtrl.release();
            lookTracer = performanceCounter("applyEffect EYE_SHADOW kernel.PreprocessEyeshadowModel time:: ").startTracing();
            VENUS_READ_LOCK.lock();
            try
            {
                if (!venus.LoadObject3DHDR(tag, hdrTexture))
                {
                    Log.e("ApplyEffectCtrl", "EyeShadow load hdr file error.");
                }
                venus.PreprocessEyeshadowModel(leftOutputBuffers[faceIndex],
                        leftPatternSets[faceIndex],
                        leftColorsPerPattern[faceIndex],
                        leftIntensities[faceIndex],
                        leftPatternCounts[faceIndex],
                        450,
                        300,
                        bufferWidth,
                        bufferHeight,
                        leftShimmerIntensities[faceIndex],
                        2,
                        leftMaskBuffers[faceIndex],
                        leftAlphaBuffers[faceIndex],
                        leftMetallicIntensities[faceIndex],
                        leftEdgeBuffers[faceIndex]);
            }
            finally
            {
                VENUS_READ_LOCK.unlock();
            }
            lookTracer.stopTracing();
            // The right eye takes the read lock again instead of holding it across both calls. The
            // HDR texture is loaded only once, under the first lock.
            if (hasRightEye)
            {
                VENUS_READ_LOCK.lock();
                try
                {
                    venus.PreprocessEyeshadowModel(rightOutputBuffers[faceIndex],
                            rightPatternSets[faceIndex],
                            rightColorsPerPattern[faceIndex],
                            rightIntensities[faceIndex],
                            rightPatternCounts[faceIndex],
                            450,
                            300,
                            bufferWidth,
                            bufferHeight,
                            rightShimmerIntensities[faceIndex],
                            2,
                            rightMaskBuffers[faceIndex],
                            rightAlphaBuffers[faceIndex],
                            rightMetallicIntensities[faceIndex],
                            rightEdgeBuffers[faceIndex]);
                }
                finally
                {
                    VENUS_READ_LOCK.unlock();
                }
            }
            tracer.stopTracing();
        }
    }

    private static final class InvalidEyeBuffer
    {
        final int[] intBuffer;
        final byte[] byteBuffer;

        private InvalidEyeBuffer()
        {
            // 135000 matches the 450*300 per-face buffers this pair replaces for invalid faces.
            // One zero-filled pair is shared by all of them.
            intBuffer = new int[135000];
            byteBuffer = new byte[135000];
        }
    }

    private static class HairDyeSettingHelper
    {
        /**
         * Salon mode maps to "salon". Any other value, including null, maps to "". Every other
         * field is copied from colorTemplate.
         */
        static YMKPrimitiveData.MakeupColor copyWithHairDyeMode(YMKPrimitiveData.MakeupColor colorTemplate, VN_HairDyeMode hairDyeMode)
        {
            final String hairDyeModeString;
            if (VN_HairDyeMode.HAIR_DYE_SALON_MODE == hairDyeMode)
            {
                hairDyeModeString = "salon";
            }
            else
            {
                hairDyeModeString = "";
            }

            return new YMKPrimitiveData.MakeupColor(
                    colorTemplate.getColor(),
                    colorTemplate.getIntensity(),
                    colorTemplate.getSetGUID(),
                    colorTemplate.getLevelMax(),
                    colorTemplate.getLevelDefault(),
                    colorTemplate.isShimmer(),
                    colorTemplate.getShimmerIntensity(),
                    colorTemplate.getEngineColor(),
                    colorTemplate.getShineIntensity(),
                    hairDyeModeString,
                    colorTemplate.getGlowIntensity(),
                    colorTemplate.getCoverageIntensity(),
                    colorTemplate.getSkinSmoothIntensity(),
                    colorTemplate.getShimmerDensity(),
                    colorTemplate.getShimmerGranularity(),
                    colorTemplate.getMetallicIntensity(),
                    colorTemplate.getShimmerColor(),
                    colorTemplate.getColorIntensity(),
                    colorTemplate.getGloss(),
                    colorTemplate.getTransparency(),
                    colorTemplate.getTextureName());
        }

        /**
         * Returns second itself, not a copy, when either list is empty or the sizes differ.
         */
        static List<YMKPrimitiveData.MakeupColor> mergeHairDyeColors(
                List<YMKPrimitiveData.MakeupColor> first,
                List<YMKPrimitiveData.MakeupColor> second)
        {
            if (MoreCollections.isEmpty(first) || MoreCollections.isEmpty(second) || first.size() != second.size())
            {
                return second;
            }

            // Lists.transform returns a lazy view, so getColorCode runs on each access. Null
            // entries read as "".
            final List<String> firstColorCodes = Lists.transform(first, (Function<YMKPrimitiveData.MakeupColor, String>) input -> {
                if (input != null)
                {
                    return input.getColorCode();
                }
                else
                {
                    return "";
                }
            });
            final List<String> secondColorCodes = Lists.transform(second, (Function<YMKPrimitiveData.MakeupColor, String>) input -> {
                if (input != null)
                {
                    return input.getColorCode();
                }
                else
                {
                    return "";
                }
            });
            // Same set means every code in second appears in first, compared case-sensitively, and
            // the codes at index 0 match ignoring case. Order after index 0 is not checked.
            final boolean isSameSet = firstColorCodes.containsAll(secondColorCodes)
            && firstColorCodes.get(0).equalsIgnoreCase(secondColorCodes.get(0));

            final List<YMKPrimitiveData.MakeupColor> ret = new ArrayList<>();
            if (isSameSet)
            {
                // Colors are paired by position, not by code: entry i is second's color i carrying
                // first's hair dye mode at i. For example, first [#111, #222 salon, #333] and
                // second [#111, #333, #222] give #333 the salon mode.
                for (int i = 0; i < second.size(); i++)
                {
                    final YMKPrimitiveData.MakeupColor srcColor = second.get(i);
                    final YMKPrimitiveData.MakeupColor dstColor = first.get(i);
                    ret.add(HairDyeSettingHelper.copyWithHairDyeMode(srcColor, dstColor.getHairDyeMode()));
                }
            }
            else
            {
                ret.addAll(second);
            }
            return ret;
        }
    }
}
