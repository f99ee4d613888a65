/*
 * Turns looks, or single-mode requests, into Configuration objects that prepare makeup data per
 * face and then push it to the live makeup filter and the native engine. A ConfigurationBuilder
 * gathers per-face Settings, and build() produces one of two things. For a look it returns a
 * LookConfiguration, which calls generateConfigurations to spread the look's effects over per-mode
 * builders and build them in parallel on lookEffectScheduler. For a single mode it returns one
 * FeatureConfiguration that is prepared at once. Each FeatureConfiguration runs prepare and
 * preprocess per face, catching failures per face. Its configure pushes the results, runs queued
 * pending actions that write into LiveSettingCtrl, then enables or disables filter features.
 * Engine loads and preprocessing hold the static read lock, and engine setters in configure hold
 * the write lock.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import static com.renvivel.common.concurrent.NamedThreadFactory.withNameAndCounter;
import static com.renvivel.perfectlib.ymk.model.BeautyMode.*;
import static com.renvivel.thirdparty.com.google.common.base.Strings.nullToEmpty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.MutableFloat;
import android.util.Pair;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.Live3DHDRTextureData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DMaterialData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DModel;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter.ModelBundle;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveLipStickFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.debug.PerformanceCounter;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.ImageUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.internal.NecklaceObject3dModel;
import com.renvivel.perfectlib.jniproxy.UIShimmer;
import com.renvivel.perfectlib.jniproxy.VN_BlushType;
import com.renvivel.perfectlib.jniproxy.VN_EyebrowMode;
import com.renvivel.perfectlib.jniproxy.VN_HairDyeMode;
import com.renvivel.perfectlib.jniproxy.VN_Lipliner_Type;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.Effect;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.Look;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.MakeupColor;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.Mask;
import com.renvivel.perfectlib.makeupcam.template.TemplateWorkarounds;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.Function;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import com.renvivel.thirdparty.com.google.common.base.Predicates;
import com.renvivel.thirdparty.com.google.common.cache.CacheBuilder;
import com.renvivel.thirdparty.com.google.common.cache.CacheLoader;
import com.renvivel.thirdparty.com.google.common.cache.LoadingCache;
import com.renvivel.thirdparty.com.google.common.collect.Collections2;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Range;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
    This class is responsible to handle beauty effect related logic
 */
/**
 * Holds the shared effect state and the per-feature configurations that turn a Setting into makeup
 * filter calls, one slot per face.
 * The nested Configuration types are composed by LookConfiguration, which wraps a list of child
 * configurations. PayloadCreatorParameters and its Builder carry the per-effect values, with
 * defaults applied in the Builder.
 */
public final class ApplyEffectCtrl {
  /**
   * Closed range [0, 1] behind isInPrimaryIntensityRange. HairDyeConfiguration uses it for the
   * ombre range: 0.5 is taken from the payload, while 1.2 or the -1000 marker falls through to the
   * pattern value and then to 0.
   */
  private static final Range<Float> intensityRange = Range.closed(0f, 1f);

  /**
   * Closed range [-1, 1] behind isInIntensityRange, used for the ombre line offset.
   * generateBuilders passes an offset of -0.3 on to the payload parameters and leaves the -1000
   * marker out, and HairDyeConfiguration then falls back to the pattern and finally to 0.4.
   */
  private static final Range<Float> alternateIntensityRange = Range.closed(-1f, 1f);

  /**
   * The reshape modes are handled as one group. Each maps to ReshapeConfiguration, the
   * detailed-reshape flag in isModeEnabled enables all of them, and generateConfigurations strips
   * them from the leftover modes so an unused reshape mode gets no reset configuration.
   */
  private static final List<BeautyMode> reshapeModes = ImmutableList.<BeautyMode>builder().add(BeautyMode.FACE_RESHAPE,
                                                                                              BeautyMode.FACE_RESHAPE_LEFT,
                                                                                              BeautyMode.FACE_RESHAPE_RIGHT,
                                                                                              BeautyMode.CHIN_RESHAPE,
                                                                                              BeautyMode.CHIN_RESHAPE_LEFT,
                                                                                              BeautyMode.CHIN_RESHAPE_RIGHT,
                                                                                              BeautyMode.CHIN_LENGTH,
                                                                                              BeautyMode.FACE_WIDTH,
                                                                                              BeautyMode.FACE_CHEEKBONE,
                                                                                              BeautyMode.FACE_JAW,
                                                                                              BeautyMode.NOSE_SIZE,
                                                                                              BeautyMode.NOSE_LENGTH,
                                                                                              BeautyMode.NOSE_BRIDGE,
                                                                                              BeautyMode.NOSE_TIP,
                                                                                              BeautyMode.NOSE_WING,
                                                                                              BeautyMode.NOSE_WIDTH,
                                                                                              BeautyMode.EYE_SIZE,
                                                                                              BeautyMode.EYE_SIZE_LEFT,
                                                                                              BeautyMode.EYE_SIZE_RIGHT,
                                                                                              BeautyMode.EYE_WIDTH,
                                                                                              BeautyMode.EYE_HEIGHT,
                                                                                              BeautyMode.EYE_DISTANCE,
                                                                                              BeautyMode.EYE_SLANT,
                                                                                              BeautyMode.LIP_SIZE,
                                                                                              BeautyMode.LIP_WIDTH,
                                                                                              BeautyMode.LIP_HEIGHT,
                                                                                              BeautyMode.LIP_HEIGHT_UPPER,
                                                                                              BeautyMode.LIP_HEIGHT_LOWER,
                                                                                              BeautyMode.LIP_PEAK)
                                                                                               .build();
  /**
   * Filled once in the static block below from the module flags. ALL_PHOTO_EFFECTS is assigned the
   * very same set instance, so the two sets cannot differ.
   */
  public static final Set<BeautyMode> ALL_LIVE_EFFECTS;
  public static final Set<BeautyMode> ALL_PHOTO_EFFECTS;
  /**
   * Holds REAL_3D_EYEWEAR as its only member.
   */
  static final Set<BeautyMode> supportedBeautyModes = ImmutableSet.of(BeautyMode.REAL_3D_EYEWEAR);
  static {
    final ImmutableSet.Builder<BeautyMode> builder = ImmutableSet.builder();
    // With SUPPORT_MAKEUP off, none of the makeup, reshape, eyewear, earring or background modes
    // are added. With both module flags off, both public sets end up empty.
    if (ModuleConfig.SUPPORT_MAKEUP) {
      builder.add(SKIN_SMOOTHER);
      builder.addAll(Arrays.asList(EYE_SHADOW, EYE_LINES, EYE_LASHES, LIP_STICK, BLUSH, SKIN_TONER, EYE_CONTACT,
          EYE_BROW, FACE_ART, FACE_ART_LAYER_2, FACE_CONTOUR, LIP_LINER, BRONZER, CONCEALER));
      builder.add(HAIR_DYE);
      // SKIN_SMOOTHER was already added first. ImmutableSet.Builder ignores a repeated element, so
      // the set holds it once, in its first position.
      builder.add(SKIN_SMOOTHER);
      builder.add(TEETH_WHITENER);
      builder.addAll(reshapeModes);
      builder.add(CUBE_EYEWEAR);
      builder.add(REAL_3D_EYEWEAR);
      builder.add(EARRINGS);
      builder.add(BACKGROUND);
    }

    // NECKLACE depends on the accessory flag alone, so it can be present even when makeup support
    // is off.
    if (ModuleConfig.SUPPORT_ACCESSORY) {
      builder.add(NECKLACE);
    }
    ALL_LIVE_EFFECTS = builder.build();
    ALL_PHOTO_EFFECTS = ALL_LIVE_EFFECTS;
  }

  /**
   * A fair lock grants access in roughly arrival order, so a waiting writer is not starved by a
   * steady stream of readers.
   * Static, so one lock pair covers the native engine for every instance of this class.
   */
  private static final ReentrantReadWriteLock venusLock = new ReentrantReadWriteLock(true /*fair lock*/);

  /**
   * Read side of the shared engine lock. In this class it wraps engine calls that load or
   * preprocess data: LoadEarringModel, LoadObject3DModel, the Initialize*Texture calls and the
   * Preprocess*Model calls. Several such calls from different configurations may therefore
   * overlap.
   */
  public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK = venusLock.readLock();

  /**
   * Write side of the same lock. It is held in configure around engine setters such as
   * SetLipliner, SetHairDyeParameter and the lipstick profile calls. It waits for every current
   * reader and keeps new readers out until it is released.
   */
  public static final ReentrantReadWriteLock.WriteLock VENUS_WRITE_LOCK = venusLock.writeLock();

