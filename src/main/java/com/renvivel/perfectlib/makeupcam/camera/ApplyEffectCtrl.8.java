package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Pair;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the shared effect state and the per-feature configurations that turn a Setting into makeup
 * filter calls, one slot per face.
 */
public final class ApplyEffectCtrl {
    static final Set<BeautyMode> supportedBeautyModes;
    private static final ReentrantReadWriteLock venusLock;
    public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK;
    private final Object filterLock = new Object();
    final Object lock = new Object();
    /**
     * Same monitor as lock, so synchronizing on either name excludes the other.
     */
    final Object lockAlias = lock;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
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
    private boolean hairDyeEnabled;
    private boolean configured;

    /**
     * Per-face input for one beauty mode. toString leaves out the GUID fields, patternIds and
     * payload.
     */
    public static final class Setting {
        public String skuGuid;
        public String skuItemGuid;
        public String skuSetId;
        public String patternId;
        public String paletteId;
        public List<String> patternIds;
        public List<YMKPrimitiveData.MakeupColor> colors;
        public float lookVersion = -1.0f;
        public Object payload;
        public int hiddenIntensity = -1;
        public int sizeIntensity = 0;
        @Override
        public final String toString() {
            return "Setting [patternId='" + patternId + "', paletteId='" + paletteId
                    + "', colors=" + colors + ", lookVersion=" + lookVersion
                    + ", hiddenIntensity=" + hiddenIntensity + ", sizeIntensity=" + sizeIntensity + "]";
        }
    }


    /**
     * Eye contact state kept per face. Every array has faceCount slots, indexed by the face index
     * passed to prepare and preprocess.
     */
    final class EyeContactConfiguration extends FeatureConfiguration {
        private int pyramidStartLevel, pyramidLevelCount;
        private final int[][] modelArrays = new int[faceCount][];
        private final int[] intensities = new int[faceCount];
        private byte[][] maskBytes = new byte[faceCount][];
        private byte[][][] layerBytes = new byte[faceCount][][];
        private int[][] colorArrays = new int[faceCount][];
        private int[] colorCounts = new int[faceCount];

        EyeContactConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_CONTACT, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYECONTACTS);
        }

        /**
         * Frees the mask, layer and color buffers once the model is built. preprocess reads them,
         * so it must run before this. modelArrays and intensities are kept because configure still
         * reads them.
         */
        @Override
        final void postPrepare() throws Exception {
            maskBytes = null;
            layerBytes = null;
            colorArrays = null;
            colorCounts = null;
        }

        @Override
        public final void preprocess(int faceIndex) throws Exception {
            lookTracer = newPerformanceCounter("applyEffect EYE_CONTACT kernel.PreprocessEyeContactModel time:: ").startTracing();
            VENUS_READ_LOCK.lock();
            try {
                venus.PreprocessEyeContactModel(modelArrays[faceIndex], maskBytes[faceIndex], layerBytes[faceIndex], colorArrays[faceIndex], colorCounts[faceIndex], intensities[faceIndex], 200, 200, pyramidStartLevel, pyramidLevelCount);
            } finally {
                VENUS_READ_LOCK.unlock();
            }
            // Not in the finally block, so this tracer is not stopped if the native call throws.
            lookTracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder builder, int faceIndex) {
            applySetting(builder, faceIndex);
            tracer = newPerformanceCounter("----- EYE_CONTACT prepare spend time:: ").startTracing();
            String patternId = builder.getSetting(faceIndex).patternId;
            List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
            lookTracer = newPerformanceCounter("applyEffect EYE_CONTACT get layer model(s) time:: ").startTracing();
            byte[] maskBuffer = getEyeContactMask(liveSettingCtrl, patternId);
            // Only as many masks as there are colors are used. For example, 3 colors with 2 masks
            // gives 2, and no colors gives 0.
            int maskCount = Math.min(colors.size(), getMaskCount(liveSettingCtrl, patternId));
            byte[][] layerBuffers;
            int[] colorArray;
            // With no usable mask, empty layer and color arrays still reach the native call.
            if (maskCount > 0) {
                layerBuffers = getEyeContactLayers(liveSettingCtrl, patternId);
                colorArray = getEyeContactColorArray(liveSettingCtrl, patternId, colors);
            } else {
                layerBuffers = new byte[0][0];
                colorArray = new int[0];
            }
            lookTracer.stopTracing();

            addPendingAction(new ApplyEffectCtrl$EyeContactConfiguration$1(this, builder, faceIndex));

            // The buffers gathered above are stored only after this call. preprocess depends on
            // them.
            liveMakeupCtrl.release();

            pyramidStartLevel = liveSettingCtrl.getEyeContactPyramidStartLevel().value;
            pyramidLevelCount = liveSettingCtrl.getEyeContactPyramidLevelCount().value;
            final int eyeContactModelArraySize = liveSettingCtrl.getEyeContactModelArraySize().value;
            modelArrays[faceIndex] = new int[eyeContactModelArraySize];
            maskBytes[faceIndex] = maskBuffer;
            layerBytes[faceIndex] = layerBuffers;
            colorArrays[faceIndex] = colorArray;
            colorCounts[faceIndex] = maskCount;
            // One intensity per face, taken from the first color. The mode default is used only
            // when colors is empty, but colors.size() above has already been called, so colors
            // must not be null.
            intensities[faceIndex] = MoreCollections.isEmpty(colors) ? LiveSettingCtrl.getDefaultIntensity(mBeautyMode) : colors.get(0).getIntensity();

            tracer.stopTracing();
        }

        @Override
        public final void configure(List<Integer> faceApplyList, List<Integer> faceClearList) {
            Objects.requireNonNull(makeupFilter);
            tracer = newPerformanceCounter("----- EYE_CONTACT configure spend time:: ").startTracing();
            lookTracer = newPerformanceCounter("applyEffect EYE_CONTACT makeupLiveFilter.SetEyeContactIntermediate time:: ").startTracing();

            // In single-face mode only slot 0 is sent, with face index -1 in place of a real
            // index.
            if (singleFaceMode) {
                makeupFilter.a(modelArrays[0], pyramidStartLevel, pyramidLevelCount, intensities[0], -1);
            } else {
                for (int i : faceApplyList) {
                    makeupFilter.a(modelArrays[i], pyramidStartLevel, pyramidLevelCount, intensities[i], i);
                }
            }

            lookTracer.stopTracing();
            tracer.stopTracing();
        }
    }


    /**
     * Blush either as up to three image layers (BLUSH3DV2_LAYER1..3) or as a single 3D model
     * (BLUSH3D). hasFaceLayers picks the path for every face.
     */
    final class BlushConfiguration extends FeatureConfiguration {
        private Pair<String, String> modelPair;
        private List<String> patternNames = new ArrayList<>();
        private final byte[][][] blushModel3D = new byte[faceCount][][];
        private final Bitmap[][]blushBitmaps = new Bitmap[faceCount][];
        private final int[][] intensities = new int[faceCount][], colors = new int[faceCount][],
                textureTypes = new int[faceCount][], glowIntensities = new int[faceCount][], shimmerColors = new int[faceCount][],
                shimmerDensities = new int[faceCount][];
        private final Point[][] points = new Point[faceCount][];
        private boolean hasFaceLayers = false;

        BlushConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.BLUSH, builder, CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D);
        }

        @Override
        final void disableFeatures() {
            liveSettingCtrl.disable(mBeautyMode);
            makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, false);
            makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, false);
            makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, false);
            makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, false);
            makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, -1, false);
            makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, -1, false);
            makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, -1, false);
            makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, -1, false);
        }

        @Override
        final void enableFeatures() {
            liveSettingCtrl.enable(mBeautyMode);

            // The layer count comes from patternNames, which holds the list of the most recently
            // prepared face. For example, 2 names turn on LAYER1 and LAYER2 and leave LAYER3 off.
            // BLUSH3D is always off on this path.
            if (hasFaceLayers) {
                int layerCount = patternNames.size();
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, layerCount > 0);
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, 1 < layerCount);
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, 2 < layerCount);
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, false);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, -1, layerCount > 0);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, -1, 1 < layerCount);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, -1, 2 < layerCount);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, -1, false);
            } else {
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, false);
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, false);
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, false);
                makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, true);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, -1, false);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, -1, false);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, -1, false);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, -1, true);
            }
            // Per-face switches repeat the global choice for valid faces. Invalid faces get every
            // blush feature off.
            for (int i : validFaceIndexes) {
                if (hasFaceLayers) {
                    int blushLayerCount = patternNames.size();
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, i, blushLayerCount > 0);
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, i, 1 < blushLayerCount);
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, i, 2 < blushLayerCount);
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, i, false);
                } else {
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, i, false);
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, i, false);
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, i, false);
                    makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, i, true);
                }
            }
            for (int i : invalidFaceIndexes) {
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, i, false);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, i, false);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, i, false);
                makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, i, false);
            }
        }

        @Override
        public final void configure(List<Integer> faceApplyList, List<Integer> faceClearList) {
            Objects.requireNonNull(makeupFilter);
            tracer = newPerformanceCounter("----- BLUSH configure spend time:: ").startTracing();
            lookTracer = newPerformanceCounter("applyEffect BLUSH makeupLiveFilter.SetBlushXXX time:: ").startTracing();
            if (hasFaceLayers) {
                // Layered blush: up to three layers, unused ones get no image
                final int[] shimmerDensityArray = new int[3];
                if (singleFaceMode) {
                    for (int k = 0; k < 3; k++) {
                        // Slots past the layer count get a null bitmap, which clears any image
                        // left from an earlier look.
                        if (k >= patternNames.size()) {
                            // Unused slots keep 0 in the fresh density array, so their density is
                            // sent as 0.
                            makeupFilter.a((Bitmap) null, 0, 0, k, -1);
                        } else {
                            // Reads one entry per layer name. The per-face arrays from prepare
                            // must therefore hold at least patternNames.size() entries, which
                            // means at least that many colors.
                            makeupFilter.a(textureTypes[0][k], k, -1);
                            makeupFilter.a((float) intensities[0][k], k, -1);
                            makeupFilter.b(colors[0][k], k, -1);
                            makeupFilter.b((float) glowIntensities[0][k], k, -1);
                            makeupFilter.c(shimmerColors[0][k], k, -1);
                            makeupFilter.a(blushBitmaps[0][k], points[0][k].x, points[0][k].y, k, -1);
                            shimmerDensityArray[k] = shimmerDensities[0][k];
                        }
                    }
                    // All three densities go in one call, after every slot has been set.
                    makeupFilter.a(shimmerDensityArray[0], shimmerDensityArray[1], shimmerDensityArray[2], -1);
                } else {
                    // shimmerDensityArray is shared across faces here. A slot that is not written
                    // keeps the value from the previous face in the list.
                    for (int i : faceApplyList) {
                        for (int j = 0; j < 3; j++) {
                            if (j >= patternNames.size()) {
                                makeupFilter.a((Bitmap) null, 0, 0, j, i);
                            } else {
                                makeupFilter.a(textureTypes[i][j], j, i);
                                makeupFilter.a((float) intensities[i][j], j, i);
                                makeupFilter.b(colors[i][j], j, i);
                                makeupFilter.b((float) glowIntensities[i][j], j, i);
                                makeupFilter.c(shimmerColors[i][j], j, i);
                                makeupFilter.a(blushBitmaps[i][j], points[i][j].x, points[i][j].y, j, i);
                                shimmerDensityArray[j] = shimmerDensities[i][j];
                            }
                        }
                        makeupFilter.a(shimmerDensityArray[0], shimmerDensityArray[1], shimmerDensityArray[2], i);
                    }
                    for (int i : faceClearList) {
                        // The same float-plus-face overload that sets intensity on the
                        // single-model path, here zeroing the faces being cleared.
                        makeupFilter.a(0.0f, i);
                    }
                }
            } else {
                if (singleFaceMode) {
                    makeupFilter.SetBlush3DModel(blushModel3D[0][0], -1);
                    makeupFilter.a((float) intensities[0][0], -1);
                    makeupFilter.b(colors[0][0], -1);
                    makeupFilter.a(textureTypes[0][0], -1);
                    makeupFilter.b((float) glowIntensities[0][0], -1);
                    makeupFilter.c(shimmerColors[0][0], -1);
                    // The single-model path also clears all three layer images, so layered blush
                    // from an earlier look is not drawn.
                    for (int k = 0; k < 3; k++) {
                        makeupFilter.a((Bitmap) null, 0, 0, k, -1);
                    }
                } else {
                    for (int i : faceApplyList) {
                        makeupFilter.SetBlush3DModel(blushModel3D[i][0], i);
                        makeupFilter.a((float) intensities[i][0], i);
                        makeupFilter.b(colors[i][0], i);
                        makeupFilter.a(textureTypes[i][0], i);
                        makeupFilter.b((float) glowIntensities[i][0], i);
                        makeupFilter.c(shimmerColors[i][0], i);
                        for (int j = 0; j < 3; j++) {
                            makeupFilter.a((Bitmap) null, 0, 0, j, i);
                        }
                    }
                    for (int i : faceClearList) {
                        makeupFilter.a(0.0f, i);
                    }
                }
            }
            lookTracer.stopTracing();
            tracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder builder, int faceIndex) {
            applySetting(builder, faceIndex);
            tracer = newPerformanceCounter("----- BLUSH prepare spend time:: ").startTracing();
            String patternId = builder.getSetting(faceIndex).patternId;
            List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
            BlushPayload payload = (BlushPayload) builder.getSetting(faceIndex).payload;
            Runnable runnable;

            // An empty or "N/A" pattern falls back to the first setting in the payload. This needs
            // a BlushPayload with at least one setting, and a null patternId throws.
            if (patternId.isEmpty() || patternId.equals("N/A")) patternId = ((BlushPayload.Setting) payload.getSettings().get(0)).getPatternId();
            // Sized by the color count. Slots that are not filled below stay 0.
            final int[] blushColorArray = new int[colors.size()], blushIntensityArray = new int[colors.size()],
                    shimmerColorArray = new int[colors.size()], shimmerDensityArray = new int[colors.size()],
                    glowIntensityArray = new int[colors.size()], textureTypeArray = new int[colors.size()];
            final Point[] pointsArray = new Point[colors.size()];
            patternNames = getBlushLayerPaths(liveSettingCtrl, patternId);
            if (!patternNames.isEmpty()) {
                // Set to true only here, never back to false in this class. Once a face prepares
                // with layers, later faces on this configuration also take the layered path.
                hasFaceLayers = true;
                int colorSz = colors.size();
                blushBitmaps[faceIndex] = loadBitmaps(patternNames);
                int patternSz = blushBitmaps[faceIndex].length;
                Point[] tempPoints = getBlushLayerPositions(liveSettingCtrl, patternId);
                // Fills only the overlap of colors and loaded bitmaps. For example, 3 colors and 2
                // bitmaps fill indexes 0 and 1, and index 2 stays 0.
                for (int i = 0; i < Math.min(colorSz, patternSz); i++) {
                    blushColorArray[i] = colors.get(i).getColor();
                    blushIntensityArray[i] = colors.get(i).getIntensity();
                    shimmerColorArray[i] = colors.get(i).getShimmerColor();
                    shimmerDensityArray[i] = colors.get(i).getShimmerDensity();
                    glowIntensityArray[i] = colors.get(i).getGlowIntensity();
                    textureTypeArray[i] = BlushPayload.textureIdToType(colors.get(i).getTextureName()).swigValue();
                }
                intensities[faceIndex] = blushIntensityArray;
                this.colors[faceIndex] = blushColorArray;
                shimmerColors[faceIndex] = shimmerColorArray;
                shimmerDensities[faceIndex] = shimmerDensityArray;
                glowIntensities[faceIndex] = glowIntensityArray;
                textureTypes[faceIndex] = textureTypeArray;
                this.points[faceIndex] = tempPoints;
                // Queued only after every per-face array is stored, so the action sees a complete
                // slot.
                runnable = new ApplyEffectCtrl$BlushConfiguration$1(this, builder, faceIndex);
            } else {
                // No layer images: build the single 3D blush model from the first color
                final YMKPrimitiveData.MakeupColor blushColor = colors.isEmpty() ? null : colors.get(0);
                // The single-model path needs at least one color. Only the first color is used.
                if (blushColor == null) throw new IllegalArgumentException("Blush's color is not valid!");
                blushColorArray[0] = blushColor.getColor();
                blushIntensityArray[0] = blushColor.getIntensity();
                shimmerColorArray[0] = blushColor.getShimmerColor();
                shimmerDensityArray[0] = blushColor.getShimmerDensity();
                glowIntensityArray[0] = blushColor.getGlowIntensity();
                textureTypeArray[0] = BlushPayload.textureIdToType(blushColor.getTextureName()).swigValue();
                modelPair = getBlushModelPaths(liveSettingCtrl, patternId);
                // filterLock makes image loading and texture initialization one step, so two faces
                // do not run them at the same time.
                synchronized (filterLock) {
                    lookTracer = newPerformanceCounter("applyEffect BLUSH getBlushModelImages time:: ").startTracing();

                    Pair<Point, byte[][]> pair = getBlushModelImages(modelPair.first, modelPair.second);
                    lookTracer.stopTracing();

                    // Every returned image must be non-null. The first two are passed to the
                    // native call, so at least two are needed.
                    for (byte[] imgBytes : pair.second) Objects.requireNonNull(imgBytes, "image == null");

                    // Fixed-size output buffer that InitializeBlushTexture fills. It is kept as
                    // the face's only model.
                    byte[] maskBytes = new byte[1252800];
                    venus.InitializeBlushTexture(pair.first.x, pair.first.y, pair.second[0], pair.second[1], maskBytes);
                    blushModel3D[faceIndex] = new byte[][]{maskBytes};
                    intensities[faceIndex] = blushIntensityArray;
                    this.colors[faceIndex] = blushColorArray;
                    shimmerColors[faceIndex] = shimmerColorArray;
                    shimmerDensities[faceIndex] = shimmerDensityArray;
                    glowIntensities[faceIndex] = glowIntensityArray;
                    textureTypes[faceIndex] = textureTypeArray;
                }
                runnable = new ApplyEffectCtrl$BlushConfiguration$2(this, builder, faceIndex, blushColor);
            }
            addPendingAction(runnable);
            tracer.stopTracing();
        }
    }
}
