/*
 * Turns nail try-on requests (a look, product settings, effect ids, per-finger clears and
 * intensities) into nail rendering parameters, renders them, and reports the bitmap to a callback
 * on the main thread. Each public entry point must be called on the main thread. It builds a
 * HandARParameters value for up to five fingers, resolving finishes from palettes, patterns or SKU
 * data, usually merging with the last rendered parameters. Heavy work runs on two single-thread
 * schedulers, one for downloads and one for rendering. Per-kind sequence counters let a newer
 * request silently drop an older one that has not started yet.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.cyberlink.clgpuimage.hand.CLHandARFilter.HandARParameters;
import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.exceptions.LookNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.camera.CameraObject;
import com.renvivel.perfectlib.ph.clflurry.CaptureLogEvent;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.mcsdk.SkuShadeIdMappingDatabase;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType.LookCategory;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.YMKFeatures;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableMap;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Default implementation of {@link NailVtoApplier} for Nail VTO. */
abstract class NailVtoApplierImpl extends NailVtoApplier {

    /**
     * Prefix for every log line and for the names of the two worker threads built in the
     * constructor.
     */
    private final String tag;
    /**
     * Owned by the caller; every subscription started here is added to it, so disposing it stops
     * pending callbacks.
     */
    private final CompositeDisposable disposables;
    /**
     * Shared analytics parameters copied into each nail ClflurryEvent sent after a successful
     * parameter build.
     */
    private final ClflurryEvent.ClflurryEventParams eventParams;

    NailVtoApplierImpl(String tag,
                       CompositeDisposable disposables,
                       ClflurryEvent.ClflurryEventParams eventParams) {
        this.tag = tag;
        this.disposables = disposables;
        this.eventParams = eventParams;
        // One dedicated thread for downloads; a single thread means download tasks run strictly in
        // submission order.
        this.downloadScheduler = Schedulers.from(
                Executors.newSingleThreadExecutor(NamedThreadFactory.withName(tag + "#downloadTaskExecutor")));
        // A separate single thread for building and rendering parameters. Every read and
        // replacement of currentParameters happens in tasks on this scheduler, so they never
        // overlap. It also lets the next request's download proceed while a render is still busy.
        this.applyScheduler = Schedulers.from(
                Executors.newSingleThreadExecutor(NamedThreadFactory.withName(tag + "#applyTaskExecutor")));
    }

    /** For canceling any previous downloading task. */
    private final AtomicInteger downloadTaskSn = new AtomicInteger();
    /**
     * Cancelable of the most recent download request. It is only read and replaced inside the
     * main-thread apply methods, and each new download request cancels it first.
     */
    private Cancelable lastCancelable = DownloadTaskCancelable.NOP;
    /**
     * Sequence number for every task that renders. Each request increments it, and its task
     * compares the captured value on the apply thread through checkApplyTaskSn; a mismatch means a
     * newer request superseded it.
     */
    private final AtomicInteger applyTaskSn = new AtomicInteger();
    /**
     * Read once from PerfectLib.configuration when the instance is created; later changes to the
     * configuration do not reach this applier.
     */
    private final Configuration.ImageSource imageSource = PerfectLib.configuration.imageSource;
    private final Scheduler downloadScheduler;
    private final Scheduler applyScheduler;
    /**
     * Parameters of the last successful render, set only by renderAndStore. Incremental operations
     * such as merge, clearEffects and setIntensities start from it, and the getters read it. It
     * starts as an empty parameter set.
     */
    private CLHandARFilter.HandARParameters currentParameters = new CLHandARFilter.HandARParameters();

    /**
     * Called at the start of every public operation before any argument checks; subclasses decide
     * what readiness means.
     */
    abstract void ensureReady();

    /**
     * Produces the rendered bitmap for the given parameters; renderAndStore blocks on the returned
     * future from the apply thread.
     */
    abstract ListenableFuture<Bitmap> renderAsync(final CLHandARFilter.HandARParameters params);