  /**
   * The pool size is one less than the processor count and never below one: 8 cores give 7
   * threads, and 1 or 2 cores give 1. Threads are named LOOK_EFFECT_PREPARE_EXECUTOR plus a
   * counter. The pool is static, so every controller in the process shares it.
   */
  private static final Executor lookEffectExecutor =
      Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() -1),
                                   withNameAndCounter("LOOK_EFFECT_PREPARE_EXECUTOR"));
  /**
   * RxJava view of the pool above. generateConfigurations subscribes each per-mode build on it so
   * the builds run side by side.
   */
  private static final Scheduler lookEffectScheduler = Schedulers.from(lookEffectExecutor);

  /**
   * Output of loadEyeShadowLinerModel. leftMasks holds the mask bytes for the left eye and
   * alphaBytes those for the right eye. hasMasks is set only when some mask carried an explicit
   * LEFT or RIGHT side, and EyeShadowConfiguration reads it as its hasRightEye switch.
   */
  public static final class EyeShadowLinerModel {
    byte[][] leftMasks;
    byte[][] alphaBytes;
    boolean hasMasks;
  }

  private static final class InvalidEyeBuffer {
    /**
     * Each instance allocates both buffers up front: 135000 ints and 135000 bytes.
     */
    // 135000 matches the 450*300 per-face buffers this pair replaces for invalid faces.
    // One zero-filled pair is shared by all of them.
    final int[] intBuffer = new int[135000];
    final byte[] byteBuffer = new byte[135000];

    private InvalidEyeBuffer() {
    }
  }

  /**
   * One pair per controller, handed to the eye lash, eye liner and eye shadow configurations for
   * faces whose prepare failed. Nothing in this class writes into it, so it keeps its zero fill.
   */
  private final InvalidEyeBuffer invalidEyeBuffer = new InvalidEyeBuffer();
  /**
   * Anchor points of the eyebrow applied last. EyebrowConfiguration.configure writes them under
   * configLock, together with eyebrowPatternId and eyebrowMode.
   */
  private PointF[] eyePoints;

  /**
   * Per-controller monitor taken by BlushConfiguration.prepare around loading the blush mask pair
   * and calling InitializeBlushTexture. Two blush prepares of this controller therefore do not run
   * those steps at the same time.
   */
  private final Object filterLock = new Object();
  /**
   * Guards the three eyebrow fields written together in EyebrowConfiguration.configure, so a
   * reader holding this monitor sees a pattern id, mode and point set that belong together.
   */
  private final Object configLock = new Object();
  /**
   * Monitor taken before VENUS_READ_LOCK around 3D model loads. Object3dLoader receives it, cube
   * eyewear uses it directly, and earrings use it through lockAlias, which is the same object.
   * Every one of these sites takes the monitor first and the read lock second.
   */
  final Object lock = new Object();
  final Object lockAlias = lock;

  /**
   * Immutable copy of the modes the caller allows. build() rejects any other mode, effectFilter
   * drops effects of other modes, and generateConfigurations resets the allowed modes that a look
   * leaves unused.
   */
  private final Set<BeautyMode> enabledModes;
  private final Predicate<YMKPrimitiveData.Effect> effectFilter;
  /**
   * Number of face slots. It sizes the per-face arrays of several configurations and bounds the
   * loops of the ConfigurationBuilder setters that write every face.
   */
  final int faceCount;
  /**
   * May be null. The necklace code checks it before use; enableNecklace skips the check, but it
   * only runs after NecklaceConfiguration.configure found the filter present.
   */
  private final NecklaceFilter necklaceFilter;
  private final AccessoryCamWrapper accessoryCam;
  private final BaseVenus venus;
  private final LiveSettingCtrl settingCtrl;
  private final LiveMakeupCtrlInterface liveMakeupCtrl;
  /**
   * Holds the eye shadow HDR file path from ApplyEffectParams. The eye shadow and eye liner
   * preprocess steps pass it to LoadObject3DHDR.
   */
  private final String tag;
  /**
   * Holds the eye shadow PNG file path. The eye shadow and eye liner prepare steps decode it into
   * the sourceBitmap they hand to setHdrTexture.
   */
  private final String effectGuid;
  /**
   * Default occluder for real 3D eyewear, given to each Object3dLoader. It is used when a mask has
   * no custom occluder file that exists.
   */
  private final String defaultOccluderPath;
  /**
   * Fallback occluder for cube eyewear. CubeEyewearConfiguration.prepare throws when it needs this
   * file and the file is missing.
   */
  private final String defaultEyewearOccluderPath;
  private final String defaultNecklaceOccluderPath2;
  /**
   * Holds the first necklace occluder path. NecklaceConfiguration.prepare uses its parent
   * directory when the necklace version is 2000 or lower, and the parent of
   * defaultNecklaceOccluderPath2 otherwise.
   */
  private final String cacheKey;
  private final CLMakeupLiveFilter makeupFilter;
  /**
   * Written only from EyebrowConfiguration.configure, under configLock.
   */
  private String eyebrowPatternId;
  private VN_EyebrowMode eyebrowMode;

  /**
   * These flags are copied from ApplyEffectParams once, in the constructor, and read by
   * isModeEnabled. active holds enableFaceShaper and gates FACE_RESHAPE. configured holds
   * enableFoundationOnly and gates SKIN_TONER. customModesEnabled holds enableDetailedReshape and
   * gates every reshape mode. dirty holds enableTeethWhitening and gates TEETH_WHITENER.
   */
  private boolean active;
  private boolean eyeEnlargerEnabled;
  private boolean makeupEnabled;
  private boolean hairDyeEnabled;
  private boolean configured;
  private boolean customModesEnabled;
  private boolean cubeEyewearEnabled;
  private boolean real3dEyewearEnabled;
  private boolean earringsEnabled;
  private boolean backgroundEnabled;
  private boolean dirty;
  private boolean necklaceEnabled;

  /**
   * Used by the classic lipstick path. Types without a case, and BRIGHT itself, map to BRIGHT. The
   * layered path in LipStickConfiguration has its own switch, which throws for a type it does not
   * list.
   */
  static CLMakeupLiveLipStickFilter.BlendMode toBlendMode(YMKPrimitiveData.LipstickType lipstickType) {
    switch (lipstickType) {
      case THICK:
        return CLMakeupLiveLipStickFilter.BlendMode.THICK;
      case GLOSS:
        return CLMakeupLiveLipStickFilter.BlendMode.GLOSS;
      case ESTEE_HIGH_GLOSS:
        return CLMakeupLiveLipStickFilter.BlendMode.HIGH_GLOSS;
      case ESTEE_WET_PEARL:
        return CLMakeupLiveLipStickFilter.BlendMode.WET_PEARLIZED;
      case TOM_FORD_METALLIC:
        return CLMakeupLiveLipStickFilter.BlendMode.METALLIC;
      case HOLOGRAPHIC:
        return CLMakeupLiveLipStickFilter.BlendMode.HOLOGRAPHIC;
      default:
        return CLMakeupLiveLipStickFilter.BlendMode.BRIGHT;
    }
  }

  /**
   * A configuration step that can be checked with isValid before configure is run. getLook
   * reports the look it belongs to.
   * A unit of effect state that can be applied to the live filter.
   */
  public interface Configuration {
    void configure();

    boolean isValid();

    YMKPrimitiveData.Look getLook();
  }

  /**
   * Keeps the filters, engine and setting controller taken from liveMakeupCtrl. Every file path
   * from the params goes through nullToEmpty, so later File and TextUtils checks get a string
   * rather than null.
   */
  public ApplyEffectCtrl(LiveMakeupCtrlInterface liveMakeupCtrl, int faceCount, Set<BeautyMode> enabledModes, ApplyEffectParams applyEffectParams) {
    this.liveMakeupCtrl = liveMakeupCtrl;
    this.faceCount = faceCount;
    this.enabledModes = ImmutableSet.copyOf(enabledModes);

    // compose calls getEffectType first and then applies both tests. An EYE_SHADOW effect passes
    // only when EYE_SHADOW is in enabledModes and isModeEnabled(EYE_SHADOW) is true, which needs
    // makeupEnabled. isModeEnabled is evaluated at each test, but its flags are only set in this
    // constructor.
    effectFilter = Predicates.compose(Predicates.and(Predicates.in(this.enabledModes), this::isModeEnabled),
                                                     YMKPrimitiveData.Effect::getEffectType);

    this.makeupFilter = liveMakeupCtrl.getFilter();
    this.necklaceFilter = liveMakeupCtrl.getNecklaceFilter();
    this.accessoryCam = liveMakeupCtrl.getAccessoryCamWrapper();
    this.venus = liveMakeupCtrl.getBaseVenus();
    this.settingCtrl = liveMakeupCtrl.getLiveSettingCtrl();

    // The params fields map one to one onto the controller fields, and several are stored under
    // names unlike their source: cacheKey takes the first necklace occluder path, tag the eye
    // shadow HDR path, and effectGuid the eye shadow PNG path.
    this.defaultOccluderPath = nullToEmpty(applyEffectParams.defaultOccluderFilePath);
    this.defaultEyewearOccluderPath = nullToEmpty(applyEffectParams.defaultEyewearOccluderFilePath);
    this.cacheKey = nullToEmpty(applyEffectParams.defaultNecklaceOccluderFilePath1);
    this.defaultNecklaceOccluderPath2 = nullToEmpty(applyEffectParams.defaultNecklaceOccluderFilePath2);
    this.tag = nullToEmpty(applyEffectParams.eyeshadowHdrFilePath);
    this.effectGuid = nullToEmpty(applyEffectParams.eyeshadowPngFilePath);
    this.active = applyEffectParams.enableFaceShaper;
    this.eyeEnlargerEnabled = applyEffectParams.enableEyeEnlarger;
    this.makeupEnabled = applyEffectParams.enableMakeup;
    this.hairDyeEnabled = applyEffectParams.enableHairDye;
    this.configured = applyEffectParams.enableFoundationOnly;
    this.customModesEnabled = applyEffectParams.enableDetailedReshape;
    this.cubeEyewearEnabled = applyEffectParams.enableCubeEyewear;
    this.real3dEyewearEnabled = applyEffectParams.enableReal3DEyewear;
    this.earringsEnabled = applyEffectParams.enableEarrings;
    this.backgroundEnabled = applyEffectParams.enableBackground;
    this.dirty = applyEffectParams.enableTeethWhitening;
    this.necklaceEnabled = applyEffectParams.enableNecklace;
  }

  // Loads two alpha masks of the same size and returns that size together with both masks' bytes.
  static Pair<Point, byte[][]> loadBlushMaskPair(String firstPath, String secondPath) {
    // Both images are decoded with ALPHA_8 preferred and reduced to their alpha plane with
    // extractAlpha. Each bitmap is recycled as soon as its bytes are taken, so only the two byte
    // arrays outlive the call. The returned point is the first image's width and height, which
    // BlushConfiguration passes to InitializeBlushTexture as the texture size.
    final Point size = new Point();
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ALPHA_8;

    final Bitmap firstBitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), firstPath, options);
    size.set(firstBitmap.getWidth(), firstBitmap.getHeight());
    final Bitmap firstAlpha = firstBitmap.extractAlpha();
    ImageUtils.recycleBitmap(firstBitmap);
    final byte[] firstBytes = EyeModel.getByteArray(firstAlpha);
    ImageUtils.recycleBitmap(firstAlpha);

    final Bitmap secondBitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), secondPath, options);
    // The sizes must match exactly. A 200x150 first mask with a 200x151 second mask throws
    // IllegalArgumentException.
    if (size.x != secondBitmap.getWidth() || size.y != secondBitmap.getHeight()) {
      throw new IllegalArgumentException("The blush image size is mismatched");
    }

    // Index 0 holds the first path's bytes and index 1 the second's. BlushConfiguration passes
    // them in that order, after the LEFT and RIGHT sources.
    final byte[][] masks = new byte[2][];
    masks[0] = firstBytes;
    final Bitmap secondAlpha = secondBitmap.extractAlpha();
    ImageUtils.recycleBitmap(secondBitmap);
    masks[1] = EyeModel.getByteArray(secondAlpha);
    ImageUtils.recycleBitmap(secondAlpha);

    return Pair.create(size, masks);
  }

  /**
   * Source of the tracers used around prepare and configure steps. Every counter comes from
   * PerformanceCounter.createIf with a false condition and the label Profiler.
   */
  static PerformanceCounter createProfiler(String name) {
    return PerformanceCounter.createIf(false, "Profiler");
  }

  // Collects the left and right eye mask bytes for the payload's settings.
  static EyeShadowLinerModel loadEyeShadowLinerModel(LiveSettingCtrl liveSettingCtrl, EyeShadowLinerPayload payload) {
    // These lists collect mask bytes per eye, in the order the settings list them. They are copied
    // into arrays at the end.
    final EyeShadowLinerModel model = new EyeShadowLinerModel();
    final List<byte[]> leftList = new ArrayList<>();
    final List<byte[]> rightList = new ArrayList<>();

    Log.d("ApplyEffectCtrl", "payload.setting : " + payload.getSettings());

    for (EyeShadowLinerPayload.Setting setting : payload.getSettings()) {
      final List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(setting.getPatternId());

      // A lone setting whose pattern has exactly two masks is a special case. Both masks go to
      // both eyes in pattern order, hasMasks stays false and the loop ends: masks A and B give
      // left [A, B] and right [A, B].
      if (payload.getSettings().size() == 1 && masks.size() == 2) {
        // A single setting with a pair of masks: every mask goes to both eyes.
        for (YMKPrimitiveData.Mask mask : masks) {
          final Bitmap maskBitmap = EyeModel.getMaskBitmap(PfCommons.getApplicationContext(), mask);
          // A mask whose bitmap cannot be loaded is skipped without an error, so the lists can end
          // up shorter than the mask count.
          if (maskBitmap != null) {
            final Bitmap alphaBitmap = maskBitmap.extractAlpha();
            ImageUtils.recycleBitmap(maskBitmap);
            final byte[] bytes = EyeModel.getByteArray(alphaBitmap);
            leftList.add(bytes);
            rightList.add(bytes);
          }
        }
        break;
      }

      // In the general case only the mask at the setting's pattern mask index is used. An index at
      // or past the mask count adds nothing for that setting.
      if (setting.getPatternMaskIndex() < masks.size()) {
        final YMKPrimitiveData.Mask mask = masks.get(setting.getPatternMaskIndex());
        final Bitmap maskBitmap = EyeModel.getMaskBitmap(PfCommons.getApplicationContext(), mask);
        if (maskBitmap != null) {
          final Bitmap alphaBitmap = maskBitmap.extractAlpha();
          ImageUtils.recycleBitmap(maskBitmap);
          final byte[] bytes = EyeModel.getByteArray(alphaBitmap);
          // The mask's side decides where its bytes go. LEFT goes only to the left list and RIGHT
          // only to the right list, and both set hasMasks. Any other side goes to both lists and
          // leaves hasMasks alone. Settings naming a LEFT mask L and a RIGHT mask R give left [L],
          // right [R] and hasMasks true.
          final YMKPrimitiveData.Mask.EyeShadowSide side = mask.getEyeShadowSide();
          if (side == YMKPrimitiveData.Mask.EyeShadowSide.LEFT) {
            leftList.add(bytes);
            model.hasMasks = true;
          } else if (side == YMKPrimitiveData.Mask.EyeShadowSide.RIGHT) {
            rightList.add(bytes);
            model.hasMasks = true;
          } else {
            leftList.add(bytes);
            rightList.add(bytes);
          }
        }
      }
    }

    // The right eye's list is stored in alphaBytes, which EyeShadowConfiguration reads as the
    // right patterns.
    model.leftMasks = new byte[leftList.size()][];
    for (int index = 0; index < leftList.size(); index++) {
      model.leftMasks[index] = leftList.get(index);
    }
    model.alphaBytes = new byte[rightList.size()][];
    for (int index = 0; index < rightList.size(); index++) {
      model.alphaBytes[index] = rightList.get(index);
    }
    return model;
  }

  // Builds the configurations of all effects of the builder's looks in parallel; enabled modes that
  // got no configuration are reset with invalid configurations placed first.
  static Collection<Configuration> generateConfigurations(ApplyEffectCtrl ctrl, ConfigurationBuilder builder) {
    // Without comparison only the first look is read, and it fills slot 0. With comparison every
    // look fills its own slot.
    final boolean firstLookOnly = !ctrl.isComparisonEnabled();
    // The loading cache gives one ConfigurationBuilder per BeautyMode, created on the first
    // getUnchecked. Effects of one mode from several looks therefore land in the same builder, at
    // different slots.
    final LoadingCache<BeautyMode, ConfigurationBuilder> cache =
        CacheBuilder.newBuilder().build(new ConfigurationBuilderLoader(ctrl, firstLookOnly, builder));

    // Only look builders reach this method, and their constructor has already checked looks for
    // null.
    assert builder.looks != null;

    final LiveSettingCtrl liveSettingCtrl = builder.owner.settingCtrl;
    if (firstLookOnly) {
      final YMKPrimitiveData.Look look = builder.looks.get(0);
      // Effects pass three steps in this order. First, eyewear effects are retyped or dropped.
      // Second, the enabled-mode filter runs. Third, face art effects are expanded. Because
      // retyping comes first, REAL_3D_EYEWEAR must itself be enabled. Because expansion comes
      // last, a FACE_ART_LAYER_2 effect was judged as FACE_ART. The look's version and id go in as
      // the parameters named intensity and intensityOverrideCsv.
      generateBuilders(liveSettingCtrl, cache,
          expandFaceArtEffects(Collections2.filter(filterEyewearEffects(look.getCachedEffects(), liveSettingCtrl), ctrl.effectFilter), liveSettingCtrl),
          look.getVersion(), 0, builder.payloadCreator, builder.skuIdGetter, look.getId());
    } else {
      // Looks are numbered in list order, so two looks fill slots 0 and 1 of each mode's builder.
      int lookIndex = 0;
      for (YMKPrimitiveData.Look look : builder.looks) {
        generateBuilders(liveSettingCtrl, cache,
            expandFaceArtEffects(Collections2.filter(filterEyewearEffects(look.getCachedEffects(), liveSettingCtrl), ctrl.effectFilter), liveSettingCtrl),
            look.getVersion(), lookIndex, builder.payloadCreator, builder.skuIdGetter, look.getId());
        lookIndex++;
      }
    }

    // Both collections are thread-safe because the build lambdas below run on several pool threads
    // at once.
    final Deque<Configuration> configurations = new LinkedBlockingDeque<>();
    // Starts as every enabled mode. Each successful build removes its mode, so what remains are
    // the modes the looks did not use plus those whose build failed.
    final Collection<BeautyMode> remainingModes = new LinkedBlockingDeque<>(ctrl.enabledModes);

    // Each cached builder is built inside its own Observable subscribed on lookEffectScheduler, so
    // the builds run in parallel. toList().toFuture() completes once all of them finish, and
    // getUninterruptibly blocks the caller until then. The configurations follow completion order,
    // not mode order. A failing build is logged, and its mode stays in remainingModes.
    MoreFutures.getUninterruptibly(Observable.fromIterable(cache.asMap().entrySet())
        .flatMap(entry -> Observable.fromCallable(() -> {
          try {
            configurations.add(entry.getValue().build());
            remainingModes.remove(entry.getKey());
          } catch (Throwable t) {
            Log.w("ApplyEffectCtrl", "generateConfigurations", t);
          }
          return entry;
        }).subscribeOn(lookEffectScheduler)).toList().toFuture());

    // Skin smoothing and the reshape modes get no reset configuration, even when the look does not
    // use them.
    remainingModes.remove(SKIN_SMOOTHER);
    remainingModes.removeAll(reshapeModes);
    // Reset configurations are pushed to the front, so the ListConfiguration runs them before the
    // built ones. With enabled modes {BLUSH, LIP_STICK, SKIN_SMOOTHER} and a look holding only
    // lipstick, the result is [reset BLUSH, LIP_STICK].
    for (Configuration configuration : ctrl.buildInvalidConfigurations(remainingModes)) {
      configurations.addFirst(configuration);
    }
    return configurations;
  }

  // Makes the per-mode builders of generateConfigurations. Without comparison only the first look
  // is read, so the other faces follow face 0's setting.
  private static final class ConfigurationBuilderLoader extends CacheLoader<BeautyMode, ConfigurationBuilder> {
    private final ApplyEffectCtrl ctrl;
    private final boolean firstLookOnly;

    ConfigurationBuilderLoader(ApplyEffectCtrl ctrl, boolean firstLookOnly, ConfigurationBuilder lookBuilder) {
      this.ctrl = ctrl;
      this.firstLookOnly = firstLookOnly;
    }

    @Override
    public ConfigurationBuilder load(BeautyMode mode) {
      return new ConfigurationBuilder(ctrl, mode, firstLookOnly);
    }
  }

  // True when one of the looks holds a background effect.
  static boolean hasBackgroundLook(List<YMKPrimitiveData.Look> looks) {
    // Walks every look's cached effects and returns at the first BACKGROUND effect. An empty list
    // gives false.
    for (YMKPrimitiveData.Look look : looks) {
      for (YMKPrimitiveData.Effect effect : look.getCachedEffects()) {
        if (effect.getEffectType() == BACKGROUND) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Makes one reset configuration per mode, in the order given. Each is created but never
   * prepared, so its isValid is false and its configure disables the mode.
   */
  private Collection<Configuration> buildInvalidConfigurations(Iterable<BeautyMode> effectTypes) {
    final Collection<Configuration> configurations = new ArrayList<>();

    for (final BeautyMode effectType : effectTypes) {
      configurations.add(buildInvalidConfiguration(effectType));
    }

    return configurations;
  }

  // Sources of the pattern's masks that have no position.
  static List<String> getUnpositionedMaskSources(LiveSettingCtrl liveSettingCtrl, String patternId) {
    // A null mask list gives an empty result. BlushConfiguration reads a non-empty result as
    // layered blush and loads each source as one layer.
    final List<String> sources = new ArrayList<>();
    final List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(patternId);
    if (masks != null) {
      for (int index = 0; index < masks.size(); index++) {
        if (masks.get(index).getPosition() == YMKPrimitiveData.Mask.Position.NONE) {
          sources.add(masks.get(index).getSrc());
        }
      }
    }
    return sources;
  }

  /**
   * EYE_WEAR effects are sorted by their pattern. A missing pattern drops the effect. A pattern
   * that supports REAL_3D yields a copy typed REAL_3D_EYEWEAR. CUBE_EYEWEAR mode drops the effect.
   * Any other texture mode falls out of the switch and keeps the effect unchanged. Effects of
   * other types pass through in order.
   */
  private static List<YMKPrimitiveData.Effect> filterEyewearEffects(
      Iterable<YMKPrimitiveData.Effect> effects, LiveSettingCtrl liveSettingCtrl) {
    final List<YMKPrimitiveData.Effect> filteredEffects = new ArrayList<>();

    for (YMKPrimitiveData.Effect effect : effects) {
      if (effect.getEffectType() == EYE_WEAR) {
        final YMKPrimitiveData.Pattern pattern = liveSettingCtrl.getPattern(effect.getPatternGUID());
        if (pattern == null) {
          continue;
        }

        switch (pattern.getTextureSupportedMode()) {
          case REAL_3D:
            filteredEffects.add(new YMKPrimitiveData.Effect(effect, REAL_3D_EYEWEAR));
            continue;
          case CUBE_EYEWEAR:
            continue;
        }
      }

      filteredEffects.add(effect);
    }

    return filteredEffects;
  }

  /**
   * Guid getter
   * Given一個 Effect, 判斷 SKU Guid 與 SKU Item Guid 應該是多少
   */
  @FunctionalInterface
  public interface SkuIdGetter {
    Ids getSkuIds(YMKPrimitiveData.Effect effect);

    /**
     * Holds the ids resolved for one effect, each checked for null at construction.
     * generateBuilders and the blush and eye shadow builders read subPaletteGuid and itemSubType
     * directly, not through getters.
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
    /**
     * Called once per mode and slot at the end of generateBuilders. The object it returns becomes
     * the setting's payload, which each configuration later casts to its own payload type,
     * rejecting any other type.
     */
    Object getPayload(PayloadCreatorParameters parameters);
  }

  /**
   * Groups the effects by type. For each type it fills a PayloadCreatorParameters.Builder and the
   * cached ConfigurationBuilder for that type at the given slot, then stores the created payload
   * there. The intensity parameter carries the look version, and intensityOverrideCsv carries the
   * look id, which the helpers link with the SKU set id. A failure in one type is logged and the
   * remaining types still run.
   */
  private static void generateBuilders(LiveSettingCtrl liveSettingCtrl,
                                       LoadingCache<BeautyMode, ConfigurationBuilder> builderCache,
                                       Iterable<YMKPrimitiveData.Effect> effects,
                                       float intensity,
                                       int slot,
                                       PayloadCreator payloadCreator,
                                       SkuIdGetter skuIdGetter,
                                       String intensityOverrideCsv) {
    // EnumMap iterates types in enum declaration order, while each type's list keeps input order.
    // Effects [a of type X, b of type Y, c of type X] give X [a, c] and Y [b].
    final EnumMap<BeautyMode, List<YMKPrimitiveData.Effect>> modeEffectsMap = new EnumMap<>(BeautyMode.class);
    for (YMKPrimitiveData.Effect effect : effects) {
      List<YMKPrimitiveData.Effect> modeEffects = modeEffectsMap.get(effect.getEffectType());
      if (modeEffects == null) {
        modeEffects = new ArrayList<>();
        modeEffectsMap.put(effect.getEffectType(), modeEffects);
      }
      modeEffects.add(effect);
    }

    // Pattern ids of all FACE_ART effects, attached later so face art can combine them into one
    // template. Effects already retyped to FACE_ART_LAYER_2 are not in this list.
    final List<String> faceartPatternIds = new ArrayList<>();
    List<YMKPrimitiveData.Effect> faceArtEffects = modeEffectsMap.get(BeautyMode.FACE_ART);
    if (faceArtEffects != null) {
      for (YMKPrimitiveData.Effect effect : faceArtEffects) {
        faceartPatternIds.add(effect.getPatternGUID());
      }
    }
    for (BeautyMode beautyMode : modeEffectsMap.keySet()) {
      try {
        List<YMKPrimitiveData.Effect> modeEffects = modeEffectsMap.get(beautyMode);
        ConfigurationBuilder builder = null;
        // A fresh parameter builder for each type, so values set for one type never carry into the
        // next.
        final PayloadCreatorParameters.Builder payloadCreatorParameters = new PayloadCreatorParameters.Builder();
        // Grouping never creates an empty list, so this check only guards against one.
        if (MoreCollections.isEmpty(modeEffects)) {
          continue;
        }
        // switch on the ordinal of the beauty mode
        switch (beautyMode.ordinal()) {
          // The types with ordinal 9 or 7 go through the shared eye shadow and liner builder,
          // which takes all of that type's effects.
          case 9:
          case 7:
              builder = getEyeshadowLinerConfigurationBuilder(
                      liveSettingCtrl, builderCache, slot, skuIdGetter, intensityOverrideCsv, modeEffects, payloadCreatorParameters);
              break;
          // The type with ordinal 0 goes through getBlushConfigurationBuilder with all of its
          // effects.
          case 0:
              builder = getBlushConfigurationBuilder(
                      liveSettingCtrl, builderCache, slot, skuIdGetter, intensityOverrideCsv, modeEffects, payloadCreatorParameters);
              break;
          // Only the first effect is read. The liner type comes from the first texture id through
          // guidToType, thickness and smoothness come from the effect extras, and the three
          // enlarge values come from the pattern. The builder gets ids, colors and SKU guids, but
          // no SKU set id or look version.
          case 14: {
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
          // Most values in this branch come from the first effect. Per-color intensities and shine
          // intensities are taken from that effect's colors, in order.
          case 44: {
            payloadCreatorParameters.setBeautyMode(modeEffects.get(0).getEffectType())
                    .setPaletteId(modeEffects.get(0).getPaletteGUID())
                    .setPatternId(modeEffects.get(0).getPatternGUID());

            List<Integer> intensities = new ArrayList<>();
            final List<Integer> shineIntensities = new ArrayList<>();
            List<YMKPrimitiveData.MakeupColor> colors = modeEffects.get(0).getColors();
            for (YMKPrimitiveData.MakeupColor color : colors) {
              intensities.add(color.getIntensity());
              shineIntensities.add(color.getShineIntensity());
            }

            List<String> palettes = new ArrayList<>();
            // With several effects, the palette colors of every effect are pooled and each palette
            // guid is recorded. mergeHairDyeColors then decides whether the first effect's colors
            // take the hair dye modes of the pooled palette colors.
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
              // With one effect, the palette colors are used only when both lists are non-empty
              // and equal in size. A single color is replaced in place by a copy carrying the
              // palette's first hair dye mode, which clears and refills the effect's own color
              // list.
              List<YMKPrimitiveData.MakeupColor> paletteColors = liveSettingCtrl.getPaletteColors(modeEffects.get(0).getPaletteGUID());
              if (!MoreCollections.isEmpty(colors)
                      && !MoreCollections.isEmpty(paletteColors)
                      && colors.size() == paletteColors.size()) {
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

            // -1000 marks an unset ombre range, in which case the parameter builder keeps its
            // default of 0.
            float ombreRange = modeEffects.get(0).getExtras().getOmbreRange();
            if (-1000.0f != ombreRange) {
              payloadCreatorParameters.setOmbreRange(ombreRange);
            }

            // Line offsets outside [-1, 1], the -1000 marker included, are not passed on.
            float lineOffset = modeEffects.get(0).getExtras().getOmbreLineOffset();
            if (isInIntensityRange(lineOffset)) {
              payloadCreatorParameters.setOmbreLineOffset(lineOffset);
            }

            payloadCreatorParameters.setColoringSection(modeEffects.get(0).getExtras()
                    .getColoringSection());
            final YMKPrimitiveData.Pattern pattern = liveSettingCtrl.getPattern(modeEffects.get(0).getPatternGUID());
            // Without a pattern, the hair dye pattern type is ONE_COLOR.
            final YMKPrimitiveData.HairDyePatternType hairDyePatternType = (pattern == null)
                    ? YMKPrimitiveData.HairDyePatternType.ONE_COLOR : pattern.getHairDyePatternType();
            payloadCreatorParameters.setHairDyePatternType(hairDyePatternType);
            // The look version goes in as lookVersion. The SKU set id is stored unchanged, and
            // only when non-empty; unlike the other paths it is not linked with the look id.
            builder = builderCache.getUnchecked(modeEffects.get(0).getEffectType())
                    .patternId(slot, modeEffects.get(0).getPatternGUID())
                    .paletteId(slot, modeEffects.get(0).getPaletteGUID())
                    .colors(slot, colors)
                    .lookVersion(slot, intensity);
            final String skuSetId = modeEffects.get(0).getExtras().getSkuSetId();
            if (!TextUtils.isEmpty(skuSetId)) {
              builder.skuSetId(slot, skuSetId);
            }
            break;
          }
          // The types with ordinal 50 or 48 read only the first effect, adding its position and
          // SKU ids to the payload parameters.
          case 50:
          case 48: {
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
              // Each effect of the type goes through getConfigurationBuilder. All of them return
              // the same cached builder and share one parameter builder, so for a type with two
              // effects the second effect's ids, colors and parameters are the ones kept at this
              // slot.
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
                      // Colors and the shape id reach the payload only when the lipstick effect
                      // names a shape.
                      if (!TextUtils.isEmpty(commonEffect.getExtras().getShapeGuid())) {
                        payloadCreatorParameters.setColors(commonEffect.colors);
                        payloadCreatorParameters.setShapeId(commonEffect.getExtras().getShapeGuid());
                      }
                      break;
                  case SKIN_TONER: {
                    // The palette's first color supplies glow and skin smoothing when either of
                    // them is set, that is, not -1000. A new color is then built from the effect's
                    // first color with the palette's glow, coverage and smoothing, a null hair dye
                    // mode, and shimmer density and granularity of 0.
                    List<YMKPrimitiveData.MakeupColor> skinTonePaletteColors = liveSettingCtrl.getPaletteColors(commonEffect.getPaletteGUID());
                    if (!MoreCollections.isEmpty(skinTonePaletteColors)
                            && !MoreCollections.isEmpty(commonEffect.getColors())) {
                      YMKPrimitiveData.MakeupColor targetColor = commonEffect.getColors().get(0);
                      YMKPrimitiveData.MakeupColor sourceColor = skinTonePaletteColors.get(0);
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
                        // This overload writes the color into every face slot up to faceCount, not
                        // only the current slot.
                        builder.colors(Collections.singletonList(color));
                      }
                    }
                    break;
                  }
                  case EYE_BROW: {
                    // Each brow value comes from the effect's intensities unless it holds -1000,
                    // and otherwise from the first mask: curvature -1000 with a mask curvature of
                    // 30 gives 30. Definition uses -1 as its marker and falls back first to the
                    // hidden intensity, then to the mask.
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
                    // A pattern mask index of -1 means no mask, giving position NONE. Otherwise
                    // the mask at that index supplies the position.
                    List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(commonEffect.getPatternGUID());
                    YMKPrimitiveData.Mask.Position position;
                    if (commonEffect.getPatternMaskIndex() != -1) {
                      position = masks.get(commonEffect.getPatternMaskIndex()).getPosition();
                    } else {
                      position = YMKPrimitiveData.Mask.Position.NONE;
                    }
                    List<YMKPrimitiveData.MakeupColor> paletteColors = liveSettingCtrl.getPaletteColors(commonEffect.getPaletteGUID());
                    String subPaletteGuid = skuIds.subPaletteGuid;
                    ItemSubType itemSubType = skuIds.itemSubType;
                    // Item subtypes other than CONTOUR, HIGHLIGHT and HIGHLIGHT_CONTOUR become
                    // NONE, so each position branch below can choose its own default.
                    if (itemSubType != ItemSubType.CONTOUR
                            && itemSubType != ItemSubType.HIGHLIGHT
                            && itemSubType != ItemSubType.HIGHLIGHT_CONTOUR) {
                      itemSubType = ItemSubType.NONE;
                    }
                    // switch on the ordinal of the mask position
                    switch (position.ordinal()) {
                      // Ordinal 4 fills only the highlight setting. In the list from
                      // getPaletteColors, the color at the effect's palette color index is
                      // replaced by the effect's color at the index of this effect within the
                      // type's list. A NONE subtype becomes HIGHLIGHT.
                      case 4:
                          if (itemSubType == ItemSubType.NONE) {
                            itemSubType = ItemSubType.HIGHLIGHT;
                          }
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
                      // Ordinal 5 does the same for the contour setting and turns NONE into
                      // CONTOUR.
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
                      // Any other position fills both settings from this one effect, using its own
                      // colors, and NONE becomes HIGHLIGHT_CONTOUR. Negative indexes default to 0
                      // for highlight and 1 for contour, so indexes -1 and -1 give highlight (0,
                      // 0) and contour (1, 1).
                      default:
                          if (itemSubType == ItemSubType.NONE) {
                            itemSubType = ItemSubType.HIGHLIGHT_CONTOUR;
                          }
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
                    // setGlobalIntensity keeps values from 0 to 100 and replaces anything else
                    // with 50.
                    payloadCreatorParameters.setGlobalIntensity(commonEffect.getGlobalIntensity());
                    break;
                  }
                  default:
                      break;
                }
              }
              break;
        }

        // Types handled only through the payload parameters leave builder null, so they get no
        // payload and no stored setting here.
        if (builder == null) {
          continue;
        }
        // The payload is created once per type and slot, from every value gathered above.
        builder.payload(slot, payloadCreator.getPayload(payloadCreatorParameters.create()));
        // Face art gets the full id list, so FaceArtBaseConfiguration.prepare loads masks from
        // every face art pattern rather than only the last one set.
        if (beautyMode == BeautyMode.FACE_ART && !MoreCollections.isEmpty(faceartPatternIds)) {
          builder.patternIds(slot, faceartPatternIds);
        }
      } catch (Throwable e) {
        Log.e("ApplyEffectCtrl", "generateBuilders::mode=" + beautyMode, e);
      }
    }
  }

  /**
   * True only when every effect has the same palette guid. An empty collection yields a set of
   * size 0, and so false.
   */
  static boolean hasSinglePalette(Collection collection) {
    return new HashSet<>(Collections2.transform(collection,
            effect -> ((YMKPrimitiveData.Effect) effect).getPaletteGUID())).size() == 1;
  }

  /**
   * One entry per mask, and masks beyond the color list get 0. Three masks with two colors give
   * [c0, c1, 0].
   */
  static int[] getMaskColors(LiveSettingCtrl settingCtrl, String patternId, List colors) {
    final int maskCount = getMaskCount(settingCtrl, patternId);
    final int[] result = new int[maskCount];
    for (int i = 0; i < maskCount; i++) {
      result[i] = colors.size() > i ? ((YMKPrimitiveData.MakeupColor) colors.get(i)).getColor() : 0;
    }
    return result;
  }

  /**
   * An empty path list gives null, not an empty array. A failed decode throws from requireNonNull.
   * A bitmap not decoded as ALPHA_8 is copied into a new ALPHA_8 bitmap through
   * FaceContourModel.getBitmapBytes, and the decoded one is recycled.
   */
  static Bitmap[] loadAlphaBitmaps(List paths) {
    if (!paths.isEmpty()) {
      final Bitmap[] bitmaps = new Bitmap[paths.size()];
      for (int i = 0; i < paths.size(); i++) {
        final Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), (String) paths.get(i),
                BitmapUtils.alpha8Opt);
        if (Objects.requireNonNull(bitmap).getConfig() == Bitmap.Config.ALPHA_8) {
          bitmaps[i] = bitmap;
        } else {
          // convert the decoded bitmap into an ALPHA_8 one
          final byte[] alphaBytes = FaceContourModel.getBitmapBytes(bitmap);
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
   * A FACE_ART effect whose pattern is missing is dropped. One whose pattern has layer 2 set to
   * YES is replaced by a copy typed FACE_ART_LAYER_2; the original is not kept beside it.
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
    return intensityRange.contains(intensity);
  }

  /**
   * One anchor per mask, in mask order, taken from the left-top anchor. Layered blush uses these
   * as per-layer positions, indexed the same way as its bitmaps.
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
   * Scans all masks, so the last LEFT mask and the last RIGHT mask win. A missing side, or a null
   * mask list, throws NullPointerException with the given message.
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
   * Returns the first mask's image bytes, or a zero-length array when the pattern has no masks.
   */
  static byte[] getFirstMaskImageBytes(LiveSettingCtrl settingCtrl, String patternId) {
    final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
    final byte[] empty = new byte[0];
    if (!masks.isEmpty()) {
      return LiveMakeupCtrl.getBitmapBytes(BitmapUtils.getBitmap(PfCommons.getApplicationContext(), masks.get(0).getImageSrc()));
    }
    return empty;
  }

  /**
   * One alpha byte array per mask, in mask order. Each decoded bitmap is recycled once its alpha
   * plane is taken.
   */
  static byte[][] getMaskAlphaBytes(LiveSettingCtrl settingCtrl, String patternId) {
    final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
    final byte[][] alphas = new byte[masks.size()][];
    for (int i = 0; i < masks.size(); i++) {
      final Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), masks.get(i).getSrc(), EyeModel.decodeOptions);
      final Bitmap alphaBitmap = bitmap.extractAlpha();
      ImageUtils.recycleBitmap(bitmap);
      alphas[i] = EyeModel.getByteArray(alphaBitmap);
    }
    return alphas;
  }

  /**
   * The first mask's 3D shape source, or null for a pattern without masks.
   */
  private static String getShapeSrc3d2(LiveSettingCtrl settingCtrl, String patternId) {
    final List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(patternId);
    return masks.isEmpty() ? null : masks.get(0).getShapeSrc3d();
  }

  private static int getMaskCount(LiveSettingCtrl settingCtrl, String maskGuid) {
    return settingCtrl.getMasks(maskGuid).size();
  }

  /**
   * Builds blush payload settings and colors from all blush effects of one look slot. A lone
   * effect with palette color index -1 uses its own colors directly; otherwise each effect is
   * mapped onto a clone of its palette. The builder gets the first effect's ids and the SKU set id
   * linked with the look id.
   */
  public static ConfigurationBuilder getBlushConfigurationBuilder(final LiveSettingCtrl liveSettingCtrl,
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

    List<BlushPayload.Setting> settings = new ArrayList<>();
    // One setting per color, with palette index and mask index both equal to the color's position:
    // two colors give settings (0, 0) and (1, 1). The default intensity is applied to the effect's
    // own color list.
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
        // Palette colors are cloned, so setting an intensity below leaves the palette held by the
        // setting controller unchanged.
        for (YMKPrimitiveData.MakeupColor color : liveSettingCtrl.getPaletteColors(effect.getPaletteGUID())) {
          newColors.add(new YMKPrimitiveData.MakeupColor(color)); // clone color
        }
        // An empty palette falls back to the colors chosen so far for earlier effects.
        if (newColors.isEmpty()) {
          newColors.addAll(colors);
        }
        int paletteIndex;
        // The palette slot is picked in three steps. It is the effect's palette color index when
        // that index is valid and the effect has a color at its own position. Otherwise it is the
        // position itself, when that fits. Otherwise the effect is skipped. Effect 1 with index 3,
        // a 5-color palette and 2 own colors takes slot 3; effect 2 with 2 own colors is skipped.
        if (effect.getPaletteColorIndex() != -1 && effect.getPaletteColorIndex() < newColors.size() && i < originColors.size()) {
          paletteIndex = effect.getPaletteColorIndex();
        } else if (i < newColors.size() && i < originColors.size()) {
          paletteIndex = i;
        } else {
          continue;
        }
        // Only the intensity of the effect's own color is kept. Hue and every other field come
        // from the palette clone.
        YMKPrimitiveData.MakeupColor makeupColor = newColors.get(paletteIndex);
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
        // Applied after each addition, so all colors added so far get the blush default.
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
   * Copies one effect's ids, style guids, inner ratio and feather strength into the payload
   * parameters. It writes the effect's ids, colors, look version, hidden intensity and radius into
   * the builder at the given slot, with the SKU set id linked to the look id.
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
   * Works like the blush builder, except on the palette path. Here the effect's own color replaces
   * the palette slot whole and is added to colors as is, whereas blush keeps the palette color and
   * copies only its intensity.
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
        // The effect's color at position i replaces the palette clone at the chosen slot, so the
        // setting carries the palette with that one color swapped in.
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
   * Returns nine points in every case, all at zero when the pattern has no masks. The order is
   * brow head, top and tail, then three upper and three lower points, which
   * EyebrowConfiguration.prepare maps one to one onto its model buffer.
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
   * Null when the pattern has no masks or its first mask has no 3D shape source; otherwise the
   * decoded shape bitmap.
   */
  static Bitmap getShapeBitmap3d(LiveSettingCtrl settingCtrl, String patternId) {
    final String shapeSrc = getShapeSrc3d2(settingCtrl, patternId);
    if (TextUtils.isEmpty(shapeSrc)) {
      return null;
    }
    return BitmapUtils.getBitmap(PfCommons.getApplicationContext(), shapeSrc);
  }

  /**
   * Same rule for the feather image: null without masks or without a feather source, otherwise the
   * first mask's decoded feather bitmap.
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
   * An empty or null SKU set id gives an empty string. Otherwise the look id is appended after
   * _lk_, so S1 and L9 give S1_lk_L9.
   */
  public static String linkSkuSetGuidWithLookGuid(String skuSetGuid, String lookGuid) {
    if (TextUtils.isEmpty(skuSetGuid)) {
      return "";
    }
    return new StringBuilder(skuSetGuid).append("_lk_").append(lookGuid).toString();
  }

  /**
   * Both engine flags must be set. FeatureConfiguration reads this once, at construction.
   */
  final boolean isComparisonEnabled() {
    return venus.isLookComparisonLVEnabled && venus.enableComparison;
  }

  /**
   * Returns true as soon as one flag matches the mode. SKIN_TONER is accepted through either the
   * foundation flag or the makeup flag. SKIN_SMOOTHER reaches the last line with every flag off,
   * so with all flags off it is the only mode that passes.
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
   * Marks both eyewear modes disabled in the setting controller only. The filter's loaded models
   * are left as they are.
   */
  final void disableEyewear() {
    settingCtrl.disable(BeautyMode.CUBE_EYEWEAR);
    settingCtrl.disable(BeautyMode.REAL_3D_EYEWEAR);
  }

  /**
   * The configuration is created without doPrepare, so it has no valid face and its configure
   * takes the disable path. A mode without a case in createConfigurationFor throws
   * IllegalArgumentException.
   */
  public final Configuration buildInvalidConfiguration(BeautyMode mode) {
    return new ConfigurationBuilder(this, mode).createConfiguration();
  }

  /**
   * Wraps the look in a one-element list, so build() returns a LookConfiguration for it.
   */
  public final ConfigurationBuilder builder(YMKPrimitiveData.Look look, PayloadCreator creator, SkuIdGetter skuIdGetter) {
    return new ConfigurationBuilder(this, Collections.singletonList(look), 1, creator, skuIdGetter);
  }

  public final ConfigurationBuilder builder(BeautyMode mode) {
    return new ConfigurationBuilder(this, mode);
  }

  /**
   * The flag is stored as the builder's keepBackground, which decides single-face mode when
   * comparison is off.
   */
  public final ConfigurationBuilder builder(BeautyMode mode, boolean enable) {
    return new ConfigurationBuilder(this, mode, enable);
  }

  /**
   * Works without a necklace filter; only the setting is disabled then.
   */
  final void disableNecklace() {
    settingCtrl.disable(BeautyMode.NECKLACE);
    if (necklaceFilter != null) {
      necklaceFilter.SetEnabled(false);
    }
  }

  /**
   * Reached as the pending action that NecklaceConfiguration.configure queues after confirming the
   * necklace filter is present.
   */
  final void enableNecklace() {
    settingCtrl.enable(BeautyMode.NECKLACE);
    necklaceFilter.SetEnabled(true);
  }

  final class ConcealerConfiguration extends FeatureConfiguration {
    /**
     * Registers the CONCEALER filter feature, so the base class's enableFeatures and
     * disableFeatures toggle it.
     */
    ConcealerConfiguration(final ConfigurationBuilder builder)
    {
      super(ApplyEffectCtrl.this, BeautyMode.CONCEALER, builder, CLMakeupLiveFilter.MakeupLiveFeatures.CONCEALER);
    }

    /**
     * Concealer sends nothing here. Its colors go through the pending action queued in
     * prepare.
     * Concealer needs no per-face work, so configure does nothing.
     */
    @Override
    public final void configure(List<Integer> faceIds, List<Integer> otherFaceIds)
    {

    }

    @Override
    public final void prepare(final ConfigurationBuilder builder, final int faceId)
    {
      // A setting that fails validation throws here, and prepareFace then marks this face invalid.
      applySetting(builder, faceId);
      tracer = createProfiler("----- CONCEALER prepare spend time:: ").startTracing();
      // The timer wraps only the addPendingAction call.
      // The tracer only times queuing the color update. The color work itself runs later as
      // a pending action.
      addPendingAction(() -> putMakeupColors(builder, faceId));
      tracer.stopTracing();
    }
  }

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

    /**
     * Color, intensity, anchor and mask are instance fields. With several faces prepared,
     * configure sends the last face's values, once and without a face index.
     */
    @Override
    public final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
      tracer = createProfiler("----- BRONZER configure spend time:: ").startTracing();

      final int intensity1 = intensity;
      final int color1 = color;

      owner.makeupFilter.setBronzerData(intensity1, 0, color1, anchorPoint.x, anchorPoint.y, maskBitmap);

      tracer.stopTracing();
    }

    @Override
    public final void prepare(ConfigurationBuilder builder, final int settingIndex) {
      applySetting(builder, settingIndex);

      tracer = createProfiler("----- BRONZER prepare spend time:: ").startTracing();

      // Only the first color is used.
      final List<MakeupColor> colors = builder.getSetting(settingIndex).colors;
      final MakeupColor makeupColor = colors.get(0);
      color = makeupColor.getColor();
      intensity = makeupColor.getIntensity();

      // The first mask supplies the anchor and the image; the image is read as ARGB pixels below.
      final List<Mask> masks = settingCtrl.getMasks(builder.getSetting(settingIndex).patternId);
      final Mask mask = masks.get(0);
      anchorPoint = mask.getAnchorLeftTop();
      final Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), mask.getSrc());

      final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

      bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

      // One byte per pixel, so a 100x40 mask gives a 4000-byte buffer.
      final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
      ((Buffer) buffer).rewind();

      // The green channel becomes the alpha mask.
      for (int pixel : pixels) {
        buffer.put((byte) Color.green(pixel));
      }

      maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
      // The puts leave the position at the end, so the buffer is rewound again before copying;
      // otherwise the copy would start past the written data.
      maskBitmap.copyPixelsFromBuffer(((Buffer) buffer).rewind());

      // Colors reach the setting controller later, when configure runs the pending actions.
      addPendingAction(() -> putMakeupColors(builder, settingIndex));

      tracer.stopTracing();
    }
  }

  /**
   * Children are copied into an immutable list at construction, so their order is fixed. configure
   * runs them strictly in that order, which is what lets generateConfigurations place reset
   * configurations first.
   */
  private abstract static class ListConfiguration implements Configuration {
    final List<Configuration> configurations;

    ListConfiguration(Collection<Configuration> configurations) {
      this.configurations = ImmutableList.copyOf(configurations);
    }

    @Override
    public void configure() {
      // Each child takes its own valid or disable path. A child that throws stops the children
      // after it.
      for (Configuration c : configurations) {
        c.configure();
      }
    }
  }

	/**
	 * Wraps any collection of configurations and has no look of its own.
	 */
	public static class ConfigurationWrapper extends ListConfiguration {

		public ConfigurationWrapper(final Collection<Configuration> configurations) {
			super(configurations);
		}

		@Override
		public YMKPrimitiveData.Look getLook() {
			return null;
		}

		/**
		 * Valid if any child is valid. configure() still calls every child, and each invalid child
		 * takes its own disable path.
		 * An empty wrapper is never valid.
		 */
		@Override
		public boolean isValid() {
			for (final Configuration configuration : configurations) {
				if (configuration.isValid())
					return true;
			}
			return false;
		}
	}

  /**
   * Keeps a look beside its configurations, so they can be replayed as a group or searched by
   * mode.
   */
  public static class ReplayConfiguration extends ConfigurationWrapper {
    private final Look look;

    private ReplayConfiguration(Look look, Configuration configuration) {
      // A ListConfiguration is flattened one level into its children; any other configuration is
      // wrapped alone.
      super(configuration instanceof ListConfiguration ?
              ((ListConfiguration) configuration).configurations :
              ImmutableList.of(configuration));

      this.look = look;
    }

    public static ReplayConfiguration create(Look look, Configuration configuration) {
      return new ReplayConfiguration(look, configuration);
    }

    /**
     * Returns the first child FeatureConfiguration of the given mode, otherwise an empty wrapper
     * that is never valid and whose configure does nothing. BackgroundConfiguration is not a
     * FeatureConfiguration, so it is never returned here.
     */
    public Configuration getConfigurationByBeautyMode(final BeautyMode mode) {
      for (final Configuration configuration : configurations) {
        if (configuration instanceof FeatureConfiguration) {
          if (mode == ((FeatureConfiguration) configuration).mBeautyMode) {
            return configuration;
          }
        }
      }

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
      // Runs at construction, so even a reset configuration turns the necklace off at once.
      disableNecklace();
    }
    private NecklaceObject3dModel model = null;

    @Override
    final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
      // Returning early still lets the base configure run the pending actions and enable the
      // NECKLACE setting, since this configuration registers no filter features.
      if (owner.necklaceFilter == null) {
        Log.e("ApplyEffectCtrl", "no necklace filter.");
        return;
      } else if (model == null) {
        Log.e("ApplyEffectCtrl", "no necklaceObject3dModel.");
        return;
      }

      tracer = createProfiler("----- NECKLACE configure spend time:: ").startTracing();
      // The engine-loaded models, textures, occluder and HDR map are handed to the filter before
      // the necklace is enabled.
      owner.necklaceFilter.SetNecklaceModels(model.necklace_models, model.necklace_texture_maps, model.necklace_occluder, model.necklace_HDR_texture_map);

      // Queued from inside configure. The base class runs the pending list after this method
      // returns, so the necklace is enabled only after its models are set.
      addPendingAction(owner::enableNecklace);

      tracer.stopTracing();
    }

    @Override
    final void prepare(ConfigurationBuilder builder, final int settingIndex) throws Exception {
      // A missing filter or accessory wrapper returns without an error. The face still counts as
      // valid, and configure later finds no model.
      if (owner.necklaceFilter == null || owner.accessoryCam == null) {
        Log.d("ApplyEffectCtrl", "no necklace filter.");
        return;
      }

      tracer = createProfiler("----- NECKLACE prepare spend time:: ").startTracing();

      List<Mask> masks = settingCtrl.getMasks(builder.getSetting(settingIndex).patternId);
      // Version 2000 or lower uses the parent directory of the first necklace occluder path; later
      // versions use that of the second. The first mask's obb path is the model source.
      model = (NecklaceObject3dModel) owner.accessoryCam.loadObject(masks.get(0).getObbPath(),
              IO.makeDirPrefix(new File(owner.accessoryCam.getNecklaceVersion() <= 2000 ? owner.cacheKey : owner.defaultNecklaceOccluderPath2).getParent()));

      tracer.close();
    }
  }

  /**
   * The lists below grow by one entry per loaded model across every prepare call on this instance,
   * in load order. configure passes all of them at once.
   */
  final class EarringsConfiguration extends FeatureConfiguration {
    private ApplyEffectCtrl owner;

    EarringsConfiguration(ConfigurationBuilder builder) {
      super(ApplyEffectCtrl.this, BeautyMode.EARRINGS, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EARRING);
      owner = ApplyEffectCtrl.this;
    }

    /**
     * These are parallel lists: index k in each describes the k-th loaded earring model.
     */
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
    /**
     * One bundle of models, bitmaps and HDR textures per object file that exists.
     */
    private final List<ModelBundle> textureData = new ArrayList<>();

    @Override
    final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
      tracer = createProfiler("----- EARRINGS configure spend time:: ").startTracing();

      // The callback lets liveMakeupCtrl load the texture bundles into the filter as part of its
      // update.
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
      tracer = createProfiler("----- EARRINGS prepare spend time:: ").startTracing();

      // A missing payload throws NullPointerException and a failed validate throws too; either
      // marks the face invalid.
      final EarringsPayload payload = Objects.requireNonNull((EarringsPayload) builder.getSetting(settingIndex).payload);
      payload.validate();

      final Collection<String> objPaths = new ArrayList<>();

      // Left patterns are read first, then right ones. Masks without a path for that side are
      // skipped, and a null mask list counts as empty.
      for (EarringsPayload.Pattern pattern : payload.patternsLeft) {
        for (final Mask mask : MoreCollections.nullToEmpty(settingCtrl.getMasks(pattern.patternGuid))) {
          if (!TextUtils.isEmpty(mask.getObbPathLeft())) {
            objPaths.add(mask.getObbPathLeft());
          }
        }
      }
      for (EarringsPayload.Pattern pattern : payload.patternsRight) {
        for (final Mask mask : MoreCollections.nullToEmpty(settingCtrl.getMasks(pattern.patternGuid))) {
          if (!TextUtils.isEmpty(mask.getObbPathRight())) {
            objPaths.add(mask.getObbPathRight());
          }
        }
      }

      for (final String path : objPaths) {
        final File objectFile = new File(path);
        // A path whose file is missing adds nothing, so models and bundles cover only the files
        // that exist.
        if (objectFile.exists()) {
          final List<LiveObject3DModel> objectList = loadEarringModel(path);

          final HashMap<String, Bitmap> bitmaps = new HashMap<>();
          lookTracer = createProfiler("EARRINGS " + path + " loadTextureBitmaps spend time:: ").startTracing();
          // Textures are resolved relative to the object file's directory.
          Object3dLoader.loadTextureBitmaps(objectFile.getParent(), objectList, bitmaps);
          lookTracer.close();
          final HashMap<String, Live3DHDRTextureData> textures = new HashMap<>();
          lookTracer = createProfiler("EARRINGS " + path + " loadHDRData spend time:: ").startTracing();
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

    /**
     * Fills out-parameters through the engine and appends them to the parallel lists. The monitor
     * is taken before the read lock, as in the other model loads. A failed load throws before any
     * list is touched, which keeps the lists aligned.
     */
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

      synchronized (owner.lockAlias) {
        VENUS_READ_LOCK.lock();
        try {
          // For a .glpf model, the settings file has the same name ending in .json: /a/ear.glpf
          // looks for /a/ear.json and passes it only when that file exists.
          if (earringObb.endsWith(".glpf")) {
            final int glpfPostfixLength = ".glpf".length();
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

      // The 16 offsets are boxed into a list to fit the list-of-lists parameter.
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
     * Written in prepare and read in configure, which may run on another thread.
     */
    private volatile Real3DEyewearPayload payload;
    /**
     * One loader per instance; its models, bitmaps and occluders accumulate over every prepared
     * face.
     */
    private final Object3dLoader object3dLoader;
    private ApplyEffectCtrl owner;

    Real3DEyewearConfiguration(ConfigurationBuilder builder) {
      super(ApplyEffectCtrl.this, BeautyMode.REAL_3D_EYEWEAR, builder);
      owner = ApplyEffectCtrl.this;
      object3dLoader = new Object3dLoader(owner.venus, owner.defaultOccluderPath, owner.lock);
      // Queued first, so at configure time both eyewear settings are switched off before the base
      // class enables REAL_3D_EYEWEAR again. The CUBE_EYEWEAR setting therefore ends disabled.
      addPendingAction(ApplyEffectCtrl.this::disableEyewear);
    }

    @Override
    final void onNotValid() {
      owner.disableEyewear();
    }

    @Override
    final void configure(List<Integer> beautyModeApplyResults, final List<Integer> colorApplyResults) {
      tracer = createProfiler("----- REAL_3D_EYEWEAR configure spend time:: ").startTracing();

      // occluderCount is the value the engine reported while loading the main model.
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
      tracer = createProfiler("----- REAL_3D_EYEWEAR prepare spend time:: ").startTracing();

      // The first mask supplies both the model path and the custom occluder path.
      final List<Mask> masks = settingCtrl.getMasks(builder.getSetting(settingIndex).patternId);

      // A missing obb file or a failed load throws, which marks this face invalid.
      object3dLoader.loadObject3D(masks.get(0).getObbPath(), masks.get(0).getOccluderPath());

      // The payload is validated only after the model loads, so a bad payload still fails the
      // face, but after the loading work.
      this.payload = Objects.requireNonNull((Real3DEyewearPayload) builder.getSetting(settingIndex).payload);
      payload.validate();

      tracer.close();
    }
  }

  /**
   * Not a FeatureConfiguration, so build() does not prepare it and it keeps no per-face state.
   */
  private final class BackgroundConfiguration implements Configuration {
    private ApplyEffectCtrl owner;

    /**
     * A disabled background leaves payload null. Otherwise face 0's payload is kept only when it
     * is a BackgroundPayload; anything else leaves the field null.
     */
    BackgroundConfiguration(ConfigurationBuilder builder) {
      super();
      owner = ApplyEffectCtrl.this;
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
      // The payload is sent even when null, so a reset configuration clears the background in the
      // live controller as well as in the settings.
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

    /**
     * Valid only when it holds a background payload.
     */
    @Override
    public final boolean isValid() {
      return this.payload != null;
    }
  }

  /**
   * Loads a 3D model with its textures, occluders and HDR maps through the engine. The lists and
   * maps accumulate across calls, and Real3DEyewearConfiguration.configure reads them directly.
   */
  public static final class Object3dLoader {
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
     * The occluder count from this load is discarded; only the main model's count is kept.
     */
    private void loadDefaultOccluder() {
      final MutableInteger occluderCount_unused = new MutableInteger();
      loadObject3DModel(defaultOccluderPath, occluderObjects, true, occluderCount_unused);
    }

    /**
     * Only each model's environment material is checked, and only images whose name ends in hdr
     * are loaded. Each loaded texture is stored under the bare image name.
     */
    public static void loadHdrTextures(BaseVenus venus, String assetRoot, List<LiveObject3DModel> loadedObject, Map<String, Live3DHDRTextureData> loadedTexture) {
      for(int index = 0; index < loadedObject.size(); ++index) {
        final LiveObject3DMaterialData hdrMaterial;
        hdrMaterial = loadedObject.get(index).environment_data;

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

    /**
     * Material channels. Only ORM is treated differently: its path is recorded in the alpha map.
     */
    enum DataType {
      AMBIENT,
      DIFFUSE,
      SPECULAR,
      NORMAL_MAP,
      ENVIRONMENT,
      ORM,
      TRANS
    }
    /**
     * Skips empty image names and .hdr names. When the exact file is missing, a case-insensitive
     * match in the same directory is used and a warning is logged, so Diffuse.PNG with diffuse.png
     * on disk decodes diffuse.png. Each name is decoded once. A failed decode clears the
     * material's image name, so later steps skip it.
     */
    private static void loadMaterialTexture(DataType type, String assetRoot, LiveObject3DMaterialData materialData, Map<String, Bitmap> loadedImage, Map<String, Integer> loadedAlpha) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1; /* nInSampleSize must be power of 2, ex: 1 for original resolution */
      options.inJustDecodeBounds = false;

      if(!materialData.texture_image.isEmpty() && !materialData.texture_image.endsWith(".hdr")) {

        String TextureImagePath = assetRoot + "/" + materialData.texture_image;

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

        if(loadedImage.get(materialData.texture_image) == null) {
          final Bitmap bitmap = BitmapFactory.decodeFile(TextureImagePath, options);
          if(bitmap != null) {
            loadedImage.put(materialData.texture_image, bitmap);
            if(type == DataType.ORM) {
              loadedAlpha.put(TextureImagePath, 0);
            }
          } else {
            materialData.texture_image = "";
          }
        }
      }
    }
    /**
     * Throws when the default occluder is missing; the message also names the custom path that
     * could not be used.
     */
    private void checkDefaultOccluder(String customPath) {
      if(!new File(defaultOccluderPath).exists()) {
        throw new IllegalArgumentException("default occluder file doesn't exist defaultOccluderPath=" + defaultOccluderPath + ", customOccluderPath=" + customPath);
      }
    }

    /**
     * Loads six material channels per model into the shared bitmap map. The alpha map is local and
     * is dropped when the call returns.
     */
    public static void loadTextureBitmaps(String assetRoot, List<LiveObject3DModel> objectList, Map<String, Bitmap> textureBitMap) {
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

    /**
     * Same monitor-then-read-lock order as the earring load. A false result from the engine throws
     * IllegalStateException.
     */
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
        throw new IllegalStateException("Load occluder file failed.");
      }
    }

    /**
     * The obb must exist, and then the main model loads. Textures, occluder and HDR maps load only
     * when the model yields objects. The custom occluder is used when its file exists; otherwise
     * the default is used, and it must exist or the call throws.
     */
    final void loadObject3D(String obbPath, String customOccluderPath) {
      final File objectFile = new File(obbPath);
      if (!(objectFile.exists())) {
        throw new IllegalArgumentException("obb file not exist. path=" + objectFile.getAbsolutePath());
      }

      loadObject3DModel(obbPath, liveObjects, false, occluderCount);

      if(!liveObjects.isEmpty()) {
        loadTextureBitmaps(objectFile.getParent(), liveObjects, bitmaps);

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

	/**
	 * Loads its occluder models in prepare and sends them, together with the payload's models, in
	 * configure.
	 */
	final class CubeEyewearConfiguration extends FeatureConfiguration {
		private volatile CubeEyewearPayload payload;
		private final List<CLShare3DRelatedClasses.LiveObject3DModel> models = new ArrayList<>();

		CubeEyewearConfiguration(final ConfigurationBuilder builder) {
			super(ApplyEffectCtrl.this, BeautyMode.CUBE_EYEWEAR, builder);
			// As with real 3D eyewear, both eyewear settings are switched off before the base
			// class enables this mode.
			this.addPendingAction(ApplyEffectCtrl.this::disableEyewear);
		}

		/**
		 * Loads the occluder under the controller's monitor and the read lock. The occluder count
		 * is discarded.
		 */
		private void loadOccluder(final String path, final List<CLShare3DRelatedClasses.LiveObject3DModel> models) {
			final PerformanceCounter.Tracer tracer = createProfiler("----- CUBE_EYEWEAR kernel.LoadObject3DModel spend time:: ").startTracing();
			final boolean loaded;
			synchronized (ApplyEffectCtrl.this.lock) {
				VENUS_READ_LOCK.lock();
				try {
					loaded = ApplyEffectCtrl.this.venus.LoadObject3DModel(path, models, true, new MutableInteger());
				} finally {
					VENUS_READ_LOCK.unlock();
				}
			}
			if (!loaded) {
				throw new IllegalStateException("Load occluder file failed.");
			}
			tracer.close();
		}

		@Override
		final void onNotValid() {
			ApplyEffectCtrl.this.disableEyewear();
		}

		@Override
		final void configure(final List<Integer> validFaceIndexes, final List<Integer> invalidFaceIndexes) {
			tracer = createProfiler("----- CUBE_EYEWEAR configure spend time:: ").startTracing();
			ApplyEffectCtrl.this.makeupFilter.updateLive3DModels(payload.eyewearModels, models, payload.eyewearSettings);
			tracer.stopTracing();
		}

		@Override
		final void prepare(final ConfigurationBuilder builder, final int faceIndex) {
			tracer = createProfiler("----- CUBE_EYEWEAR prepare spend time:: ").startTracing();
			// Only the first mask is used, and a null payload throws, which marks this face
			// invalid.
			final YMKPrimitiveData.Mask mask = settingCtrl.getMasks(builder.getSetting(faceIndex).patternId).get(0);
			payload = (CubeEyewearPayload) Objects.requireNonNull(builder.getSetting(faceIndex).payload);
			String filePath = mask.getOccluderPath();
			// A mask without an existing occluder file falls back to the default path, and prepare
			// throws when that file is missing too. An empty mask occluder with an existing
			// default loads the default.
			if (TextUtils.isEmpty(filePath) || !(new File(filePath)).exists()) {
				if (!(new File(ApplyEffectCtrl.this.defaultEyewearOccluderPath)).exists()) {
					throw new IllegalArgumentException(
						"default eyewear occluder file doesn't exist"
							+ " defaultEyewearOccluderFilePath=" + ApplyEffectCtrl.this.defaultEyewearOccluderPath
							+ ", customOccluderPath=" + filePath);
				}
				filePath = ApplyEffectCtrl.this.defaultEyewearOccluderPath;
			}
			loadOccluder(filePath, models);
			tracer.close();
		}
	}

	/**
	 * Base of the per-mode configurations. doPrepare runs prepare and preprocess for each face and
	 * sorts the faces into valid and invalid lists. configure later calls the subclass configure
	 * with those lists, runs the queued pending actions that write into LiveSettingCtrl, and
	 * enables features per face. When no face is valid, it calls onNotValid and disables the
	 * features instead.
	 */
	public static abstract class FeatureConfiguration implements Configuration {
		/**
		 * Public so that ReplayConfiguration can look configurations up by mode.
		 */
		public final BeautyMode mBeautyMode;
		final LiveSettingCtrl settingCtrl;
		public ConfigurationBuilder builder;
		private final CLMakeupLiveFilter filter;
		private final ApplyEffectCtrl applyCtrl;
		private final List<CLMakeupLiveFilter.MakeupLiveFeatures> features;
		/**
		 * Run in insertion order after the subclass configure; the setting writes queued by the
		 * constructor come first.
		 */
		private final Collection<Runnable> pendingRunnables = new ArrayList<>();
		/**
		 * True when comparison is off and the builder keeps background. Prepare then runs for face
		 * 0 only, and several subclasses send face 0's data with face index -1.
		 */
		final boolean singleFaceMode;
		/**
		 * Limits doPrepare to a single run. LookConfiguration.isValid also reads it to tell
		 * prepared children from reset ones.
		 */
		private boolean prepared;
		private boolean hasValidFace;
		/**
		 * Faces whose prepare and preprocess completed; faces that threw go to invalidFaceIndexes.
		 */
		protected final List<Integer> validFaceIndexes = new ArrayList<>();
		protected final List<Integer> invalidFaceIndexes = new ArrayList<>();
		PerformanceCounter.Tracer tracer;
		PerformanceCounter.Tracer lookTracer;
		public boolean isLookComparisonLV;

		/**
		 * Captures each setting's values at construction and queues writes of them, so changes
		 * made to the builder afterwards never reach the setting controller.
		 */
		FeatureConfiguration(final ApplyEffectCtrl applyCtrl, final BeautyMode beautyMode, final ConfigurationBuilder builder, final CLMakeupLiveFilter.MakeupLiveFeatures... features) {
			this.filter = applyCtrl.makeupFilter;
			this.settingCtrl = applyCtrl.settingCtrl;
			this.isLookComparisonLV = applyCtrl.isComparisonEnabled();
			this.applyCtrl = applyCtrl;
			this.builder = builder;
			this.mBeautyMode = beautyMode;
			this.singleFaceMode = !isLookComparisonLV && builder.keepBackground;
			this.features = ImmutableList.copyOf(features);
			// settingCtrl.put() will be called in configure()
			// settingCtrl.enable() will be called after configure() in this class
			if (!singleFaceMode) {
				// Three faces are queued and each writes the same mode keys, so face 2's values
				// are the ones left once the actions have run.
				for (int faceIndex = 0; faceIndex < 3; faceIndex++) {
					final String patternId = builder.getSetting(faceIndex).patternId;
					final String paletteId = builder.getSetting(faceIndex).paletteId;
					final String skuSetId = builder.getSetting(faceIndex).skuSetId;
					final String skuGuid = builder.getSetting(faceIndex).skuGuid;
					final String skuItemGuid = builder.getSetting(faceIndex).skuItemGuid;
					final Object payload = builder.getSetting(faceIndex).payload;
					addPendingAction(() -> {
						settingCtrl.putPatternGuid(beautyMode, patternId);
						settingCtrl.putPaletteGuid(beautyMode, paletteId);
						settingCtrl.putSkuSetId(beautyMode, skuSetId);
						settingCtrl.putSkuGuid(beautyMode, skuGuid);
						settingCtrl.putSkuItemGuid(beautyMode, skuItemGuid);
						settingCtrl.putPayload(beautyMode, payload);
					});
				}
			} else {
				// In single-face mode, only face 0's values are written.
				final String patternId = builder.getSetting(0).patternId;
				final String paletteId = builder.getSetting(0).paletteId;
				final String skuSetId = builder.getSetting(0).skuSetId;
				final String skuGuid = builder.getSetting(0).skuGuid;
				final String skuItemGuid = builder.getSetting(0).skuItemGuid;
				final Object payload = builder.getSetting(0).payload;
				addPendingAction(() -> {
					settingCtrl.putPatternGuid(beautyMode, patternId);
					settingCtrl.putPaletteGuid(beautyMode, paletteId);
					settingCtrl.putSkuSetId(beautyMode, skuSetId);
					settingCtrl.putSkuGuid(beautyMode, skuGuid);
					settingCtrl.putSkuItemGuid(beautyMode, skuItemGuid);
					settingCtrl.putPayload(beautyMode, payload);
				});
			}
		}

		/**
		 * Wraps the cause in IllegalArgumentException naming the mode and the setting's text.
		 */
		private static void throwInvalidBuilder(final Throwable cause, final ConfigurationBuilder builder, final int faceIndex) {
			throw new IllegalArgumentException("Invalid ConfigurationBuilder. BeautyMode=" + builder.mode + ", " + builder.getSetting(faceIndex), cause);
		}

		/**
		 * Called at the start of most prepare methods, so an incomplete setting fails that face
		 * before any loading starts.
		 */
		static void applySetting(final ConfigurationBuilder builder, final int faceIndex) {
			try {
				builder.validateSetting(faceIndex);
			} catch (final Throwable cause) {
				throwInvalidBuilder(cause, builder, faceIndex);
			}
		}

		/**
		 * Any throwable from prepare or preprocess is logged and puts the face in the invalid
		 * list; success puts it in the valid list. Faces are added in the order they are tried.
		 */
		private boolean prepareFace(final ConfigurationBuilder builder, final int faceIndex) {
			try {
				prepare(builder, faceIndex);
				preprocess(faceIndex);
			} catch (final Throwable e) {
				Log.w("FeatureConfiguration", "prepare faceIndex = " + faceIndex, e);
				invalidFaceIndexes.add(faceIndex);
				return false;
			}
			validFaceIndexes.add(faceIndex);
			return true;
		}

		/**
		 * Subclass hook that pushes prepared data to the filter or the engine; the base class
		 * calls it only while isValid is true.
		 */
		abstract void configure(List<Integer> validFaceIndexes, List<Integer> invalidFaceIndexes);

		/**
		 * Hook run only on the invalid path without comparison, just before disableFeatures.
		 */
		void onNotValid() {
		}

		/**
		 * Runs right after prepare for the same face and inside the same failure handling, so a
		 * preprocess error also marks the face invalid.
		 */
		void preprocess(final int faceIndex) throws Exception {
		}

		abstract void prepare(final ConfigurationBuilder builder, final int faceIndex) throws Exception;

		/**
		 * Turns the mode off in the settings, and each feature off both globally and for face
		 * index -1.
		 */
		void disableFeatures() {
			settingCtrl.disable(mBeautyMode);
			for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
				this.filter.SetFeatureEnablement(feature, false);
				this.filter.TurnOnFeatureWithFaceIndex(feature, -1, false);
			}
		}

		/**
		 * Runs once, after every face has been tried; subclasses use it to drop prepare-only
		 * arrays. An exception here is caught by doPrepare and leaves hasValidFace false.
		 */
		void postPrepare() throws Exception {
		}

		final void putMakeupColors(final ConfigurationBuilder builder, final int faceIndex) {
			settingCtrl.putMakeupColors(mBeautyMode, builder.getSetting(faceIndex).colors);
		}

		final void putMakeupColor(final YMKPrimitiveData.MakeupColor color) {
			settingCtrl.putMakeupColor(mBeautyMode, color);
		}

		/**
		 * Actions run only on the valid path of configure; an invalid configuration drops them.
		 */
		final void addPendingAction(final Runnable runnable) {
			pendingRunnables.add(runnable);
		}

		/**
		 * Enables each feature globally, then per face: on for valid faces and off for invalid
		 * ones.
		 */
		void enableFeatures() {
			settingCtrl.enable(mBeautyMode);
			for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
				this.filter.SetFeatureEnablement(feature, true);
				for (final Integer faceIndex : validFaceIndexes) {
					filter.TurnOnFeatureWithFaceIndex(feature, faceIndex, true);
				}
				for (final Integer faceIndex : invalidFaceIndexes) {
					filter.TurnOnFeatureWithFaceIndex(feature, faceIndex, false);
				}
			}
		}

		/**
		 * On the valid path the order is subclass configure, then pending actions, then enabling.
		 * With comparison, each feature is switched for face index 1 only, once per listed face,
		 * whatever the face numbers are. Without comparison, the invalid path calls onNotValid and
		 * then disableFeatures. With comparison, it switches off face 1 only and does not call
		 * onNotValid.
		 */
		@Override
		public final void configure() {
			if (isValid()) {
				configure(Collections.unmodifiableList(validFaceIndexes), Collections.unmodifiableList(invalidFaceIndexes));
				for (final Runnable runnable : pendingRunnables) {
					runnable.run();
				}
				if (!isLookComparisonLV) {
					enableFeatures();
				} else {
					settingCtrl.enable(mBeautyMode);
					for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
						this.filter.SetFeatureEnablement(feature, true);
						for (final Integer faceIndex : validFaceIndexes) {
							filter.TurnOnFeatureWithFaceIndex(feature, 1, true);
						}
						for (final Integer faceIndex : invalidFaceIndexes) {
							filter.TurnOnFeatureWithFaceIndex(feature, 1, false);
						}
					}
				}
			} else {
				if (!isLookComparisonLV) {
					onNotValid();
					disableFeatures();
				} else {
					settingCtrl.disable(mBeautyMode);
					for (final CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
						this.filter.TurnOnFeatureWithFaceIndex(feature, 1, false);
					}
				}
			}
		}

		/**
		 * Runs once per instance. A builder of another mode is logged as a warning and nothing is
		 * prepared. With comparison only face 1 is prepared. In single-face mode, face 0's result
		 * puts faces 1 and 2 into the same list, so a failed face 0 makes [0, 1, 2] invalid.
		 * Otherwise faces 0 to 2 each run. hasValidFace is set only when postPrepare returns
		 * normally and some face is valid.
		 */
		public final void doPrepare(final ConfigurationBuilder builder) {
			if (!prepared) {
				prepared = true;
				try {
					if (mBeautyMode != builder.mode) {
						throw new UnsupportedBeautyModeException(mBeautyMode, builder.mode);
					}
					if (isLookComparisonLV) {
						// Comparison mode only prepares face index 1
						prepareFace(builder, 1);
					} else if (singleFaceMode) {
						// Faces 1 and 2 follow the result of face 0
						final List<Integer> l = prepareFace(builder, 0) ? validFaceIndexes : invalidFaceIndexes;
						for (int i = 1; i < 3; i++) {
							l.add(i);
						}
					} else {
						for (int i = 0; i < 3; i++) {
							prepareFace(builder, i);
						}
					}
					postPrepare();
					if (!validFaceIndexes.isEmpty()) {
						hasValidFace = true;
					}
				} catch (final UnsupportedBeautyModeException e) {
					Log.w("FeatureConfiguration", "doPrepare UnsupportedBeautyModeException::" + e.getMessage());
				} catch (final Throwable e) {
					Log.e("FeatureConfiguration", "doPrepare", e);
				}
			}

		}

		/**
		 * True only after doPrepare found at least one valid face.
		 */
		@Override
		public boolean isValid() {
			return hasValidFace;
		}

		@Override
		public YMKPrimitiveData.Look getLook() {
			return null;
		}

		private static final class UnsupportedBeautyModeException extends IllegalStateException {

			UnsupportedBeautyModeException(final BeautyMode supportedMode, final BeautyMode givenMode) {
				super("Supported BeautyMode=" + supportedMode + ", Given BeautyMode=" + givenMode);
			}
		}
	}

  /**
   * Per-face values held by a ConfigurationBuilder. A Setting is created empty on first access, so
   * unset fields read as null or as the defaults -1.0, -1 and 0 below.
   */
  public static final class Setting
  {

    public String patternId;

    public String paletteId;

    public List<YMKPrimitiveData.MakeupColor> colors;

    public List<String> patternIds;

    public float lookVersion = -1.0F;

    public int hiddenIntensity = -1;

    public int sizeIntensity = 0;

    public String skuGuid;

    public String skuItemGuid;

    public String skuSetId;

    public Object payload;

    /**
     * Leaves out the SKU ids, the pattern id list and the payload.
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
      // The level is sent once, as a float, with face index -1.
      makeupFilter.setTeethWhitenAlpha((float) whitenLevel,-1);
    }

    @Override
    final void prepare(final ConfigurationBuilder builder, final int faceId)
    {
      // Teeth whitening always reads the first face's setting
      final Integer intensityLevel=(Integer)builder.getSetting(0).payload;
      // Face 0's payload decides the level whichever face is being prepared. Levels 1 to 100 are
      // kept, and null, 0, negatives and values above 100 give 0, so 150 gives 0. No setting
      // validation runs here, so a missing pattern does not fail the face.
      if(intensityLevel!=null && intensityLevel>0 && intensityLevel<=100)
          this.whitenLevel = intensityLevel;
      else
          this.whitenLevel=0;
    }
  }

  /**
   * Collects per-face settings for one mode, or holds looks for a whole look. Each constructor
   * fills one of mode and looks and leaves the other null. build() then yields either a
   * LookConfiguration or a prepared FeatureConfiguration.
   */
  public static final class ConfigurationBuilder
  {
    private final BeautyMode mode;

    private final SkuIdGetter skuIdGetter;

    private final PayloadCreator payloadCreator;

    private final List<YMKPrimitiveData.Look> looks;

    private final ApplyEffectCtrl owner;

    private final int slot;

    /**
     * Passed on to FeatureConfiguration, where it turns on single-face mode when comparison is
     * off.
     */
    private final boolean keepBackground;

    /**
     * Set by disableBackground. BackgroundConfiguration then uses a null payload and disables the
     * background.
     */
    boolean backgroundDisabled;

    /**
     * Mode builder with no looks, payload creator or SKU id getter, and slot 0.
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
      // Keeps background by default, so these builders run single-face when comparison is off.
      this(owner,mode,true);
    }

    /**
     * Look builder. mode stays null, and keepBackground is true when any look holds a background
     * effect.
     */
    public ConfigurationBuilder(final ApplyEffectCtrl owner, final List<YMKPrimitiveData.Look> looks,
                                final int slot, final PayloadCreator payloadCreator,
                                final SkuIdGetter skuIdGetter)
    {
      this.owner = Objects.requireNonNull(owner);
      this.looks = Objects.requireNonNull(looks);
      this.mode = null;
      this.keepBackground = ApplyEffectCtrl.hasBackgroundLook(looks);
      this.slot=slot;
      this.payloadCreator = payloadCreator;
      this.skuIdGetter = skuIdGetter;
    }

    /**
     * Each case builds an inner configuration of the owner. FeatureConfiguration subclasses read
     * settings 0 to 2 in their constructor, creating empty ones where missing. A null or unlisted
     * mode throws IllegalArgumentException.
     */
    private Configuration createConfigurationFor(final BeautyMode effect)
    {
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
     * Only payloads implementing PayloadValidator are checked; any other payload passes.
     */
    private void validatePayload(final int faceId)
    {
      final Object payload = getSetting(faceId).payload;
      if (payload instanceof PayloadValidator) ((PayloadValidator) payload).validate();
    }

    final Configuration createConfiguration()
    {

      // A builder without a mode maps to UNDEFINED, which createConfigurationFor rejects.
      return createConfigurationFor(mode != null ? mode : BeautyMode.UNDEFINED);
    }

    /**
     * FACE_CONTOUR needs only a valid payload. Every other mode needs a pattern id, a palette id
     * and colors, and EYE_SHADOW also needs a valid payload. A BLUSH setting with a null palette
     * id throws NullPointerException with the message paletteId == null.
     */
    final void validateSetting(final int faceId)
    {
      Objects.requireNonNull(mode, "beautyMode == null");

      if(mode==BeautyMode.FACE_CONTOUR)
      {
        validatePayload(faceId);
        return;
      }
      Objects.requireNonNull(mode, "beautyMode == null");
      Objects.requireNonNull(getSetting(faceId).patternId, "patternId == null");
      Objects.requireNonNull(getSetting(faceId).paletteId, "paletteId == null");
      Objects.requireNonNull(getSetting(faceId).colors, "colors == null");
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
     * A look builder returns a LookConfiguration, whose constructor already builds and prepares
     * all children. A mode builder must name a mode that is in enabledModes and that isModeEnabled
     * accepts; otherwise it throws UnsupportedOperationException. Feature configurations are
     * prepared here, before being returned.
     */
    public final Configuration build()
    {
      if (looks != null) return owner.new LookConfiguration(this);
      Objects.requireNonNull(mode);
      if (!owner.enabledModes.contains(mode))
      {
        throw new UnsupportedOperationException("Unsupported effect " + mode);
      }
      if (!owner.isModeEnabled(mode))
      {
        throw new UnsupportedOperationException("Unsupported effect " + mode + " since the license doesn't enable the feature");
      }
      final Configuration configuration = createConfiguration();
      if (configuration instanceof FeatureConfiguration)
      {
        ((FeatureConfiguration) configuration).doPrepare(this);
      }
      return configuration;
    }

    /**
     * Stores an immutable copy, so later changes to the caller's collection are not seen. Null
     * stays null, while ImmutableList.copyOf rejects null elements.
     */
    public final ConfigurationBuilder colors(int faceId, final Collection<YMKPrimitiveData.MakeupColor> colors)
    {
      final List<YMKPrimitiveData.MakeupColor> immutableColors = (colors == null) ? null : ImmutableList.copyOf(colors);
      getSetting(faceId).colors = immutableColors;
      return this;
    }

    /**
     * Writes faces 0 up to faceCount - 1; the other all-face setters below loop the same way.
     */
    public final ConfigurationBuilder colors(final Collection<YMKPrimitiveData.MakeupColor> colors)
    {
      for (int ii = 0; ii < owner.faceCount; ii++)
      {
        colors(ii, colors);
      }
      return this;
    }

    /**
     * Read only by BackgroundConfiguration.
     */
    public final ConfigurationBuilder disableBackground()
    {
      backgroundDisabled = true;
      return this;
    }

    /**
     * Creates an empty Setting for a face on first access, so this never returns null.
     */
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

    public final ConfigurationBuilder patternIds(int faceId, final List<String> patternIds)
    {
      getSetting(faceId).patternIds = patternIds;
      return this;
    }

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

  /**
   * Reports valid in every case, so configure runs even when every face failed to prepare.
   */
  private final class SkinSmoothConfiguration extends FeatureConfiguration
  {
    private int smoothLevel;

    SkinSmoothConfiguration(final ConfigurationBuilder builder)
    {
      super(ApplyEffectCtrl.this, BeautyMode.SKIN_SMOOTHER,builder);
    }

    /**
     * When the live controller is ready, the call is posted to the AsyncTask pool and returns at
     * once; otherwise it runs on the calling thread.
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
      // One intensity is shared by all faces. With no valid face, smoothing is turned off on slots
      // 0 to 2; otherwise it is turned on for each valid face.
      liveMakeupCtrl.setSkinSmoothIntensity(smoothLevel);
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

    @Override
    public final boolean isValid()
    {
      return true;
    }

    @Override
    final void prepare(final ConfigurationBuilder builder, final int faceId)
    {
      // The level is one shared field, so the last prepared face decides it. Values 1 to 100 are
      // kept and everything else becomes 0.
      final Integer intensityLevel = (Integer) builder.getSetting(faceId).payload;
      smoothLevel = ((intensityLevel != null && intensityLevel > 0 && intensityLevel <= 100) ? intensityLevel : 0);
    }
  }

  /**
   * The parameters are instance fields, so the last prepared face's values are sent to every valid
   * face.
   */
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
      tracer = createProfiler("----- LIP LINER configure spend time:: ").startTracing();
      // The write lock keeps every load and preprocess call out while the setters run.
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
      // The payload must be a LipLinerPayload or the face fails.
      if (!(payload instanceof LipLinerPayload))
      {
        throw new IllegalArgumentException("Lip liner's payload is not valid!");
      }
      final LipLinerPayload linerPayload = (LipLinerPayload) payload;
      tracer = createProfiler("----- LIP LINER prepare spend time:: ").startTracing();
      // The engine receives the enum's native value.
      this.lipType = linerPayload.type.swigValue();
      // Only the first color is used.
      final YMKPrimitiveData.MakeupColor color = builder.getSetting(faceId).colors.get(0);
      this.color = color.getColor();
      this.intensity = color.getIntensity();
      this.lineParam1 = linerPayload.thickness;
      this.lineParam2 = linerPayload.smoothness;
      this.lineParam3 = linerPayload.widthEnlarge;
      this.lineParam4 = linerPayload.upperEnlarge;
      this.lineParam5 = linerPayload.lowerEnlarge;
      addPendingAction(() -> putMakeupColors(builder, faceId));
      tracer.stopTracing();
    }
  }

  /**
   * The prepared bitmaps and values are instance fields, and configure sends them once, without a
   * face index.
   */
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
      Objects.requireNonNull(makeupFilter);
      tracer = createProfiler("----- FACE CONTOUR configure spend time:: ").startTracing();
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
      tracer = createProfiler("----- FACE CONTOUR prepare spend time:: ").startTracing();
      final FaceContourPayload payload=(FaceContourPayload)builder.getSetting(faceId).payload;
      final FaceContourPayload.Setting highlightSetting=payload.getHighlightSetting();
      final FaceContourPayload.Setting contourSetting=payload.getContourSetting();
      // The serial number changes only when configure runs the pending actions, after the colors
      // are stored.
      addPendingAction(() -> {
        putMakeupColors(builder, faceId);
        payload.updateSerialNumber();
      });

      globalIntensity=payload.getGlobalIntensity();
      highlightColor =FaceContourModel.getColor(highlightSetting);
      highlightIntensity=FaceContourModel.getIntensity(highlightSetting);
      // Shimmer is sent only when the highlight has intensity; a highlight intensity of 0 forces
      // shimmer to 0.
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
      FaceContourProfile highlightProfile = FaceContourModel.getFaceContourProfile(highlightModelBitmap, highlightRoi);
      FaceContourProfile contourProfile = FaceContourModel.getFaceContourProfile(contourModelBitmap, contourRoi);
      FaceContourProfile highlightBaseProfile,highlightShimmerProfile,contourShadowProfile;
      highlightBaseProfile = new FaceContourProfile();
      highlightShimmerProfile= new FaceContourProfile();
      contourShadowProfile = new FaceContourProfile();
      // The engine derives base, shimmer and shadow profiles from the two model profiles.
      ApplyEffectCtrl.VENUS_READ_LOCK.lock();
      try{
        venus.InitializeFaceContour(highlightProfile, contourProfile, highlightBaseProfile,
                highlightShimmerProfile, contourShadowProfile, shimmerIntensity, shimmerDensity,
                shimmerGranularity, glowIntensity);
      }finally{
        ApplyEffectCtrl.VENUS_READ_LOCK.unlock();
      }
      ByteBuffer buffer;
      // A missing base profile leaves the highlight bitmap null.
      if(highlightBaseProfile.m_data!=null){
        buffer = ByteBuffer.wrap(highlightBaseProfile.m_data);
        highlightBitmap = Bitmap.createBitmap(highlightBaseProfile.m_width, highlightBaseProfile.m_height, Bitmap.Config.ARGB_8888);
        highlightBitmap.copyPixelsFromBuffer(buffer);
      }else {
        highlightBitmap=null;
      }
      // The shimmer profile's pixels replace contourModelBitmap, so configure sends this result
      // rather than the model image loaded above.
      buffer = ByteBuffer.wrap(highlightShimmerProfile.m_data);
      contourModelBitmap = Bitmap.createBitmap(highlightShimmerProfile.m_width, highlightShimmerProfile.m_height, Bitmap.Config.ALPHA_8);
      contourModelBitmap.copyPixelsFromBuffer(buffer);
      if(contourShadowProfile.m_data!=null){
        buffer = ByteBuffer.wrap(contourShadowProfile.m_data);
        // The shadow bitmap's width is the profile's stride, so each row matches the data layout.
        shadowBitmap = Bitmap.createBitmap(contourShadowProfile.m_stride, contourShadowProfile.m_height, Bitmap.Config.ALPHA_8);
        shadowBitmap.copyPixelsFromBuffer(buffer);
      }else {
        shadowBitmap=  null;
      }
      // contourRoi, the same object configure reads, is moved to the shimmer profile's start
      // point.
      contourRoi.x=highlightShimmerProfile.m_roi_start.x;
      contourRoi.y=highlightShimmerProfile.m_roi_start.y;
      tracer.stopTracing();

    }

  }

  /**
   * Face art layer 2: prepare comes from the base class, and configure applies the layered
   * template.
   */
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
      tracer = createProfiler("----- FACE_ART_LAYER_2 configure spend time:: ").startTracing();
      makeupFilter.applyFaceArtTemplate(faceArtTemplate);
      tracer.stopTracing();
    }
  }

  /**
   * Base-layer face art, applied with applyBaseFaceArtTemplate.
   */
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
      tracer = createProfiler("----- FACE_ART configure spend time:: ").startTracing();
      makeupFilter.applyBaseFaceArtTemplate(faceArtTemplate);
      tracer.stopTracing();
    }


  }



  /**
   * Shared face art prepare. Masks from all listed patterns become one template through the
   * engine, and the template field holds the last prepared face's result.
   */
  private abstract class FaceArtBaseConfiguration extends FeatureConfiguration {

    CLMakeupLiveFilter.LiveFaceArtTemplate faceArtTemplate;

    FaceArtBaseConfiguration(ConfigurationBuilder builder, BeautyMode beautyMode, CLMakeupLiveFilter.MakeupLiveFeatures features) {
      super(ApplyEffectCtrl.this, beautyMode, builder, features);
    }

    /**
     * The template fields stay at their defaults when the engine returns no data.
     */
    private CLMakeupLiveFilter.LiveFaceArtTemplate createFaceArtTemplate(FaceArtMaskData[] masks) {
      CLMakeupLiveFilter.LiveFaceArtTemplate faceArtTemplate = new CLMakeupLiveFilter.LiveFaceArtTemplate();
      FaceArtMaskData tattooMask = new FaceArtMaskData();
      PerformanceCounter.Tracer mTracerKernelFaceArtAndTattoo = createProfiler("applyEffect FACE_ART kernel.UpdateFaceArtAndTattooTexture time:: ").startTracing();
      ApplyEffectCtrl.VENUS_READ_LOCK.lock();
      try {
        venus.InitializeFaceArtTexture(masks, tattooMask);
      } finally {
        ApplyEffectCtrl.VENUS_READ_LOCK.unlock();
      }
      mTracerKernelFaceArtAndTattoo.close();

      if (tattooMask.data != null) {
        ByteBuffer buffer = ByteBuffer.wrap(tattooMask.data);
        // The template is an ARGB_8888 bitmap of the engine's output size, and its texture width
        // and height are copied alongside.
        faceArtTemplate.faceart_template = Bitmap.createBitmap(tattooMask.width, tattooMask.height, Bitmap.Config.ARGB_8888);
        faceArtTemplate.faceart_template.copyPixelsFromBuffer(buffer);
        faceArtTemplate.texture_width = tattooMask.width;
        faceArtTemplate.texture_height = tattooMask.height;
      }

      return faceArtTemplate;
    }

    @Override
    void prepare(ConfigurationBuilder builder, int setting) throws Exception {

      tracer = createProfiler("----- FACE_ART prepare spend time:: ").startTracing();

      lookTracer = createProfiler("----- FACE_ART setupFaceArtTattooProfile spend time:: ").startTracing();

      // The pattern id list set by generateBuilders wins; a builder without one uses its single
      // pattern id.
      List<String> tattooEffectIDList = builder.getSetting(setting).patternIds;
      if( MoreCollections.isEmpty(tattooEffectIDList) ){
        tattooEffectIDList = Collections.singletonList(builder.getSetting(setting).patternId);
      }
      List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
      for( String tattooEffectID : tattooEffectIDList) {
        masks.addAll(settingCtrl.getMasks(tattooEffectID));
      }
      // Without masks there is nothing to render, so the face fails.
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
        // Four bytes per pixel: a 300-pixel-wide mask has a 1200-byte stride.
        maskBits[i].stride = maskBits[i].width << 2;
        maskBits[i].data = LiveMakeupCtrl.getBitmapBytes(bitmap);
        // Each mask keeps its own left-top anchor as its region origin.
        maskBits[i].face_art_roi = new Point(mask.getAnchorLeftTop().x, mask.getAnchorLeftTop().y);
      }

      lookTracer.close();

      lookTracer = createProfiler("----- FACE_ART setupLiveFaceArtTemplate spend time:: ").startTracing();
      faceArtTemplate = createFaceArtTemplate(maskBits);
      lookTracer.close();

      tracer.stopTracing();
    }

  }//end of class FaceArtBaseConfiguration




  /**
   * The volatile fields let configure read what prepare wrote on another thread.
   */
  private final class EyebrowConfiguration extends FeatureConfiguration {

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
      tracer = createProfiler("----- EYE BROW configure spend time:: ").startTracing();

      // Each template is sent only when prepare produced data for it.
      if (primaryTemplate.eyebrow3d_template != null) {
        makeupFilter.setEyebrow3DTemplate(primaryTemplate);
      }
      if (secondaryTemplate.eyebrow3d_template != null) {
        makeupFilter.applyEyebrowTemplate(secondaryTemplate);
      }
      makeupFilter.setEyebrowColor(colorValue);

      // A shimmer color of 0 is not sent; the shimmer intensity is sent in every case.
      if (shimmer.getColor() != 0) {
        makeupFilter.setShimmerColor(shimmer.getColor());
      }

      makeupFilter.setShimmerIntensity(shimmer.getIntensity());

      // The controller-wide eyebrow state is published as one group under configLock.
      synchronized (configLock) {
        ApplyEffectCtrl.this.eyebrowPatternId = eyebrowPatternId;
        ApplyEffectCtrl.this.eyebrowMode = eyebrowMode;
        eyePoints = anchorPoints;
      }

      tracer.stopTracing();
    }

    @Override
    public final void prepare(ConfigurationBuilder builder, int setting) {
      applySetting(builder, setting);

      tracer = createProfiler("----- EYE BROW prepare spend time:: ").startTracing();

      String search_effect_id = builder.getSetting(setting).patternId;

      Object payload = builder.getSetting(setting).payload;
      // The payload must be an EyebrowPayload or the face fails.
      if (!(payload instanceof EyebrowPayload) ) {
        throw new IllegalArgumentException("Eyebrow's payload is not valid!");
      }
      EyebrowPayload faceArtBeautyPayload = (EyebrowPayload) payload;

      final int start = 0;
      List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(setting).colors;
      List<YMKPrimitiveData.Mask> masks = settingCtrl.getMasks(search_effect_id);
      // Only the first color and the first mask are used, and the color is copied.
      final YMKPrimitiveData.MakeupColor firstColor = new YMKPrimitiveData.MakeupColor(colors.get(start));
      final YMKPrimitiveData.Mask firstMask = masks.get(start);

      colorValue = firstColor.getColor();
      // Despite its name, this field receives the first mask's 3D shape source.
      eyebrowPatternId = ApplyEffectCtrl.getShapeSrc3d2( settingCtrl, search_effect_id );
      eyebrowMode = settingCtrl.getPattern(builder.getSetting(setting).patternId).getEyebrowMode3d()
                                                                  .getEngineEyebrowMode();
      anchorPoints = ApplyEffectCtrl.getEyePoints3d(settingCtrl, search_effect_id);

      // A payload without shimmer, or a first color intensity of 0 or less, gives an all-zero
      // shimmer.
      if ((shimmer = faceArtBeautyPayload.getShimmer()) == null || firstColor.getIntensity() <= 0) {
        shimmer = new UIShimmer(0, 0, 0, 0);
      }

      Bitmap searchingEyebrowMaskBitmap = ApplyEffectCtrl.getShapeBitmap3d(settingCtrl, search_effect_id);

      // The shape bitmap must exist. Its alpha plane becomes the model data, one byte per pixel,
      // with the stride equal to the width.
      final Bitmap alphaBitmap = Objects.requireNonNull(searchingEyebrowMaskBitmap).extractAlpha();
      ImageUtils.recycleBitmap(searchingEyebrowMaskBitmap);
      byte[] alphaData = EyeModel.getByteArray(alphaBitmap);
      ImageUtils.recycleBitmap(alphaBitmap);

      EyebrowModelBuffer  eyebrowModelBuffer = new EyebrowModelBuffer();
      eyebrowModelBuffer.width = searchingEyebrowMaskBitmap.getWidth();
      eyebrowModelBuffer.height = searchingEyebrowMaskBitmap.getHeight();
      eyebrowModelBuffer.stride = searchingEyebrowMaskBitmap.getWidth();
      eyebrowModelBuffer.data = alphaData;
      // The nine points from getEyePoints3d fill the model anchors in the same order.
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

      // The feather image is optional; without it the feather data stays unset.
      Bitmap bitmap = ApplyEffectCtrl.getFeatherBitmap3d(this.settingCtrl, search_effect_id);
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
        // The engine fills a primary and a secondary texture; the secondary one may come back
        // without data.
        venus.InitializeEyebrowTexture( eyebrowModelBuffer, hairdyeBuffer, shimmer.getDensity(), shimmer.getGranularity(), hairdyeBuffer_secondary );
      } finally {
        VENUS_READ_LOCK.unlock();
      }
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
      // The full eyebrow setting is stored, with the first color, when configure runs the pending
      // actions.
      addPendingAction(new Runnable() {
        @Override
        public void run() {
          putMakeupColor(firstColor);
          settingCtrl.setEyebrowSetting(mEyebrowSetting);
        }
      });

      tracer.stopTracing();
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
      tracer = createProfiler("----- HAIR DYE configure spend time:: ").startTracing();

      // The write lock keeps loads and preprocessing out while the engine takes the channel
      // arrays.
      VENUS_WRITE_LOCK.lock();
      try {
        venus.SetHairDyeParameter(redLevels, greenLevels,
                blueLevels, tintLevelsB, tintLevelsC, hairDyeMode.swigValue(),
                        colorCount, ombreLineOffset, ombreRange);
      } finally {
        VENUS_WRITE_LOCK.unlock();
      }

      tracer.stopTracing();
    }

    @Override
    public final void prepare(ConfigurationBuilder builder, int setting) {

      Object payload = builder.getSetting(setting).payload;
      // The payload must be a HairDyePayload or the face fails.
      if (!(payload instanceof HairDyePayload) ) {
        throw new IllegalArgumentException("HairDye's payload is not valid!");
      }

      tracer = createProfiler("----- HAIR DYE prepare spend time:: ").startTracing();

      HairDyePayload hairDyePayload = (HairDyePayload) payload;
      // Colors come from face 0, while the payload and pattern come from the face being prepared.
      List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(0).colors;
      List<HairDyePayload.Color> payloadColors = hairDyePayload.getColors();
      if( MoreCollections.isEmpty(colors) || MoreCollections.isEmpty(payloadColors) ) {
        throw new IllegalArgumentException("HairDye color count or intensities are empty");
      }

      // One-color ombre adds a slot, so one color gives colorCount 2; in every other type
      // colorCount equals the number of colors.
      colorCount = hairDyePayload.getHairDyePatternType() == YMKPrimitiveData.HairDyePatternType.ONE_COLOR_OMBRE ?  colors.size() + 1: colors.size();

      // Outside ombre, the payload must have exactly one color per slot; ombre skips this check.
      if (payloadColors.size() != colorCount
          && hairDyePayload.getHairDyePatternType() != YMKPrimitiveData.HairDyePatternType.ONE_COLOR_OMBRE ) {
        throw new IllegalArgumentException("HairDye color count and payload color count are not the same. color size: " + colorCount + ", payloadColors size: " + payloadColors.size());
      }

      redLevels = new int[colorCount];
      greenLevels = new int[colorCount];
      blueLevels = new int[colorCount];
      tintLevelsB = new int[colorCount];
      tintLevelsC = new int[colorCount];

      // Switched colors fill the arrays in reverse: with three colors, array index 0 takes color 2
      // and index 2 takes color 0.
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
      // The payload offset is used when it lies in [-1, 1], then the pattern offset when it does,
      // and otherwise 0.4.
      ombreLineOffset = hairDyePayload != null && ApplyEffectCtrl.isInIntensityRange(hairDyePayload.getOmbreLineOffset()) ? hairDyePayload.getOmbreLineOffset() :
                        pattern != null && ApplyEffectCtrl.isInIntensityRange(pattern.getOmbreLineOffset()) ? pattern.getOmbreLineOffset() :
                        0.400f;
      // The payload range is used when it lies in [0, 1], then the pattern range when it does, and
      // otherwise 0.
      ombreRange = hairDyePayload != null && ApplyEffectCtrl.isInPrimaryIntensityRange(hairDyePayload.getOmbreRange()) ? hairDyePayload.getOmbreRange() :
                   pattern != null && ApplyEffectCtrl.isInPrimaryIntensityRange(pattern.getOmbreRange()) ? pattern.getOmbreRange() :
                   0.0f;

      // The hair dye mode comes from the first color only.
      hairDyeMode = colors.get(0).getHairDyeMode();

      addPendingAction(new Runnable() {
        @Override
        public void run() {
          putMakeupColors(builder, setting);
        }
      });

      tracer.stopTracing();
    }

    // For one color ombre, every slot takes the first color; slots beyond the color list take the payload's first tint.
    private static void fillColorLevels(List<YMKPrimitiveData.MakeupColor> colors,
                                        List<HairDyePayload.Color> payloadColors,
                                        int[] redLevels, int[] greenLevels, int[] blueLevels,
                                        int[] tintLevelsB, int[] tintLevelsC,
                                        int loopIndex, int arrayIndex,
                                        YMKPrimitiveData.HairDyePatternType hairDyePatternType ) {

      // One-color ombre with one color and no switch: slot 0 (loop 0) gets the color with tints 0,
      // and slot 1 (loop 1, past the last color) gets the same color with the payload's first
      // tints.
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

        redLevels[arrayIndex] = colors.get(loopIndex).getRLevel();
        greenLevels[arrayIndex] = colors.get(loopIndex).getGLevel();
        blueLevels[arrayIndex] = colors.get(loopIndex).getBLevel();
        tintLevelsB[arrayIndex] = payloadColors.get(loopIndex).firstTintLevel;
        tintLevelsC[arrayIndex] = payloadColors.get(loopIndex).secondTintLevel;
      }
    }

  }//end of class HairDyeConfiguration

  /**
   * Intensity comes from face 0's payload and is written to the setting controller. No filter
   * features are toggled.
   */
  final class ReshapeConfiguration extends FeatureConfiguration {
    ReshapeConfiguration(BeautyMode beautyMode1, ConfigurationBuilder builder) {
      super(ApplyEffectCtrl.this, beautyMode1, builder);
    }

    @Override
    final void configure(List<Integer> setttings, List<Integer> toRemoves) {

    }

    @Override
    final void prepare(ConfigurationBuilder builder, int setting) {

      int intensity = 0;
      final Integer oval = (Integer) builder.getSetting(0).payload;
      // The accepted range is -100 to 100, excluding the -1000 marker, and FACE_CHEEKBONE and
      // FACE_JAW accept no negatives. FACE_JAW at -20 gives 0 and logs an error, while NOSE_SIZE
      // at -20 is kept.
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
          // Every reshape mode writes through setFaceOvalIntensity.
          settingCtrl.setFaceOvalIntensity(appliedIntensity);
        }
      });
    }

  }

  /**
   * Reads face 0 only and sends one set of values globally.
   */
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
      tracer = createProfiler("----- FOUNDATION configure spend time:: ").startTracing();
      makeupFilter.setFoundationFeatures(rgbLevels);
      makeupFilter.setFoundationIntensity(((float) intensity));
      // A coverage of -1 is sent as 0.
      makeupFilter.setFoundationAlpha(coverageIntensity != -1 ? coverageIntensity : 0.0f);
      tracer.stopTracing();
    }

    @Override
    public final void prepare(ConfigurationBuilder builder, int setting) {

      // A missing palette or missing colors on face 0 fails the face.
      if (builder.getSetting(0).paletteId == null || builder.getSetting(0).colors == null || builder.getSetting(0).colors.isEmpty()) {
        throw new IllegalStateException(mBeautyMode + "FoundationConfiguration");
      }

      tracer =  createProfiler("----- FOUNDATION prepare spend time:: ").startTracing();

      final YMKPrimitiveData.MakeupColor color = builder.getSetting(0).colors.get(0);

      rgbLevels[0] = color.getRLevel();
      rgbLevels[1] = color.getGLevel();
      rgbLevels[2] = color.getBLevel();
      intensity = color.getIntensity();
      this.coverageIntensity = color.getCoverageIntensity();


      // Both the color list and the first color go to the setting controller.
      addPendingAction(new Runnable() {
        @Override
        public void run() {
          putMakeupColors(builder, 0);
          putMakeupColor(color);
        }
      });

      tracer.stopTracing();
    }

  }


  /**
   * prepare loads per-face inputs, preprocess turns them into model arrays, and postPrepare drops
   * the inputs, leaving only models and intensities for configure.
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

    @Override
    final void postPrepare() throws Exception {
      maskBytes = null;
      layerBytes = null;
      colorArrays = null;
      colorCounts = null;
    }

    @Override
    public final void preprocess(int faceIndex) throws Exception {
      lookTracer = createProfiler("applyEffect EYE_CONTACT kernel.PreprocessEyeContactModel time:: ").startTracing();
      VENUS_READ_LOCK.lock();
      try {
        // The engine fills modelArrays[faceIndex] from the mask, the layers and the colors, using
        // a 200x200 working size and the pyramid levels read in prepare.
        venus.PreprocessEyeContactModel(modelArrays[faceIndex], maskBytes[faceIndex], layerBytes[faceIndex], colorArrays[faceIndex], colorCounts[faceIndex], intensities[faceIndex], 200, 200, pyramidStartLevel, pyramidLevelCount);
      } finally {
        VENUS_READ_LOCK.unlock();
      }
      lookTracer.stopTracing();
    }

    @Override
    public final void prepare(ConfigurationBuilder builder, int faceIndex) {
      applySetting(builder, faceIndex);
      tracer = createProfiler("----- EYE_CONTACT prepare spend time:: ").startTracing();
      String patternId = builder.getSetting(faceIndex).patternId;
      List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
      lookTracer = createProfiler("applyEffect EYE_CONTACT get layer model(s) time:: ").startTracing();
      byte[] maskBuffer = getFirstMaskImageBytes(settingCtrl, patternId);
      // Only as many layers are counted as there are both colors and masks; with none, empty
      // arrays are passed.
      int maskCount = Math.min(colors.size(), getMaskCount(settingCtrl, patternId));
      byte[][] layerBuffers;
      int[] colorArray;
      if (maskCount > 0) {
        layerBuffers = getMaskAlphaBytes(settingCtrl, patternId);
        colorArray = getMaskColors(settingCtrl, patternId, colors);
      } else {
        layerBuffers = new byte[0][0];
        colorArray = new int[0];
      }
      lookTracer.stopTracing();

      addPendingAction(() -> putMakeupColors(builder, faceIndex));

      liveMakeupCtrl.release();

      // Pyramid levels and the model array size come from the setting controller. The levels are
      // shared fields, so the last prepared face's values apply.
      pyramidStartLevel = settingCtrl.getEyeContactPyramidStartLevel().value;
      pyramidLevelCount = settingCtrl.getEyeContactPyramidLevelCount().value;
      final int eyeContactModelArraySize = settingCtrl.getEyeContactModelArraySize().value;
      modelArrays[faceIndex] = new int[eyeContactModelArraySize];
      maskBytes[faceIndex] = maskBuffer;
      layerBytes[faceIndex] = layerBuffers;
      colorArrays[faceIndex] = colorArray;
      colorCounts[faceIndex] = maskCount;
      // An empty color list uses the mode's default intensity.
      intensities[faceIndex] = MoreCollections.isEmpty(colors) ? LiveSettingCtrl.getDefaultIntensity(mBeautyMode) : colors.get(0).getIntensity();

      tracer.stopTracing();
    }

    @Override
    public final void configure(List<Integer> faceApplyList, List<Integer> faceClearList) {
      Objects.requireNonNull(makeupFilter);
      tracer = createProfiler("----- EYE_CONTACT configure spend time:: ").startTracing();
      lookTracer = createProfiler("applyEffect EYE_CONTACT makeupLiveFilter.SetEyeContactIntermediate time:: ").startTracing();

      // Single-face mode makes one call with face 0's data and index -1; otherwise there is one
      // call per valid face, with its own index.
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
   * Two forms exist. Layered blush is used when the pattern has unpositioned masks, each mask
   * being one layer, up to three. Otherwise a 3D blush texture is built from a LEFT and RIGHT mask
   * pair.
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
    /**
     * Set by prepare. It and patternNames are shared fields, so the last prepared face decides the
     * form for all faces.
     */
    private boolean hasFaceLayers = false;

    BlushConfiguration(ConfigurationBuilder builder) {
      super(ApplyEffectCtrl.this, BeautyMode.BLUSH, builder, CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D);
    }

    /**
     * Blush toggles its own four features rather than the list registered with the base class.
     */
    @Override
    final void disableFeatures() {
      settingCtrl.disable(mBeautyMode);
      makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, false);
      makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, false);
      makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, false);
      makeupFilter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, false);
      makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER1, -1, false);
      makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER2, -1, false);
      makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3DV2_LAYER3, -1, false);
      makeupFilter.TurnOnFeatureWithFaceIndex(CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH3D, -1, false);
    }

    /**
     * In the layered form, layer features turn on by layer count: two layers enable layers 1 and 2
     * and leave layer 3 and BLUSH3D off. The single form enables only BLUSH3D. Valid faces follow
     * the same pattern, and invalid faces get all four features off.
     */
    @Override
    final void enableFeatures() {
      settingCtrl.enable(mBeautyMode);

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
      tracer = createProfiler("----- BLUSH configure spend time:: ").startTracing();
      lookTracer = createProfiler("applyEffect BLUSH makeupLiveFilter.SetBlushXXX time:: ").startTracing();
      if (hasFaceLayers) {
        // Layered blush: up to three layers, unused ones get no image
        final int[] shimmerDensityArray = new int[3];
        if (singleFaceMode) {
          for (int k = 0; k < 3; k++) {
            // Layer slots past the pattern count get a null bitmap at offset 0, 0.
            if (k >= patternNames.size()) {
              makeupFilter.a((Bitmap) null, 0, 0, k, -1);
            } else {
              makeupFilter.a(textureTypes[0][k], k, -1);
              makeupFilter.a((float) intensities[0][k], k, -1);
              makeupFilter.b(colors[0][k], k, -1);
              makeupFilter.b((float) glowIntensities[0][k], k, -1);
              makeupFilter.c(shimmerColors[0][k], k, -1);
              makeupFilter.a(blushBitmaps[0][k], points[0][k].x, points[0][k].y, k, -1);
              shimmerDensityArray[k] = shimmerDensities[0][k];
            }
          }
          // One call per face carries the three layer shimmer densities, with 0 for unused layers.
          makeupFilter.a(shimmerDensityArray[0], shimmerDensityArray[1], shimmerDensityArray[2], -1);
        } else {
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
          // Each face in the clear list gets a call with 0.0f.
          for (int i : faceClearList) {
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
          // The single form also sends a null bitmap for all three layer slots, so no earlier
          // layer image remains.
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
      tracer = createProfiler("----- BLUSH prepare spend time:: ").startTracing();
      String patternId = builder.getSetting(faceIndex).patternId;
      List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
      BlushPayload payload = (BlushPayload) builder.getSetting(faceIndex).payload;
      Runnable runnable;

      // An empty or N/A pattern id falls back to the first payload setting's pattern.
      if (patternId.isEmpty() || patternId.equals("N/A")) patternId = ((BlushPayload.Setting) payload.getSettings().get(0)).getPatternId();
      final int[] blushColorArray = new int[colors.size()], blushIntensityArray = new int[colors.size()],
              shimmerColorArray = new int[colors.size()], shimmerDensityArray = new int[colors.size()],
              glowIntensityArray = new int[colors.size()], textureTypeArray = new int[colors.size()];
      final Point[] pointsArray = new Point[colors.size()];
      // Unpositioned mask sources decide which form is used.
      patternNames = getUnpositionedMaskSources(settingCtrl, patternId);
      if (!patternNames.isEmpty()) {
        hasFaceLayers = true;
        int colorSz = colors.size();
        blushBitmaps[faceIndex] = loadAlphaBitmaps(patternNames);
        int patternSz = blushBitmaps[faceIndex].length;
        Point[] tempPoints = getMaskAnchors(settingCtrl, patternId);
        // Only the first min(colors, layers) entries are filled; a layer without a color keeps
        // zeros.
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
        runnable = () -> putMakeupColors(builder, faceIndex);
      } else {
        // No layer images: build the single 3D blush model from the first color
        final YMKPrimitiveData.MakeupColor blushColor = colors.isEmpty() ? null : colors.get(0);
        // The 3D form needs a first color and throws without one.
        if (blushColor == null) throw new IllegalArgumentException("Blush's color is not valid!");
        blushColorArray[0] = blushColor.getColor();
        blushIntensityArray[0] = blushColor.getIntensity();
        shimmerColorArray[0] = blushColor.getShimmerColor();
        shimmerDensityArray[0] = blushColor.getShimmerDensity();
        glowIntensityArray[0] = blushColor.getGlowIntensity();
        textureTypeArray[0] = BlushPayload.textureIdToType(blushColor.getTextureName()).swigValue();
        // The images come from the pattern's LEFT and RIGHT masks.
        modelPair = getBlushModelImages(settingCtrl, patternId);
        synchronized (filterLock) {
          lookTracer = createProfiler("applyEffect BLUSH getBlushModelImages time:: ").startTracing();

          Pair<Point, byte[][]> pair = loadBlushMaskPair(modelPair.first, modelPair.second);
          lookTracer.stopTracing();

          for (byte[] imgBytes : pair.second) Objects.requireNonNull(imgBytes, "image == null");

          // Fixed-size output buffer that InitializeBlushTexture fills from the two masks; the
          // image size comes from the first mask.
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
        runnable = () -> {
          putMakeupColors(builder, faceIndex);
          putMakeupColor(blushColor);
        };
      }
      addPendingAction(runnable);
      tracer.stopTracing();
    }
  }

  /**
   * Two forms exist. Layered (layerMode 2) is used when the payload has lipstick layers, each
   * layer being a full profile. Classic (layerMode 1) takes its blend mode from the pattern id and
   * builds simple per-color profiles.
   */
  private final class LipStickConfiguration extends FeatureConfiguration {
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
      super(ApplyEffectCtrl.this, BeautyMode.LIP_STICK, builder, CLMakeupLiveFilter.MakeupLiveFeatures.LIPSTICK);
    }

    /**
     * One byte per pixel from the red channel, so a 100x50 image gives 5000 bytes.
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
     * Same as extractRedChannel, but for the alpha channel.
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

    /**
     * Resets faces 0 to 2 in the engine with one zeroed profile, under the write lock, through
     * both the layered and the classic setter.
     */
    @Override
    final void onNotValid() {
      CLMakeupLiveLipStickFilter.LipStickProfile[] lipStickProfiles = new CLMakeupLiveLipStickFilter.LipStickProfile[1];
      lipStickProfiles[0] = new CLMakeupLiveLipStickFilter.LipStickProfile(0, 0, 0, 0, 0);
      VENUS_WRITE_LOCK.lock();

      try {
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
      tracer = createProfiler("----- LIP_STICK configure spend time:: ").startTracing();
      VENUS_WRITE_LOCK.lock();

      try {
        for (Integer faceIndex : validFaceIndexes) {
          int index = faceIndex;
          lookTracer = createProfiler("applyEffect LIPSTICK kernel.SetLipstickProfile time:: ").startTracing();
          // The layered form calls the V2 setter and the classic form the classic one. Single-face
          // mode uses face 0's profiles for every face.
          if (layerMode == 2) {
            ApplyEffectCtrl.this.venus.SetLipstickProfileV2(colorCount, singleFaceMode ? profilesPerFace[0] : profilesPerFace[index], upperLower, index, shimmerGranularity, shimmerDensity);
          } else {
            ApplyEffectCtrl.this.venus.SetClassicLipstick(blendMode, intensity, colorCount, singleFaceMode ? profilesPerFace[0] : profilesPerFace[index], upperLower, index,
                    glossLevel, shimmer, shimmerRed, transparencyLevel, shimmerLevel, shimmerGranularity, shimmerDensity);
          }
          // The value passed is 100 when the engine's skin smoothing flag is set, and 0 otherwise.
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

      if (!(payloadObject instanceof LipstickPayload)) {
        throw new IllegalArgumentException("LipStick\'s payload is not valid!");
      } else {
        final LipstickPayload lipstickPayload = (LipstickPayload) payloadObject;
        List<LipstickLayer> layers = lipstickPayload.getLipstickLayers();
        // The layer list decides the form.
        this.layerMode = layers != null && !layers.isEmpty() ? 2 : 1;
        // The payload's transition start and end are stored in shimmerRed and transparencyLevel,
        // and configure passes both to SetClassicLipstick.
        this.shimmerRed = lipstickPayload.getTransitionStart();
        this.transparencyLevel = lipstickPayload.getTransitionEnd();
        tracer = createProfiler("----- LIP_STICK prepare spend time:: ").startTracing();
        String lipStickPatternId = configurationBuilder.getSetting(index).patternId;
        final List<YMKPrimitiveData.MakeupColor> pendingColor = configurationBuilder.getSetting(index).colors;
        this.colorCount = pendingColor.size();
        // A missing or null first color falls back to the mode's default intensity.
        this.intensity = !pendingColor.isEmpty() && pendingColor.get(0) != null ? pendingColor.get(0).getIntensity() : LiveSettingCtrl.getDefaultIntensity(mBeautyMode);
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
        // The style's upper/lower flag is used by both forms.
        this.upperLower = style.getStyle().isUpperLower();
        if (this.layerMode == 2) {
          lipStickProfiles = new CLMakeupLiveLipStickFilter.LipStickProfile[this.colorCount];

          for (i = 0; i < this.colorCount; ++i) {
            if (layers != null && layers.size() > i) {
              LipstickLayer layer = layers.get(i);
              int layerIntensity = layer.getIntensity();
              int layerRatio;
              // Layer ratio: one color gives 100. Otherwise the first layer takes the inner ratio
              // and every later layer takes 100 minus it, so an inner ratio of 60 with three
              // colors gives 60, 40, 40.
              if (this.colorCount == 1) {
                layerRatio = 100;
              } else if (i == 0) {
                layerRatio = style.getInnerRatio();
              } else {
                layerRatio = 100 - style.getInnerRatio();
              }

              if (!pendingColor.isEmpty() && pendingColor.size() > i) {
                makeupColor = pendingColor.get(i);
              } else {
                // A layer without a matching color uses a zero color.
                makeupColor = new YMKPrimitiveData.MakeupColor(0);
              }

              lipstickType = layer.getLipstickType();
              // Unlike toBlendMode, an unlisted type here fails the face.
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
              // These take payload-wide values, so each layer writes the same numbers again.
              this.shimmerGranularity = lipstickPayload.getGloss();
              this.shimmerDensity = lipstickPayload.getShimmerDensity();
              this.profilesPerFace[index] = lipStickProfiles;
            }
          }


          // Lip shape
          if (lipstickPayload.getLipstickShape() != null) {
            LipstickShape lipstickShape = lipstickPayload.getLipstickShape();
            final boolean upperLower = this.upperLower;
            final int innerRatio = style.getInnerRatio();
            final int featherStrength = style.getFeatherStrength();

            int inSampleSize = 1;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            // The mask, shadow and highlight images are decoded at full size.
            Bitmap maskBitmap = BitmapFactory.decodeFile(lipstickShape.getMaskPath(), options);

            Bitmap shadowBitmap = BitmapFactory.decodeFile(lipstickShape.getShadowPath(), options);
            Bitmap highlightBitmap = BitmapFactory.decodeFile(lipstickShape.getHighlightPath(), options);
            BitmapFactory.decodeFile(lipstickShape.getLipShapeOmbrePath(), options);

            final byte[] maskBuffer = extractRedChannel(maskBitmap);
            final byte[] shadowBuffer = extractAlphaChannel(shadowBitmap);
            final byte[] highlightBuffer = extractAlphaChannel(highlightBitmap);

            int xRoiStart = 0;
            int yRoiStart = 0;


            // The ROI start is parsed from x,y text, so "12, 34" gives 12 and 34. Anything
            // malformed leaves 0, 0.
            String roiPointsValue = lipstickShape.getRoiStart();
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


            // The ombre buffer holds one byte per mask pixel, and the engine fills it.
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

            makeupFilter.a(maskBuffer, shadowBuffer, highlightBuffer, ombreBuffer, maskBitmap.getWidth(), maskBitmap.getHeight(), xRoiStart, yRoiStart);

            // Enable Shape
            int mshape = lipstickShape.getMshaped();
            // The shape values are applied to this face through the live controller.
            int widthShape = lipstickShape.getWidth();
            int size = lipstickShape.getSize();
            int height = lipstickShape.getHeight();
            int heightUpper = lipstickShape.getHeightUpper();
            int heightBottom = lipstickShape.getHeightLower();
            LipShapeParameters lipShapeParameters = new LipShapeParameters(true, mshape, widthShape, size, height, heightUpper, heightBottom);
            liveMakeupCtrl.setLipShape(lipShapeParameters, index);
          } else {
            // Without a shape, the face's lip shape is cleared with default parameters.
            liveMakeupCtrl.setLipShape(new LipShapeParameters(), index);
          }


        } else {
          // Classic form: each color gets a simple profile carrying the style's inner ratio and
          // feather strength.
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
            lipStickProfiles[i].ratio = style.getInnerRatio();
            lipStickProfiles[i].feather_strength = style.getFeatherStrength();
          }

          // The blend mode comes from the pattern id, through getByPatternId and toBlendMode.
          this.blendMode = ApplyEffectCtrl.toBlendMode(YMKPrimitiveData.LipstickType.getByPatternId(lipStickPatternId));
          this.profilesPerFace[index] = lipStickProfiles;
          // The payload's intensity, transparency and gloss are stored in glossLevel, shimmerLevel
          // and shimmerGranularity, which configure passes to SetClassicLipstick.
          this.glossLevel = lipstickPayload.getIntensity();
          this.shimmer = lipstickPayload.getShimmer();
          this.shimmerLevel = lipstickPayload.getTransparency();
          this.shimmerGranularity = lipstickPayload.getGloss();
          this.shimmerDensity = lipstickPayload.getShimmerDensity();
          LiveMakeupCtrlInterface liveMakeupCtrlInterface = liveMakeupCtrl;
          LipShapeParameters lipShapeParams = new LipShapeParameters();
          liveMakeupCtrlInterface.setLipShape(lipShapeParams, index);
        }

        tracer.stopTracing();
      }
    }
  }

  /**
   * The 135000-byte buffers are filled by the engine in preprocess and sent to the filter in
   * configure.
   */
  final class EyeLashesConfiguration extends FeatureConfiguration {
    private final byte[][] eyelashBuffers = new byte[faceCount][];
    private final int[] colors = new int[faceCount];
    private byte[][][] modelImages = new byte[faceCount][][];
    private int[] intensities = new int[faceCount];
    private int[] imageCounts = new int[faceCount];

    EyeLashesConfiguration(ConfigurationBuilder builder) {
      super(ApplyEffectCtrl.this, BeautyMode.EYE_LASHES, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYELASH);
    }

    @Override
    public final void preprocess(int index) throws Exception {
      tracer = createProfiler("----- EYE_LASHES preprocess spend time:: ").startTracing();
      // The live controller is released before preprocessing.
      liveMakeupCtrl.release();
      lookTracer = createProfiler("applyEffect EYE_LASHES kernel.PreprocessEyelashModel time:: ").startTracing();
      VENUS_READ_LOCK.lock();

      try {
        // The engine output is a 450x300 model buffer.
        ApplyEffectCtrl.this.venus.PreprocessEyelashModel(this.eyelashBuffers[index], this.modelImages[index], this.intensities[index], this.imageCounts[index], 450, 300);
      } finally {
        VENUS_READ_LOCK.unlock();
      }

      lookTracer.stopTracing();
      tracer.stopTracing();
    }

    @Override
    public final void configure(List<Integer> validFaceIndexes, List<Integer> invalidFaceIndexes) {
      Objects.requireNonNull(makeupFilter);
      tracer = createProfiler("----- EYE_LASHES configure spend time:: ").startTracing();
      lookTracer = createProfiler("applyEffect EYE_LASHES makeupLiveFilter.SetEyelashModelIntermediateAndColor(true) time:: ").startTracing();
      // Two passes run, the first with true and the second with false. Invalid faces get the
      // shared zero buffer with color 0 in both passes.
      if (singleFaceMode) {
        makeupFilter.a(true, this.eyelashBuffers[0], this.colors[0], -1);
      } else {
        for (Integer faceIndex : validFaceIndexes) {
          int index = faceIndex;
          makeupFilter.a(true, this.eyelashBuffers[index], this.colors[index], index);
        }

        for (Integer faceIndex : invalidFaceIndexes) {
          int index = faceIndex;
          makeupFilter.a(true, invalidEyeBuffer.byteBuffer, 0, index);
        }
      }

      lookTracer.stopTracing();
      lookTracer = createProfiler("applyEffect EYE_LASHES makeupLiveFilter.SetEyelashModelIntermediateAndColor(false) time:: ").startTracing();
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
      tracer = createProfiler("----- EYE_LASHES prepare spend time:: ").startTracing();
      String patternId = configurationBuilder.getSetting(index).patternId;
      List<YMKPrimitiveData.MakeupColor> colors = configurationBuilder.getSetting(index).colors;
      lookTracer = createProfiler("applyEffect EYE_LASHES getEyelashesModel time:: ").startTracing();
      EyeModel model = new EyeModel(settingCtrl, patternId, BeautyMode.EYE_LASHES);
      lookTracer.stopTracing();
      byte[][] modelImages = model.eye_model_images;
      int imageCount = modelImages.length;
      byte[] eyelashBuffer = new byte[135000];
      // With no colors, color and intensity are 0.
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

    /**
     * Preprocess inputs are dropped once every face is done; buffers and colors stay for
     * configure.
     */
    @Override
    final void postPrepare() throws Exception {
      this.modelImages = null;
      this.intensities = null;
      this.imageCounts = null;
    }
  }

  /**
   * prepare picks colors per pattern, preprocess builds the model and buffers through the engine,
   * and configure sends them in two passes.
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
      makeupFilter.getClass();
      tracer = createProfiler("----- EYE_LINES configure spend time:: ").startTracing();
      lookTracer = createProfiler("applyEffect EYE_LINES makeupLiveFilter.SetEyelinerModelIntermediateAndColor(true) time:: ").startTracing();
      // The HDR texture and the PNG bitmap are set before the model passes.
      makeupFilter.setHdrTexture(sourceBitmap, hdrTexture);
      if (singleFaceMode)
      {
        makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(true,
                modelBuffers[0], maskBuffers[0], alphaBuffers[0], colorBuffers[0], edgeBuffers[0], -1);
      }
      else
      {
        for (int face : faces)
        {
          makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(true,
                  modelBuffers[face], maskBuffers[face], alphaBuffers[face], colorBuffers[face], edgeBuffers[face], face);
        }
        // Invalid faces get the shared zero model buffer, together with their own mask, alpha,
        // color and edge buffers.
        for (int face : invalidFaces)
        {
          makeupFilter.SetEyelinerModelIntermediateWithFaceIndex(
                  true, invalidEyeBuffer.intBuffer, maskBuffers[face], alphaBuffers[face], colorBuffers[face], edgeBuffers[face], face);
        }
      }
      lookTracer.stopTracing();
      lookTracer = createProfiler("applyEffect EYE_LINES makeupLiveFilter.SetEyelinerModelIntermediateAndColor(false) time:: ").startTracing();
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

    @Override
    final void postPrepare() throws Exception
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
      tracer = createProfiler("----- EYE_LINES prepare spend time:: ").startTracing();
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      options.inJustDecodeBounds = false;
      // The PNG path is decoded again for each prepared face.
      sourceBitmap = BitmapFactory.decodeFile(effectGuid, options);
      builder.getSetting(faceIndex);
      final EyeShadowLinerPayload payload = (EyeShadowLinerPayload) Objects.requireNonNull(builder.getSetting(faceIndex).payload, "eye shadow payload can't be null");
      final List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
      final int colorCount = colors.size();
      lookTracer = createProfiler("applyEffect EYE_LINES getEyeLinerModel time:: ").startTracing();
      final EyeShadowLinerModel model = loadEyeShadowLinerModel(settingCtrl, payload);
      lookTracer.stopTracing();
      final byte[][] patterns = model.leftMasks;
      final int patternCount = patterns.length;
      // Fewer colors than patterns is only logged, not rejected.
      if (colorCount < patternCount)
      {
        Log.w("ApplyEffectCtrl", "[Eye Shadow left] Color count is less than pattern count. color=" + colorCount + ", pattern=" + patternCount);
      }
      final int[] patternColors = new int[patternCount];
      final int[] patternIntensities = new int[patternCount];
      // Two patterns from a lone setting both take the first color. Otherwise one color is shared
      // by all patterns, and several colors are used by index.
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
      // Shimmer and metallic values follow the same rule: one color shared, or several by index.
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
      // 450 by 300 gives 135000 ints, matching the other buffers.
      modelBuffers[faceIndex] = new int[450 * 300];
      this.patternSets[faceIndex] = patterns;
      colorsPerPattern[faceIndex] = patternColors;
      this.intensitiesPerPattern[faceIndex] = patternIntensities;
      this.patternCounts[faceIndex] = patternCount;
      this.shimmerIntensities[faceIndex] = shimmerIntensities;
      this.metallicIntensities[faceIndex] = metallicIntensities;
      this.shimmerColors[faceIndex] = shimmerColors;
      maskBuffers[faceIndex] = new byte[135000];
      alphaBuffers[faceIndex] = new byte[135000];
      edgeBuffers[faceIndex] = new byte[135000];
      colorBuffers[faceIndex] = new int[135000];
      // The only pending action re-validates the setting; colors are not written to the setting
      // controller here.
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
      tracer = createProfiler("----- EYE_LINES preprocess spend time:: ").startTracing();
      liveMakeupCtrl.release();
      lookTracer = createProfiler("applyEffect EYE_LINES kernel.PreprocessEyelinerModel time:: ").startTracing();
      VENUS_READ_LOCK.lock();
      try
      {
        // A failed HDR load is logged and preprocessing continues.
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
   * Works like the liner, but with separate left and right buffers and a buffer size derived from
   * the camera.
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
      // The base size is the smaller camera side, or 1280 when unknown. 1280x720 gives width 360,
      // height 240 and bufferSize 360*240 + 180*120 = 108000. An unknown camera gives 640x426 and
      // 272640 + 68160 = 340800.
      int baseSize = cameraWidth > 0 && cameraHeight > 0 ? Math.min(cameraWidth, cameraHeight) : 1280;
      bufferWidth = baseSize / 2;
      bufferHeight = bufferWidth * 2 / 3;
      // Two levels, each half the width and height of the previous one
      int combinedSize = 0;
      for (int i = 0; i < 2; i++)
      {
        combinedSize += (bufferWidth >> i) * (bufferHeight >> i);
      }
      bufferSize = combinedSize;
    }

    @Override
    public final void configure(List<Integer> faces, List<Integer> invalidFaces)
    {
      tracer = createProfiler("----- EYE_SHADOW configure spend time:: ").startTracing();
      lookTracer = createProfiler("applyEffect EYE_SHADOW makeupLiveFilter.SetEyeshadowIntermediate(true) time:: ").startTracing();
      makeupFilter.setHdrTexture(sourceBitmap, hdrTexture);
      // Sends 105 when the engine's skin smoothing flag is set, and 0 otherwise, with face index
      // -1.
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
      lookTracer = createProfiler("applyEffect EYE_SHADOW makeupLiveFilter.SetEyeshadowIntermediate(false) time:: ").startTracing();
      // Without right-eye masks, the second pass reuses the left buffers.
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
      // Invalid faces get fresh zero mask and alpha buffers, sized like the first valid face's,
      // plus the shared zero buffers, in both passes.
      if (!singleFaceMode && !invalidFaces.isEmpty())
      {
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

    @Override
    final void postPrepare() throws Exception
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
      tracer = createProfiler("----- EYE_SHADOW prepare spend time:: ").startTracing();
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      options.inJustDecodeBounds = false;
      sourceBitmap = BitmapFactory.decodeFile(effectGuid, options);

      final EyeShadowLinerPayload payload = (EyeShadowLinerPayload) Objects.requireNonNull(builder.getSetting(faceIndex).payload, "eye shadow payload can't be null");
      final List<YMKPrimitiveData.MakeupColor> colors = builder.getSetting(faceIndex).colors;
      final int colorCount = colors.size();
      // Missing intensities are filled with the default before any value is read.
      TemplateWorkarounds.fillDefaultIntensity(colors, LiveSettingCtrl.getDefaultIntensity(BeautyMode.EYE_SHADOW));
      addPendingAction(new Runnable()
      {
        @Override
        public void run()
        {
          applySetting(builder, faceIndex);
        }
      });
      lookTracer = createProfiler("applyEffect EYE_SHADOW getEyeShadowModel time:: ").startTracing();
      final EyeShadowLinerModel model = loadEyeShadowLinerModel(settingCtrl, payload);
      lookTracer.stopTracing();
      final byte[][] leftPatterns = model.leftMasks;
      final int leftPatternCount = leftPatterns.length;
      if (colorCount < leftPatternCount)
      {
        Log.w("ApplyEffectCtrl", "[Eye Shadow left] Color count is less than pattern count. color=" + colorCount + ", pattern=" + leftPatternCount);
      }
      final int[] leftPatternColors = new int[leftPatternCount];
      final int[] leftPatternIntensities = new int[leftPatternCount];
      // Patterns past the color count keep a color and intensities of 0.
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
      // hasMasks from loadEyeShadowLinerModel decides whether right buffers exist. It is a shared
      // field, so the last prepared face decides it for configure.
      hasRightEye = model.hasMasks;
      leftMaskBuffers[faceIndex] = new byte[bufferSize];
      leftAlphaBuffers[faceIndex] = new byte[bufferSize];
      // Edge and output buffers have a fixed 135000 size, while mask and alpha buffers use
      // bufferSize.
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
        rightPatternCounts[faceIndex] = rightPatternCount;
        rightShimmerIntensities[faceIndex] = leftPatternShimmerIntensities;
        rightMetallicIntensities[faceIndex] = leftPatternMetallicIntensities;
      }
      tracer.stopTracing();
    }

    @Override
    final void preprocess(int faceIndex) throws Exception
    {
      tracer = createProfiler("----- EYE_SHADOW preprocess spend time:: ").startTracing();
      // The live controller is released before the engine work.
      liveMakeupCtrl.release();
      lookTracer = createProfiler("applyEffect EYE_SHADOW kernel.PreprocessEyeshadowModel time:: ").startTracing();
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
      // The right eye is preprocessed in a separate hold of the read lock.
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

  /**
   * Helpers that attach hair dye modes to colors.
   */
  private static class HairDyeSettingHelper
  {
    /**
     * Salon mode becomes the string salon and any other mode the empty string; every other field
     * is copied.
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
     * Returns second unchanged when either list is empty or the sizes differ. If every code of
     * second appears in first (exact match) and the first codes match ignoring case, each color of
     * second is copied with the mode of first's color at the same index. Otherwise it returns a
     * new list of second's colors. Codes [FF0000, 00FF00] in both lists give copies with first's
     * modes; second as [00FF00, FF0000] fails the first-code test and keeps its own modes.
     */
    static List<YMKPrimitiveData.MakeupColor> mergeHairDyeColors(
            List<YMKPrimitiveData.MakeupColor> first,
            List<YMKPrimitiveData.MakeupColor> second)
    {
      if (MoreCollections.isEmpty(first) || MoreCollections.isEmpty(second) || first.size() != second.size())
      {
        return second;
      }

      // A null color maps to an empty code.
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
      final boolean isSameSet = firstColorCodes.containsAll(secondColorCodes)
      && firstColorCodes.get(0).equalsIgnoreCase(secondColorCodes.get(0));

      final List<YMKPrimitiveData.MakeupColor> ret = new ArrayList<>();
      if (isSameSet)
      {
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

  /**
   * Its children are all the configurations built for one look builder.
   */
  private final class LookConfiguration extends ListConfiguration {

    private final YMKPrimitiveData.Look look;
    private final LiveSettingCtrl settings;

    LookConfiguration(ConfigurationBuilder builder) {
      // generateConfigurations runs inside the constructor and blocks until every child is built
      // and prepared.
      super(generateConfigurations(ApplyEffectCtrl.this, builder));
      look = Objects.requireNonNull(builder.looks).get(0);
      settings = builder.owner.settingCtrl;
    }

    @Override
    public final void configure() {
      // The source type and look id are set before any child runs.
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
      // Any single invalid built child makes the whole look invalid, and the check stops at the
      // first one. Reset children for unused modes are never prepared, so they do not count.
      boolean built = false;
      for (final Configuration configuration : configurations) {
        if (configuration instanceof FeatureConfiguration && ((FeatureConfiguration) configuration).prepared) {
          if (!configuration.isValid()) {
            return false;
          }
          built = true;
        }
      }
      // A look with no built child configurations, including an empty one, is never valid.
      return built;
    }
  }

  /**
   * Immutable snapshot of the values gathered for one payload; a null position becomes UNDEFINED.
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

    /**
     * The list getters wrap the stored list in an unmodifiable view.
     */
    public List<Integer> getColorIntensities() {
      return Collections.unmodifiableList(colorIntensities);
    }

    public int getColorUnderEyeIntensity() {
      return colorUnderEyeIntensity;
    }

    public String getColoringSection() {
      return coloringSection;
    }

    public List<YMKPrimitiveData.MakeupColor> getColors() {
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

    /**
     * Mutable collector with these defaults: global intensity 50, pattern type NONE, liner type
     * THICK, liner numbers -1, glow and smoothing -1000, matte blush type and lip levels -1.
     */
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
      int globalIntensity = 50;
      List<String> paletteIds;
      List<Integer> colorIntensities;
      List<Integer> shineIntensities;
      int coverageLevel;
      int colorUnderEyeIntensity;
      float ombreLineOffset;
      float ombreRange;
      YMKPrimitiveData.HairDyePatternType hairDyePatternType = YMKPrimitiveData.HairDyePatternType.NONE;
      String coloringSection;
      List<EyeShadowLinerPayload.Setting> eyeShadowLinerSettings;
      List<BlushPayload.Setting> blushSettings;
      VN_Lipliner_Type lipLinerType = VN_Lipliner_Type.LIPLINER_THICK;
      int lipLinerThickness = -1;
      int lipLinerSmoothness = -1;
      int lipLinerWidthEnlarge = -1;
      int lipLinerUpperEnlarge = -1;
      int lipLinerLowerEnlarge = -1;
      List<LipLinerPayload.Setting> lipLinerSettings;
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
       * Copies a snapshot back into a builder. blushType and the three lip levels are not copied,
       * so they keep the builder defaults.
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
        this.coloringSection = parameters.coloringSection;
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

      /**
       * The list setters store an immutable copy, which rejects null elements.
       */
      public final Builder setBlushSettings(List<BlushPayload.Setting> settings) {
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

      /**
       * An out-of-range intensity becomes 50: 120 gives 50, while 0 stays 0.
       */
      public final Builder setGlobalIntensity(int intensity) {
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
        // An empty list throws IllegalArgumentException.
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
        // A null type throws NullPointerException.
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
        this.paletteIds = ImmutableList.copyOf(paletteIds);
        return this;
      }

      public final Builder setPatternId(String patternId) {
        this.patternId = patternId;
        return this;
      }

      public final Builder setPosition(YMKPrimitiveData.Effect.Position position) {
        this.position = position;
        return this;
      }

      public final Builder setShapeId(String shapeId) {
        this.shapeId = shapeId;
        return this;
      }

      public final Builder setShineIntensities(List<Integer> shineIntensities) {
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
