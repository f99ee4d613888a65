package com.renvivel.perfectlib.makeupcam.camera;

import static com.renvivel.common.concurrent.NamedThreadFactory.withNameAndCounter;
import static com.renvivel.perfectlib.ymk.model.BeautyMode.*;
import static com.renvivel.thirdparty.com.google.common.base.Strings.nullToEmpty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveLipStickFilter;
import com.renvivel.common.PfCommons;
import com.renvivel.common.debug.PerformanceCounter;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.utility.ImageUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.NecklaceFilter;
import com.renvivel.perfectlib.jniproxy.VN_EyebrowMode;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Predicate;
import com.renvivel.thirdparty.com.google.common.base.Predicates;
import com.renvivel.thirdparty.com.google.common.cache.CacheBuilder;
import com.renvivel.thirdparty.com.google.common.cache.LoadingCache;
import com.renvivel.thirdparty.com.google.common.collect.Collections2;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Range;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ApplyEffectCtrl {
  /**
   * This range is closed, so both 0 and 1 lie inside it.
   */
  private static final Range<Float> intensityRange = Range.closed(0f, 1f);

  /**
   * This range is closed, so both -1 and 1 lie inside it.
   */
  private static final Range<Float> alternateIntensityRange = Range.closed(-1f, 1f);

  /**
   * Missing reshape modes are exempt from the invalid-configuration reset in
   * generateConfigurations.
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
  public static final Set<BeautyMode> ALL_LIVE_EFFECTS;
  public static final Set<BeautyMode> ALL_PHOTO_EFFECTS;
  static final Set<BeautyMode> supportedBeautyModes = ImmutableSet.of(BeautyMode.REAL_3D_EYEWEAR);
  static {
    final ImmutableSet.Builder<BeautyMode> builder = ImmutableSet.builder();
    // The builder keeps the order in which modes are first added and ignores repeats.
    if (ModuleConfig.SUPPORT_MAKEUP) {
      builder.add(SKIN_SMOOTHER);
      builder.addAll(Arrays.asList(EYE_SHADOW, EYE_LINES, EYE_LASHES, LIP_STICK, BLUSH, SKIN_TONER, EYE_CONTACT,
          EYE_BROW, FACE_ART, FACE_ART_LAYER_2, FACE_CONTOUR, LIP_LINER, BRONZER, CONCEALER));
      builder.add(HAIR_DYE);
      builder.add(SKIN_SMOOTHER);
      builder.add(TEETH_WHITENER);
      builder.addAll(reshapeModes);
      builder.add(CUBE_EYEWEAR);
      builder.add(REAL_3D_EYEWEAR);
      builder.add(EARRINGS);
      builder.add(BACKGROUND);
    }

    if (ModuleConfig.SUPPORT_ACCESSORY) {
      builder.add(NECKLACE);
    }
    // Photo effects are the same set as live effects. With neither module enabled, both sets are
    // empty.
    ALL_LIVE_EFFECTS = builder.build();
    ALL_PHOTO_EFFECTS = ALL_LIVE_EFFECTS;
  }

  /**
   * A fair lock grants access in roughly arrival order, so a waiting writer is not starved by a
   * steady stream of readers.
   */
  private static final ReentrantReadWriteLock venusLock = new ReentrantReadWriteLock(true /*fair lock*/);

  public static final ReentrantReadWriteLock.ReadLock VENUS_READ_LOCK = venusLock.readLock();

  public static final ReentrantReadWriteLock.WriteLock VENUS_WRITE_LOCK = venusLock.writeLock();

  /**
   * One thread fewer than the processor count, but at least one: 8 processors give 7 threads, and
   * 1 processor gives 1.
   */
  private static final Executor lookEffectExecutor =
      Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() -1),
                                   withNameAndCounter("LOOK_EFFECT_PREPARE_EXECUTOR"));
  private static final Scheduler lookEffectScheduler = Schedulers.from(lookEffectExecutor);

  public static final class EyeShadowLinerModel {
    byte[][] leftMasks;
    byte[][] alphaBytes;
    boolean hasMasks;
  }

  private static final class InvalidEyeBuffer {
    /**
     * Each instance allocates both buffers up front: 135000 ints and 135000 bytes.
     */
    final int[] intBuffer = new int[135000];
    final byte[] byteBuffer = new byte[135000];

    private InvalidEyeBuffer() {
    }
  }

  private final InvalidEyeBuffer invalidEyeBuffer = new InvalidEyeBuffer();
  private PointF[] eyePoints;

  private final Object filterLock = new Object();
  private final Object configLock = new Object();
  final Object lock = new Object();
  /**
   * This is the same object as lock, so synchronizing on either one excludes the other.
   */
  final Object lockAlias = lock;

  private final Set<BeautyMode> enabledModes;
  private final Predicate<YMKPrimitiveData.Effect> effectFilter;
  final int faceCount;
  private final NecklaceFilter necklaceFilter;
  private final AccessoryCamWrapper accessoryCam;
  private final BaseVenus venus;
  private final LiveSettingCtrl settingCtrl;
  private final LiveMakeupCtrlInterface liveMakeupCtrl;
  private final String tag;
  private final String effectGuid;
  private final String defaultOccluderPath;
  private final String defaultEyewearOccluderPath;
  private final String defaultNecklaceOccluderPath2;
  private final String cacheKey;
  private final CLMakeupLiveFilter makeupFilter;
  private String eyebrowPatternId;
  private VN_EyebrowMode eyebrowMode;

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

  static CLMakeupLiveLipStickFilter.BlendMode toBlendMode(YMKPrimitiveData.LipstickType lipstickType) {
    // Any lipstick type not listed here maps to BRIGHT. A null type throws NullPointerException.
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

  public interface Configuration {
    boolean isValid();

    void configure();

    YMKPrimitiveData.Look getLook();
  }

  public ApplyEffectCtrl(LiveMakeupCtrlInterface liveMakeupCtrl, int faceCount, Set<BeautyMode> enabledModes, ApplyEffectParams applyEffectParams) {
    this.liveMakeupCtrl = liveMakeupCtrl;
    this.faceCount = faceCount;
    // The copy keeps later changes to the caller's set out of this instance.
    this.enabledModes = ImmutableSet.copyOf(enabledModes);

    // An effect passes only if its type is in enabledModes and isModeEnabled accepts it.
    // isModeEnabled is asked each time the filter runs, so later flag changes are seen.
    effectFilter = Predicates.compose(Predicates.and(Predicates.in(this.enabledModes), this::isModeEnabled),
                                                     YMKPrimitiveData.Effect::getEffectType);

    this.makeupFilter = liveMakeupCtrl.getFilter();
    this.necklaceFilter = liveMakeupCtrl.getNecklaceFilter();
    this.accessoryCam = liveMakeupCtrl.getAccessoryCamWrapper();
    this.venus = liveMakeupCtrl.getBaseVenus();
    this.settingCtrl = liveMakeupCtrl.getLiveSettingCtrl();

    // Null paths from the params become empty strings.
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
    final Point size = new Point();
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // Both masks are decoded with the same ALPHA_8 preference.
    options.inPreferredConfig = Bitmap.Config.ALPHA_8;

    final Bitmap firstBitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), firstPath, options);
    size.set(firstBitmap.getWidth(), firstBitmap.getHeight());
    final Bitmap firstAlpha = firstBitmap.extractAlpha();
    // Each decoded bitmap is recycled as soon as its alpha is extracted, so at most one full
    // bitmap and one alpha bitmap are held at a time.
    ImageUtils.recycleBitmap(firstBitmap);
    final byte[] firstBytes = EyeModel.getByteArray(firstAlpha);
    ImageUtils.recycleBitmap(firstAlpha);

    final Bitmap secondBitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), secondPath, options);
    // Size comes from the first image, and the second must match it exactly. For example, two
    // 256x256 images give Point(256, 256) and two masks, while 256x256 with 256x128 throws.
    if (size.x != secondBitmap.getWidth() || size.y != secondBitmap.getHeight()) {
      throw new IllegalArgumentException("The blush image size is mismatched");
    }

    final byte[][] masks = new byte[2][];
    masks[0] = firstBytes;
    final Bitmap secondAlpha = secondBitmap.extractAlpha();
    ImageUtils.recycleBitmap(secondBitmap);
    masks[1] = EyeModel.getByteArray(secondAlpha);
    ImageUtils.recycleBitmap(secondAlpha);

    return Pair.create(size, masks);
  }

  static PerformanceCounter createProfiler(String name) {
    return PerformanceCounter.createIf(false, "Profiler");
  }

  // Collects the left and right eye mask bytes for the payload's settings.
  static EyeShadowLinerModel loadEyeShadowLinerModel(LiveSettingCtrl liveSettingCtrl, EyeShadowLinerPayload payload) {
    final EyeShadowLinerModel model = new EyeShadowLinerModel();
    final List<byte[]> leftList = new ArrayList<>();
    final List<byte[]> rightList = new ArrayList<>();

    Log.d("ApplyEffectCtrl", "payload.setting : " + payload.getSettings());

    for (EyeShadowLinerPayload.Setting setting : payload.getSettings()) {
      final List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(setting.getPatternId());

      // With exactly one setting whose pattern has exactly two masks, both masks go to both eyes
      // and the loop stops. hasMasks stays false in this case.
      if (payload.getSettings().size() == 1 && masks.size() == 2) {
        // A single setting with a pair of masks: every mask goes to both eyes.
        for (YMKPrimitiveData.Mask mask : masks) {
          final Bitmap maskBitmap = EyeModel.getMaskBitmap(PfCommons.getApplicationContext(), mask);
          // A mask that yields no bitmap is skipped without error.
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

      // An out-of-range mask index skips the setting without an error. A LEFT or RIGHT mask feeds
      // one eye and sets hasMasks; any other side feeds both eyes and leaves hasMasks unchanged.
      if (setting.getPatternMaskIndex() < masks.size()) {
        final YMKPrimitiveData.Mask mask = masks.get(setting.getPatternMaskIndex());
        final Bitmap maskBitmap = EyeModel.getMaskBitmap(PfCommons.getApplicationContext(), mask);
        if (maskBitmap != null) {
          final Bitmap alphaBitmap = maskBitmap.extractAlpha();
          ImageUtils.recycleBitmap(maskBitmap);
          final byte[] bytes = EyeModel.getByteArray(alphaBitmap);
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

    model.leftMasks = new byte[leftList.size()][];
    for (int index = 0; index < leftList.size(); index++) {
      model.leftMasks[index] = leftList.get(index);
    }
    // alphaBytes holds the right-eye masks, in the same order as leftMasks holds the left ones.
    model.alphaBytes = new byte[rightList.size()][];
    for (int index = 0; index < rightList.size(); index++) {
      model.alphaBytes[index] = rightList.get(index);
    }
    return model;
  }

  // Builds the configurations of all effects of the builder's looks in parallel; enabled modes that
  // got no configuration are reset with invalid configurations placed first.
  static Collection<Configuration> generateConfigurations(ApplyEffectCtrl ctrl, ConfigurationBuilder builder) {
    final boolean firstLookOnly = builder.firstLookOnly;
    // The loader builds one ConfigurationBuilder per mode the first time that mode is requested.
    final LoadingCache<BeautyMode, ConfigurationBuilder> cache =
        CacheBuilder.newBuilder().build(new ConfigurationBuilderLoader(ctrl, firstLookOnly, builder));

    // This check runs only when assertions are enabled.
    assert builder.looks != null;

    final LiveSettingCtrl liveSettingCtrl = builder.applyEffectCtrl.settingCtrl;
    // In firstLookOnly mode only the first look is read, and its index is 0. Otherwise each look
    // gets its position in builder.looks as its index.
    if (builder.firstLookOnly) {
      final YMKPrimitiveData.Look look = builder.looks.get(0);
      // Eyewear effects are retyped before the mode filter runs, so a real 3D eyewear effect
      // survives only if REAL_3D_EYEWEAR, not EYE_WEAR, is among the enabled modes.
      addEffectsToCache(liveSettingCtrl, cache,
          normalizeEffects(Collections2.filter(filterEyewearEffects(look.getCachedEffects(), liveSettingCtrl), ctrl.effectFilter), liveSettingCtrl),
          look.getVersion(), 0, builder.effectOptions, builder.effectExtras, look.getId());
    } else {
      int lookIndex = 0;
      for (YMKPrimitiveData.Look look : builder.looks) {
        addEffectsToCache(liveSettingCtrl, cache,
            normalizeEffects(Collections2.filter(filterEyewearEffects(look.getCachedEffects(), liveSettingCtrl), ctrl.effectFilter), liveSettingCtrl),
            look.getVersion(), lookIndex, builder.effectOptions, builder.effectExtras, look.getId());
        lookIndex++;
      }
    }

    // Both collections are concurrent deques because pool threads add and remove from them at the
    // same time.
    final Deque<Configuration> configurations = new LinkedBlockingDeque<>();
    final Collection<BeautyMode> remainingModes = new LinkedBlockingDeque<>(ctrl.enabledModes);

    // Each mode's builder runs on the look effect pool, and the caller blocks until all have
    // finished. Results arrive in completion order, not mode order. A build that throws is only
    // logged, and its mode stays in remainingModes, so it gets an invalid configuration below.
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

    // Skin smoother and the reshape modes never get an invalid configuration, even when enabled
    // and absent from every look.
    remainingModes.remove(SKIN_SMOOTHER);
    remainingModes.removeAll(reshapeModes);
    for (Configuration configuration : ctrl.buildInvalidConfigurations(remainingModes)) {
      // Adding each one at the front places every reset ahead of all built configurations, in the
      // reverse of remainingModes' order.
      configurations.addFirst(configuration);
    }
    return configurations;
  }

  /**
   * Yields one invalid configuration per mode, in iteration order.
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
    final List<String> sources = new ArrayList<>();
    final List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(patternId);
    // A null mask list gives an empty result. Sources keep the masks' order.
    if (masks != null) {
      for (int index = 0; index < masks.size(); index++) {
        if (masks.get(index).getPosition() == YMKPrimitiveData.Mask.Position.NONE) {
          sources.add(masks.get(index).getSrc());
        }
      }
    }
    return sources;
  }

  private static List<YMKPrimitiveData.Effect> filterEyewearEffects(
      Iterable<YMKPrimitiveData.Effect> effects, LiveSettingCtrl liveSettingCtrl) {
    final List<YMKPrimitiveData.Effect> filteredEffects = new ArrayList<>();

    for (YMKPrimitiveData.Effect effect : effects) {
      if (effect.getEffectType() == EYE_WEAR) {
        final YMKPrimitiveData.Pattern pattern = liveSettingCtrl.getPattern(effect.getPatternGUID());
        // An eyewear effect whose pattern is unknown is dropped. Non-eyewear effects pass
        // unchanged and in order.
        if (pattern == null) {
          continue;
        }

        // Real 3D patterns become a copy typed REAL_3D_EYEWEAR, and cube eyewear effects are
        // dropped. Any other texture mode falls through and keeps the original EYE_WEAR effect. A
        // null mode makes the switch throw NullPointerException.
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

}
