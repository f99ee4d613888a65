package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.MutableFloat;

import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.Live3DHDRTextureData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DMaterialData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DModel;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter.ModelBundle;
import com.renvivel.common.PfCommons;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.internal.NecklaceObject3dModel;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.Effect;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.Look;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.MakeupColor;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.Mask;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ApplyEffectCtrl {
    static final Set<BeautyMode> BEAUTY_MODES;

    private final Predicate<Effect> effectFilter;

    private final NecklaceFilter necklaceFilter;
    private final AccessoryCamWrapper accessoryCam;
    private final BaseVenus venus;

    final Object lock = new Object();
    /**
     * This is the same object as lock, so synchronizing on either one excludes holders of the
     * other.
     */
    final Object lockAlias = lock;

    private final String defaultOccluderPath;
    private final String cacheKey;
    private final String defaultNecklaceOccluderPath2;
    private final String tag;
    private final LiveMakeupCtrlInterface liveMakeupCtrl;
    private final LiveSettingCtrl settingCtrl;
    private final CLMakeupLiveFilter makeupFilter;

    private boolean configured;

    private final String effectGuid;
    private final String resourcePath;
    final int faceCount;

    private final Set<BeautyMode> enabledModes;

    private boolean makeupEnabled;

    private boolean hairDyeEnabled;

    private boolean customModesEnabled;

    private static final ReentrantReadWriteLock venusLock;
    public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK;

    final class BronzerConfiguration extends FeatureConfiguration {
        private ApplyEffectCtrl owner;

        BronzerConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.BRONZER, builder, CLMakeupLiveFilter.MakeupLiveFeatures.BRONZER);
            owner = ApplyEffectCtrl.this;
        }

        private Point anchorPoint;
        private Bitmap maskBitmap;
        private int color;
        private int intensity;

        @Override
        public final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
            tracer = loadPerfomanceCounter("----- BRONZER configure spend time:: ").startTracing();

            final int intensity1 = intensity;
            final int color1 = color;

            owner.makeupFilter.setBronzerData(intensity1, 0, color1, anchorPoint.x, anchorPoint.y, maskBitmap);

            tracer.stopTracing();
        }

        @Override
        public final void prepare(ConfigurationBuilder builder, final int settingIndex) {
            applySetting(builder, settingIndex);

            tracer = loadPerfomanceCounter("----- BRONZER prepare spend time:: ").startTracing();

            // Only the first colour and the first mask are used. An empty list throws
            // IndexOutOfBoundsException.
            final List<MakeupColor> colors = builder.getSetting(settingIndex).colors;
            final MakeupColor makeupColor = colors.get(0);
            color = makeupColor.getColor();
            intensity = makeupColor.getIntensity();

            final List<Mask> masks = maskProvider.getMasks(builder.getSetting(settingIndex).patternId);
            final Mask mask = masks.get(0);
            anchorPoint = mask.getAnchorLeftTop();
            final Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), mask.getSrc());

            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            // One byte per pixel matches the ALPHA_8 layout below. For example, a 4x3 mask needs
            // 12 bytes.
            final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
            ((Buffer) buffer).rewind();

            // The green channel becomes the alpha mask.
            for (int pixel : pixels) {
                buffer.put((byte) Color.green(pixel));
            }

            maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
            // The puts above left the position at the limit. Rewinding makes copyPixelsFromBuffer
            // read from byte 0. The cast to Buffer keeps the call on Buffer.rewind(), which
            // returns Buffer.
            maskBitmap.copyPixelsFromBuffer(((Buffer) buffer).rewind());

            // Colour results are recorded later through the pending actions, not during prepare.
            addPendingAction(() -> putMakeupColors(builder, settingIndex));

            tracer.stopTracing();
        }
    }

    /**
     * A unit of effect state that can be applied to the live filter.
     */
    public interface Configuration {
        void configure();

        Look getLook();

        boolean isValid();
    }

    private abstract static class ListConfiguration implements Configuration {
        final List<Configuration> configurations;

        ListConfiguration(Collection<Configuration> configurations) {
            // Copied into an immutable list, so later changes to the source collection do not
            // affect this configuration.
            this.configurations = ImmutableList.copyOf(configurations);
        }

        public void configure() {
            for (final Configuration configuration : configurations) {
                configuration.configure();
            }
        }
    }
    public static class ConfigurationWrapper extends ListConfiguration {
        public ConfigurationWrapper(Collection<Configuration> configurations) {
            super(configurations);
        }

        @Override
        public Look getLook() {
            return null;
        }

        @Override
        public boolean isValid() {
            // Valid if any child is valid. An empty wrapper is never valid.
            for (final Configuration configuration : configurations) {
                if (configuration.isValid()) {
                    return true;
                }
            }

            return false;
        }
    }

    public static class ReplayConfiguration extends ConfigurationWrapper {
        private final Look look;

        /**
         * A ListConfiguration is flattened by one level, so getConfigurationByBeautyMode can see
         * its feature configurations directly. Deeper nesting is not searched.
         */
        private ReplayConfiguration(Look look, Configuration configuration) {
            super(configuration instanceof ListConfiguration ?
                    ((ListConfiguration) configuration).configurations :
                    ImmutableList.of(configuration));

            this.look = look;
        }

        public static ReplayConfiguration create(Look look, Configuration configuration) {
            return new ReplayConfiguration(look, configuration);
        }

        public Configuration getConfigurationByBeautyMode(final BeautyMode mode) {
            for (final Configuration configuration : configurations) {
                if (configuration instanceof FeatureConfiguration) {
                    // The first configuration with the matching mode wins.
                    if (mode == ((FeatureConfiguration) configuration).mBeautyMode) {
                        return configuration;
                    }
                }
            }

            // When no mode matches, an empty wrapper is returned instead of null. Its isValid is
            // false and its configure does nothing.
            return new ConfigurationWrapper(Collections.emptyList());
        }

        @Override
        public Look getLook() {
            return this.look;
        }
    }

    final class NecklaceConfiguration extends FeatureConfiguration {
        private ApplyEffectCtrl owner;

        NecklaceConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.NECKLACE, builder);
            owner = ApplyEffectCtrl.this;
            // The necklace starts disabled and stays so until configure succeeds.
            disableNecklace();
        }
        private NecklaceObject3dModel model = null;

        @Override
        final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
            if (owner.necklaceFilter == null) {
                Log.e("ApplyEffectCtrl", "no necklace filter.");
                return;
            } else if (model == null) {
                Log.e("ApplyEffectCtrl", "no necklaceObject3dModel.");
                return;
            }

            tracer = loadPerfomanceCounter("----- NECKLACE configure spend time:: ").startTracing();
            owner.necklaceFilter.SetNecklaceModels(model.necklace_models, model.necklace_texture_maps, model.necklace_occluder, model.necklace_HDR_texture_map);

            // The necklace is enabled only after its models are set, and the enabling is deferred
            // to the pending actions.
            addPendingAction(owner::enableNecklace);

            tracer.stopTracing();
        }

        @Override
        final void prepare(ConfigurationBuilder builder, final int settingIndex) throws Exception {
            // Without the filter or the accessory camera, model stays null, and configure then
            // skips.
            if (owner.necklaceFilter == null || owner.accessoryCam == null) {
                Log.d("ApplyEffectCtrl", "no necklace filter.");
                return;
            }

            tracer = loadPerfomanceCounter("----- NECKLACE prepare spend time:: ").startTracing();

            List<Mask> masks = maskProvider.getMasks(builder.getSetting(settingIndex).patternId);
            // Necklace versions up to 2000 take their directory from cacheKey, and later versions
            // from defaultNecklaceOccluderPath2. Only the parent directory is passed, as a
            // directory prefix.
            model = (NecklaceObject3dModel) owner.accessoryCam.loadObject(masks.get(0).getObbPath(),
                    IO.makeDirPrefix(new File(owner.accessoryCam.getNecklaceVersion() <= 2000 ? owner.cacheKey : owner.defaultNecklaceOccluderPath2).getParent()));

            tracer.close();
        }
    }

    final class EarringsConfiguration extends FeatureConfiguration {
        private ApplyEffectCtrl owner;

        EarringsConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EARRINGS, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EARRING);
            owner = ApplyEffectCtrl.this;
        }

        private final List<EarringAnchor> leftAnchors = new ArrayList<>(), rightAnchors = new ArrayList<>();
        private final List<Integer> leftIntegers = new ArrayList<>(), rightIntegers = new ArrayList<>();
        private final List<Float> floatValues = new ArrayList<>();
        private final List<List<EarringObjectSettings>> objectSettingsLists = new ArrayList<>();
        private final List<Integer> intValues = new ArrayList<>();
        private final List<List<EarringChainSettings>> chainSettingsLists = new ArrayList<>();
        private final List<List<EarringJointSettings>> jointSettingsLists = new ArrayList<>();
        private final List<Float> floatValues2 = new ArrayList<>();
        private final List<Float> floatValues3 = new ArrayList<>();
        private final List<List<EarringConvexColliders>> colliderLists = new ArrayList<>();
        private final List<ArrayList<Float>> floatLists = new ArrayList<>();
        private final List<ModelBundle> textureData = new ArrayList<>();

        @Override
        final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
            tracer = loadPerfomanceCounter("----- EARRINGS configure spend time:: ").startTracing();

            owner.liveMakeupCtrl.updateEarrings(leftAnchors,
                    rightAnchors,
                    leftIntegers,
                    rightIntegers,
                    intValues,
                    floatValues,
                    objectSettingsLists,
                    chainSettingsLists,
                    jointSettingsLists,
                    floatValues2,
                    floatValues3,
                    colliderLists,
                    floatLists,
                    () -> owner.makeupFilter.loadModelRenderData(textureData));

            tracer.stopTracing();
        }

        @Override
        final void prepare(ConfigurationBuilder builder, final int settingIndex) throws Exception {
            tracer = loadPerfomanceCounter("----- EARRINGS prepare spend time:: ").startTracing();

            // Throws if the setting carries no earrings payload. A payload of another type fails
            // the cast.
            final EarringsPayload payload = Objects.requireNonNull((EarringsPayload) builder.getSetting(settingIndex).payload);
            payload.validate();

            final Collection<String> objPaths = new ArrayList<>();

            // Left patterns are collected before right ones. Masks with an empty path for that
            // side are skipped, and a null mask list counts as empty.
            for (EarringsPayload.Pattern pattern : payload.patternsLeft) {
                for (final Mask mask : MoreCollections.nullToEmpty(maskProvider.getMasks(pattern.patternGuid))) {
                    if (!TextUtils.isEmpty(mask.getObbPathLeft())) {
                        objPaths.add(mask.getObbPathLeft());
                    }
                }
            }
            for (EarringsPayload.Pattern pattern : payload.patternsRight) {
                for (final Mask mask : MoreCollections.nullToEmpty(maskProvider.getMasks(pattern.patternGuid))) {
                    if (!TextUtils.isEmpty(mask.getObbPathRight())) {
                        objPaths.add(mask.getObbPathRight());
                    }
                }
            }

            for (final String path : objPaths) {
                final File objectFile = new File(path);
                // Paths whose file does not exist are skipped without error, so textureData holds
                // one bundle per existing file.
                if (objectFile.exists()) {
                    final List<LiveObject3DModel> objectList = loadEarringModel(path);

                    final HashMap<String, Bitmap> bitmaps = new HashMap<>();
                    lookTracer = loadPerfomanceCounter("EARRINGS " + path + " loadTextureBitmaps spend time:: ").startTracing();
                    Object3dLoader.loadTextureBitmaps(objectFile.getParent(), objectList, bitmaps);
                    lookTracer.close();
                    final HashMap<String, Live3DHDRTextureData> textures = new HashMap<>();
                    lookTracer = loadPerfomanceCounter("EARRINGS " + path + " loadHDRData spend time:: ").startTracing();
                    Object3dLoader.loadHdrTextures(owner.venus, objectFile.getParent(), objectList, textures);
                    lookTracer.close();

                    final ModelBundle bundle = new ModelBundle();
                    bundle.models = objectList;
                    bundle.bitmaps = bitmaps;
                    bundle.hdrTextures = textures;

                    textureData.add(bundle);
                }
            }

            tracer.close();
        }

        private List<LiveObject3DModel> loadEarringModel(String earringObb) {
            final ArrayList<LiveObject3DModel> objectModelList = new ArrayList<>();
            final ArrayList<EarringObjectSettings> objectSettings = new ArrayList<>();
            final EarringAnchor leftAnchor = new EarringAnchor();
            final EarringAnchor rightAnchor = new EarringAnchor();
            final MutableInteger leftAnchorSourceSkeletonIndex = new MutableInteger();
            final MutableInteger rightAnchorSourceSkeletonIndex = new MutableInteger();

            final MutableInteger earringPad = new MutableInteger();
            final MutableFloat chainPhysicsWeight = new MutableFloat(0);
            final ArrayList<EarringChainSettings> chainSettings = new ArrayList<>();
            final ArrayList<EarringJointSettings> jointSettings = new ArrayList<>();
            final MutableFloat rigidSimLinearDamping = new MutableFloat(0);
            final MutableFloat clothSimGravity = new MutableFloat(0);
            final ArrayList<EarringConvexColliders> convexColliders = new ArrayList<>();
            final float[] leftAndRightOffset = new float[16];
            final boolean loadSuccess;

            // Takes the controller monitor first and then the shared read lock. This is the same
            // order used in Object3dLoader.loadObject3DModel, so the two load paths always acquire
            // locks in one order.
            synchronized (owner.lockAlias) {
                VENUS_READ_LOCK.lock();
                try {
                    if (earringObb.endsWith(".glpf")) {
                        final int glpfPostfixLength = ".glpf".length();
                        // Replaces the ".glpf" suffix with ".json". For example, "a/ring.glpf"
                        // becomes "a/ring.json".
                        final String jsonFilePath = earringObb.substring(0, earringObb.length() - glpfPostfixLength) + ".json";
                        File jsonFile = new File(jsonFilePath);
                        // Use the .json settings file next to the .glpf model when it exists.
                        loadSuccess = owner.venus.LoadEarringModel(earringObb, jsonFile.exists() ? jsonFilePath : null, objectModelList, objectSettings, leftAnchor, rightAnchor, leftAnchorSourceSkeletonIndex, rightAnchorSourceSkeletonIndex, earringPad, chainPhysicsWeight, chainSettings, jointSettings, rigidSimLinearDamping, clothSimGravity, convexColliders, leftAndRightOffset);
                    } else {
                        loadSuccess = owner.venus.LoadEarringModel(earringObb, null, objectModelList, objectSettings, leftAnchor, rightAnchor, leftAnchorSourceSkeletonIndex, rightAnchorSourceSkeletonIndex, earringPad, chainPhysicsWeight, chainSettings, jointSettings, rigidSimLinearDamping, clothSimGravity, convexColliders, leftAndRightOffset);
                    }
                } finally {
                    VENUS_READ_LOCK.unlock();
                }
            }

            if (!loadSuccess) {
                throw new IllegalStateException("Load earrings model failed.");
            }

            // Each successful load appends exactly one entry to every per-model list, so index i
            // in all of these lists describes the same earring model. A failed load throws before
            // this point, so the lists stay the same length.
            leftAnchors.add(leftAnchor);
            rightAnchors.add(rightAnchor);
            leftIntegers.add(leftAnchorSourceSkeletonIndex.value);
            rightIntegers.add(rightAnchorSourceSkeletonIndex.value);
            intValues.add(earringPad.value);
            floatValues.add(chainPhysicsWeight.value);
            objectSettingsLists.add(objectSettings);
            chainSettingsLists.add(chainSettings);
            jointSettingsLists.add(jointSettings);
            floatValues2.add(rigidSimLinearDamping.value);
            floatValues3.add(clothSimGravity.value);
            colliderLists.add(convexColliders);

            final ArrayList<Float> offsetList = new ArrayList<>();
            for (int i = 0; i < 16; ++i) {
                offsetList.add(leftAndRightOffset[i]);
            }
            floatLists.add(offsetList);

            return objectModelList;
        }
    }

    final class Real3DEyewearConfiguration extends FeatureConfiguration {
        /**
         * Written in prepare and read in configure; volatile makes the write visible across
         * threads.
         */
        private volatile Real3DEyewearPayload payload;
        private final Object3dLoader object3dLoader;
        private ApplyEffectCtrl owner;

        Real3DEyewearConfiguration(ConfigurationBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.REAL_3D_EYEWEAR, builder);
            owner = ApplyEffectCtrl.this;
            object3dLoader = new Object3dLoader(owner.venus, owner.defaultOccluderPath, owner.lock);
            // The eyewear starts disabled until a valid configuration has been applied.
            addPendingAction(ApplyEffectCtrl.this::disableEyewear);
        }

        @Override
        final void onNotValid() {
            owner.disableEyewear();
        }

        @Override
        final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
            tracer = loadPerfomanceCounter("----- REAL_3D_EYEWEAR configure spend time:: ").startTracing();

            owner.makeupFilter.setEyewearModels(object3dLoader.liveObjects,
                    object3dLoader.bitmaps,
                    object3dLoader.occluderObjects,
                    payload.modelSettings,
                    payload.renderSettings,
                    object3dLoader.occluderCount.value,
                    object3dLoader.hdrTextures
            );

            tracer.stopTracing();
        }

        @Override
        final void prepare(ConfigurationBuilder builder, final int settingIndex) throws Exception {
            tracer = loadPerfomanceCounter("----- REAL_3D_EYEWEAR prepare spend time:: ").startTracing();

            final List<Mask> masks = maskProvider.getMasks(builder.getSetting(settingIndex).patternId);

            // The model is loaded from the first mask only, and before the payload is validated. A
            // failed load throws and leaves payload unchanged.
            object3dLoader.loadObject3D(masks.get(0).getObbPath(), masks.get(0).getOccluderPath());

            this.payload = Objects.requireNonNull((Real3DEyewearPayload) builder.getSetting(settingIndex).payload);
            payload.validate();

            tracer.close();
        }
    }

    private final class BackgroundConfiguration implements Configuration {
        private ApplyEffectCtrl owner;

        BackgroundConfiguration(ConfigurationBuilder builder) {
            super();
            owner = ApplyEffectCtrl.this;
            // Disabled background sets payload to null. A first setting whose payload is not a
            // BackgroundPayload also leaves it null, so isValid returns false.
            if(builder.backgroundDisabled) {
                payload = null;
            } else {
                final Object settingPayload = builder.getSetting(0).payload;
                if(settingPayload instanceof BackgroundPayload) {
                    payload = (BackgroundPayload) settingPayload;
                } else {
                    return;
                }
            }
        }
        private BackgroundPayload payload;

        @Override
        public final void configure() {
            // A null payload is forwarded as well, which clears the background before the mode is
            // disabled.
            owner.liveMakeupCtrl.setBackground(payload);
            owner.settingCtrl.setPayload(BeautyMode.BACKGROUND, payload);

            if(payload != null) {
                owner.settingCtrl.enable(BeautyMode.BACKGROUND);
            } else {
                owner.settingCtrl.disable(BeautyMode.BACKGROUND);
            }
        }

        @Override
        public final Look getLook() {
            return null;
        }

        @Override
        public final boolean isValid() {
            return this.payload != null;
        }
    }

    /**
     * Loads a 3D model, its textures, its occluders and its HDR maps into lists and maps that
     * accumulate across calls.
     */
    static final class Object3dLoader {
        private final String defaultOccluderPath;
        private final BaseVenus venus;

        final List<LiveObject3DModel> liveObjects = new ArrayList<>();
        final List<LiveObject3DModel> occluderObjects = new ArrayList<>();
        final Map<String, Bitmap> bitmaps = new HashMap<>();
        final Map<String, Live3DHDRTextureData> hdrTextures = new HashMap<>();
        final MutableInteger occluderCount = new MutableInteger();
        private final Object lockObject;

        Object3dLoader(BaseVenus baseVenus, String defaultOccluderPath, Object lockObject) {
            this.defaultOccluderPath = defaultOccluderPath;
            this.venus = baseVenus;
            this.lockObject= lockObject;
        }

        /**
         * Occluder objects from the default file are appended to occluderObjects.
         */
        private void loadDefaultOccluder() {
            final MutableInteger occluderCount_unused = new MutableInteger();
            loadObject3DModel(defaultOccluderPath, occluderObjects, true, occluderCount_unused);
        }

        static void loadHdrTextures(BaseVenus venus, String assetRoot, List<LiveObject3DModel> loadedObject, Map<String, Live3DHDRTextureData> loadedTexture) {
            for(int index = 0; index < loadedObject.size(); ++index) {
                final LiveObject3DMaterialData hdrMaterial;
                hdrMaterial = loadedObject.get(index).environment_data;

                // Only the environment texture is checked for HDR data. Results are stored under
                // the material's texture name.
                if(!hdrMaterial.texture_image.isEmpty() && hdrMaterial.texture_image.endsWith("hdr")) {
                    String path = assetRoot + "/" + hdrMaterial.texture_image;
                    Live3DHDRTextureData data = loadedTexture.get(path);

                    if(data == null) {
                        data = new Live3DHDRTextureData();
                        venus.LoadObject3DHDR(path, data);
                        loadedTexture.put(hdrMaterial.texture_image, data);
                    }
                }
            }
        }

        enum DataType {
            AMBIENT,
            DIFFUSE,
            SPECULAR,
            NORMAL_MAP,
            ENVIRONMENT,
            ORM,
            TRANS
        }
        private static void loadMaterialTexture(DataType type, String assetRoot, LiveObject3DMaterialData materialData, Map<String, Bitmap> loadedImage, Map<String, Integer> loadedAlpha) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1; /* nInSampleSize must be power of 2, ex: 1 for original resolution */
            options.inJustDecodeBounds = false;

            // HDR textures are skipped here because loadHdrTextures handles them.
            if(!materialData.texture_image.isEmpty() && !materialData.texture_image.endsWith(".hdr")) {

                String TextureImagePath = assetRoot + "/" + materialData.texture_image;

                // If the exact name is missing, the first entry in assetRoot whose name matches
                // ignoring case is used. If nothing matches, the original path is kept and the
                // decode below fails.
                if(!new File(TextureImagePath).exists()) { /* Fall back to a case-insensitive file name match. */
                    final FilenameFilter filter = (dir, name) -> name.equalsIgnoreCase(materialData.texture_image);
                    final String[] fileNames = new File(assetRoot).list(filter);
                    if(fileNames!=null && fileNames.length>0) {
                        TextureImagePath = assetRoot + "/" + fileNames[0];
                        Log.w("ApplyEffectCtrl", "loadMaterialData path name case not matched!"
                                +", obb: " + materialData.texture_image
                                +", real file:" + fileNames[0]);
                    }
                }

                // Bitmaps are cached by texture name, so a texture shared by several materials or
                // models is decoded only once per map.
                if(loadedImage.get(materialData.texture_image) == null) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(TextureImagePath, options);
                    if(bitmap != null) {
                        loadedImage.put(materialData.texture_image, bitmap);
                        // ORM textures also record an entry in loadedAlpha, keyed by the resolved
                        // file path.
                        if(type == DataType.ORM) {
                            loadedAlpha.put(TextureImagePath, 0);
                        }
                    } else {
                        // A texture that fails to decode has its name cleared. Later passes then
                        // skip this material through the isEmpty check, and it is treated as
                        // untextured.
                        materialData.texture_image = "";
                    }
                }
            }
        }
        /**
         * Called only when no usable custom occluder was given. The custom path is included in the
         * message for context.
         */
        private void checkDefaultOccluder(String customPath) {
            if(!new File(defaultOccluderPath).exists()) {
                throw new IllegalArgumentException("default occluder file doesn't exist defaultOccluderPath=" + defaultOccluderPath + ", customOccluderPath=" + customPath);
            }
        }

        /**
         * loadedAlpha is local, so ORM alpha entries are gathered per call and then dropped.
         */
        static void loadTextureBitmaps(String assetRoot, List<LiveObject3DModel> objectList, Map<String, Bitmap> textureBitMap) {
            final Map<String, Integer> loadedAlpha = new HashMap<>();

            for(int index = 0; index < objectList.size(); ++index) {
                final LiveObject3DModel objectModel = objectList.get(index);
                loadMaterialTexture(DataType.AMBIENT, assetRoot, objectModel.ambient_data, textureBitMap, loadedAlpha);
                loadMaterialTexture(DataType.DIFFUSE, assetRoot, objectModel.diffuse_data, textureBitMap, loadedAlpha);
                loadMaterialTexture(DataType.SPECULAR, assetRoot, objectModel.specular_data, textureBitMap, loadedAlpha);
                loadMaterialTexture(DataType.NORMAL_MAP, assetRoot, objectModel.normal_map_data, textureBitMap, loadedAlpha);
                loadMaterialTexture(DataType.ENVIRONMENT, assetRoot, objectModel.environment_data, textureBitMap, loadedAlpha);
                loadMaterialTexture(DataType.ORM, assetRoot, objectModel.orm_data, textureBitMap, loadedAlpha);
            }
        }

        private void loadObject3DModel(String obbPath, List<LiveObject3DModel> object3DModelList, final boolean isOccluderModel, MutableInteger occluderCount) {
            final boolean loadObjectSuccess;
            synchronized(lockObject) {
                VENUS_READ_LOCK.lock();
                try {
                    loadObjectSuccess = venus.LoadObject3DModel(obbPath, object3DModelList, isOccluderModel, occluderCount);
                } finally {
                    VENUS_READ_LOCK.unlock();
                }
            }

            if(!loadObjectSuccess) {
                // Any failed model load, including the main object, throws with this message.
                throw new IllegalStateException("Load occluder file failed.");
            }
        }

        final void loadObject3D(String obbPath, String customOccluderPath) {
            final File objectFile = new File(obbPath);
            // A missing model file throws before any lock is taken.
            if (!(objectFile.exists())) {
                throw new IllegalArgumentException("obb file not exist. path=" + objectFile.getAbsolutePath());
            }

            // The main model's occluder count goes into occluderCount. The counts from occluder
            // loads are discarded.
            loadObject3DModel(obbPath, liveObjects, false, occluderCount);

            // Textures, occluders and HDR data are loaded only when the model produced at least
            // one object.
            if(!liveObjects.isEmpty()) {
                loadTextureBitmaps(objectFile.getParent(), liveObjects, bitmaps);

                // A custom occluder is used only if its path is non-empty and the file exists.
                // Otherwise the default occluder must exist, or an IllegalArgumentException is
                // thrown.
                if(!TextUtils.isEmpty(customOccluderPath) && new File(customOccluderPath).exists()) {
                    loadObject3DModel(customOccluderPath, occluderObjects, true, new MutableInteger());
                } else {
                    checkDefaultOccluder(customOccluderPath);
                    loadDefaultOccluder();
                }

                loadHdrTextures(venus, objectFile.getParent(), liveObjects, hdrTextures);
            }
        }
    }
}
