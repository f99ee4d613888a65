/*
 * Turns requests from the camera's try-on applier into makeup pipeline configurations and reads
 * the applied state back from LiveSettingCtrl. Every request except setLipstickTransition hands a
 * callable to run, which executes it on one private daemon thread and reports success or failure
 * on the main thread. SKU and effect-id requests resolve a Sku, build a per-mode payload through
 * createPayload and block in configure until the camera accepts it; looks reuse the same payload
 * builder. Because the worker is single-threaded, requests execute in the order they were
 * submitted, and reads see only what earlier configure calls committed.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.LookNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.ApplyEffectCtrl;
import com.renvivel.perfectlib.makeupcam.camera.BlushPayload;
import com.renvivel.perfectlib.makeupcam.camera.EyeShadowLinerPayload;
import com.renvivel.perfectlib.makeupcam.camera.HairDyePayload;
import com.renvivel.perfectlib.makeupcam.camera.LipstickPayload;
import com.renvivel.perfectlib.makeupcam.camera.LiveSettingCtrl;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The work behind the camera's {@link VtoApplier}: SKUs, looks and effect ids become
 * configurations of the camera's makeup pipeline (ApplyEffectCtrl), applied one call at a time on
 * a worker thread; what is applied is read back from the pipeline's LiveSettingCtrl. Callbacks
 * are called on the main thread; the camera shows the result, so apply callbacks get no bitmap.
 * Fun stickers are not part of this build, so no action hint is ever given.
 */
class MakeupCamInternal {
    private static final String TAG = "MakeupCamInternal";
    /**
     * Filled once by the static block from every ReshapeEffect's mode, so reads and clears can
     * tell reshape modes apart from makeup modes.
     */
    private static final Set<BeautyMode> RESHAPE_MODES = EnumSet.noneOf(BeautyMode.class);

    static {
        for (ReshapeEffect effect : ReshapeEffect.values()) {
            RESHAPE_MODES.add(effect.beautyMode);
        }
    }

    /**
     * The pipeline: its ApplyEffectCtrl builds configurations and its LiveSettingCtrl holds what
     * is currently applied.
     */
    private final com.renvivel.perfectlib.makeupcam.camera.MakeupCam camera;
    /**
     * Shared with the owning MakeupCam; every subscription that run creates is added here, so
     * disposing this composite disposes pending requests too.
     */
    private final CompositeDisposable disposables;
    /**
     * A single thread, so requests never overlap and the blocking calls inside them (configure,
     * blockingGet) change the pipeline strictly one after another; daemon so it does not keep the
     * process alive.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    }));
    /**
     * Written by setLipstickTransition on the caller's thread and read by createPayload on the
     * worker, hence volatile; both stay 0 until first set.
     */
    private volatile int lipstickTransitionStart;
    private volatile int lipstickTransitionEnd;

    /**
     * Uses the public MakeupCam's inner camera and its task disposables.
     */
    MakeupCamInternal(MakeupCam makeupCam) {
        this(makeupCam.camera, makeupCam.taskDisposables);
    }

    MakeupCamInternal(com.renvivel.perfectlib.makeupcam.camera.MakeupCam camera, CompositeDisposable disposables) {
        this.camera = camera;
        this.disposables = disposables;
    }

    /**
     * What an apply callback is given: nothing for the camera, whose preview shows the result.
     */
    @Nullable
    Bitmap result() {
        return null;
    }

    /**
     * Looked up at each use rather than cached, so it always reflects the camera's current live
     * makeup control.
     */
    private LiveSettingCtrl settings() {
        return camera.getLiveMakeupCtrl().getLiveSettingCtrl();
    }