    /**
     * Applies a whole nail look by GUID. Under CACHE_ONLY it reads the look from the local
     * database on the apply thread and returns a no-op cancelable. Otherwise it downloads the look
     * on the download thread, then builds and renders on the apply thread, and returns a
     * cancelable for the download. The result or failure is delivered on the main thread.
     */
    @Override
    public Cancelable apply(final LookSetting lookSetting, final DownloadAndApplyCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(lookSetting, "lookSetting can't be null");
        // A null callback is replaced by the NOP callback, so the rest of the method never
        // null-checks it.
        final DownloadAndApplyCallback nonNullCallback = callback != null
                ? callback
                : DownloadAndApplyCallback.NOP;
        final DownloadAndApplyCallback _callback = Proxies.dispatchUncaughtException(DownloadAndApplyCallback.class, nonNullCallback);
        // verifyState failures are not thrown to the caller; they are logged and delivered to
        // onFailure later through PfCommons.post, and nothing is scheduled.
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[apply] failed", ex);
                _callback.onFailure(ex);
            });
            return DownloadTaskCancelable.NOP;
        }
        final DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
        Log.d(tag, "[apply] lookSetting=" + lookSetting + ", cacheStrategy=" + cacheStrategy);
        // The cache-only path does no network work, so it neither bumps the download counter nor
        // cancels an in-flight download.
        if (cacheStrategy == DownloadCacheStrategy.CACHE_ONLY) {
            final String lookGuid = lookSetting.getLookGuid();
            // Captured now on the main thread. If another render request arrives before this task
            // starts on the apply thread, the check inside throws SkipCallbackException and the
            // callback is never invoked.
            final int expectedSN = applyTaskSn.incrementAndGet();
            // Runs entirely on applyScheduler: look lookup, validation, analytics and render
            // happen in one task, so no other render can interleave.
            Single<Optional<Bitmap>> single = Single.fromCallable(() -> {
                checkApplyTaskSn(expectedSN);
                final Optional<YMKPrimitiveData.Look> lookOptional = ApplyEffectUtility.getValidLook(lookGuid);
                if (!lookOptional.isPresent())
                    throw new LookNotFoundException("Look guid=" + lookGuid + " is not in database.");
                final YMKPrimitiveData.Look look = lookOptional.get();
                // A GUID that resolves to a non-nail look fails with IllegalArgumentException,
                // which reaches onFailure.
                Preconditions.checkArgument(LookCategory.fromType(look.getType()) == LookCategory.NAIL, "This is not a nail look.");
                final CLHandARFilter.HandARParameters params = buildParametersFromLook(look);
                params.lookGuid = lookGuid;
                HandCam.validateHandARParameters(params);
                final ClflurryEvent event = new ClflurryEvent(YMKFeatures.EventFeature.Nails, eventParams);
                ClflurryEvent.setNailInfo(params, event);
                // Marks a single NAIL beauty mode with a FALSE flag for this event before sending;
                // the download path below sends without this step.
                event.setBeautyModes(Collections.singletonList(BeautyMode.NAIL), null, Collections.singletonList(Boolean.FALSE));
                event.send();
                return renderAndStore(params);
            });
            // Work runs on the apply thread; both the success and error handlers run on the main
            // thread.
            final Disposable disposable = single.subscribeOn(applyScheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmapOptional -> {
                        Log.d(tag, "[applyLookGuid] complete. lookGuid=" + lookGuid);
                        _callback.onSuccess(bitmapOptional.orNull());
                    }, throwable -> {
                        // SkipCallbackException means a newer request superseded this one, so it
                        // is only logged at debug level and the callback stays silent.
                        if (throwable instanceof SkipCallbackException) {
                            Log.d(tag, "[applyLookGuid] task canceled. lookGuid=" + lookGuid, throwable);
                        } else {
                            Log.e(tag, "[applyLookGuid] failed. lookGuid=" + lookGuid, throwable);
                            _callback.onFailure(throwable);
                        }
                    });
            disposables.add(disposable);
            return DownloadTaskCancelable.NOP;
        }
        final String lookGuid = lookSetting.getLookGuid();
        // Both counters are bumped so that any queued download or render from an earlier request
        // is dropped when it reaches its check.
        final int downloadTaskSN = downloadTaskSn.incrementAndGet();
        final int applyTaskSN = applyTaskSn.incrementAndGet();
        // Cancels the previous download before replacing it, so at most one look or SKU download
        // is live per applier.
        lastCancelable.cancel();
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplyLook");
        lastCancelable = cancelable;
        final LookHandler lookHandler = LookHandler.getInstance();
        // Registers the cancel with LookHandler's disposables, so disposing them cancels this
        // download. With no LookHandler instance, the new cancelable is cancelled immediately.
        if (lookHandler != null) {
            Log.d(tag, "[cancelOnReleased] add cancelable \"" + cancelable + "\" to taskDisposables");
            lookHandler.disposables.add(Disposables.fromRunnable(cancelable::cancel));
        } else {
            Log.d(tag, "[cancelOnReleased] cancelable \"" + cancelable + "\" cancel directly");
            cancelable.cancel();
        }
        // Download stage on the download thread. It checks the download counter first, then blocks
        // until the look is fetched according to the cache strategy, reporting progress to the
        // callback.
        final Single<YMKPrimitiveData.Look> downloadSingle = Single.fromCallable(() -> {
            checkDownloadTaskSn(downloadTaskSN);
            // getUninterruptibly blocks the download thread without being aborted by interrupts;
            // the passed cancelable is the only way to stop the fetch.
            final YMKPrimitiveData.Look look = MoreFutures.getUninterruptibly(ApplyEffectUtility.getDownloadAndApplyLookSingle(
                    lookGuid, cacheStrategy, imageSource, _callback::downloadProgress, cancelable).toFuture());
            Preconditions.checkArgument(LookCategory.fromType(look.getType()) == LookCategory.NAIL, "This is not a nail look.");
            return look;
        }).subscribeOn(downloadScheduler);
        // Hands the downloaded look to the apply thread, so a slow download never blocks rendering
        // of other requests.
        Single<Optional<Bitmap>> applyLookSingle = downloadSingle.observeOn(applyScheduler)
                .map(look -> {
                    // Checked after the download; a newer render request issued during the
                    // download drops this result even though the look was fetched.
                    checkApplyTaskSn(applyTaskSN);
                    final CLHandARFilter.HandARParameters params = buildParametersFromLook(look);
                    params.lookGuid = lookGuid;
                    HandCam.validateHandARParameters(params);
                    final ClflurryEvent event = new ClflurryEvent(YMKFeatures.EventFeature.Nails, eventParams);
                    ClflurryEvent.setNailInfo(params, event);
                    event.send();
                    return renderAndStore(params);
                });
        // Delivers on the main thread, with the same skip-versus-failure split as the cache-only
        // path.
        final Disposable disposable = applyLookSingle.observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapOptional -> {
                    Log.d(tag, "[downloadAndApplyLook] complete. lookGuid=" + lookGuid);
                    _callback.onSuccess(bitmapOptional.orNull());
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[downloadAndApplyLook] task canceled. lookGuid=" + lookGuid, throwable);
                    } else {
                        Log.e(tag, "[downloadAndApplyLook] failed. lookGuid=" + lookGuid, throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
        // The returned cancelable is the same one stored in lastCancelable, so the caller can
        // cancel the download explicitly.
        return cancelable;
    }

    /**
     * Picks the per-finger tip aspect ratio stored on the pattern; the result ends up in
     * nail_tip_parameter[i].m_aspect_ratio through fillNailFinish.
     */
    private static float getTipRatio(NailPosition position, YMKPrimitiveData.Pattern pattern) {
        switch (position) {
            case THUMB: return pattern.tipRatioThumb;
            case FOREFINGER: return pattern.tipRatioFore;
            case MIDDLE_FINGER: return pattern.tipRatioMiddle;
            case RING_FINGER: return pattern.tipRatioRing;
            case LITTLE_FINGER: return pattern.tipRatioLittle;
        }
        throw new AssertionError();
    }

    /**
     * Maps each finger to its slot 0..4 in the per-finger arrays of HandARParameters; toEffectIds,
     * getIntensities and setIntensities hard-code the same order. The trailing throw only
     * satisfies the compiler, because the switch statement has no default.
     */
    private static int getPositionIndex(NailPosition nailPosition) {
        switch (nailPosition) {
            case THUMB: return 0;
            case FOREFINGER: return 1;
            case MIDDLE_FINGER: return 2;
            case RING_FINGER: return 3;
            case LITTLE_FINGER: return 4;
        }
        throw new AssertionError();
    }

    /**
     * Translates a finish-type string into a NailFinishType ordinal. Some types accept both a
     * plain and a "V2" spelling, while shimmer, textured and pearl accept only the V2 spelling.
     * Null, empty and unknown strings fall back to Cream; for example "ShimmerCoarse" without V2
     * becomes Cream, while "Matte" and "MatteV2" both become Matte.
     */
    private static int getFinishTypeOrdinal(String finishType) {
        final CLHandARFilter.NailFinishType nailFinishType;
        // TextUtils.isEmpty guards against null, which a switch on a String would otherwise reject
        // with a NullPointerException.
        if (!TextUtils.isEmpty(finishType)) {
            switch (finishType) {
                case "MatteV2":
                case "Matte":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishMatte;
                    break;
                case "ShimmerCoarseV2":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishShimmerCoarse;
                    break;
                case "ShimmerFineV2":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishShimmerFine;
                    break;
                case "MetallicV2":
                case "Metallic":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishMetallic;
                    break;
                case "SheerV2":
                case "Sheer":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishSheer;
                    break;
                case "JellyV2":
                case "Jelly":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishJelly;
                    break;
                case "TexturedV2":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishTextured;
                    break;
                case "PearlV2":
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishPearl;
                    break;
                default:
                    nailFinishType = CLHandARFilter.NailFinishType.NailFinishCream;
                    break;
            }
        } else {
            nailFinishType = CLHandARFilter.NailFinishType.NailFinishCream;
        }
        return nailFinishType.ordinal();
    }

    /**
     * Blocks the calling thread and returns the resolved settings paired with those that mapping
     * could not resolve. The second list is filled only in the mapping-mode branch; otherwise it
     * stays empty.
     */
    private static Pair<List<VtoSetting>, List<VtoSetting>> resolveVtoSettings(final List<VtoSetting> vtoSettings, boolean mappingMode) {
        Single<List<VtoSetting>> single;
        final List<VtoSetting> unmappedSettings = new ArrayList<>();
        // Branches on the global configuration flag. The mappingMode argument is only forwarded to
        // resolveProductGuidsOn in the other branch.
        if (PerfectLib.configuration.isMappingMode) {
            single = Observable.fromIterable(vtoSettings)
                    .subscribeOn(Schedulers.io())
                    .flatMapSingle(setting -> ProductMappingUtility.getIdRowOrDefault(setting.productGuid, setting.skuGuid).map(idRow -> {
                        // An EMPTY row means no mapping exists. The SKU GUID is then re-wrapped as
                        // the product GUID of a new setting, and the caller treats that setting as
                        // a shade id. It is recorded in unmappedSettings and also returned in the
                        // resolved list.
                        if (IdRow.EMPTY == idRow) {
                            final VtoSetting unmappedSetting = VtoSetting.builder().setProductGuid(setting.skuGuid).build();
                            unmappedSettings.add(unmappedSetting);
                            return unmappedSetting;
                        }
                        return VtoSetting.builder(setting).setProductGuid(idRow.getSkuGuid())
                                .setSkuGuid(idRow.getSkuItemGuid()).build();
                    }))
                    .toList();
        } else {
            // Non-mapping path: resolution is delegated and the unmapped list stays empty.
            single = ApplyEffectUtility.resolveProductGuidsOn(vtoSettings, mappingMode, null);
        }
        // blockingGet waits for all settings to resolve. For example, two settings where one maps
        // and one does not give ([mapped, shadeId], [shadeId]).
        return single.map(resolvedSettings -> Pair.create(resolvedSettings, unmappedSettings)).blockingGet();
    }

    /**
     * Returns a new parameter set built from a copy of paramsToMerge (the current state) with
     * paramsToOverwrite's skin smoothing and look GUID. Only fingers enabled in paramsToOverwrite
     * are replaced. Example: current has thumb and ring, new has only thumb; the result has the
     * new thumb and the old ring.
     */
    private static HandARParameters mergeParameters(HandARParameters paramsToOverwrite,
                                                    HandARParameters paramsToMerge) {
        // Duplicating the current parameters keeps them untouched, so a failed validation or
        // render leaves currentParameters as it was.
        final HandARParameters newParams = paramsToMerge.duplicate();
        newParams.skin_smooth_intensity = paramsToOverwrite.skin_smooth_intensity;
        newParams.skin_smooth_color_intensity = paramsToOverwrite.skin_smooth_color_intensity;
        newParams.lookGuid = paramsToOverwrite.lookGuid;
        // The loop bound 5 matches the five finger slots from getPositionIndex. A disabled finger
        // in the new set never clears an enabled finger in the current set.
        for (int i = 0; i < 5; ++i) {
            if (paramsToOverwrite.nail_pbr_finish[i].is_enabled) {
                newParams.nail_pbr_finish[i] = paramsToOverwrite.nail_pbr_finish[i];
                newParams.nail_art_images[i] = paramsToOverwrite.nail_art_images[i];
                newParams.is_nail_art_image_changed[i] = paramsToOverwrite.is_nail_art_image_changed[i];
                newParams.nail_tip_parameter[i] = paramsToOverwrite.nail_tip_parameter[i];
                newParams.nail_tip_shapes[i] = paramsToOverwrite.nail_tip_shapes[i];
                newParams.is_nail_tip_shape_changed[i] = paramsToOverwrite.is_nail_tip_shape_changed[i];
            }
        }
        // Forces the PBR path regardless of either input.
        newParams.is_pbr = true;
        return newParams;
    }

    /**
     * Builds fresh parameters from a look's effects. Each effect is matched to the finger whose
     * lookString equals its nail-position extra, then filled from the palette's first color, or
     * from the palette's pattern when the palette has no colors. Fingers with no matching effect
     * stay at their defaults.
     */
    private HandARParameters buildParametersFromLook(YMKPrimitiveData.Look look) {
        final HandARParameters params = new HandARParameters();
        final List<YMKPrimitiveData.Effect> effects = TemplateCodec.getEffects(look);
        for (final YMKPrimitiveData.Effect effect : effects) {
            for (final NailPosition nailPosition : NailPosition.values()) {
                // Effects whose position matches no finger are skipped entirely. Each break below
                // ends the search for the current effect after its one matching finger is handled.
                if (!nailPosition.lookString.equals(effect.getExtras().getNailPosition()))
                    continue;
                final String paletteGuid = effect.getPaletteGUID();
                final YMKPrimitiveData.Palette palette;
                final YMKPrimitiveData.Pattern pattern;
                // An unknown palette GUID only logs an error (at the end of this iteration) and
                // leaves that finger unset; it does not fail the whole look.
                if ((palette = TemplateCodec.getPalette(paletteGuid)) != null) {
                    final List<YMKPrimitiveData.MakeupColor> colors = TemplateCodec.getColors(palette);
                    final String skuGuid = palette.getSkuGUID();
                    // The palette GUID serves as the SKU item GUID only when the palette carries a
                    // SKU GUID; otherwise the item GUID is null.
                    final String skuItemGuid = !TextUtils.isEmpty(skuGuid) ? paletteGuid : null;
                    if (!MoreCollections.isEmpty(colors)) {
                        // The palette's extra data JSON supplies the finish. Each numeric field is
                        // parsed with a fallback of 0, and empty strings become 0 without parsing.
                        // Missing extra data is an error for the whole look.
                        final PaletteParser.Finish finish = GsonHelper.GSON.fromJson(palette.getExtraData(), PaletteParser.Finish.class);
                        if (finish == null)
                            throw new IllegalStateException("No extra info in palette " + paletteGuid);
                        final CameraObject.NailEffectPayloadBuilder builder = new CameraObject.NailEffectPayloadBuilder()
                                .nailPosition(nailPosition)
                                .color(colors.get(0))
                                .transparency(TextUtils.isEmpty(finish.transparency) ? 0
                                        : TemplateConsts.atoi(finish.transparency, 0))
                                .roughness(TextUtils.isEmpty(finish.roughness) ? 0
                                        : TemplateConsts.atoi(finish.roughness, 0))
                                .reflection(TextUtils.isEmpty(finish.reflection) ? 0
                                        : TemplateConsts.atoi(finish.reflection, 0))
                                .contrast(TextUtils.isEmpty(finish.contrast) ? 0
                                        : TemplateConsts.atoi(finish.contrast, 0))
                                .finishType(finish.finishType);
                        fillNailFinish(params, applyExtrasToPayload(effect, builder.build()), skuGuid, skuItemGuid, paletteGuid, "");
                        break;
                    }
                    // A palette without colors falls back to the effect's pattern, which can
                    // describe polish colors, nail art or nail tips.
                    Log.d(tag, "[fillNailFinishSetting][Look] No color in paletteGuid=" + paletteGuid);
                    final String patternGuid = effect.getPatternGUID();
                    if ((pattern = TemplateUtils.getPattern(patternGuid)) != null) {
                        final String patternMask;
                        // A pattern in polish-color texture mode needs no mask image. Every other
                        // mode requires at least one mask, and only the first mask's source is
                        // used.
                        if (CameraObject.PayloadKind.POLISH_COLOR.mode.equalsIgnoreCase(pattern.textureMode)) {
                            patternMask = null;
                        } else {
                            final List<YMKPrimitiveData.Mask> masks = TemplateUtils.getPatternMasks(patternGuid);
                            if (MoreCollections.isEmpty(masks)) {
                                throw new IllegalStateException("No pattern masks in patternGuid=" + patternGuid);
                            }
                            patternMask = masks.get(0).getSrc();
                        }
                        final CameraObject.NailEffectPayloadBuilder builder = new CameraObject.NailEffectPayloadBuilder()
                                .nailPosition(nailPosition)
                                .transparency(pattern.transparency)
                                .roughness(pattern.roughness)
                                .reflection(pattern.reflection)
                                .contrast(pattern.contrast)
                                .shimmerOpacity(pattern.shimmerOpacity)
                                .texturedGranularity(pattern.texturedGranularity)
                                .shimmerGranularity(pattern.shimmerGranularity)
                                .finishType(pattern.finishType)
                                .textureMode(pattern.textureMode)
                                .maskSrc(patternMask)
                                .patternColor(pattern.color)
                                .tipRatio(getTipRatio(nailPosition, pattern));
                        fillNailFinish(params, applyExtrasToPayload(effect, builder.build()), skuGuid, skuItemGuid, paletteGuid, "");
                        break;
                    }
                    Log.e(tag, "[fillNailFinishSetting][Look] No pattern can be found for patternGuid=" + patternGuid);
                    break;
                }
                // Reached only when the palette lookup returned null.
                Log.e(tag, "[fillNailFinishSetting][Look] Invalid palette " + paletteGuid);
                break;
            }
        }
        return params;
    }

    /**
     * Converts one enabled finger slot back to an EffectId: tip mode yields NAIL_TIP, otherwise
     * NAIL. Intensity is 100 minus transparency, so transparency 30 reports intensity 70. The
     * color is rebuilt from the stored RGB triple.
     */
    private static EffectId buildEffectId(NailPosition position, CLHandARFilter.NailPbrFinish nailPbrFinish) {
        return EffectId.builder((nailPbrFinish.vtoMode == CLHandARFilter.HandARMetadata.CurrentVTOMode.NailTipVTOMode)
                ? PerfectEffect.NAIL_TIP : PerfectEffect.NAIL)
                .setNailPosition(position)
                .setCameraObject((CameraObject) nailPbrFinish.payload)
                .setProductGuid(nailPbrFinish.skuGuid)
                .setSkuGuid(nailPbrFinish.skuItemGuid)
                .setSubItemGuid(nailPbrFinish.paletteGuid)
                .setWearingStyleGuid(nailPbrFinish.wearingStyleGuid)
                .setIntensities(Collections.singletonList(100 - nailPbrFinish.transparency))
                .setColors(Collections.singletonList(new YMKPrimitiveData.MakeupColor(Color.rgb(nailPbrFinish.color[0], nailPbrFinish.color[1], nailPbrFinish.color[2]))))
                .build();
    }

    /**
     * Applies a list of product settings, merged over the current parameters. Without CACHE_ONLY,
     * it resolves and downloads SKUs on the download thread, then renders on the apply thread,
     * returning a cancelable for the download. With CACHE_ONLY, it resolves from local data and
     * renders in one apply task, returning the no-op cancelable.
     */
    @Override
    public Cancelable apply(final List<VtoSetting> vtoSettings, final ApplyCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(vtoSettings, "vtoSettings can't be null");
        final ApplyCallback _callback = Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullCallback(callback));
        // An immutable snapshot, so later changes to the caller's list do not affect the queued
        // tasks.
        final List<VtoSetting> copiedVtoSettings = ImmutableList.copyOf(vtoSettings);
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[apply] failed", ex);
                _callback.onFailure(ex);
            });
            return DownloadTaskCancelable.NOP;
        }
        final DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
        Log.d(tag, "[apply] copiedVtoSettings=" + copiedVtoSettings + ", cacheStrategy=" + cacheStrategy);
        // Note the inverted check compared with the look variant: the download path comes first
        // here.
        if (cacheStrategy != DownloadCacheStrategy.CACHE_ONLY) {
            final int downloadTaskSN = downloadTaskSn.incrementAndGet();
            final int applyTaskSN = applyTaskSn.incrementAndGet();
            lastCancelable.cancel();
            final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplySkus");
            lastCancelable = cancelable;
            // Links this download's cancellation to SkuHandler's release rather than to
            // LookHandler.
            SkuHandler.cancelOnReleased(cancelable);
            final Single<List<VtoSetting>> downloadSingle = Single.fromCallable(() -> {
                checkDownloadTaskSn(downloadTaskSN);
                // Resolution runs in mapping mode. Settings that could not be mapped come back
                // separately and are treated as shade ids in the second loop.
                final Pair<List<VtoSetting>, List<VtoSetting>> settingsPair = resolveVtoSettings(copiedVtoSettings, true);
                final List<VtoSetting> availableSettings = settingsPair.first;
                final List<VtoSetting> shadeIdSettings = settingsPair.second;
                // removeAll uses VtoSetting.equals to drop the shade-id entries from the resolved
                // list, leaving settings that already carry real product and SKU GUIDs.
                final List<VtoSetting> settingsWithoutShadeId = new ArrayList<>(availableSettings);
                settingsWithoutShadeId.removeAll(shadeIdSettings);
                final List<VtoSetting> result = new ArrayList<>();
                for (VtoSetting settingWithoutShadeId : settingsWithoutShadeId) {
                    checkDownloadTaskSn(downloadTaskSN);
                    final String skuGuid = settingWithoutShadeId.productGuid;
                    MoreFutures.getUninterruptibly(ApplyEffectUtility.useSkuByCacheStrategy(
                            skuGuid, cacheStrategy, imageSource, cancelable, NetworkTaskManager.TaskPriority.NORMAL, false, null).toFuture());
                    result.add(settingWithoutShadeId);
                }
                // Shade-id settings are fetched with the shade-id flag set, then looked up in
                // SkuShadeIdMappingDatabase. Shade ids with no row there are silently dropped from
                // the result.
                for (VtoSetting settingWithShadeId : shadeIdSettings) {
                    checkDownloadTaskSn(downloadTaskSN);
                    MoreFutures.getUninterruptibly(ApplyEffectUtility.useSkuByCacheStrategy(
                            settingWithShadeId.productGuid, cacheStrategy, imageSource, cancelable, NetworkTaskManager.TaskPriority.NORMAL, true, null).toFuture());
                    // The mapping row supplies the real product (sku) and item GUIDs that replace
                    // the shade id.
                    final Optional<IdRow> idRowOptional = SkuShadeIdMappingDatabase.getInstance().getByShadetId(settingWithShadeId.productGuid);
                    if (idRowOptional.isPresent()) {
                        result.add(VtoSetting.builder(settingWithShadeId).setProductGuid(idRowOptional.get().getSkuGuid())
                                .setSkuGuid(idRowOptional.get().getSkuItemGuid()).build());
                    }
                }
                return result;
            });
            // Subscribing on the download scheduler and observing on the apply scheduler splits
            // this chain across the two threads, as in the look variant.
            final Single<Optional<Bitmap>> applySkuSingle = downloadSingle.subscribeOn(downloadScheduler)
                    .observeOn(applyScheduler)
                    .map(vtoSettings2 -> {
                        checkApplyTaskSn(applyTaskSN);

                        final HandARParameters params;
                        // If every setting was dropped or the input was empty, the current
                        // parameters are re-rendered unchanged.
                        if (vtoSettings2.isEmpty()) {
                            params = currentParameters;
                        } else {
                            final HandARParameters newParams = new HandARParameters();
                            fillFromVtoSettings(vtoSettings2, newParams);
                            final ClflurryEvent event = new ClflurryEvent(YMKFeatures.EventFeature.Nails, eventParams);
                            ClflurryEvent.setNailInfo(newParams, event);
                            // The analytics event is filled before the merge, so it describes only
                            // the newly requested fingers, not the retained ones.
                            params = mergeParameters(newParams, currentParameters);
                            HandCam.validateHandARParameters(params);
                            event.send();
                        }
                        return renderAndStore(params);
                    });
            final Disposable disposable = applySkuSingle.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmapOptional -> {
                        Log.d(tag, "[applySkus] complete");
                        _callback.onSuccess(bitmapOptional.orNull());
                    }, throwable -> {
                        if (throwable instanceof SkipCallbackException) {
                            Log.d(tag, "[applySkus] task canceled", throwable);
                        } else {
                            Log.e(tag, "[applySkus] failed", throwable);
                            _callback.onFailure(throwable);
                        }
                    });
            disposables.add(disposable);
            return cancelable;
        }

        // The cache-only path never touches the download counter or lastCancelable.
        final int applyTaskSN = applyTaskSn.incrementAndGet();
        final Single<Optional<Bitmap>> applySkuSingle = Single.fromCallable(() -> {
            checkApplyTaskSn(applyTaskSN);
            final HandARParameters params;
            if (copiedVtoSettings.isEmpty()) {
                params = currentParameters;
            } else {
                // Resolution here runs with mappingMode false, and the unmapped list is ignored;
                // no shade-id lookup happens in this path.
                final List<VtoSetting> availableSettings = resolveVtoSettings(copiedVtoSettings, false).first;
                HandARParameters newParams = new HandARParameters();
                fillFromVtoSettings(availableSettings, newParams);
                final ClflurryEvent event = new ClflurryEvent(YMKFeatures.EventFeature.Nails, eventParams);
                ClflurryEvent.setNailInfo(newParams, event);
                newParams = mergeParameters(newParams, currentParameters);
                params = newParams;
                HandCam.validateHandARParameters(params);
                event.send();
            }
            return renderAndStore(params);
        });
        final Disposable disposable = applySkuSingle.subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapOptional -> {
                    Log.d(tag, "[applySkus] complete");
                    _callback.onSuccess(bitmapOptional.orNull());
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[applySkus] task canceled", throwable);
                    } else {
                        Log.e(tag, "[applySkus] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);

        return DownloadTaskCancelable.NOP;
    }

    /**
     * Applies effect ids already captured by getEffectIds or built by the caller. With clearPreset
     * false, they are merged over the current parameters; with clearPreset true, they replace
     * them. An empty list with clearPreset true clears everything, and with clearPreset false it
     * re-renders the current state.
     */
    @Override
    public void applyEffectIds(List<EffectId> effectIds, boolean clearPreset, final ApplyCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(effectIds, "effectIds can't be null");
        final ApplyCallback _callback = Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullCallback(callback));
        final List<EffectId> copiedEffectIds = ImmutableList.copyOf(effectIds);
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[applyEffectIds] failed", ex);
                _callback.onFailure(ex);
            });
            return;
        }
        final int applyTaskSN = applyTaskSn.incrementAndGet();
        final Single<Optional<Bitmap>> applyEffectIdsSingle = Single.fromCallable(() -> {
            checkApplyTaskSn(applyTaskSN);
            HandARParameters params;
            // Empty list: either start from blank parameters or keep the stored ones.
            if (copiedEffectIds.isEmpty()) {
                if (clearPreset) {
                    params = new HandARParameters();
                } else {
                    params = currentParameters;
                }
            } else {
                params = new HandARParameters();
                for (final EffectId effectId : copiedEffectIds) {
                    // Ids without a nail position are ignored. Each other id must carry a
                    // cameraObject, or requireNonNull fails the task. Transparency is rebuilt as
                    // 100 minus the first intensity, so intensity 70 gives 30, mirroring
                    // buildEffectId.
                    if (effectId.nailPosition != null) {
                        fillNailFinish(params,
                                new CameraObject.NailEffectPayloadBuilder(Objects.requireNonNull(effectId.cameraObject)).transparency(100 - effectId.intensities.get(0)).build(),
                                effectId.productGuid, effectId.skuGuid, effectId.getPaletteGuid(), effectId.wearingStyleGuid);
                    }
                }
                // The analytics event is built from the new ids before any merge, as in the
                // settings variant.
                final ClflurryEvent event = new ClflurryEvent(YMKFeatures.EventFeature.Nails, eventParams);
                ClflurryEvent.setNailInfo(params, event);
                // Without clearPreset, fingers not named in the ids keep their current finish
                // through mergeParameters.
                if (!clearPreset) {
                    params = mergeParameters(params, currentParameters);
                }
                HandCam.validateHandARParameters(params);
                event.send();
            }
            return renderAndStore(params);
        });
        final Disposable disposable = applyEffectIdsSingle.subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapOptional -> {
                    Log.d(tag, "[applyEffectIds] complete");
                    _callback.onSuccess(bitmapOptional.orNull());
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[applyEffectIds] task canceled", throwable);
                    } else {
                        Log.e(tag, "[applyEffectIds] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Hook run at the start of every public operation; a throw here turns into an asynchronous
     * onFailure with no work scheduled. The base version accepts every state.
     */
    void verifyState() {
        // for subclass
    }

    /**
     * Throws SkipCallbackException when a newer download request has been issued since this task
     * captured its number; the subscribers treat that as a silent cancel.
     */
    private void checkDownloadTaskSn(int expectedDownloadTaskSN) {
        final int currentDownloadTaskSN = downloadTaskSn.get();
        if (currentDownloadTaskSN != expectedDownloadTaskSN)
            throw new SkipCallbackException("currentDownloadTaskSN(" + currentDownloadTaskSN + ") != expectedDownloadTaskSN(" + expectedDownloadTaskSN + ")");
    }

    /**
     * Same test for the render counter; the read-only getters never call it, so they are never
     * skipped.
     */
    private void checkApplyTaskSn(int expectedApplyTaskSN) {
        final int currentApplyTaskSN = applyTaskSn.get();
        if (currentApplyTaskSN != expectedApplyTaskSN)
            throw new SkipCallbackException("currentApplyTaskSN(" + currentApplyTaskSN + ") != expectedApplyTaskSN(" + expectedApplyTaskSN + ")");
    }

    /**
     * Writes one finger's finish from a CameraObject into params. The slot comes from the object's
     * nail position. Color, numeric finish values and finish type are copied, nail-art or nail-tip
     * images are loaded, and the slot's VTO mode is set. The product, SKU, palette and
     * wearing-style GUIDs are stored so buildEffectId can reproduce the effect later.
     */
    private void fillNailFinish(HandARParameters params,
                                CameraObject cameraObject,
                                String productGuid,
                                String skuGuid,
                                String paletteGuid,
                                String wearingStyleGuid) {
        final NailPosition nailPosition = cameraObject.nailPosition;
        final int irPositionIndex = getPositionIndex(nailPosition);
        // The NailPbrFinish in the slot is mutated in place; no new object is created.
        final CLHandARFilter.NailPbrFinish nailPbrFinish = params.nail_pbr_finish[irPositionIndex];

        params.is_pbr = true;
        nailPbrFinish.skuGuid = productGuid;
        nailPbrFinish.skuItemGuid = skuGuid;
        nailPbrFinish.paletteGuid = paletteGuid;
        nailPbrFinish.wearingStyleGuid = wearingStyleGuid;
        nailPbrFinish.payload = cameraObject;

        // Unknown or missing finish types map to Cream, so the slot is enabled even for an object
        // with no finish type; the warning at the end still logs that case.
        final int finishTypeOrdinal = getFinishTypeOrdinal(cameraObject.finishType);
        if (finishTypeOrdinal >= 0) {
            nailPbrFinish.is_enabled = true;
            // The palette color takes precedence over the pattern color. If both are null, the
            // slot keeps whatever color it already had.
            if (cameraObject.color != null) {
                nailPbrFinish.color = new int[]{
                        cameraObject.color.getRLevel(),
                        cameraObject.color.getGLevel(),
                        cameraObject.color.getBLevel()
                };
            } else if (cameraObject.patternColor != null) {
                nailPbrFinish.color = new int[]{
                        cameraObject.patternColor.getRLevel(),
                        cameraObject.patternColor.getGLevel(),
                        cameraObject.patternColor.getBLevel()
                };
            }
            nailPbrFinish.transparency = cameraObject.transparency;
            nailPbrFinish.roughness = cameraObject.roughness;
            nailPbrFinish.reflection = cameraObject.reflection;
            nailPbrFinish.contrast = cameraObject.contrast;
            nailPbrFinish.glitter_opacity = cameraObject.shimmerOpacity;
            nailPbrFinish.texture_granularity = cameraObject.texturedGranularity;
            nailPbrFinish.shimmer_granularity = cameraObject.shimmerGranularity;
            nailPbrFinish.finish_type = finishTypeOrdinal;
        }
        // Art and tip are read from the payload kind. When the object is neither, no image fields
        // are touched and the slot keeps polish mode.
        final boolean isNailArt = cameraObject.kind.isNailArt();
        final boolean isNailTip = cameraObject.kind.isNailTip();
        nailPbrFinish.is_nail_art = isNailArt;
        if (isNailArt) {
            final CLHandARFilter.NailArtImage nailArtImage = new CLHandARFilter.NailArtImage();
            HandCam.loadNailArtImage(cameraObject.maskSrc, nailArtImage);
            params.nail_art_images[irPositionIndex] = nailArtImage;
            params.is_nail_art_image_changed[irPositionIndex] = true;
        }
        // A tip shape is loaded from the mask alone for TIP_IMAGE. Other tip kinds tint the mask
        // with the pattern color, which must then be non-null.
        if (isNailTip) {
            final CLHandARFilter.NailTipShape nailTipShape = new CLHandARFilter.NailTipShape();
            if (cameraObject.kind == CameraObject.PayloadKind.TIP_IMAGE) {
                HandCam.loadNailTipShape(cameraObject.maskSrc, nailTipShape);
            } else {
                HandCam.loadNailTipShape(cameraObject.maskSrc, Objects.requireNonNull(cameraObject.patternColor).getColor(), nailTipShape);
            }
            params.nail_tip_shapes[irPositionIndex] = nailTipShape;
            params.is_nail_tip_shape_changed[irPositionIndex] = true;
            // The tip buffer and size are also published as the slot's nail-art image, with its
            // changed flag set, so both arrays describe the same picture.
            CLHandARFilter.NailArtImage nailArtImage = new CLHandARFilter.NailArtImage();
            nailArtImage.buffer = nailTipShape.buffer;
            nailArtImage.width = nailTipShape.width;
            nailArtImage.height = nailTipShape.height;
            params.nail_art_images[irPositionIndex] = nailArtImage;
            params.is_nail_art_image_changed[irPositionIndex] = true;
            // TIP_SHAPE uses the default tip mode and any other tip kind the customized mode. The
            // stored value is the enum's ordinal.
            params.nail_tip_parameter[irPositionIndex].m_nail_tip_mode = (cameraObject.kind == CameraObject.PayloadKind.TIP_SHAPE
            ? CLHandARFilter.NailTipMode.NAIL_TIP_DEFAULT : CLHandARFilter.NailTipMode.NAIL_TIP_CUSTOMIZED).ordinal();
            params.nail_tip_parameter[irPositionIndex].m_aspect_ratio = cameraObject.tipRatio;
        }
        // This per-finger mode decides whether buildEffectId reports NAIL_TIP or NAIL for the
        // slot.
        nailPbrFinish.vtoMode = isNailTip ? CLHandARFilter.HandARMetadata.CurrentVTOMode.NailTipVTOMode : CLHandARFilter.HandARMetadata.CurrentVTOMode.NailPolishVTOMode;

        // An empty finish type was already rendered as Cream above; this only logs it together
        // with the GUIDs.
        if (TextUtils.isEmpty(cameraObject.finishType)) {
            Log.w(tag, "apply the unsupported non-PBR nail effect. skuGuid=" + productGuid + ", skuItemGuid=" + skuGuid);
        }
    }

    /**
     * Fills params from product settings, one finger per NailParameter setting; settings with
     * other parameter types are skipped. The pattern comes from the chosen wearing style when the
     * SKU has one, otherwise from the palette's pattern list. With no pattern at all, the
     * palette's first color and JSON finish are used.
     */
    private void fillFromVtoSettings(List<VtoSetting> vtoSettings, HandARParameters params) {
        for (final VtoSetting setting : vtoSettings) {
            if (!(setting.parameter instanceof NailParameter))
                continue;
            final NailPosition nailPosition = ((NailParameter) setting.parameter).nailPosition;
            final String productGuid = setting.productGuid;
            final String skuGuid = setting.skuGuid;
            final String wearingStyleGuid = setting.wearingStyleGuid;
            // A missing SKU GUID fails the whole request rather than skipping the finger.
            if (TextUtils.isEmpty(skuGuid)) {
                throw new IllegalArgumentException("No SKU GUID");
            }

            String patternGuid;
            final YMKPrimitiveData.Palette palette = TemplateUtils.findPalette(skuGuid);
            if (palette == null)
                throw new IllegalArgumentException("No palette can be found for " + skuGuid);

            final List<YMKPrimitiveData.MakeupColor> colors = TemplateCodec.getColors(palette);
            // Optional.get throws when the SKU item is not in the local database, which fails the
            // task.
            final SkuItem sku = SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), skuGuid).get();
            final SkuMetadata.Item.ItemInfo.ItemPatternSet wearingStyleItem;
            SkuMetadata.Item.ItemInfo.ItemPatternSet.ItemPatternDetail matchedPattern;

            final SkuItem.SkuExtraData skuExtraData = sku.getExtraDataObject();
            // Only SKUs whose extra data carries a nail (earrings or nail) section have wearing
            // styles. The chosen style's pattern for this finger supplies patternGuid, and a style
            // with no pattern for this finger leaves it null.
            if (skuExtraData != null && skuExtraData.earringsOrNail != null) {
                Log.d(tag, "[fillNailFinishSetting][SKU] wearing style case");
                wearingStyleItem = findWearingStyleItem(
                        productGuid, skuGuid, wearingStyleGuid, skuExtraData.earringsOrNail.getPatternSets());
                matchedPattern = null;
                // Each detail's nailPosition string is converted with NailPosition.of and compared
                // with the requested finger; the first match wins.
                for (final SkuMetadata.Item.ItemInfo.ItemPatternSet.ItemPatternDetail detail : wearingStyleItem.pattern) {
                    if (nailPosition == NailPosition.of(detail.nailPosition)) {
                        matchedPattern = detail;
                        break;
                    }
                }
                if (matchedPattern != null) {
                    patternGuid = matchedPattern.patternGUID;
                    Log.d(tag, "[fillNailFinishSetting][SKU] found wearingStyleGuid=" + wearingStyleGuid + ", patternGuid=" + patternGuid);
                } else
                    patternGuid = null;
            } else
                patternGuid = null;

            // Fallback when no wearing-style pattern applies: use the first pattern listed for the
            // palette.
            if (patternGuid == null) {
                Log.d(tag, "[fillNailFinishSetting][SKU] no pattern with wearing style");
                // A palette with neither patterns nor colors fails with IllegalStateException, and
                // so does a listed pattern whose GUID is null.
                final List<PatternPaletteInfo> patternPaletteInfos = PatternDao.queryByPalette(
                        YMKDatabase.getReadableDatabase(), skuGuid, "1");
                final String palettePatternGuid;
                if (patternPaletteInfos.isEmpty()) {
                    Log.d(tag, "[fillNailFinishSetting][SKU] no pattern in palette=" + skuGuid);
                    palettePatternGuid = null;
                    Preconditions.checkState(!colors.isEmpty(), "no color in palette=" + skuGuid);
                } else {
                    palettePatternGuid = patternPaletteInfos.get(0).getPatternGuid();
                    Log.d(tag, "[fillNailFinishSetting][SKU] found a pattern=" + palettePatternGuid + " in palette=" + skuGuid);
                    Preconditions.checkState(palettePatternGuid != null, "pattern GUID is null under palette=" + skuGuid);
                }
                patternGuid = palettePatternGuid;
            }

            final CameraObject cameraObject;
            // Pattern path: the same mask rule as for looks, where polish-color mode needs no mask
            // and other modes need the first mask.
            if (patternGuid != null) {
                final YMKPrimitiveData.Pattern pattern = TemplateUtils.getPattern(patternGuid);
                if (pattern == null)
                    throw new IllegalArgumentException("No pattern can be found for patternGuid=" + patternGuid);
                final String patternMask;
                if (CameraObject.PayloadKind.POLISH_COLOR.mode.equalsIgnoreCase(pattern.textureMode)) {
                    patternMask = null;
                } else {
                    final List<YMKPrimitiveData.Mask> masks = TemplateUtils.getPatternMasks(patternGuid);
                    if (MoreCollections.isEmpty(masks)) {
                        throw new IllegalStateException("No pattern masks in patternGuid=" + patternGuid);
                    }
                    patternMask = masks.get(0).getSrc();
                }
                cameraObject = new CameraObject.NailEffectPayloadBuilder()
                        .nailPosition(nailPosition)
                        .transparency(pattern.transparency)
                        .roughness(pattern.roughness)
                        .reflection(pattern.reflection)
                        .contrast(pattern.contrast)
                        .shimmerOpacity(pattern.shimmerOpacity)
                        .texturedGranularity(pattern.texturedGranularity)
                        .shimmerGranularity(pattern.shimmerGranularity)
                        .finishType(pattern.finishType)
                        .textureMode(pattern.textureMode)
                        .maskSrc(patternMask)
                        .patternColor(pattern.color)
                        .tipRatio(getTipRatio(nailPosition, pattern))
                        .build();
            } else {
                // Color path: the finish values come from the palette's extra data JSON, with
                // missing or empty fields becoming 0.
                final PaletteParser.Finish finish = GsonHelper.GSON.fromJson(palette.getExtraData(), PaletteParser.Finish.class);
                if (finish == null)
                    throw new IllegalStateException("No extra info in palette " + skuGuid);
                cameraObject = new CameraObject.NailEffectPayloadBuilder()
                        .nailPosition(nailPosition)
                        .color(colors.get(0))
                        .transparency(TextUtils.isEmpty(finish.transparency) ? 0
                                : TemplateConsts.atoi(finish.transparency, 0))
                        .roughness(TextUtils.isEmpty(finish.roughness) ? 0
                                : TemplateConsts.atoi(finish.roughness, 0))
                        .reflection(TextUtils.isEmpty(finish.reflection) ? 0
                                : TemplateConsts.atoi(finish.reflection, 0))
                        .contrast(TextUtils.isEmpty(finish.contrast) ? 0
                                : TemplateConsts.atoi(finish.contrast, 0))
                        .finishType(finish.finishType)
                        .build();
            }
            // The SKU GUID is passed as both the SKU and the palette GUID. The wearing-style GUID
            // is kept only when a pattern was used; otherwise an empty string is stored.
            fillNailFinish(params, cameraObject, productGuid, skuGuid, skuGuid, patternGuid != null ? wearingStyleGuid : "");
        }
    }

    /**
     * Blocks the apply thread until the render finishes, then records params as the new current
     * state. Because every render goes through here, currentParameters always reflects the last
     * successful render, and a failed render leaves it unchanged.
     */
    private Optional<Bitmap> renderAndStore(final CLHandARFilter.HandARParameters params) {
        final Bitmap resultBitmap = MoreFutures.getUninterruptibly(renderAsync(params));
        // Image buffers and changed flags are cleared after the render, so the stored parameters
        // hold no pixel data, and a later duplicate or merge reports no image change for fingers
        // it does not refill.
        for (CLHandARFilter.NailArtImage nailArtImage : params.nail_art_images) {
            nailArtImage.buffer = null;
        }
        for (CLHandARFilter.NailTipShape nailTipShape : params.nail_tip_shapes) {
            nailTipShape.buffer = null;
        }
        Arrays.fill(params.is_nail_art_image_changed, false);
        Arrays.fill(params.is_nail_tip_shape_changed, false);
        // Stored only after the render succeeded; an exception from the future skips this
        // assignment.
        this.currentParameters = params;
        return Optional.fromNullable(resultBitmap);
    }

    /**
     * Substitutes the NOP callback for null, so callers of the apply and clear methods may pass no
     * callback.
     */
    private static ApplyCallback nonNullCallback(ApplyCallback callback) {
        return callback != null
                ? callback
                : ApplyCallback.NOP;
    }

    /**
     * Returns a copy of the payload with any numeric or finish-type overrides from the look
     * effect's extras. Empty extras are skipped. A parsed value of -1 is also ignored, so the
     * palette or pattern value stays.
     */
    private static CameraObject applyExtrasToPayload(final YMKPrimitiveData.Effect effect, CameraObject result) {
        final CameraObject.NailEffectPayloadBuilder builder = new CameraObject.NailEffectPayloadBuilder(result);
        final EffectInfo.Extras extras = effect.getExtras();

        if (!TextUtils.isEmpty(extras.getTransparency())) {
            final int transparency = TemplateConsts.atoi(extras.getTransparency());
            if (transparency != -1)
                builder.transparency(transparency);
        }
        if (!TextUtils.isEmpty(extras.getContrast())) {
            final int contrast = TemplateConsts.atoi(extras.getContrast());
            if (contrast != -1)
                builder.contrast(contrast);
        }
        if (!TextUtils.isEmpty(extras.getFinishType()))
            builder.finishType(extras.getFinishType());
        if (!TextUtils.isEmpty(extras.getReflection())) {
            final int reflection = TemplateConsts.atoi(extras.getReflection());
            if (reflection != -1)
                builder.reflection(reflection);
        }
        if (!TextUtils.isEmpty(extras.getRoughness())) {
            final int roughness = TemplateConsts.atoi(extras.getRoughness());
            if (roughness != -1)
                builder.roughness(roughness);
        }
        if (!TextUtils.isEmpty(extras.getShimmerOpacity())) {
            final int shimmerOpacity = TemplateConsts.atoi(extras.getShimmerOpacity());
            if (shimmerOpacity != -1)
                builder.shimmerOpacity(shimmerOpacity);
        }
        if (!TextUtils.isEmpty(extras.getTexturedGranularity())) {
            final int texturedGranularity = TemplateConsts.atoi(extras.getTexturedGranularity());
            if (texturedGranularity != -1)
                builder.texturedGranularity(texturedGranularity);
        }
        if (!TextUtils.isEmpty(extras.getShimmerGranularity())) {
            final int shimmerGranularity = TemplateConsts.atoi(extras.getShimmerGranularity());
            if (shimmerGranularity != -1)
                builder.shimmerGranularity(shimmerGranularity);
        }
        return builder.build();
    }

    /**
     * Picks the wearing-style pattern set. A non-empty GUID must match one of the given sets. An
     * empty GUID takes the first set from the SKU's own extra data, which is fetched again here.
     * No match throws IllegalArgumentException.
     */
    private static SkuMetadata.Item.ItemInfo.ItemPatternSet findWearingStyleItem(
            final String productGuid,
            final String skuGuid,
            final String wearingStyleGuid,
            final List<SkuMetadata.Item.ItemInfo.ItemPatternSet> wearingStyleSets) {
        SkuMetadata.Item.ItemInfo.ItemPatternSet wearingStyleItem = null;
        final SkuItem.SkuExtraData skuExtraData = SkuItemDao.getByItemGuid(
                YMKDatabase.getReadableDatabase(), skuGuid).get().getExtraDataObject();
        // The loop stops at the first set whose guid equals the requested one.
        if (!TextUtils.isEmpty(wearingStyleGuid)) {
            for (final SkuMetadata.Item.ItemInfo.ItemPatternSet detail : wearingStyleSets) {
                if (wearingStyleGuid.equals(detail.guid)) {
                    wearingStyleItem = detail;
                    break;
                }
            }
        } else {
            // get(0) throws if the SKU lists no pattern sets.
            wearingStyleItem = skuExtraData.earringsOrNail.getPatternSets().get(0);
        }
        if (wearingStyleItem == null)
            throw new IllegalArgumentException("Invalid wearingStyleGuid. effect=Nail, productGuid=" + productGuid + ", skuGuid=" + skuGuid + ", wearingStyleGuid=" + wearingStyleGuid);
        return wearingStyleItem;
    }

    /**
     * Lists an EffectId for each enabled finger in slot order, thumb through little finger. In
     * mapping mode the ids are passed through ProductMappingUtility.resolveEffectIds before being
     * returned.
     */
    private static List<EffectId> toEffectIds(boolean mappingMode, HandARParameters params) {
        final ImmutableList.Builder<EffectId> effectIdBuilder = ImmutableList.builder();

        if (params.nail_pbr_finish[0].is_enabled)
            effectIdBuilder.add(buildEffectId(NailPosition.THUMB, params.nail_pbr_finish[0]));
        if (params.nail_pbr_finish[1].is_enabled)
            effectIdBuilder.add(buildEffectId(NailPosition.FOREFINGER, params.nail_pbr_finish[1]));
        if (params.nail_pbr_finish[2].is_enabled)
            effectIdBuilder.add(buildEffectId(NailPosition.MIDDLE_FINGER, params.nail_pbr_finish[2]));
        if (params.nail_pbr_finish[3].is_enabled)
            effectIdBuilder.add(buildEffectId(NailPosition.RING_FINGER, params.nail_pbr_finish[3]));
        if (params.nail_pbr_finish[4].is_enabled)
            effectIdBuilder.add(buildEffectId(NailPosition.LITTLE_FINGER, params.nail_pbr_finish[4]));

        final List<EffectId> effectIds = effectIdBuilder.build();
        return mappingMode ? ProductMappingUtility.resolveEffectIds(effectIds) : effectIds;
    }

    /**
     * Renders a blank parameter set, which becomes the new current state.
     */
    @Override
    public void clearAllEffects(final ApplyCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        final ApplyCallback _callback = Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullCallback(callback));
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[clearAllEffects] failed", ex);
                _callback.onFailure(ex);
            });
            return;
        }
        final int applyTaskSN = applyTaskSn.incrementAndGet();
        // Never reads currentParameters, so a clear rendered after an apply discards that apply's
        // fingers entirely.
        final Disposable disposable = Single.fromCallable(() -> {
            checkApplyTaskSn(applyTaskSN);
            final HandARParameters params = new HandARParameters();
            return renderAndStore(params);
        }).subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapOptional -> {
                    Log.d(tag, "[clearAllEffects] complete");
                    _callback.onSuccess(bitmapOptional.orNull());
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[clearAllEffects] task canceled", throwable);
                    } else {
                        Log.e(tag, "[clearAllEffects] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Disables the given fingers on a copy of the current parameters and renders it. Other fields
     * of a disabled slot are left in place, but getEffectIds and getIntensities skip disabled
     * slots.
     */
    @Override
    public void clearEffects(final Set<NailPosition> nailPositions, final ApplyCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(nailPositions, "nailPositions can't be null");
        final ApplyCallback _callback = Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullCallback(callback));
        final Set<NailPosition> positions = ImmutableSet.copyOf(nailPositions);
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[clearEffects] failed", ex);
                _callback.onFailure(ex);
            });
            return;
        }
        final int applyTaskSN = applyTaskSn.incrementAndGet();
        final Disposable disposable = Single.fromCallable(() -> {
            checkApplyTaskSn(applyTaskSN);
            // Working on a duplicate means a failed render leaves currentParameters unchanged.
            // Duplicates in the caller's set were already collapsed by ImmutableSet.copyOf.
            final HandARParameters params = currentParameters.duplicate();
            for (final NailPosition nailPosition : positions) {
                final int nailFinishIndex = getPositionIndex(nailPosition);
                params.nail_pbr_finish[nailFinishIndex].is_enabled = false;
            }
            return renderAndStore(params);
        }).subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapOptional -> {
                    Log.d(tag, "[clearEffects] complete");
                    _callback.onSuccess(bitmapOptional.orNull());
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[clearEffects] task canceled", throwable);
                    } else {
                        Log.e(tag, "[clearEffects] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Reports the effect ids of the last render. The task runs on the apply thread, so it sees the
     * result of every render queued before it.
     */
    @Override
    public void getEffectIds(final EffectIdCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(callback, "callback can't be null");
        final EffectIdCallback _callback = Proxies.dispatchUncaughtException(EffectIdCallback.class, callback);
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[getEffectIds] failed", ex);
                _callback.onFailure(ex);
            });
            return;
        }
        final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
        // The mapping flag is read on the main thread when the call is made, not when the task
        // runs.
        final Disposable disposable = Single.fromCallable(() -> toEffectIds(isMappingMode, currentParameters))
                .subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(effectIds -> {
                    Log.d(tag, "[getEffectIds] complete");
                    _callback.onSuccess(effectIds);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[getEffectIds] task canceled", throwable);
                    } else {
                        Log.e(tag, "[getEffectIds] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Reports intensity (100 minus transparency) per enabled finger. Example: a thumb with
     * transparency 25 reports 75.
     */
    @Override
    public void getIntensities(final IntensitiesCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(callback, "callback can't be null");
        final IntensitiesCallback _callback = Proxies.dispatchUncaughtException(IntensitiesCallback.class, callback);
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[getIntensities] failed", ex);
                _callback.onFailure(ex);
            });
            return;
        }
        final Disposable disposable = Single.fromCallable(() -> {
            final CLHandARFilter.HandARParameters params = currentParameters;
            // When HandCam.getVtoMode reports nail-tip mode for the current parameters, an empty
            // map is returned instead of per-finger values.
            if (HandCam.getVtoMode(params) == CLHandARFilter.HandARMetadata.CurrentVTOMode.NailTipVTOMode) {
                return Collections.<NailPosition, Integer>emptyMap();
            } else {
                final ImmutableMap.Builder<NailPosition, Integer> results = ImmutableMap.builder();
                // Slots 0..4 follow the getPositionIndex order; disabled fingers are left out of
                // the map.
                if (params.nail_pbr_finish[0].is_enabled)
                    results.put(NailPosition.THUMB, 100 - params.nail_pbr_finish[0].transparency);
                if (params.nail_pbr_finish[1].is_enabled)
                    results.put(NailPosition.FOREFINGER, 100 - params.nail_pbr_finish[1].transparency);
                if (params.nail_pbr_finish[2].is_enabled)
                    results.put(NailPosition.MIDDLE_FINGER, 100 - params.nail_pbr_finish[2].transparency);
                if (params.nail_pbr_finish[3].is_enabled)
                    results.put(NailPosition.RING_FINGER, 100 - params.nail_pbr_finish[3].transparency);
                if (params.nail_pbr_finish[4].is_enabled)
                    results.put(NailPosition.LITTLE_FINGER, 100 - params.nail_pbr_finish[4].transparency);
                return results.build();
            }
        }).subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paramMap -> {
                    Log.d(tag, "[getIntensities] complete");
                    _callback.onSuccess(paramMap);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[getIntensities] task canceled", throwable);
                    } else {
                        Log.e(tag, "[getIntensities] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Converts the current effect ids into ProductId values, keeping only SKUs allowed by their
     * product's mask.
     */
    @Override
    public void getProductIds(final ProductIdCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(callback, "callback can't be null");
        final ProductIdCallback _callback = Proxies.dispatchUncaughtException(ProductIdCallback.class, callback);
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[getProductIds] failed", ex);
                _callback.onFailure(ex);
            });
            return;
        }
        final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
        final Disposable disposable = Single.fromCallable(() -> {
            final List<EffectId> effectIds = toEffectIds(isMappingMode, currentParameters);
            final ImmutableList.Builder<ProductId> builder = ImmutableList.builder();
            for (final EffectId effectId : effectIds) {
                // Effect ids whose product GUID is the literal "N/A" are skipped before the mask
                // check.
                if (!"N/A".equals(effectId.productGuid)) {
                    final Set<String> mask = SkuHandler.getProductMaskSet(effectId.productGuid);
                    // A SKU absent from its product's mask set is logged and excluded.
                    if (!mask.contains(effectId.skuGuid)) {
                        Log.d(tag, "[getProductIds] Filter out SKU by product mask. productGuid=" + effectId.productGuid + ", skuGuid=" + effectId.skuGuid);
                    } else {
                        builder.add(new ProductId(effectId));
                    }
                }
            }
            return builder.build();
        }).subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(productIdRequests -> {
                    Log.d(tag, "[getProductIds] complete");
                    _callback.onSuccess(productIdRequests);
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[getProductIds] task canceled", throwable);
                    } else {
                        Log.e(tag, "[getProductIds] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Sets per-finger intensity by storing 100 minus the value as transparency on a copy of the
     * current parameters, then re-renders. Example: intensity 80 gives transparency 20. Fingers
     * missing from the map keep their transparency.
     */
    @Override
    public void setIntensities(final Map<NailPosition, Integer> intensities, final ApplyCallback callback) {
        Threads.assertMainThread();
        ensureReady();
        Objects.requireNonNull(intensities, "intensities can't be null");
        final ApplyCallback _callback = Proxies.dispatchUncaughtException(ApplyCallback.class, nonNullCallback(callback));
        final Map<NailPosition, Integer> map = ImmutableMap.copyOf(intensities);
        try {
            verifyState();
        } catch (Throwable ex) {
            PfCommons.post(() -> {
                Log.e(tag, "[setIntensities] failed", ex);
                _callback.onFailure(ex);
            });
            return;
        }
        final int applyTaskSN = applyTaskSn.incrementAndGet();
        final Disposable disposable = Single.fromCallable(() -> {
            checkApplyTaskSn(applyTaskSN);
            // The read happens on the apply thread, after every earlier queued render has stored
            // its parameters.
            final HandARParameters paramsToClone = currentParameters;
            final HandARParameters params = paramsToClone.duplicate();
            // Map keys are matched per finger; enabled state is not checked, so a disabled
            // finger's transparency can also change.
            if (map.containsKey(NailPosition.THUMB))
                params.nail_pbr_finish[0].transparency = 100 - map.get(NailPosition.THUMB);
            if (map.containsKey(NailPosition.FOREFINGER))
                params.nail_pbr_finish[1].transparency = 100 - map.get(NailPosition.FOREFINGER);
            if (map.containsKey(NailPosition.MIDDLE_FINGER))
                params.nail_pbr_finish[2].transparency = 100 - map.get(NailPosition.MIDDLE_FINGER);
            if (map.containsKey(NailPosition.RING_FINGER))
                params.nail_pbr_finish[3].transparency = 100 - map.get(NailPosition.RING_FINGER);
            if (map.containsKey(NailPosition.LITTLE_FINGER))
                params.nail_pbr_finish[4].transparency = 100 - map.get(NailPosition.LITTLE_FINGER);
            return renderAndStore(params);
        }).subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapOptional -> {
                    Log.d(tag, "[setIntensities] complete");
                    _callback.onSuccess(bitmapOptional.orNull());
                }, throwable -> {
                    if (throwable instanceof SkipCallbackException) {
                        Log.d(tag, "[setIntensities] task canceled", throwable);
                    } else {
                        Log.e(tag, "[setIntensities] failed", throwable);
                        _callback.onFailure(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Logs capture event.
     */
    public void logCaptureEvent() {
        // Runs on the apply scheduler so it sees the parameters of the last render queued before
        // it. Failures are only logged, and no callback is involved.
        Completable.fromAction(() -> {
            final CaptureLogEvent event = new CaptureLogEvent(null);
            CaptureLogEvent.setNailInfo(currentParameters, event);
            event.setBeautyModes(Collections.singletonList(BeautyMode.NAIL), null, Collections.singletonList(Boolean.FALSE));
            event.prepare().send();
        }).subscribeOn(applyScheduler).subscribe(() -> {
        }, throwable -> Log.e(tag, "[logCaptureEvent] failed", throwable));
    }
}
