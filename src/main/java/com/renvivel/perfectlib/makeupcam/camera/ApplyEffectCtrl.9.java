package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveLipStickFilter;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.jniproxy.UIShimmer;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ApplyEffectCtrl {

    static final Set<BeautyMode> supportedBeautyModes;
    private static final ReentrantReadWriteLock venusLock;
    public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK;
    public static final ReentrantReadWriteLock.WriteLock VENUS_WRITE_LOCK;
    private final CLMakeupLiveFilter makeupFilter;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
    private final NecklaceFilter necklaceFilter;
    private final BaseVenus venus;
    private final Set<BeautyMode> enabledModes;
    private final String tag;
    final int faceCount;
    private final Predicate<YMKPrimitiveData.Effect> effectFilter;
    private final InvalidEyeBuffer invalidEyeBuffer = new InvalidEyeBuffer();
    final Object lock = new Object();
    /**
     * Refers to the same monitor as lock. Synchronizing on either excludes the other.
     */
    final Object lockAlias = lock;

    private final class LipStickConfiguration extends FeatureConfiguration {
        /**
         * Holds one profile array per face, sized by faceCount. In single-face mode only slot 0 is
         * read, for every face index.
         */
        private final CLMakeupLiveLipStickFilter.LipStickProfile[][] profilesPerFace = new CLMakeupLiveLipStickFilter.LipStickProfile[faceCount][];
        private int layerMode = 1;
        private int glossLevel;
        private int transparencyLevel;
        private int shimmerLevel;
        private int shimmerDensity;
        private int shimmerGranularity;
        private int shimmerRed;
        private int intensity;
        private int colorCount;
        private CLMakeupLiveLipStickFilter.BlendMode blendMode;
        private UIShimmer shimmer;
        private boolean upperLower;

        LipStickConfiguration(ConfigurationBuilder builder) {
            super(BeautyMode.LIP_STICK, builder, CLMakeupLiveFilter.MakeupLiveFeatures.LIPSTICK);
        }

        /**
         * Returns one byte per pixel in row-major order, with stride equal to the width. A 200 ×
         * 100 bitmap gives 20000 bytes. Values 128–255 read as negative Java bytes.
         */
        private static byte[] extractRedChannel(Bitmap pngBitmap) {
            int width = pngBitmap.getWidth();
            int height = pngBitmap.getHeight();
            int size = width * height;
            int[] pixels = new int[size];
            byte[] redData = new byte[size];

            pngBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int i = 0; i < size; ++i) {
                int pixel = pixels[i];
                redData[i] = (byte) Color.red(pixel);
            }

            return redData;
        }

        /**
         * Same layout as extractRedChannel, but the byte is each pixel's alpha.
         */
        private static byte[] extractAlphaChannel(Bitmap pngBitmap) {
            int width = pngBitmap.getWidth();
            int height = pngBitmap.getHeight();
            int size = width * height;
            int[] pixels = new int[size];
            byte[] alphaData = new byte[size];

            pngBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int i = 0; i < size; ++i) {
                int pixel = pixels[i];
                alphaData[i] = (byte) Color.alpha(pixel);
            }

            return alphaData;
        }

        @Override
        final void onNotValid() {
            // A single all-zero profile, written with both the V2 and the classic call, so neither
            // path keeps an earlier color.
            CLMakeupLiveLipStickFilter.LipStickProfile[] lipStickProfiles = new CLMakeupLiveLipStickFilter.LipStickProfile[1];
            lipStickProfiles[0] = new CLMakeupLiveLipStickFilter.LipStickProfile(0, 0, 0, 0, 0);
            // The write lock keeps venus from being changed while readers, such as eyelash
            // preprocessing, hold the read lock.
            VENUS_WRITE_LOCK.lock();

            try {
                // Clears face slots 0, 1 and 2 whatever faceCount is.
                for (int i = 0; i < 3; ++i) {
                    ApplyEffectCtrl.this.venus.SetLipstickProfileV2(1, lipStickProfiles, false, i, 0, 0);
                    ApplyEffectCtrl.this.venus.SetClassicLipstick(CLMakeupLiveLipStickFilter.BlendMode.BRIGHT, 0, 1, lipStickProfiles, false, i, 50, YMKPrimitiveData.LIPSTICK_DEFAULT_SHIMMER, 0, 0, 0, 0, 0);
                }
            } finally {
                VENUS_WRITE_LOCK.unlock();
            }

        }

        @Override
        public final void configure(List<Integer> validFaceIndexes, List<Integer> invalidFaceIndexes) {
            tracer = createPerformanceCounter("----- LIP_STICK configure spend time:: ").startTracing();
            // All faces are updated under one write-lock hold.
            VENUS_WRITE_LOCK.lock();

            try {
                for (Integer faceIndex : validFaceIndexes) {
                    int index = faceIndex;
                    lookTracer = createPerformanceCounter("applyEffect LIPSTICK kernel.SetLipstickProfile time:: ").startTracing();
                    if (layerMode == 2) {
                        // In single-face mode every face reuses the profiles prepared for slot 0.
                        ApplyEffectCtrl.this.venus.SetLipstickProfileV2(colorCount, singleFaceMode ? profilesPerFace[0] : profilesPerFace[index], upperLower, index, shimmerGranularity, shimmerDensity);
                    } else {
                        ApplyEffectCtrl.this.venus.SetClassicLipstick(blendMode, intensity, colorCount, singleFaceMode ? profilesPerFace[0] : profilesPerFace[index], upperLower, index,
                                glossLevel, shimmer, shimmerRed, transparencyLevel, shimmerLevel, shimmerGranularity, shimmerDensity);
                    }
                    // Passes 100 or 0 per face depending on whether skin smoothing is enabled on
                    // venus.
                    makeupFilter.d(ApplyEffectCtrl.this.venus.isSkinsmoothLVEnabled ? 100 : 0, index);
                    lookTracer.stopTracing();
                }
            } finally {
                VENUS_WRITE_LOCK.unlock();
            }
            tracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder configurationBuilder, final int index) {
            applySetting(configurationBuilder, index);
            Object payloadObject = configurationBuilder.getSetting(index).payload;

            // applySetting has already run before this check. A payload of the wrong type throws
            // IllegalArgumentException.
            if (!(payloadObject instanceof LipstickPayload)) {
                throw new IllegalArgumentException("LipStick\'s payload is not valid!");
            } else {
                final LipstickPayload lipstickPayload = (LipstickPayload) payloadObject;
                List<LipstickLayer> layers = lipstickPayload.getLipstickLayers();
                // Picks the lipstick path used by configure(). Mode 2 (the V2 call) applies when
                // the payload has at least one layer. Mode 1 (the classic call) applies when
                // layers are null or empty.
                this.layerMode = layers != null && !layers.isEmpty() ? 2 : 1;
                // Both fields take the payload's transition values and are sent to
                // SetClassicLipstick in those argument positions.
                this.shimmerRed = lipstickPayload.getTransitionStart();
                this.transparencyLevel = lipstickPayload.getTransitionEnd();
                tracer = createPerformanceCounter("----- LIP_STICK prepare spend time:: ").startTracing();
                String lipStickPatternId = configurationBuilder.getSetting(index).patternId;
                final List<YMKPrimitiveData.MakeupColor> pendingColor = configurationBuilder.getSetting(index).colors;
                this.colorCount = pendingColor.size();
                // Uses the first color's intensity. It falls back to the mode default when there
                // are no colors or the first is null.
                this.intensity = !pendingColor.isEmpty() && pendingColor.get(0) != null ? pendingColor.get(0).getIntensity() : LiveSettingCtrl.getDefaultIntensity(mBeautyMode);
                // Color storage is deferred as a pending action and not done during prepare.
                addPendingAction(new Runnable() {
                    public void run() {
                        putMakeupColors(configurationBuilder, index);
                    }
                });
                CLMakeupLiveLipStickFilter.LipStickProfile[] lipStickProfiles = null;

                int i;
                YMKPrimitiveData.LipstickType lipstickType;
                YMKPrimitiveData.MakeupColor makeupColor;
                CLMakeupLiveLipStickFilter.BlendMode blendMode;
                String message;
                int red;
                int green;
                int blue;
                int maxHighlight;
                int defHighlight;
                int ratio;
                YMKPrimitiveData.LipstickStyle style = lipstickPayload.getLipstickStyle();
                // The upper/lower flag comes from the style and is used by both paths and the lip
                // shape.
                this.upperLower = style.getStyle().isUpperLower();
                if (this.layerMode == 2) {
                    lipStickProfiles = new CLMakeupLiveLipStickFilter.LipStickProfile[this.colorCount];

                    for (i = 0; i < this.colorCount; ++i) {
                        // A color slot with no matching layer leaves its profile entry null.
                        if (layers != null && layers.size() > i) {
                            LipstickLayer layer = layers.get(i);
                            int layerIntensity = layer.getIntensity();
                            int layerRatio;
                            // A single color takes the full ratio. Otherwise layer 0 gets the
                            // inner ratio and every later layer gets the remainder. For example,
                            // inner ratio 60 gives 60 and 40.
                            if (this.colorCount == 1) {
                                layerRatio = 100;
                            } else if (i == 0) {
                                layerRatio = style.getInnerRatio();
                            } else {
                                layerRatio = 100 - style.getInnerRatio();
                            }

                            // Colors missing for a layer fall back to a MakeupColor built from 0.
                            if (!pendingColor.isEmpty() && pendingColor.size() > i) {
                                makeupColor = pendingColor.get(i);
                            } else {
                                makeupColor = new YMKPrimitiveData.MakeupColor(0);
                            }

                            lipstickType = layer.getLipstickType();
                            switch (lipstickType) {
                                case THICK:
                                    blendMode = CLMakeupLiveLipStickFilter.BlendMode.THICK;
                                    break;
                                case GLOSS:
                                    blendMode = CLMakeupLiveLipStickFilter.BlendMode.GLOSS;
                                    break;
                                case ESTEE_HIGH_GLOSS:
                                    blendMode = CLMakeupLiveLipStickFilter.BlendMode.HIGH_GLOSS;
                                    break;
                                case ESTEE_WET_PEARL:
                                    blendMode = CLMakeupLiveLipStickFilter.BlendMode.WET_PEARLIZED;
                                    break;
                                case TOM_FORD_METALLIC:
                                    blendMode = CLMakeupLiveLipStickFilter.BlendMode.METALLIC;
                                    break;
                                case HOLOGRAPHIC:
                                    blendMode = CLMakeupLiveLipStickFilter.BlendMode.HOLOGRAPHIC;
                                    break;
                                case BRIGHT:
                                    blendMode = CLMakeupLiveLipStickFilter.BlendMode.BRIGHT;
                                    break;
                                // Any lipstick type not mapped above throws, which aborts prepare
                                // for this setting.
                                default:
                                    message = "Unsupported LipstickType: " + lipstickType;
                                    throw new IllegalArgumentException(message);
                            }



                            red = Color.red(makeupColor.getColor());
                            green = Color.green(makeupColor.getColor());
                            blue = Color.blue(makeupColor.getColor());
                            maxHighlight = makeupColor.getLevelMax();
                            defHighlight = makeupColor.getLevelDefault();
                            ratio = style.getFeatherStrength();
                            int gloss = layer.getGloss();
                            int transparency = layer.getTransparency();
                            int shimmerRed = layer.getShimmerRed();
                            int shimmerGreen = layer.getShimmerGreen();
                            int shimmerBlue = layer.getShimmerBlue();
                            int shimmerIntensity = layer.getShimmerIntensity();
                            int shimmerGranularity = layer.getShimmerGranularity();
                            int shimmerDensity = layer.getShimmerDensity();
                            lipStickProfiles[i] = new CLMakeupLiveLipStickFilter.LipStickProfile(blendMode, red, green, blue, layerIntensity, maxHighlight, defHighlight, layerRatio, ratio, gloss, transparency, shimmerRed, shimmerGreen, shimmerBlue, shimmerIntensity, shimmerGranularity, shimmerDensity);
                            // Both values come from the payload, not the layer, so every iteration
                            // writes the same numbers.
                            this.shimmerGranularity = lipstickPayload.getGloss();
                            this.shimmerDensity = lipstickPayload.getShimmerDensity();
                            // Stored only when at least one layer builds a profile. With no
                            // colors, this face keeps its previous profiles.
                            this.profilesPerFace[index] = lipStickProfiles;
                        }
                    }


                    // Lip shape
                    if (lipstickPayload.getLipstickShape() != null) {
                        LipstickShape lipstickShape = lipstickPayload.getLipstickShape();
                        final boolean upperLower = this.upperLower;
                        final int innerRatio = style.getInnerRatio();
                        final int featherStrength = style.getFeatherStrength();

                        // A sample size of 1 decodes at full resolution, so buffer sizes equal the
                        // image pixel counts.
                        int inSampleSize = 1;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = inSampleSize;
                        options.inJustDecodeBounds = false;
                        Bitmap maskBitmap = BitmapFactory.decodeFile(lipstickShape.getMaskPath(), options);

                        Bitmap shadowBitmap = BitmapFactory.decodeFile(lipstickShape.getShadowPath(), options);
                        Bitmap highlightBitmap = BitmapFactory.decodeFile(lipstickShape.getHighlightPath(), options);
                        BitmapFactory.decodeFile(lipstickShape.getLipShapeOmbrePath(), options);

                        // The mask is taken from the red channel, while shadow and highlight use
                        // alpha.
                        final byte[] maskBuffer = extractRedChannel(maskBitmap);
                        final byte[] shadowBuffer = extractAlphaChannel(shadowBitmap);
                        final byte[] highlightBuffer = extractAlphaChannel(highlightBitmap);

                        int xRoiStart = 0;
                        int yRoiStart = 0;


                        String roiPointsValue = lipstickShape.getRoiStart();
                        // The ROI start is read as "x,y". If it is missing, has no comma or does
                        // not split into exactly two parts, it stays at 0,0. If only y fails to
                        // parse, the parsed x is kept with y at 0.
                        if (!TextUtils.isEmpty(roiPointsValue) && roiPointsValue.contains(",")) {
                            String[] xy = roiPointsValue.split(",");
                            if (xy.length == 2) {
                                try {
                                    xRoiStart = Integer.parseInt(xy[0].trim());
                                    yRoiStart = Integer.parseInt(xy[1].trim());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                        // One byte per mask pixel. PreprocessLipShapeForOmbre fills it before the
                        // buffer is handed to the filter.
                        final byte[] ombreBuffer = new byte[maskBitmap.getWidth() * maskBitmap.getHeight()];

                        ApplyEffectCtrl.this.venus.PreprocessLipShapeForOmbre(
                                ombreBuffer,
                                maskBuffer,
                                maskBitmap.getWidth(),
                                maskBitmap.getHeight(),
                                xRoiStart,
                                yRoiStart,
                                upperLower,
                                innerRatio,
                                featherStrength
                        );

                        // Only the mask width and height are passed. The shadow and highlight
                        // buffers are read with the mask's dimensions.
                        makeupFilter.a(maskBuffer, shadowBuffer, highlightBuffer, ombreBuffer, maskBitmap.getWidth(), maskBitmap.getHeight(), xRoiStart, yRoiStart);

                        // Enable Shape
                        int mshape = lipstickShape.getMshaped();
                        int widthShape = lipstickShape.getWidth();
                        int size = lipstickShape.getSize();
                        int height = lipstickShape.getHeight();
                        int heightUpper = lipstickShape.getHeightUpper();
                        int heightBottom = lipstickShape.getHeightLower();
                        LipShapeParameters lipShapeParameters = new LipShapeParameters(true, mshape, widthShape, size, height, heightUpper, heightBottom);
                        liveMakeupCtrl.setLipShape(lipShapeParameters, index);
                    } else {
                        // Resets the lip shape for this face so a shape from an earlier look does
                        // not persist.
                        liveMakeupCtrl.setLipShape(new LipShapeParameters(), index);
                    }


                } else {
                    lipStickProfiles = new CLMakeupLiveLipStickFilter.LipStickProfile[this.colorCount];

                    for (i = 0; i < this.colorCount; ++i) {
                        if (!pendingColor.isEmpty() && pendingColor.size() > i) {
                            makeupColor = pendingColor.get(i);
                        } else {
                            makeupColor = new YMKPrimitiveData.MakeupColor(0);
                        }

                        red = Color.red(makeupColor.getColor());
                        green = Color.green(makeupColor.getColor());
                        blue = Color.blue(makeupColor.getColor());
                        maxHighlight = makeupColor.getLevelMax();
                        defHighlight = makeupColor.getLevelDefault();
                        lipStickProfiles[i] = new CLMakeupLiveLipStickFilter.LipStickProfile(red, green, blue, maxHighlight, defHighlight);
                        // Every classic profile shares the style's inner ratio and feather
                        // strength.
                        lipStickProfiles[i].ratio = style.getInnerRatio();
                        lipStickProfiles[i].feather_strength = style.getFeatherStrength();
                    }

                    // The classic blend mode comes from the pattern id, not from the payload's
                    // layers.
                    this.blendMode = ApplyEffectCtrl.toBlendMode(YMKPrimitiveData.LipstickType.getByPatternId(lipStickPatternId));
                    this.profilesPerFace[index] = lipStickProfiles;
                    this.glossLevel = lipstickPayload.getIntensity2();
                    this.shimmer = lipstickPayload.getShimmer();
                    this.shimmerLevel = lipstickPayload.getTransparency();
                    this.shimmerGranularity = lipstickPayload.getGloss();
                    this.shimmerDensity = lipstickPayload.getShimmerDensity();
                    LiveMakeupCtrlInterface liveMakeupCtrlInterface = liveMakeupCtrl;
                    // The classic path always resets the lip shape for this face.
                    LipShapeParameters lipShapeParams = new LipShapeParameters();
                    liveMakeupCtrlInterface.setLipShape(lipShapeParams, index);
                }

                tracer.stopTracing();
            }
        }
    }

    final class EyeLashesConfiguration extends FeatureConfiguration {
        /**
         * Per-face state, indexed by the face index passed to prepare().
         */
        private final byte[][] eyelashBuffers = new byte[faceCount][];
        private final int[] colors = new int[faceCount];
        private byte[][][] modelImages = new byte[faceCount][][];
        private int[] intensities = new int[faceCount];
        private int[] imageCounts = new int[faceCount];

        EyeLashesConfiguration(ConfigurationBuilder builder) {
            super(BeautyMode.EYE_LASHES, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYELASH);
        }

        @Override
        public final void preprocess(int index) throws Exception {
            tracer = createPerformanceCounter("----- EYE_LASHES preprocess spend time:: ").startTracing();
            // Releases liveMakeupCtrl before the eyelash model is preprocessed.
            liveMakeupCtrl.release();
            lookTracer = createPerformanceCounter("applyEffect EYE_LASHES kernel.PreprocessEyelashModel time:: ").startTracing();
            // A read lock lets this run alongside other readers but not during a write-locked
            // update.
            VENUS_READ_LOCK.lock();

            try {
                ApplyEffectCtrl.this.venus.PreprocessEyelashModel(this.eyelashBuffers[index], this.modelImages[index], this.intensities[index], this.imageCounts[index], 450, 300);
            } finally {
                VENUS_READ_LOCK.unlock();
            }

            lookTracer.stopTracing();
            tracer.stopTracing();
        }

        @Override
        public final void configure(List<Integer> validFaceIndexes, List<Integer> invalidFaceIndexes) {
            // Fails fast with NullPointerException before any tracing starts.
            Objects.requireNonNull(makeupFilter);
            tracer = createPerformanceCounter("----- EYE_LASHES configure spend time:: ").startTracing();
            lookTracer = createPerformanceCounter("applyEffect EYE_LASHES makeupLiveFilter.SetEyelashModelIntermediateAndColor(true) time:: ").startTracing();
            // In single-face mode slot 0 is sent once with face index -1 rather than per face.
            if (singleFaceMode) {
                // Each face is sent twice, first with true and then with false. Both passes are
                // needed.
                makeupFilter.a(true, this.eyelashBuffers[0], this.colors[0], -1);
            } else {
                for (Integer faceIndex : validFaceIndexes) {
                    int index = faceIndex;
                    makeupFilter.a(true, this.eyelashBuffers[index], this.colors[index], index);
                }

                // Faces without valid tracking get the shared invalid-eye buffer and color 0
                // instead of their own model data.
                for (Integer faceIndex : invalidFaceIndexes) {
                    int index = faceIndex;
                    makeupFilter.a(true, invalidEyeBuffer.byteBuffer, 0, index);
                }
            }

            lookTracer.stopTracing();
            lookTracer = createPerformanceCounter("applyEffect EYE_LASHES makeupLiveFilter.SetEyelashModelIntermediateAndColor(false) time:: ").startTracing();
            if (singleFaceMode) {
                makeupFilter.a(false, this.eyelashBuffers[0], this.colors[0], -1);
            } else {
                for (Integer faceIndex : validFaceIndexes) {
                    int index = faceIndex;
                    makeupFilter.a(false, this.eyelashBuffers[index], this.colors[index], index);
                }

                for (Integer faceIndex : invalidFaceIndexes) {
                    int index = faceIndex;
                    makeupFilter.a(false, invalidEyeBuffer.byteBuffer, 0, index);
                }
            }

            lookTracer.stopTracing();
            tracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder configurationBuilder, int index) {
            applySetting(configurationBuilder, index);
            tracer = createPerformanceCounter("----- EYE_LASHES prepare spend time:: ").startTracing();
            String patternId = configurationBuilder.getSetting(index).patternId;
            List<YMKPrimitiveData.MakeupColor> colors = configurationBuilder.getSetting(index).colors;
            lookTracer = createPerformanceCounter("applyEffect EYE_LASHES getEyelashesModel time:: ").startTracing();
            EyeModel model = new EyeModel(faceCount, patternId, BeautyMode.EYE_LASHES);
            lookTracer.stopTracing();
            byte[][] modelImages = model.eye_model_images;
            int imageCount = modelImages.length;
            // 135000 is 450 × 300, the two values passed with this buffer to
            // PreprocessEyelashModel. Change the size and those arguments together.
            byte[] eyelashBuffer = new byte[135000];
            // An empty color list, or a null first color, gives color 0 and intensity 0.
            YMKPrimitiveData.MakeupColor eyeColor = colors.isEmpty() ? null : colors.get(0);
            int color = 0;
            int intensity = 0;
            if (eyeColor != null) {
                color = colors.get(0).getColor();
                intensity = colors.get(0).getIntensity();
            }

            this.eyelashBuffers[index] = eyelashBuffer;
            this.modelImages[index] = modelImages;
            this.intensities[index] = intensity;
            this.imageCounts[index] = imageCount;
            this.colors[index] = color;
            addPendingAction(new Runnable() {
                public void run() {
                    putMakeupColors(configurationBuilder, index);
                }
            });

            tracer.stopTracing();
        }

        @Override
        final void postPrepare() throws Exception {
            // Drops the model inputs once preparation is done, keeping only buffers, colors and
            // the mode. Because these arrays become null, preprocess() must run for every index
            // before this point.
            this.modelImages = null;
            this.intensities = null;
            this.imageCounts = null;
        }
    }
}