    /**
     * The work runs on the worker; onSuccess or onFailure then runs on the main thread. A failure
     * is logged before it is handed on, and the subscription is kept in disposables so it can be
     * cancelled with them.
     */
    private <T> void run(Callable<T> work, Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        disposables.add(Single.fromCallable(work)
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, throwable -> {
                    Log.e(TAG, "failed", throwable);
                    onFailure.accept(throwable);
                }));
    }

    /**
     * For work that yields nothing: success always reports result(), which is null for the camera.
     */
    private void apply(Runnable work, VtoApplier.ApplyCallback callback) {
        run(() -> {
            work.run();
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
    }

    /**
     * Blocks the worker until the camera's future completes; an exception from get() leaves the
     * request through run's failure path.
     */
    private void configure(ApplyEffectCtrl.Configuration configuration) throws Exception {
        camera.applyConfiguration(configuration).get();
    }

    void applySkus(List<VtoSetting> settings, @Nullable EffectConfig effectConfig, VtoApplier.ApplyCallback callback) {
        // Copied so that later changes to the caller's list cannot affect the queued work.
        final List<VtoSetting> copied = new ArrayList<>(settings);
        run(() -> {
            // Product guids are resolved first, blocking on the worker; settings are then applied
            // in order with no intensities, so colors keep their own. An exception stops the loop
            // and leaves earlier settings applied.
            for (VtoSetting setting : ApplyEffectUtility.resolveProductGuidsOn(copied, false, null).blockingGet()) {
                applySku(setting, ApplyEffectUtility.getSkuForSetting(setting), Collections.emptyList());
            }
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
    }

    /**
     * Each SKU (or SKU set) is taken from the cache or downloaded by the strategy, then applied.
     */
    Cancelable downloadAndApplySkus(List<VtoSetting> settings, @Nullable EffectConfig effectConfig,
                                    DownloadCacheStrategy cacheStrategy, VtoApplier.ApplyCallback callback,
                                    @Nullable ProgressCallback progressCallback) {
        // Returned at once and passed to each download, so the caller can cancel work already in
        // flight.
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplySkus");
        final List<VtoSetting> copied = new ArrayList<>(settings);
        // Read on the caller's thread, before the work is queued.
        final Configuration.ImageSource imageSource = PerfectLib.configuration.imageSource;
        run(() -> {
            for (VtoSetting setting : ApplyEffectUtility.resolveProductGuidsOn(copied, true, null).blockingGet()) {
                // A setting whose suffix-stripped set guid is valid is a SKU set: the set is
                // downloaded, then read back through getSkuForSetting. Otherwise the product is
                // fetched by the cache strategy, which alone receives the progress callback.
                if (SkuSetUnit.isValidSkuId(SkuSetUnit.stripSkuSuffix(setting.skuSetGuid))) {
                    ApplyEffectUtility.downloadSkuSets(Collections.singletonList(SkuSetUnit.stripSkuSuffix(setting.skuSetGuid)),
                            cacheStrategy, imageSource, cancelable, NetworkTaskManager.TaskPriority.NORMAL, false).blockingGet();
                    applySku(setting, ApplyEffectUtility.getSkuForSetting(setting), Collections.emptyList());
                } else {
                    applySku(setting, ApplyEffectUtility.useSkuByCacheStrategy(setting.productGuid, cacheStrategy, imageSource,
                            cancelable, NetworkTaskManager.TaskPriority.NORMAL, false,
                            ApplyEffectUtility.toMainThreadCallback(progressCallback)).blockingGet(), Collections.emptyList());
                }
            }
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
        // Returned before the queued work has started.
        return cancelable;
    }

    /**
     * One SKU as its mode's configuration: its pattern, palette and colors (with the given
     * intensities, in color order), its ids, and the payload that its mode draws with.
     */
    private void applySku(VtoSetting setting, Sku sku, List<Integer> intensities) throws Exception {
        // The mode, pattern, palette, colors and item ids all come from this info.
        final ApplyEffectUtility.ApplySkuInfo info = ApplyEffectUtility.generateApplySkuInfo(setting, sku);
        final BeautyMode mode = info.getBeautyMode();
        // Empty intensities leave every color's own intensity.
        final List<YMKPrimitiveData.MakeupColor> colors = withIntensities(info.getColors(), intensities);
        // Decides both how the mode's settings are filled and which ids the configuration carries.
        final boolean skuSet = SkuSetUnit.isValidSkuId(setting.skuSetGuid);
        final ApplyEffectCtrl.PayloadCreatorParameters.Builder parameters = new ApplyEffectCtrl.PayloadCreatorParameters.Builder()
                .setBeautyMode(mode).setPatternId(info.getPatternGuid()).setPaletteId(info.getPaletteGuid()).setColors(colors);
        // A blush set fills its settings from the set; a single SKU gets one setting from its
        // info, with an empty sub-item when none is given.
        if (mode == BeautyMode.BLUSH) {
            if (skuSet) {
                ApplyEffectUtility.fillBlushParameters(parameters, setting.skuSetGuid, intensities);
            } else {
                parameters.setBlushSettings(Collections.singletonList(new BlushPayload.Setting(info.getPatternGuid(),
                        info.getPaletteGuid(), TextUtils.isEmpty(info.getSubItemGuid()) ? "" : info.getSubItemGuid(), 0, 0, colors)));
            }
        } else if ((mode == BeautyMode.EYE_SHADOW || mode == BeautyMode.EYE_LINES) && skuSet) {
            // Eye shadow and liner settings come only from sets; a single SKU leaves them unset,
            // so createPayload gives those modes no payload.
            ApplyEffectUtility.fillEyeShadowLinerParameters(parameters, setting.skuSetGuid, intensities);
        } else if (mode == BeautyMode.HAIR_DYE) {
            // Hair dye is filled for sets and single SKUs alike.
            ApplyEffectUtility.fillHairDyeParameters(parameters, setting.skuSetGuid, info.getPatternGuid(), info.getPaletteGuid(), colors);
        }
        final ApplyEffectCtrl ctrl = camera.getApplyEffectCtrl();
        // The configuration carries the same pattern, palette and colors as the payload
        // parameters, plus the payload built from them.
        final ApplyEffectCtrl.ConfigurationBuilder builder = ctrl.builder(mode).patternId(info.getPatternGuid())
                .paletteId(info.getPaletteGuid()).colors(colors).payload(createPayload(parameters.create()));
        // A set configuration is identified by its set id alone; a single one by SKU guid and item
        // guid, which currentEffectIds reads back.
        if (skuSet) {
            builder.skuSetId(setting.skuSetGuid);
        } else {
            // The item asked for; without one, the item that the SKU's info resolved.
            builder.skuGuid(sku.getSkuGuid()).skuItemGuid(TextUtils.isEmpty(setting.skuGuid) ? info.getSkuItemGuid() : setting.skuGuid);
        }
        // Blocks until the camera has taken this mode's configuration.
        configure(builder.build());
    }

    /**
     * Intensities are matched to colors by position. Example: three colors and intensities [40,
     * 70] give 40 and 70 to the first two and leave the third's own; extra intensities are
     * ignored, and null colors give an empty list. Each color goes through the MakeupColor
     * constructor before its intensity is set.
     */
    private static List<YMKPrimitiveData.MakeupColor> withIntensities(@Nullable List<YMKPrimitiveData.MakeupColor> colors,
                                                                      List<Integer> intensities) {
        final List<YMKPrimitiveData.MakeupColor> result = new ArrayList<>();
        if (colors != null) {
            for (int i = 0; i < colors.size(); i++) {
                final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(colors.get(i));
                if (i < intensities.size()) {
                    color.setIntensity(intensities.get(i));
                }
                result.add(color);
            }
        }
        return result;
    }

    /**
     * The payload that a mode's configuration draws with, from what a SKU or a look's effect gives;
     * modes drawn from their colors alone get none.
     */
    private Object createPayload(ApplyEffectCtrl.PayloadCreatorParameters parameters) {
        // Called for single SKUs and, through the look builder, for each effect of a look.
        switch (parameters.getBeautyMode()) {
            case LIP_STICK:
                YMKPrimitiveData.LipstickStyle style = TemplateUtils.getLipstickStyle(parameters.getPaletteId());
                // With no style from the palette's template, a full lipstick style is used.
                if (style == null) {
                    style = new YMKPrimitiveData.LipstickStyle(YMKPrimitiveData.LipstickStyle.Style.FULL, 100, 0);
                }
                final List<YMKPrimitiveData.MakeupColor> colors = parameters.getColors();
                // The payload's intensity is the first color's, or the lipstick default when there
                // are no colors.
                final LipstickPayload payload = new LipstickPayload(style,
                        colors == null || colors.isEmpty() ? LiveSettingCtrl.getDefaultIntensity(BeautyMode.LIP_STICK) : colors.get(0).getIntensity(),
                        null, 0, 0, 0, null, null);
                // Every new lipstick payload takes the offsets last set by setLipstickTransition.
                payload.setTransitionSetting(lipstickTransitionStart, lipstickTransitionEnd);
                return payload;
            case BLUSH:
                // No blush settings means no payload.
                return parameters.getBlushSettings() == null ? null : new BlushPayload(parameters.getBlushSettings());
            case EYE_SHADOW:
            case EYE_LINES:
                return parameters.getEyeShadowLinerSettings() == null ? null : new EyeShadowLinerPayload(parameters.getEyeShadowLinerSettings());
            case HAIR_DYE:
                // Each color's tints are its intensity and its shine.
                final List<HairDyePayload.Color> tints = new ArrayList<>();
                // The count of tints follows the color intensities; a missing shine becomes 0.
                // Example: intensities [60, 80] and shine [30] give tints (60, 30) and (80, 0).
                for (int i = 0; i < parameters.getColorIntensities().size(); i++) {
                    tints.add(new HairDyePayload.Color(parameters.getColorIntensities().get(i),
                            i < parameters.getShineIntensities().size() ? parameters.getShineIntensities().get(i) : 0));
                }
                return new HairDyePayload(tints, parameters.getHairDyePatternType(), false,
                        parameters.getOmbreLineOffset(), parameters.getOmbreRange());
            default:
                // Modes drawn from their colors alone, reshapes among them, get no payload here.
                return null;
        }
    }

    void applyLookByGuid(String lookGuid, VtoApplier.DownloadAndApplyCallback callback,
                         VtoApplier.FunStickerActionHintCallback hintCallback) {
        run(() -> {
            // Read without downloading; a look that is absent fails the request with
            // LookNotFoundException on the main thread.
            final Optional<YMKPrimitiveData.Look> look = ApplyEffectUtility.getValidLook(lookGuid);
            if (!look.isPresent()) {
                throw new LookNotFoundException("Can't find look=" + lookGuid);
            }
            applyLook(look.get());
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
    }

    Cancelable downloadAndApplyLook(String lookGuid, DownloadCacheStrategy cacheStrategy,
                                    VtoApplier.DownloadAndApplyCallback callback,
                                    VtoApplier.FunStickerActionHintCallback hintCallback) {
        // Returned at once so the caller can cancel the look's download.
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplyLook");
        run(() -> {
            // Progress reaches the callback on the main thread; blockingGet holds the worker until
            // the look is downloaded or taken from cache.
            applyLook(ApplyEffectUtility.getDownloadAndApplyLookSingle(lookGuid, cacheStrategy, PerfectLib.configuration.imageSource,
                    ApplyEffectUtility.toMainThreadCallback(callback::downloadProgress), cancelable).blockingGet());
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
        return cancelable;
    }

    /**
     * A look replaces what is applied: the modes that it has no effect of are turned off.
     */
    private void applyLook(YMKPrimitiveData.Look look) throws Exception {
        // One configuration for the whole look: each effect's payload comes from createPayload,
        // and its ids are its SKU guid and palette with a blank item and no sub-type.
        configure(camera.getApplyEffectCtrl().builder(look, this::createPayload,
                effect -> new ApplyEffectCtrl.SkuIdGetter.Ids(effect.getExtras().getSkuGuid(), effect.getPaletteGUID(), "",
                        ItemSubType.NONE)).build());
    }

    /**
     * The effects now applied, one per mode (reshapes aside), with their colors' intensities; a
     * SKU set's effect names the set, another names its product and SKU.
     */
    List<EffectId> currentEffectIds() {
        // Runs on the worker through run, or inline from other worker tasks.
        final LiveSettingCtrl settings = settings();
        final List<EffectId> effectIds = new ArrayList<>();
        for (BeautyMode mode : settings.getEnabledEffects()) {
            // Reshapes are read by currentReshapeEffectIds instead.
            if (RESHAPE_MODES.contains(mode)) {
                continue;
            }
            final String skuSetId = settings.getSkuSetId(mode);
            final String skuGuid = settings.getSkuGuid(mode);
            // The SKU is looked up in the local database only when a SKU guid is stored; without
            // one the sub-type falls back to NONE.
            final Optional<Sku> sku = TextUtils.isEmpty(skuGuid) ? Optional.absent() : SkuDao.get(YMKDatabase.getReadableDatabase(), skuGuid);
            final PerfectEffect effect;
            try {
                // A mode with no PerfectEffect mapping throws here and is skipped with a warning,
                // not reported as a failure.
                effect = PerfectEffect.of(mode, sku.isPresent() ? ItemSubType.of(mode, sku.get().getSubType()) : ItemSubType.NONE);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "[currentEffectIds] no effect for mode=" + mode);
                continue;
            }
            // Intensities are taken from these colors, so both lists share one order.
            final List<YMKPrimitiveData.MakeupColor> colors = settings.getMakeupColors(mode);
            final List<Integer> intensities = new ArrayList<>();
            for (YMKPrimitiveData.MakeupColor color : colors) {
                intensities.add(color.getIntensity());
            }
            final EffectId.Builder builder = EffectId.builder(effect).setIntensities(intensities).setColors(colors);
            // The id mirrors how applySku stored it: a set id, or else the stored SKU guid as
            // product guid and the stored item guid as SKU guid, so ids can be passed back to
            // applyEffectIds.
            if (SkuSetUnit.isValidSkuId(skuSetId)) {
                builder.setSkuSetGuid(skuSetId);
            } else {
                builder.setProductGuid(skuGuid).setSkuGuid(settings.getSkuItemGuid(mode));
            }
            effectIds.add(builder.build());
        }
        return effectIds;
    }

    void fetchEffectIds(VtoApplier.EffectIdCallback callback) {
        // Reads the live settings on the worker, after all earlier requests.
        run(this::currentEffectIds, callback::onSuccess, callback::onFailure);
    }

    /**
     * A SKU set's effect gives the set and each SKU of it; another effect gives its own product.
     */
    void fetchProductIds(VtoApplier.ProductIdCallback callback) {
        run(() -> {
            final List<ProductId> productIds = new ArrayList<>();
            for (EffectId effectId : currentEffectIds()) {
                // A set expands into the set and each SKU of it; a single effect becomes one
                // product id.
                if (SkuSetUnit.isValidSkuId(effectId.skuSetGuid)) {
                    productIds.addAll(ApplyEffectUtility.getRelatedProductIds(effectId));
                } else {
                    productIds.add(new ProductId(effectId));
                }
            }
            return productIds;
        }, callback::onSuccess, callback::onFailure);
    }

    void applyEffectIds(List<EffectId> effectIds, List<ReshapeEffectId> reshapeEffectIds, boolean forceRenderOnce,
                        VtoApplier.ApplyCallback callback, VtoApplier.FunStickerActionHintCallback hintCallback) {
        final List<EffectId> copiedEffectIds = new ArrayList<>(effectIds);
        // A null reshape list counts as empty; the effect list must not be null.
        final List<ReshapeEffectId> copiedReshapeIds = reshapeEffectIds == null ? Collections.emptyList() : new ArrayList<>(reshapeEffectIds);
        run(() -> {
            for (EffectId effectId : copiedEffectIds) {
                // Each id is turned back into a VtoSetting: a set by its guid, or a product and a
                // SKU guid passed through blankIfNotApplicable.
                final VtoSetting setting = SkuSetUnit.isValidSkuId(effectId.skuSetGuid)
                        ? VtoSetting.builder().setSkuSetGuid(effectId.skuSetGuid).build()
                        : VtoSetting.builder().setProductGuid(effectId.productGuid).setSkuGuid(EffectId.blankIfNotApplicable(effectId.skuGuid)).build();
                // The id's intensities are matched to the SKU's colors by position in
                // withIntensities.
                applySku(setting, ApplyEffectUtility.getSkuForSetting(setting), effectId.intensities);
            }
            // Reshapes are applied after all makeup effects.
            for (ReshapeEffectId reshapeEffectId : copiedReshapeIds) {
                applyReshape(reshapeEffectId.effect, reshapeEffectId.intensity);
            }
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
    }

    /**
     * Each applied effect of the map is drawn again with these intensities, one per color; the
     * effects that are not applied are left alone.
     */
    void setIntensities(Map<PerfectEffect, int[]> effectConfig, VtoApplier.ApplyCallback callback) {
        // Copied into an EnumMap so later changes to the caller's map cannot affect the queued
        // work.
        final Map<PerfectEffect, int[]> copied = new EnumMap<>(PerfectEffect.class);
        copied.putAll(effectConfig);
        apply(() -> {
            final LiveSettingCtrl settings = settings();
            for (Map.Entry<PerfectEffect, int[]> entry : copied.entrySet()) {
                final BeautyMode mode = entry.getKey().beautyMode;
                // Effects not applied are skipped, so this never turns an effect on.
                if (!settings.isEnabled(mode)) {
                    continue;
                }
                final List<Integer> intensities = new ArrayList<>();
                for (int intensity : entry.getValue()) {
                    intensities.add(intensity);
                }
                try {
                    // Rebuilds the mode's configuration from its live settings, changing only the
                    // colors' intensities and reusing the stored payload as it is.
                    configure(camera.getApplyEffectCtrl().builder(mode).patternId(settings.getPatternGuid(mode))
                            .paletteId(settings.getPaletteGuid(mode)).skuSetId(settings.getSkuSetId(mode))
                            .skuGuid(settings.getSkuGuid(mode)).skuItemGuid(settings.getSkuItemGuid(mode))
                            .colors(withIntensities(settings.getMakeupColors(mode), intensities))
                            .payload(settings.getPayload(mode)).build());
                } catch (Exception e) {
                    // apply's Runnable cannot throw checked exceptions, so the failure is wrapped;
                    // run still reports it through onFailure.
                    throw new IllegalStateException(e);
                }
            }
        }, callback);
    }

    void getIntensities(VtoApplier.IntensitiesCallback callback) {
        run(() -> {
            final Map<PerfectEffect, int[]> result = new EnumMap<>(PerfectEffect.class);
            for (EffectId effectId : currentEffectIds()) {
                // Example: an effect with intensities [50, 20] maps to int[]{50, 20}.
                final int[] intensities = new int[effectId.intensities.size()];
                for (int i = 0; i < intensities.length; i++) {
                    intensities[i] = effectId.intensities.get(i);
                }
                result.put(effectId.effect, intensities);
            }
            return result;
        }, callback::onSuccess, callback::onFailure);
    }

    private void applyReshape(ReshapeEffect effect, int intensity) throws Exception {
        // A reshape's payload is its bare Integer intensity, which currentReshapeEffectIds reads
        // back.
        configure(camera.getApplyEffectCtrl().builder(effect.beautyMode).payload(intensity).build());
    }

    void setReshapeIntensities(Map<ReshapeEffect, Integer> effectConfig, VtoApplier.ApplyCallback callback) {
        final Map<ReshapeEffect, Integer> copied = new EnumMap<>(ReshapeEffect.class);
        copied.putAll(effectConfig);
        run(() -> {
            for (Map.Entry<ReshapeEffect, Integer> entry : copied.entrySet()) {
                applyReshape(entry.getKey(), entry.getValue());
            }
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
    }

    private List<ReshapeEffectId> currentReshapeEffectIds() {
        final LiveSettingCtrl settings = settings();
        final List<ReshapeEffectId> ids = new ArrayList<>();
        for (ReshapeEffect effect : ReshapeEffect.values()) {
            // Only enabled reshapes whose payload is an Integer are reported.
            if (settings.isEnabled(effect.beautyMode) && settings.getPayload(effect.beautyMode) instanceof Integer) {
                ids.add(new ReshapeEffectId(effect, (Integer) settings.getPayload(effect.beautyMode)));
            }
        }
        return ids;
    }

    void getReshapeIntensities(VtoApplier.ReshapeIntensitiesCallback callback) {
        run(() -> {
            final Map<ReshapeEffect, Integer> result = new EnumMap<>(ReshapeEffect.class);
            for (ReshapeEffectId id : currentReshapeEffectIds()) {
                result.put(id.effect, id.intensity);
            }
            return result;
        }, callback::onSuccess, callback::onFailure);
    }

    void getReshapeEffectIds(VtoApplier.ReshapeEffectIdCallback callback) {
        run(this::currentReshapeEffectIds, callback::onSuccess, callback::onFailure);
    }

    /**
     * The enabled modes are listed once and filtered by the flags: (false, false) keeps reshapes
     * and skin smoothing, (true, false) keeps only skin smoothing, (true, true) turns off
     * everything enabled.
     */
    private void clear(VtoApplier.ApplyCallback callback, boolean reshapes, boolean skinSmooth) {
        apply(() -> {
            final ApplyEffectCtrl ctrl = camera.getApplyEffectCtrl();
            for (BeautyMode mode : settings().getEnabledEffects()) {
                if ((reshapes || !RESHAPE_MODES.contains(mode)) && (skinSmooth || mode != BeautyMode.SKIN_SMOOTHER)) {
                    try {
                        // An invalid configuration turns the mode off.
                        configure(ctrl.buildInvalidConfiguration(mode));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }, callback);
    }

    void clearEffect(PerfectEffect effect, VtoApplier.ApplyCallback callback,
                     VtoApplier.FunStickerActionHintCallback hintCallback) {
        run(() -> {
            // Turns off the effect's mode, whether or not it is applied.
            configure(camera.getApplyEffectCtrl().buildInvalidConfiguration(effect.beautyMode));
            return true;
        }, ok -> callback.onSuccess(result()), callback::onFailure);
    }

    /**
     * Makeup is every effect but the skin smoothing and the reshapes.
     */
    void clearAllMakeupEffects(VtoApplier.ApplyCallback callback, VtoApplier.FunStickerActionHintCallback hintCallback) {
        clear(callback, false, false);
    }

    void clearAllEffectsExceptSkinSmooth(VtoApplier.ApplyCallback callback, VtoApplier.FunStickerActionHintCallback hintCallback) {
        clear(callback, true, false);
    }

    void clearAllEffects(VtoApplier.ApplyCallback callback, VtoApplier.FunStickerActionHintCallback hintCallback) {
        clear(callback, true, true);
    }

    /**
     * The lipstick now applied, and each one applied after, changes color over these offsets.
     */
    void setLipstickTransition(int offsetStart, int offsetEnd) {
        // Runs on the caller's thread, not the worker: the fields reach lipstick payloads built
        // later, and the payload now applied is updated in place.
        lipstickTransitionStart = offsetStart;
        lipstickTransitionEnd = offsetEnd;
        final Object payload = settings().getPayload(BeautyMode.LIP_STICK);
        if (payload instanceof LipstickPayload) {
            ((LipstickPayload) payload).setTransitionSetting(offsetStart, offsetEnd);
        }
    }
}
