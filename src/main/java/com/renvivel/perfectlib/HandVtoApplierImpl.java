/*
 * Applies hand try-on effects (rings, bracelets, watches) and reports the rendered bitmap through
 * callbacks. Each public entry point is called on the main thread and runs prepareApply and
 * verifyReady first. It then either builds and renders straight away on the apply thread, or first
 * resolves product GUIDs, downloads SKUs on a single download thread and then renders on the
 * single apply thread. Two sequence counters let a newer request supersede older ones: a stale
 * step throws SkipCallbackException and its callback stays silent. The list of currently rendered
 * HandParameters lives in effects, which rendering, clearing, ID queries and capture logging read
 * or replace on the apply thread, while subclasses supply readiness checks, parameter building and
 * the actual bitmap rendering.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.ph.clflurry.CaptureLogEvent;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Iterables;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.observables.GroupedObservable;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance serves the one PerfectEffect passed to its constructor; the public entry points
 * are called on the main thread, and all mapping, downloading and rendering work is moved onto the
 * two single-thread schedulers created in the constructor.
 */
@SuppressWarnings({"WeakerAccess", "Convert2Lambda", "Anonymous2MethodRef", "Guava", "UnstableApiUsage"})
abstract class HandVtoApplierImpl
{
    // Prefixes every log line and names both worker threads; a tag "X" gives threads named
    // "X#downloadTaskExecutor" and "X#applyTaskExecutor".
    private final String logTag;
    // Raised once per request that takes the download path; every download step compares the value
    // it captured with the current one, so once a newer request raises it, older steps stop with
    // SkipCallbackException.
    private final AtomicInteger downloadTaskSn = new AtomicInteger();
    // Cancelable of the latest download-path request. A new download-path request cancels it
    // before replacing it, so an older batch of downloads is abandoned as soon as a newer one
    // starts; the initial NOP lets the first request call cancel() without a null check.
    private Cancelable currentCancelable = DownloadTaskCancelable.NOP;
    // Composite owned by the caller. The shutdown of both executors is added to it, as are the
    // subscriptions started by the render, clear and query methods, so disposing it stops that
    // pending work and ends the worker threads.
    private final CompositeDisposable disposables;
    private final Scheduler downloadScheduler;
    private final Scheduler applyScheduler;
    // Raised by each apply or clear request that passes verifyReady. Every render step compares
    // its captured value with the current one, e.g. request A captures 5, request B raises it to
    // 6, so when A's task runs it sees 6 != 5 and quits without calling back, leaving only B to
    // render.
    private final AtomicInteger applyTaskSn = new AtomicInteger();
    // The effect this instance serves; it selects the analytics feature for every applied
    // parameter and, in applyEffectIds, decides which directly supplied parameters are accepted.
    private final PerfectEffect effect;
    private final ClflurryEvent.ClflurryEventParams eventParams;

    // Captured from PerfectLib.configuration when the instance is created and passed to every SKU
    // and SKU-set download made by this instance.
    private final Configuration.ImageSource imageSource = PerfectLib.configuration.imageSource;
    // Parameters currently rendered. applyHandParameters replaces its contents and clearAllEffects
    // empties it; within this class those writers and the readers in logCapturedEffects,
    // getEffectIds and getProductIds all run on applyScheduler, whose one thread keeps these
    // accesses in sequence.
    private List<HandParameter> effects = new ArrayList<>();

    // Folds several parameters of one effect into a single parameter used for analytics: product
    // IDs and SKU GUIDs are joined with "^" in list order, and the first non-empty SKU set ID and
    // look ID are kept. For rings with product A/sku x and product B/sku y the result has product
    // ID "A^B" and mask "x^y". Returns null for an empty list or when every joined value stays
    // empty.
    protected static HandParameter mergeHandParameters(@NonNull List<HandParameter> handParameters, @NonNull PerfectEffect effect)
    {
        if (!handParameters.isEmpty())
        {
            // A value gets a "^" prefix only once its accumulator is non-empty, so an empty
            // leading ID is skipped over: "" then "B" gives "B", while "A" then "B" gives "A^B".
            String productId = "";
            String productMaskGuid = "";
            String skuGuid = "";
            String skuSetId = "";
            String lookId = "";

            for (HandParameter param : handParameters)
            {
                productId += TextUtils.isEmpty(productId) ? param.productId : ("^" + param.productId);
                // This accumulator and the next both read param.skuGuid, so they always end up
                // identical; only productMaskGuid reaches the builder, while skuGuid serves solely
                // in the emptiness check below.
                productMaskGuid += TextUtils.isEmpty(productMaskGuid) ? param.skuGuid : ("^" + param.skuGuid);
                skuGuid += TextUtils.isEmpty(skuGuid) ? param.skuGuid : ("^" + param.skuGuid);

                // Only the first non-empty value wins; inputs from sets S1 then S2 yield S1, and a
                // later lookId never overwrites an earlier one.
                if (TextUtils.isEmpty(skuSetId) && !TextUtils.isEmpty(param.skuSetId))
                {
                    skuSetId = param.skuSetId;
                }
                if (TextUtils.isEmpty(lookId) && !TextUtils.isEmpty(param.lookId))
                {
                    lookId = param.lookId;
                }
            }

            // Fails when every input had empty IDs; the method then returns null and callers
            // simply add no merged item for that effect.
            if (!TextUtils.isEmpty(productId) &&
                !TextUtils.isEmpty(productMaskGuid) &&
                !TextUtils.isEmpty(skuGuid))
            {
                HandParameter.HandParameterBuilder builder = HandParameter.builder(effect, productId, productMaskGuid)
                    .setObbPath("");

                // Optional fields are set only when some input carried them, so a merge of plain
                // SKUs yields a parameter with no SKU set or look ID.
                if (!TextUtils.isEmpty(skuSetId))
                {
                    builder.setSkuSetId(skuSetId);
                }
                if (!TextUtils.isEmpty(lookId))
                {
                    builder.setLookId(lookId);
                }

                return builder.build();
            }
        }

        return null;
    }

    HandVtoApplierImpl(@NonNull String logTag,
                       @NonNull CompositeDisposable disposables,
                       @NonNull PerfectEffect effect,
                       @NonNull ClflurryEvent.ClflurryEventParams eventParams)
    {
        this.logTag = logTag;
        this.disposables = disposables;
        this.effect = effect;
        this.eventParams = eventParams;
        // Each executor has exactly one thread, so downloads run one at a time and apply tasks run
        // in submission order.
        // Both are shut down when the target's task disposables are disposed at its release.
        downloadScheduler = singleThreadScheduler(logTag + "#downloadTaskExecutor", disposables);
        applyScheduler = singleThreadScheduler(logTag + "#applyTaskExecutor", disposables);
    }

    // A scheduler on one named thread, shut down when the given disposables are disposed.
    static Scheduler singleThreadScheduler(String threadName, CompositeDisposable disposables)
    {
        final ExecutorService executor = Executors.newSingleThreadExecutor(NamedThreadFactory.withName(threadName));
        disposables.add(Disposables.fromRunnable(executor::shutdown));
        return Schedulers.from(executor);
    }

    // Resolves settings synchronously: blockingGet parks the calling thread until every lookup
    // finishes, which is why every caller in this class runs it inside a task on applyScheduler.
    // The pair's first list holds all resolved settings, the second those turned into shade IDs.
    // The branch is chosen by PerfectLib.configuration.isMappingMode at call time.
    private static Pair<List<VtoSetting>, List<VtoSetting>> mapVtoSettings(List<VtoSetting> vtoSettings,
                                                                           boolean mappingMode)
    {
        // Filled as a side effect of the lookups below and returned as the pair's second element;
        // in the non-mapping branch nothing adds to it, so it stays empty there.
        final List<VtoSetting> shadeIdVtoSettings = new ArrayList<>();

        Single<List<VtoSetting>> source;
        Function<List<VtoSetting>, Pair<List<VtoSetting>, List<VtoSetting>>> mapping;

        if (PerfectLib.configuration.isMappingMode)
        {
            // Each setting resolves on its own on the io scheduler: settings with a valid SKU-set
            // GUID pass through untouched, all others are looked up in the product mapping by
            // product and SKU GUID.
            source = Observable.fromIterable(vtoSettings)
                .subscribeOn(Schedulers.io())
                .flatMapSingle(new Function<VtoSetting, SingleSource<VtoSetting>>()
                {
                    @Override
                    public SingleSource<VtoSetting> apply(final VtoSetting param) throws Exception
                    {
                        if (SkuSetUnit.isValidSkuId(param.skuSetGuid))
                            return Single.just(param);
                        else
                            return ProductMappingUtility.getIdRowOrDefault(param.productGuid, param.skuGuid)
                                .map(new Function<IdRow, VtoSetting>()
                                {
                                    @Override
                                    public VtoSetting apply(IdRow idRow)
                                    {
                                        // IdRow.EMPTY, compared by identity, means no mapping row
                                        // exists. The setting is then rebuilt from scratch with
                                        // its SKU GUID moved into productGuid, e.g. product P1/sku
                                        // S1 becomes product S1 with no SKU, and is recorded as a
                                        // shade ID.
                                        if (IdRow.EMPTY == idRow)
                                        {
                                            final VtoSetting ret = VtoSetting.builder()
                                                .setProductGuid(param.skuGuid)
                                                .build();
                                            shadeIdVtoSettings.add(ret);
                                            return ret;
                                        }
                                        else
                                        {
                                            // A found row replaces both GUIDs, productGuid by the
                                            // row's SKU GUID and skuGuid by its item GUID, on a
                                            // builder seeded from the original setting.
                                            return VtoSetting.builder(param)
                                                .setProductGuid(idRow.getSkuGuid())
                                                .setSkuGuid(idRow.getSkuItemGuid())
                                                .build();
                                        }
                                    }
                                });
                        }
                    })
                    .toList();
                mapping = new Function<List<VtoSetting>, Pair<List<VtoSetting>, List<VtoSetting>>>()
                {
                    @Override
                    public Pair<List<VtoSetting>, List<VtoSetting>> apply(List<VtoSetting> mappedVtoSettings)
                    {
                        return Pair.create(mappedVtoSettings, shadeIdVtoSettings);
                    }
                };
        }
        else
        {
            // Product GUIDs are resolved by ApplyEffectUtility instead; no shade IDs arise on this
            // branch, so the second list of the pair stays empty.
            source = ApplyEffectUtility.resolveProductGuidsOn(vtoSettings, false, null);
            mapping = new Function<List<VtoSetting>, Pair<List<VtoSetting>, List<VtoSetting>>>()
            {
                @Override
                public Pair<List<VtoSetting>, List<VtoSetting>> apply(List<VtoSetting> mappedVtoSettings)
                {
                    return Pair.create(mappedVtoSettings, shadeIdVtoSettings);
                }
            };
        }

        // An error from any lookup is rethrown by blockingGet here, so inside a caller's
        // Single.fromCallable it ends in that caller's onFailure.
        return source.map(mapping).blockingGet();
    }

    // Converts one parameter to the EffectId reported to callers; toEffectIds calls it on
    // applyScheduler for each non-null parameter it keeps.
    abstract EffectId toEffectId(@NonNull HandParameter handParameter);

    // Builds the IDs reported by getEffectIds and getProductIds, in list order. For [ring from set
    // S, ring from set S, plain bracelet] it yields two IDs, one ring and one bracelet. In mapping
    // mode the list is then passed through ProductMappingUtility.resolveEffectIds.
    private List<EffectId> toEffectIds(boolean mappingMode, @NonNull List<HandParameter> handParameters)
    {
        final ImmutableList.Builder<EffectId> b = ImmutableList.builder();
        final Set<PerfectEffect> handledSkuSet = new HashSet<>();
        for (HandParameter p : handParameters)
        {
            if (p == null)
                continue;

            // Parameters from a SKU set are reported only once per effect.
            if (SkuSetUnit.isValidSkuId(p.skuSetId))
            {
                // The set is keyed by effect, not by set ID, so a second SKU-set ring is skipped
                // even when it comes from a different set than the first.
                if (handledSkuSet.contains(p.effect))
                    continue;

                handledSkuSet.add(p.effect);
            }

            b.add(toEffectId(p));
        }

        final List<EffectId> effectIds = b.build();
        return mappingMode ? ProductMappingUtility.resolveEffectIds(effectIds) : effectIds;
    }

    // Applies the given settings and calls back with the rendered bitmap. Under CACHE_ONLY it
    // renders in one apply-thread task and returns NOP; otherwise it resolves GUIDs, downloads and
    // renders, returning a Cancelable for that work. NOP is also returned when verifyReady fails.
    final Cancelable applyVtoSettings(@NonNull List<VtoSetting> vtoSettings,
                                      @NonNull ApplyCallback callback)
    {
        Threads.assertMainThread();
        prepareApply();

        Objects.requireNonNull(vtoSettings, "vtoSettings can't be null");
        // From here on only the proxy from Proxies.dispatchUncaughtException is used, so every
        // callback invocation below goes through it.
        callback = Proxies.dispatchUncaughtException(ApplyCallback.class, callback);
        // Snapshot taken on the main thread so later changes to the caller's list can't reach
        // tasks that run later on other threads; ImmutableList.copyOf also throws
        // NullPointerException for a null element before any task starts.
        final List<VtoSetting> copiedVtoSettings = ImmutableList.copyOf(vtoSettings);

        try
        {
            // A failed readiness check is not thrown to the caller: the error is posted through
            // PfCommons.post and delivered to onFailure after this method returns, and NOP is
            // returned because nothing was started.
            verifyReady();
        }
        catch (Throwable e)
        {
            final ApplyCallback finalCb = callback;
            PfCommons.post(() -> {
                Log.e(logTag, "[apply] failed", e);
                finalCb.onFailure(e);
            });
            return DownloadTaskCancelable.NOP;
        }

        // Read once so every step of this request uses the same strategy even if
        // PerfectLib.downloadCacheStrategy changes while it runs.
        final DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
        Log.d(logTag, "[apply] copiedVtoSettings=" + copiedVtoSettings + ", cacheStrategy=" + cacheStrategy);

        final ApplyCallback finalCb = callback;
        // CACHE_ONLY skips downloading entirely. This branch neither raises downloadTaskSn nor
        // cancels currentCancelable, so an earlier download-path request keeps downloading and is
        // only stopped at its render step, because the apply counter raised below no longer
        // matches.
        if (cacheStrategy == DownloadCacheStrategy.CACHE_ONLY)
        {
            final int applyTaskSN = applyTaskSn.incrementAndGet();
            final Disposable disposable = Single.fromCallable(() ->
                                                {
                                                    // Checked first so a task queued behind a newer
                                                    // request quits before doing any mapping or building
                                                    // work.
                                                    checkApplyTaskSn(applyTaskSN);

                                                    // Only the resolved list is used; entries mapped as
                                                    // shade IDs are built the same way as any other
                                                    // here.
                                                    final List<VtoSetting> itemsToRender = mapVtoSettings(copiedVtoSettings, false).first;
                                                    final List<HandParameter> newEffects = buildHandParameters(itemsToRender);

                                                    // Rings and bracelets are merged into one item per
                                                    // effect for analytics only: each merged item goes
                                                    // to applyHandParameter, which sends an event, while
                                                    // rendering below still receives the unmerged
                                                    // newEffects. Rings R1, R2 and watch W give events
                                                    // for W and for "R1^R2".
                                                    final List<HandParameter> mergedEffects = new ArrayList<>();
                                                    List<HandParameter> ringEffects = new ArrayList<>();
                                                    List<HandParameter> braceletEffects = new ArrayList<>();

                                                    for (HandParameter e : newEffects)
                                                    {
                                                        if (e.effect == PerfectEffect.RING)
                                                        {
                                                            ringEffects.add(e);
                                                        }
                                                        else if (e.effect == PerfectEffect.BRACELET)
                                                        {
                                                            braceletEffects.add(e);
                                                        }
                                                        else
                                                        {
                                                            mergedEffects.add(e);
                                                        }
                                                    }
                                                    if (!ringEffects.isEmpty())
                                                    {
                                                        HandParameter ringItem = mergeHandParameters(ringEffects, PerfectEffect.RING);
                                                        if (ringItem != null)
                                                        {
                                                            mergedEffects.add(ringItem);
                                                        }
                                                    }
                                                    if (!braceletEffects.isEmpty())
                                                    {
                                                        HandParameter braceletItem = mergeHandParameters(braceletEffects, PerfectEffect.BRACELET);
                                                        if (braceletItem != null)
                                                        {
                                                            mergedEffects.add(braceletItem);
                                                        }
                                                    }
                                                    for(HandParameter p : mergedEffects)
                                                    {
                                                        applyHandParameter(p);
                                                    }

                                                    // Renders and records the new parameters; the
                                                    // Optional becomes the callback's bitmap, or null
                                                    // when the render produced none.
                                                    return applyHandParameters(newEffects);
                                                })
                .subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                               Log.d(logTag, "[applySkus] complete");
                               finalCb.onSuccess(bitmap.orNull());
                           }, e -> {
                               if (e instanceof SkipCallbackException)
                               {
                                   Log.d(logTag, "[applySkus] task canceled", e);
                               }
                               else
                               {
                                   Log.e(logTag, "[applySkus] failed", e);
                                   finalCb.onFailure(e);
                               }
                           }
                );
            // Registered so disposing the owner's composite stops this task; NOP is returned
            // because this branch has nothing to hand to a Cancelable.
            disposables.add(disposable);
            return DownloadTaskCancelable.NOP;
        }

        // Both counters are raised before anything else so in-flight download and render steps of
        // the previous request see a mismatch and stop.
        final int downloadTaskSN = downloadTaskSn.incrementAndGet();
        final int applyTaskSN = applyTaskSn.incrementAndGet();

        // The previous request's downloads are canceled before the new Cancelable becomes current,
        // and the new one is handed to SkuHandler.cancelOnReleased.
        currentCancelable.cancel();
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplySkus");
        currentCancelable = cancelable;
        SkuHandler.cancelOnReleased(cancelable);

        final ImmutableList<VtoSetting> copiedVtoSettingsClone = ImmutableList.copyOf(copiedVtoSettings);
        Log.d(logTag, "[downloadAndApplySkus] copiedVtoSettings=" + Iterables.toString(copiedVtoSettingsClone));

        final Disposable disposable;
        // Same lookup as in mapVtoSettings, but asynchronous: entries without a mapping row are
        // rewritten and collected in shadeIdVtoSettings so they can be downloaded separately as
        // shade IDs.
        if (PerfectLib.configuration.isMappingMode)
        {
            final List<VtoSetting> shadeIdVtoSettings = new ArrayList<>();
            {
                final Observable<VtoSetting> source = Observable.fromIterable(copiedVtoSettingsClone).subscribeOn(Schedulers.io());
                final Function<VtoSetting, SingleSource<VtoSetting>> map;
                {
                    map = new Function<VtoSetting, SingleSource<VtoSetting>>()
                    {
                        @Override
                        public SingleSource<VtoSetting> apply(final VtoSetting param)
                        {
                            if (SkuSetUnit.isValidSkuId(param.skuSetGuid))
                                return Single.just(param);
                            else
                                return ProductMappingUtility.getIdRowOrDefault(param.productGuid, param.skuGuid)
                                    .map(new Function<IdRow, VtoSetting>()
                                    {
                                        @Override
                                        public VtoSetting apply(IdRow idRow)
                                        {
                                            if (IdRow.EMPTY == idRow)
                                            {
                                                final VtoSetting ret = VtoSetting.builder()
                                                    .setProductGuid(param.skuGuid)
                                                    .build();
                                                shadeIdVtoSettings.add(ret);
                                                return ret;
                                            }
                                            else
                                            {
                                                return VtoSetting.builder(param)
                                                    .setProductGuid(idRow.getSkuGuid())
                                                    .setSkuGuid(idRow.getSkuItemGuid())
                                                    .build();
                                            }
                                        }
                                    });
                            }
                        };
                    }
                // Emits once after every lookup finishes. Nothing moves it to the main thread, so
                // onSuccess and onError run on the thread delivering the last result, which is why
                // onError posts its failure through PfCommons.post.
                final Single<List<VtoSetting>> mappingSource = source.flatMapSingle(map).toList();
                final Consumer<List<VtoSetting>> onSuccess = new Consumer<List<VtoSetting>>()
                {
                    @Override
                    public void accept(List<VtoSetting> mappedVtoSettings)
                    {
                        Log.d(logTag, "[downloadAndApplySkus] vtoSettings are mapped. mappedVtoSettings=" +
                                      Iterables.toString(mappedVtoSettings));

                        // The copy minus the shade-ID entries (matched by equals) leaves only
                        // settings that had a mapping row, e.g. mapped [A', B(shade)] minus
                        // [B(shade)] leaves [A'].
                        final List<VtoSetting> copiedMappedVtoSettings = new ArrayList<>(mappedVtoSettings);
                        copiedMappedVtoSettings.removeAll(shadeIdVtoSettings);

                        // When both lists are non-empty, two download pipelines start with the
                        // same sequence numbers, so both pass their checks and the callback can be
                        // called once for each; when the input is empty, neither starts and no
                        // callback is ever called.
                        if (!MoreCollections.isEmpty(copiedMappedVtoSettings))
                        {
                            Log.d(logTag, "[downloadAndApplySkus] existingMapping = " + Iterables.toString(copiedMappedVtoSettings));
                            downloadAndApplySkusInternal(downloadTaskSN,
                                                         applyTaskSN,
                                                         copiedMappedVtoSettings,
                                                         cacheStrategy,
                                                         finalCb,
                                                         cancelable,
                                                         false,
                                                         null);
                        }

                        if (!MoreCollections.isEmpty(shadeIdVtoSettings))
                        {
                            Log.d(logTag, "[downloadAndApplySkus] shadeIdVtoSettings = " + Iterables.toString(shadeIdVtoSettings));
                            // asShadeId true makes the download treat each productGuid as a shade
                            // ID and rewrite the settings it renders; see
                            // downloadAndApplySkusInternal.
                            downloadAndApplySkusInternal(downloadTaskSN,
                                                         applyTaskSN,
                                                         shadeIdVtoSettings,
                                                         cacheStrategy,
                                                         finalCb,
                                                         cancelable,
                                                         true,
                                                         null);
                        }
                    }
                };
                final Consumer<Throwable> onError = new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable e)
                    {
                        Log.e(logTag, "[downloadAndApplySkus] mapping SKUs failed. vtoSettings=" + Iterables.toString(copiedVtoSettingsClone), e);
                        PfCommons.post(() -> finalCb.onFailure(e));
                    }
                };
                disposable = mappingSource.subscribe(onSuccess, onError);
            }
        }
        else
        {
            // Outside mapping mode all product GUIDs are resolved first, then a single download
            // pipeline handles every setting.
            final Single<List<VtoSetting>> single = ApplyEffectUtility.resolveProductGuids(copiedVtoSettingsClone, true);
            final Consumer<List<VtoSetting>> onSuccess = new Consumer<List<VtoSetting>>()
            {
                @Override
                public void accept(List<VtoSetting> mappedVtoSettings)
                {
                    Log.d(logTag, "[downloadAndApplySkus] product GUIDs are found. mappedVtoSettings=" +
                                  Iterables.toString(mappedVtoSettings));
                    downloadAndApplySkusInternal(downloadTaskSN,
                                                 applyTaskSN,
                                                 mappedVtoSettings,
                                                 cacheStrategy,
                                                 finalCb,
                                                 cancelable,
                                                 false,
                                                 null);
                }
            };
            final Consumer<Throwable> onError = new Consumer<Throwable>()
            {
                @Override
                public void accept(Throwable e)
                {
                    Log.e(logTag, "[downloadAndApplySkus] find product GUIDs failed. copiedVtoSettings=" + Iterables.toString(copiedVtoSettingsClone), e);
                    PfCommons.post(() -> {
                        finalCb.onFailure(e);
                    });
                }
            };
            disposable = single.subscribe(onSuccess, onError);
        }
        // Only this resolution subscription is attached to the Cancelable; the download pipelines
        // it starts go into disposables, while the Cancelable itself reaches them as an argument
        // to each download call.
        cancelable.addDisposables(Collections.singletonList(disposable));
        return cancelable;
    }

    // Same flow as applyVtoSettings, but the input is EffectIds and the parameters are built with
    // buildHandParametersWithRings so ringPositions reach the subclass on both the CACHE_ONLY and
    // the download path.
    final Cancelable applyEffectIdsAtPositions(List<EffectId> effectIds,
                                               List<RingPosition> ringPositions, ApplyCallback callback)
    {
        Threads.assertMainThread();
        prepareApply();

        Objects.requireNonNull(effectIds, "effectIds can't be null");
        callback = Proxies.dispatchUncaughtException(ApplyCallback.class, callback);

        final List<VtoSetting> vtoSettings = new ArrayList<>();

        for(EffectId effectId: effectIds)
        {
            // An EffectId whose SKU-set GUID equals "N/A" becomes a plain setting carrying its
            // product and SKU GUIDs; any other keeps only the SKU-set GUID, e.g. set G1 becomes a
            // setting with skuSetGuid G1 and no product.
            final VtoSetting vtoSetting = Objects.equals(effectId.getSkuSetGuid(), "N/A") ?
                                          VtoSetting.builder()
                                              .setProductGuid(effectId.getProductGuid())
                                              .setSkuGuid(effectId.getSkuGuid()).build() :
                                          VtoSetting.builder().setSkuSetGuid(effectId.getSkuSetGuid()).build();
            vtoSettings.add(vtoSetting);
        }

        // Snapshot handed to the tasks below; later changes to the caller's EffectIds can't reach
        // them.
        final List<VtoSetting> copiedVtoSettings = ImmutableList.copyOf(vtoSettings);

        try
        {
            verifyReady();
        }
        catch (Throwable e)
        {
            final ApplyCallback finalCb = callback;
            PfCommons.post(() -> {
                Log.e(logTag, "[apply] failed", e);
                finalCb.onFailure(e);
            });
            return DownloadTaskCancelable.NOP;
        }

        final DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
        Log.d(logTag, "[apply] copiedVtoSettings=" + copiedVtoSettings + ", cacheStrategy=" + cacheStrategy);

        final ApplyCallback finalCb = callback;
        // As in applyVtoSettings, this branch doesn't raise downloadTaskSn or cancel
        // currentCancelable; it only supersedes older work at the render check.
        if (cacheStrategy == DownloadCacheStrategy.CACHE_ONLY)
        {
            final int applyTaskSN = applyTaskSn.incrementAndGet();
            final Disposable disposable = Single.fromCallable(() ->
                                                {
                                                    checkApplyTaskSn(applyTaskSN);

                                                    final List<VtoSetting> itemsToRender = mapVtoSettings(copiedVtoSettings, false).first;
                                                    // ringPositions are passed through unchanged; the
                                                    // subclass decides how they shape each parameter.
                                                    final List<HandParameter> newEffects = buildHandParametersWithRings(itemsToRender, ringPositions);

                                                    final List<HandParameter> mergedEffects = new ArrayList<>();
                                                    List<HandParameter> ringEffects = new ArrayList<>();
                                                    List<HandParameter> braceletEffects = new ArrayList<>();
                                                    for (HandParameter e : newEffects)
                                                    {
                                                        if (e.effect == PerfectEffect.RING)
                                                        {
                                                            ringEffects.add(e);
                                                        }
                                                        else if (e.effect == PerfectEffect.BRACELET)
                                                        {
                                                            braceletEffects.add(e);
                                                        }
                                                        else
                                                        {
                                                            mergedEffects.add(e);
                                                        }
                                                    }
                                                    // Merging feeds analytics only; the render below
                                                    // still receives every unmerged parameter in
                                                    // newEffects.
                                                    if (!ringEffects.isEmpty())
                                                    {
                                                        HandParameter ringItem = mergeHandParameters(ringEffects, PerfectEffect.RING);
                                                        if (ringItem != null)
                                                        {
                                                            mergedEffects.add(ringItem);
                                                        }
                                                    }
                                                    if (!braceletEffects.isEmpty())
                                                    {
                                                        HandParameter braceletItem = mergeHandParameters(braceletEffects, PerfectEffect.BRACELET);
                                                        if (braceletItem != null)
                                                        {
                                                            mergedEffects.add(braceletItem);
                                                        }
                                                    }
                                                    for(HandParameter p : mergedEffects)
                                                    {
                                                        applyHandParameter(p);
                                                    }

                                                    return applyHandParameters(newEffects);
                                                })
                .subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                               Log.d(logTag, "[applySkus] complete");
                               finalCb.onSuccess(bitmap.orNull());
                           }, e -> {
                               if (e instanceof SkipCallbackException)
                               {
                                   Log.d(logTag, "[applySkus] task canceled", e);
                               }
                               else
                               {
                                   Log.e(logTag, "[applySkus] failed", e);
                                   finalCb.onFailure(e);
                               }
                           }
                );
            disposables.add(disposable);
            return DownloadTaskCancelable.NOP;
        }

        // Both counters are raised before the previous Cancelable is canceled, so in-flight steps
        // of older requests stop at their next check.
        final int downloadTaskSN = downloadTaskSn.incrementAndGet();
        final int applyTaskSN = applyTaskSn.incrementAndGet();

        currentCancelable.cancel();
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplySkus");
        currentCancelable = cancelable;
        SkuHandler.cancelOnReleased(cancelable);

        final ImmutableList<VtoSetting> copiedVtoSettingsClone = ImmutableList.copyOf(copiedVtoSettings);
        Log.d(logTag, "[downloadAndApplySkus] copiedVtoSettings=" + Iterables.toString(copiedVtoSettingsClone));

        final Disposable disposable;
        // Mapping mode follows the same split as applyVtoSettings, with each part routed to
        // downloadAndApplySkusWithRings.
        if (PerfectLib.configuration.isMappingMode)
        {
            final List<VtoSetting> shadeIdVtoSettings = new ArrayList<>();
            {
                final Observable<VtoSetting> source = Observable.fromIterable(copiedVtoSettingsClone).subscribeOn(Schedulers.io());
                final Function<VtoSetting, SingleSource<VtoSetting>> map;
                {
                    map = new Function<VtoSetting, SingleSource<VtoSetting>>()
                    {
                        @Override
                        public SingleSource<VtoSetting> apply(final VtoSetting param)
                        {
                            if (SkuSetUnit.isValidSkuId(param.skuSetGuid))
                                return Single.just(param);
                            else
                                return ProductMappingUtility.getIdRowOrDefault(param.productGuid, param.skuGuid)
                                    .map(new Function<IdRow, VtoSetting>()
                                    {
                                        @Override
                                        public VtoSetting apply(IdRow idRow)
                                        {
                                            if (IdRow.EMPTY == idRow)
                                            {
                                                final VtoSetting ret = VtoSetting.builder()
                                                    .setProductGuid(param.skuGuid)
                                                    .build();
                                                shadeIdVtoSettings.add(ret);
                                                return ret;
                                            }
                                            else
                                            {
                                                return VtoSetting.builder(param)
                                                    .setProductGuid(idRow.getSkuGuid())
                                                    .setSkuGuid(idRow.getSkuItemGuid())
                                                    .build();
                                            }
                                        }
                                    });
                            }
                        };
                    }
                final Single<List<VtoSetting>> mappingSource = source.flatMapSingle(map).toList();
                final Consumer<List<VtoSetting>> onSuccess = new Consumer<List<VtoSetting>>()
                {
                    @Override
                    public void accept(List<VtoSetting> mappedVtoSettings)
                    {
                        Log.d(logTag, "[downloadAndApplySkus] vtoSettings are mapped. mappedVtoSettings=" +
                                      Iterables.toString(mappedVtoSettings));

                        final List<VtoSetting> copiedMappedVtoSettings = new ArrayList<>(mappedVtoSettings);
                        copiedMappedVtoSettings.removeAll(shadeIdVtoSettings);

                        // Mapped and shade-ID parts may both start pipelines with the same
                        // sequence numbers, so the callback can be called for each part.
                        if (!MoreCollections.isEmpty(copiedMappedVtoSettings))
                        {
                            Log.d(logTag, "[downloadAndApplySkus] existingMapping = " + Iterables.toString(copiedMappedVtoSettings));
                            downloadAndApplySkusWithRings(downloadTaskSN,
                                                          applyTaskSN,
                                                          copiedMappedVtoSettings,
                                                          cacheStrategy,
                                                          finalCb,
                                                          cancelable,
                                                          false,
                                                          null,
                                                          ringPositions);
                        }

                        if (!MoreCollections.isEmpty(shadeIdVtoSettings))
                        {
                            Log.d(logTag, "[downloadAndApplySkus] shadeIdVtoSettings = " + Iterables.toString(shadeIdVtoSettings));
                            downloadAndApplySkusWithRings(downloadTaskSN,
                                                          applyTaskSN,
                                                          shadeIdVtoSettings,
                                                          cacheStrategy,
                                                          finalCb,
                                                          cancelable,
                                                          true,
                                                          null,
                                                          ringPositions);
                        }
                    }
                };
                final Consumer<Throwable> onError = new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable e)
                    {
                        Log.e(logTag, "[downloadAndApplySkus] mapping SKUs failed. vtoSettings=" + Iterables.toString(copiedVtoSettingsClone), e);
                        PfCommons.post(() -> finalCb.onFailure(e));
                    }
                };
                disposable = mappingSource.subscribe(onSuccess, onError);
            }
        }
        else
        {
            // Outside mapping mode the resolved settings go to one download pipeline together with
            // the ring positions.
            final Single<List<VtoSetting>> single = ApplyEffectUtility.resolveProductGuids(copiedVtoSettingsClone, true);
            final Consumer<List<VtoSetting>> onSuccess = new Consumer<List<VtoSetting>>()
            {
                @Override
                public void accept(List<VtoSetting> mappedVtoSettings)
                {
                    Log.d(logTag, "[downloadAndApplySkus] product GUIDs are found. mappedVtoSettings=" +
                                  Iterables.toString(mappedVtoSettings));
                    downloadAndApplySkusWithRings(downloadTaskSN,
                                                  applyTaskSN,
                                                  mappedVtoSettings,
                                                  cacheStrategy,
                                                  finalCb,
                                                  cancelable,
                                                  false,
                                                  null,
                                                  ringPositions);
                }
            };
            final Consumer<Throwable> onError = new Consumer<Throwable>()
            {
                @Override
                public void accept(Throwable e)
                {
                    Log.e(logTag, "[downloadAndApplySkus] find product GUIDs failed. copiedVtoSettings=" + Iterables.toString(copiedVtoSettingsClone), e);
                    PfCommons.post(() -> {
                        finalCb.onFailure(e);
                    });
                }
            };
            disposable = single.subscribe(onSuccess, onError);
        }
        // Only the resolution subscription is attached here; the download pipelines register
        // themselves in disposables.
        cancelable.addDisposables(Collections.singletonList(disposable));

        return cancelable;
    }

    // Downloads what the settings need, then renders on the apply thread. Settings are split by
    // whether their SKU-set GUID is valid: SKU sets are downloaded together in one call, other
    // settings one by one on the download thread. The settings collected along the way become the
    // parameters that are built, logged and rendered.
    private void downloadAndApplySkusInternal(final int downloadTaskSN,
                                              final int applyTaskSN,
                                              @NonNull final List<VtoSetting> vtoSettings,
                                              @NonNull final DownloadCacheStrategy cacheStrategy,
                                              @NonNull final ApplyCallback callback,
                                              @NonNull final DownloadTaskCancelable cancelable,
                                              final boolean asShadeId,
                                              @Nullable ProgressCallback progressCallback
    )
    {
        Log.d(logTag, "[downloadAndApplySkusInternal] Start download. vtoSettings=" + Iterables.toString(vtoSettings));

        // Filled as a side effect of the download steps below; the render step reads it only after
        // toList has waited for every group to finish.
        final List<VtoSetting> itemsToRender = new ArrayList<>();

        final Observable<VtoSetting> source = Observable.fromIterable(vtoSettings);
        // Splits the input into at most two groups keyed by SKU-set validity, e.g. [set S, plain
        // P1, plain P2] gives a true group [S] and a false group [P1, P2].
        final Disposable disposable = source.groupBy(new Function<VtoSetting, Boolean>()
        {
            @Override
            public Boolean apply(VtoSetting vtoSetting)
            {
                return SkuSetUnit.isValidSkuId(vtoSetting.skuSetGuid);
            }
        }).flatMapSingle(new Function<GroupedObservable<Boolean, VtoSetting>, SingleSource<List<Sku>>>()
        {
            @Override
            public SingleSource<List<Sku>> apply(GroupedObservable<Boolean, VtoSetting> groupedObservable) throws Exception
            {
                // Checked once per group before any download is queued, so a superseded request
                // starts no new work.
                checkDownloadTaskSn(downloadTaskSN);
                if (groupedObservable.getKey())
                {
                    // SKU-set settings are recorded unchanged and all their set GUIDs are
                    // downloaded in one call; getUninterruptibly holds the single download thread
                    // until it completes, so downloads run strictly one after another.
                    return groupedObservable.map(new Function<VtoSetting, String>()
                    {
                        @Override
                        public String apply(VtoSetting param) throws Exception
                        {
                            itemsToRender.add(param);
                            return param.skuSetGuid;
                        }
                    })
                        .toList()
                        .observeOn(downloadScheduler)
                        .map(new Function<List<String>, List<Sku>>()
                        {
                            @Override
                            public List<Sku> apply(@NonNull List<String> skuSetIds) throws Exception
                            {
                                checkDownloadTaskSn(downloadTaskSN);
                                return MoreFutures.getUninterruptibly(ApplyEffectUtility.downloadSkuSets(skuSetIds,
                                                                                                         cacheStrategy,
                                                                                                         imageSource,
                                                                                                         cancelable,
                                                                                                         NetworkTaskManager.TaskPriority.NORMAL,
                                                                                                         false).toFuture());
                            }
                        });
                }
                else
                {
                    // Carries the current setting from the download map to the next map. Both maps
                    // run within one item's emission on the single download thread, so the
                    // reference always holds the setting matching the Sku being processed.
                    final AtomicReference<VtoSetting> vtoSettingRef = new AtomicReference<>();

                    return groupedObservable
                        .observeOn(downloadScheduler)
                        .map(new Function<VtoSetting, Sku>()
                        {
                            @Override
                            public Sku apply(VtoSetting vtoSetting) throws Exception
                            {
                                vtoSettingRef.set(vtoSetting);
                                checkDownloadTaskSn(downloadTaskSN);
                                // Each plain setting is downloaded by its productGuid and the
                                // download thread waits for it before taking the next one.
                                return MoreFutures.getUninterruptibly(ApplyEffectUtility
                                                              .useSkuByCacheStrategy(vtoSetting.productGuid,
                                                                                     cacheStrategy,
                                                                                     imageSource,
                                                                                     cancelable,
                                                                                     NetworkTaskManager.TaskPriority.NORMAL,
                                                                                     asShadeId,
                                                                                     null)
                                                              .toFuture());
                            }
                        })
                        .map(new Function<Sku, Sku>()
                        {
                            @Override
                            public Sku apply(Sku sku) throws Exception
                            {
                                VtoSetting.Builder builder = VtoSetting.builder(vtoSettingRef.get());
                                // For shade IDs the rendered setting takes the downloaded Sku's
                                // GUID as product. If it had no SKU GUID, a shade ID is looked up
                                // by its old productGuid: a shade entry P1/S1 arrives as product
                                // S1, Sku G comes back, and the setting becomes product G with SKU
                                // set to the shade ID found for S1, if any.
                                if (asShadeId)
                                {
                                    builder.setProductGuid(sku.getSkuGuid());
                                    if (TextUtils.isEmpty(vtoSettingRef.get().skuGuid))
                                    {
                                        String shadeId = SkuShadeIdUtility.getShadeIdByItemGuid(vtoSettingRef.get().productGuid);
                                        if (!TextUtils.isEmpty(shadeId))
                                        {
                                            builder.setSkuGuid(shadeId);
                                        }
                                    }
                                }
                                itemsToRender.add(builder.build());

                                return sku;
                            }
                        })
                        .toList();
                }
            }
        })
            .toList()
            .observeOn(applyScheduler)
            .map(new Function<List<List<Sku>>, Optional<Bitmap>>()
            {
                @Override
                public Optional<Bitmap> apply(List<List<Sku>> param)
                {
                    // A newer apply or clear request makes this render quit with
                    // SkipCallbackException even though the downloads finished.
                    checkApplyTaskSn(applyTaskSN);

                    // The parameters come from itemsToRender; the downloaded Sku lists only signal
                    // that every download finished.
                    final List<HandParameter> newEffects = buildHandParameters(itemsToRender);

                    // Unlike the CACHE_ONLY path, no ring or bracelet merging happens here, so
                    // each parameter sends its own analytics event.
                    for(HandParameter p:newEffects)
                    {
                        applyHandParameter(p);
                    }

                    return applyHandParameters(newEffects);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Consumer<Optional<Bitmap>>()
                {
                    @Override
                    public void accept(Optional<Bitmap> bitmapOptional) throws Exception
                    {
                        Log.d(logTag, "[applySkus] complete");
                        callback.onSuccess(bitmapOptional.orNull());
                    }
                },
                new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable e)
                    {
                        // Superseded tasks end quietly; other errors, including failed downloads,
                        // reach onFailure on the main thread.
                        if (e instanceof SkipCallbackException)
                        {
                            Log.d(logTag, "[applySkus] task canceled", e);
                        }
                        else
                        {
                            Log.e(logTag, "[applySkus] failed", e);
                            callback.onFailure(e);
                        }
                    }
                }
            );
        // Registered in the owner's composite, separate from the Cancelable that only governs the
        // downloads themselves.
        disposables.add(disposable);
    }

    // Same pipeline as downloadAndApplySkusInternal; the only difference is that parameters are
    // built with buildHandParametersWithRings using ringPositions.
    private void downloadAndApplySkusWithRings(final int downloadTaskSN,
                                              final int applyTaskSN,
                                              @NonNull final List<VtoSetting> vtoSettings,
                                              @NonNull final DownloadCacheStrategy cacheStrategy,
                                              @NonNull final ApplyCallback callback,
                                              @NonNull final DownloadTaskCancelable cancelable,
                                              final boolean asShadeId,
                                              @Nullable ProgressCallback progressCallback,
                                              final List<RingPosition> ringPositions
    )
    {
        Log.d(logTag, "[downloadAndApplySkusInternal] Start download. vtoSettings=" + Iterables.toString(vtoSettings));

        final List<VtoSetting> itemsToRender = new ArrayList<>();

        final Observable<VtoSetting> source = Observable.fromIterable(vtoSettings);
        final Disposable disposable = source.groupBy(new Function<VtoSetting, Boolean>()
        {
            @Override
            public Boolean apply(VtoSetting vtoSetting)
            {
                return SkuSetUnit.isValidSkuId(vtoSetting.skuSetGuid);
            }
        }).flatMapSingle(new Function<GroupedObservable<Boolean, VtoSetting>, SingleSource<List<Sku>>>()
        {
            @Override
            public SingleSource<List<Sku>> apply(GroupedObservable<Boolean, VtoSetting> groupedObservable) throws Exception
            {
                checkDownloadTaskSn(downloadTaskSN);
                if (groupedObservable.getKey())
                {
                    return groupedObservable.map(new Function<VtoSetting, String>()
                    {
                        @Override
                        public String apply(VtoSetting param) throws Exception
                        {
                            itemsToRender.add(param);
                            return param.skuSetGuid;
                        }
                    })
                        .toList()
                        .observeOn(downloadScheduler)
                        .map(new Function<List<String>, List<Sku>>()
                        {
                            @Override
                            public List<Sku> apply(@NonNull List<String> skuSetIds) throws Exception
                            {
                                checkDownloadTaskSn(downloadTaskSN);
                                return MoreFutures.getUninterruptibly(ApplyEffectUtility.downloadSkuSets(skuSetIds,
                                                                                                         cacheStrategy,
                                                                                                         imageSource,
                                                                                                         cancelable,
                                                                                                         NetworkTaskManager.TaskPriority.NORMAL,
                                                                                                         false).toFuture());
                            }
                        });
                }
                else
                {
                    final AtomicReference<VtoSetting> vtoSettingRef = new AtomicReference<>();

                    return groupedObservable
                        .observeOn(downloadScheduler)
                        .map(new Function<VtoSetting, Sku>()
                        {
                            @Override
                            public Sku apply(VtoSetting vtoSetting) throws Exception
                            {
                                vtoSettingRef.set(vtoSetting);
                                checkDownloadTaskSn(downloadTaskSN);
                                return MoreFutures.getUninterruptibly(ApplyEffectUtility
                                                              .useSkuByCacheStrategy(vtoSetting.productGuid,
                                                                                     cacheStrategy,
                                                                                     imageSource,
                                                                                     cancelable,
                                                                                     NetworkTaskManager.TaskPriority.NORMAL,
                                                                                     asShadeId,
                                                                                     null)
                                                              .toFuture());
                            }
                        })
                        .map(new Function<Sku, Sku>()
                        {
                            @Override
                            public Sku apply(Sku sku) throws Exception
                            {
                                VtoSetting.Builder builder = VtoSetting.builder(vtoSettingRef.get());
                                if (asShadeId)
                                {
                                    builder.setProductGuid(sku.getSkuGuid());
                                    if (TextUtils.isEmpty(vtoSettingRef.get().skuGuid))
                                    {
                                        String shadeId = SkuShadeIdUtility.getShadeIdByItemGuid(vtoSettingRef.get().productGuid);
                                        if (!TextUtils.isEmpty(shadeId))
                                        {
                                            builder.setSkuGuid(shadeId);
                                        }
                                    }
                                }
                                itemsToRender.add(builder.build());

                                return sku;
                            }
                        })
                        .toList();
                }
            }
        })
            .toList()
            .observeOn(applyScheduler)
            .map(new Function<List<List<Sku>>, Optional<Bitmap>>()
            {
                @Override
                public Optional<Bitmap> apply(List<List<Sku>> param)
                {
                    checkApplyTaskSn(applyTaskSN);

                    // ringPositions reach the subclass here, after every download finished and the
                    // apply counter still matches.
                    final List<HandParameter> newEffects = buildHandParametersWithRings(itemsToRender, ringPositions);

                    for(HandParameter p:newEffects)
                    {
                        applyHandParameter(p);
                    }

                    return applyHandParameters(newEffects);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Consumer<Optional<Bitmap>>()
                {
                    @Override
                    public void accept(Optional<Bitmap> bitmapOptional) throws Exception
                    {
                        Log.d(logTag, "[applySkus] complete");
                        callback.onSuccess(bitmapOptional.orNull());
                    }
                },
                new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable e)
                    {
                        if (e instanceof SkipCallbackException)
                        {
                            Log.d(logTag, "[applySkus] task canceled", e);
                        }
                        else
                        {
                            Log.e(logTag, "[applySkus] failed", e);
                            callback.onFailure(e);
                        }
                    }
                }
            );
        disposables.add(disposable);
    }

    // Applies EffectIds without downloading. No Cancelable is returned and neither downloadTaskSn
    // nor currentCancelable is touched; raising applyTaskSn still makes every older pending render
    // quit. EffectIds with a valid SKU-set GUID are resolved and built, others are taken as ready
    // parameters.
    final void applyEffectIds(@NonNull List<EffectId> effectIds, @NonNull ApplyCallback callback)
    {
        Threads.assertMainThread();
        prepareApply();

        Objects.requireNonNull(effectIds, "effectIds can't be null");
        callback = Proxies.dispatchUncaughtException(ApplyCallback.class, callback);

        // Snapshot handed to the task; changes to the caller's list afterwards don't reach it.
        final List<EffectId> copiedEffectIds = ImmutableList.copyOf(effectIds);

        try
        {
            verifyReady();
        }
        catch (Throwable e)
        {
            final ApplyCallback finalCb = callback;
            PfCommons.post(() -> {
                Log.e(logTag, "[applyEffectIds] failed", e);
                finalCb.onFailure(e);
            });
            return;
        }

        final int applyTaskSN = applyTaskSn.incrementAndGet();

        final ApplyCallback finalCb = callback;
        final Disposable disposable = Single.fromCallable(() -> {

            checkApplyTaskSn(applyTaskSN);

            final List<HandParameter> newEffects = new ArrayList<>();
            final List<VtoSetting> skuSetSettings = new LinkedList<>();

            // An EffectId with a valid SKU-set GUID is turned into a setting for resolution;
            // otherwise it is used only if it carries a HandParameter for this instance's effect.
            // Any other EffectId is dropped silently, e.g. a watch ID given to a ring applier.
            for (EffectId ref : copiedEffectIds)
            {
                if (SkuSetUnit.isValidSkuId(ref.skuSetGuid))
                    skuSetSettings.add(VtoSetting.builder()
                                           .setSkuSetGuid(ref.skuSetGuid)
                                           .build());
                else if (ref.parameter instanceof HandParameter && ref.effect == effect)
                    newEffects.add((HandParameter) ref.parameter);
            }

            // SKU-set entries are resolved synchronously on this thread and their parameters are
            // appended after the directly supplied ones.
            if (!MoreCollections.isEmpty(skuSetSettings))
                newEffects.addAll(buildHandParameters(mapVtoSettings(skuSetSettings, false).first));

            // When nothing usable remains the task fails with IllegalArgumentException, which is
            // not a SkipCallbackException and so reaches onFailure.
            if (newEffects.isEmpty())
            {
                throw new IllegalArgumentException("No valid " + effect + " effect id");
            }

            for(HandParameter p:newEffects)
            {
                applyHandParameter(p);
            }

            return applyHandParameters(newEffects);

        }).subscribeOn(applyScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(bitmap -> {
                           Log.d(logTag, "[applyEffectIds] complete");
                           finalCb.onSuccess(bitmap.orNull());
                       },
                       e -> {
                           if (e instanceof SkipCallbackException)
                           {
                               Log.d(logTag, "[applyEffectIds] task canceled", e);
                           }
                           else
                           {
                               Log.e(logTag, "[applyEffectIds] failed", e);
                               finalCb.onFailure(e);
                           }
                       });
        disposables.add(disposable);
    }

    // Called first by every public entry point on the main thread, before argument checks and
    // verifyReady.
    abstract void prepareApply();

    // Throwing from here makes the calling entry point post onFailure and return without starting
    // any task.
    abstract void verifyReady();

    // Runs on applyScheduler; any exception it throws ends the task and reaches onFailure.
    abstract List<HandParameter> buildHandParameters(List<VtoSetting> vtoSettings) throws IllegalStateException;

    abstract List<HandParameter> buildHandParametersWithRings(List<VtoSetting> vtoSettings, List<RingPosition> ringPositions) throws IllegalStateException;

    // Sends one analytics event for the parameter and renders nothing. Its effect's beauty mode is
    // reported with a flag that is true when the parameter came from a SKU set (non-empty
    // skuSetId) and false otherwise.
    private void applyHandParameter(HandParameter handParameter)
    {
        Objects.requireNonNull(handParameter, "handParameter can't be null");

        final ClflurryEvent applyEffectLog = new ClflurryEvent(effect.eventFeature, eventParams);
        ClflurryEvent.fillHandParameter(handParameter, applyEffectLog);

        if (!TextUtils.isEmpty(handParameter.skuSetId))
        {
            applyEffectLog.setSkuSetGuid(handParameter.skuSetId);
            applyEffectLog.setEffectInfo(
                Collections.singletonList(handParameter.effect.beautyMode),
                null,
                Collections.singletonList(true));
        }
        else
        {
            applyEffectLog.setEffectInfo(
                Collections.singletonList(handParameter.effect.beautyMode),
                null,
                Collections.singletonList(false));
        }
        applyEffectLog.send();
    }

    // Renders the new combination and records it. Rings and wearables are replaced per category: a
    // category the request leaves empty keeps the previously rendered items. Parameters of any
    // other effect are dropped from both old and new lists.
    public final Optional<Bitmap> applyHandParameters(List<HandParameter> addedEffects)
    {
        // This is a view of effects, not a copy; the split below copies its items out before
        // effects is cleared, so the previous items survive the clear.
        final List<HandParameter> prevEffects = Collections.unmodifiableList(effects);

        final List<HandParameter> prevRingItems = new ArrayList<>();
        final List<HandParameter> prevWearableItems = new ArrayList<>();
        splitRingAndWearable(prevEffects, prevRingItems, prevWearableItems);

        final List<HandParameter> addedRingEffects = new ArrayList<>();
        final List<HandParameter> addedWearableEffects = new ArrayList<>();
        splitRingAndWearable(addedEffects, addedRingEffects, addedWearableEffects);

        final List<HandParameter> newEffects = new ArrayList<>();
        // Example: previous [ring R1, watch W1] with added [bracelet B1] gives [R1, B1], since no
        // ring was added and the added wearable replaces W1.
        newEffects.addAll(MoreCollections.isEmpty(addedRingEffects) ? prevRingItems : addedRingEffects);
        newEffects.addAll(MoreCollections.isEmpty(addedWearableEffects) ? prevWearableItems : addedWearableEffects);

        // Blocks the apply thread until the subclass finishes rendering; effects is replaced only
        // after this returns, so if the call throws, effects keeps the previous list.
        final Bitmap bitmap = MoreFutures.getUninterruptibly(renderBitmap(newEffects));

        effects.clear();
        effects.addAll(newEffects);

        return Optional.fromNullable(bitmap);
    }

    // Sorts parameters into output lists: RING goes to outRing, BRACELET and WATCH to outWearable,
    // and any other effect to neither.
    private static void splitRingAndWearable(@NonNull List<HandParameter> suppliers,
                                             @NonNull List<HandParameter> outRing, 
                                             @NonNull List<HandParameter> outWearable)
    {
        for (HandParameter effect : suppliers)
        {
            if (effect.effect == PerfectEffect.RING)
            {
                outRing.add(effect);
            }
            else if (effect.effect == PerfectEffect.BRACELET || effect.effect == PerfectEffect.WATCH)
            {
                outWearable.add(effect);
            }
        }
    }

    // Renders the given parameters; applyHandParameters blocks on the returned future on the apply
    // thread.
    abstract ListenableFuture<Bitmap> renderBitmap(List<HandParameter> newEffects);

    // Renders with no effects applied; clearAllEffects blocks on the returned future on the apply
    // thread.
    abstract ListenableFuture<Bitmap> renderBaseBitmap();

    // Throws SkipCallbackException when a newer apply or clear request has raised the counter
    // since this task captured its value; the subscribers treat that exception as a cancellation
    // and call no callback.
    private void checkApplyTaskSn(int applyTaskSN)
    {
        final int currentApplyTaskSN = applyTaskSn.get();
        if (currentApplyTaskSN != applyTaskSN)
        {
            throw new SkipCallbackException("currentApplyTaskSN(" + currentApplyTaskSN + ") != expectedApplyTaskSN(" + applyTaskSN + ")");
        }
    }

    // Same check for download steps: after a newer download-path request, older steps throw
    // SkipCallbackException instead of queueing more downloads.
    private void checkDownloadTaskSn(int downloadTaskSn)
    {
        final int currentDownloadTaskSN = this.downloadTaskSn.get();
        if (currentDownloadTaskSN != downloadTaskSn)
        {
            throw new SkipCallbackException("currentDownloadTaskSN(" + currentDownloadTaskSN + ") != expectedDownloadTaskSN(" + downloadTaskSn + ")");
        }
    }

    // Renders the base bitmap and forgets all applied parameters. Raising applyTaskSn makes any
    // pending render of an older request quit without calling back.
    final void clearAllEffects(@NonNull ApplyCallback callback)
    {
        Threads.assertMainThread();
        prepareApply();

        callback = Proxies.dispatchUncaughtException(ApplyCallback.class, callback);

        try
        {
            verifyReady();
        }
        catch (Throwable e)
        {
            final ApplyCallback finalCb = callback;
            PfCommons.post(() -> {
                Log.e(logTag, "[clearAllEffects] failed", e);
                finalCb.onFailure(e);
            });
            return;
        }

        final int applyTaskSN = applyTaskSn.incrementAndGet();

        final ApplyCallback finalCb = callback;
        final Disposable disposable = Single.fromCallable(() -> {
            checkApplyTaskSn(applyTaskSN);
            // effects is cleared only after the base render returns, so a render that throws
            // leaves the previous parameters recorded.
            final Bitmap bitmap = MoreFutures.getUninterruptibly(renderBaseBitmap());

            effects.clear();
            return Optional.fromNullable(bitmap);

        }).subscribeOn(applyScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(bitmap -> {
                           Log.d(logTag, "[clearAllEffects] complete");
                           finalCb.onSuccess(bitmap.orNull());
                       },
                       e -> {
                           if (e instanceof SkipCallbackException)
                           {
                               Log.d(logTag, "[clearAllEffects] task canceled", e);
                           }
                           else
                           {
                               Log.e(logTag, "[clearAllEffects] failed", e);
                               finalCb.onFailure(e);
                           }
                       });
        disposables.add(disposable);
    }

    // Sends a capture analytics event for the parameters currently rendered. It runs on
    // applyScheduler so it sees effects after any render already queued there; its subscription is
    // not added to disposables and errors are only logged.
    final void logCapturedEffects()
    {
        Completable.fromAction(() -> {
            List<HandParameter> mergedEffects = new ArrayList<>();
            List<HandParameter> ringEffects = new ArrayList<>();
            List<HandParameter> braceletEffects = new ArrayList<>();

            // Rings and bracelets are each merged into one item as in the apply paths; watches and
            // any other effect pass through unmerged.
            for(HandParameter e: this.effects)
            {
                if(e.effect == PerfectEffect.RING)
                {
                    ringEffects.add(e);
                }
                else if(e.effect == PerfectEffect.BRACELET)
                {
                    braceletEffects.add(e);
                }
                else
                {
                    mergedEffects.add(e);
                }
            }
            if(!ringEffects.isEmpty())
            {
                HandParameter ringItem = mergeHandParameters(ringEffects, PerfectEffect.RING);
                if(ringItem != null)
                {
                    mergedEffects.add(ringItem);
                }
            }
            if(!braceletEffects.isEmpty())
            {
                HandParameter braceletItem = mergeHandParameters(braceletEffects, PerfectEffect.BRACELET);
                if(braceletItem != null)
                {
                    mergedEffects.add(braceletItem);
                }
            }

            final CaptureLogEvent loggingObj = new CaptureLogEvent(null);
            CaptureLogEvent.fillHandParameters(mergedEffects, loggingObj);
            loggingObj.build().send();

        }).subscribeOn(applyScheduler).subscribe(() -> { }, e -> Log.e(logTag, "[logCaptureEvent] failed", e));
    }

    // Reports the EffectIds of the rendered parameters on the main thread. The task is queued on
    // applyScheduler, so it reads effects after any apply or clear already queued there.
    final void getEffectIds(@NonNull EffectIdCallback callback)
    {
        Threads.assertMainThread();
        prepareApply();

        Objects.requireNonNull(callback, "callback can't be null");
        callback = Proxies.dispatchUncaughtException(EffectIdCallback.class, callback);

        try
        {
            verifyReady();
        }
        catch (Throwable e)
        {
            final EffectIdCallback finalCb = callback;
            PfCommons.post(() -> {
                Log.e(logTag, "[getEffectIds] failed", e);
                finalCb.onFailure(e);
            });
            return;
        }

        // Read on the main thread at call time, so a change of the flag while the task waits
        // doesn't affect this query.
        final boolean mappingMode = PerfectLib.configuration.isMappingMode;

        final EffectIdCallback finalCb = callback;
        final Disposable disposable = Single.fromCallable(() -> {

            return toEffectIds(mappingMode, effects);

        }).subscribeOn(applyScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                list -> {
                    Log.d(logTag, "[getEffectIds] complete");
                    finalCb.onSuccess(list);
                },
                e -> {
                    if (e instanceof SkipCallbackException)
                    {
                        Log.d(logTag, "[getEffectIds] task canceled", e);
                    }
                    else
                    {
                        Log.e(logTag, "[getEffectIds] failed", e);
                        finalCb.onFailure(e);
                    }
                });
        disposables.add(disposable);
    }

    // Reports ProductIds for the rendered parameters, built from the same EffectIds as
    // getEffectIds and then filtered.
    final void getProductIds(@NonNull ProductIdCallback callback)
    {
        Threads.assertMainThread();
        prepareApply();

        Objects.requireNonNull(callback, "callback can't be null");
        callback = Proxies.dispatchUncaughtException(ProductIdCallback.class, callback);

        try
        {
            verifyReady();
        }
        catch (Throwable e)
        {
            final ProductIdCallback finalCb = callback;
            PfCommons.post(() -> {
                Log.e(logTag, "[getProductIds] failed", e);
                finalCb.onFailure(e);
            });
            return;
        }

        final boolean mappingMode = PerfectLib.configuration.isMappingMode;

        final ProductIdCallback finalCb = callback;
        final Disposable disposable = Single.fromCallable(() -> {

            final List<EffectId> effectIds = toEffectIds(mappingMode, effects);

            final ImmutableList.Builder<ProductId> ids = ImmutableList.builder();
            for (EffectId eid : effectIds)
            {
                // EffectIds with productGuid "N/A" are skipped, and so is any whose SKU GUID isn't
                // in the product mask set SkuHandler returns for its product.
                if ("N/A".equals(eid.productGuid)) continue;
                if (!SkuHandler.getProductMaskSet(eid.productGuid).contains(eid.skuGuid))
                {
                    Log.d(logTag, "[getProductIds] Filter out SKU by product mask. " +
                                  "productGuid=" + eid.productGuid + ", skuGuid=" + eid.skuGuid);
                    continue;
                }

                ids.add(new ProductId(eid));
            }
            return ids.build();
        }).subscribeOn(applyScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                list -> {
                    Log.d(logTag, "[getProductIds] complete");
                    finalCb.onSuccess(list);
                },
                e -> {
                    if (e instanceof SkipCallbackException)
                    {
                        Log.d(logTag, "[getProductIds] task canceled", e);
                    }
                    else
                    {
                        Log.e(logTag, "[getProductIds] failed", e);
                        finalCb.onFailure(e);
                    }
                });
        disposables.add(disposable);
    }

    // Result of an apply or clear request. In this class onSuccess receives the rendered bitmap,
    // or null when rendering produced none, and onFailure receives every error except
    // SkipCallbackException.
    public interface ApplyCallback
    {
        void onSuccess(Bitmap target);

        void onFailure(Throwable throwable);
    }

    // Result of getEffectIds; onSuccess receives an immutable list built by toEffectIds.
    public interface EffectIdCallback
    {
        void onSuccess(List<EffectId> effectIds);

        void onFailure(Throwable throwable);
    }

    // Result of getProductIds; onSuccess receives the filtered, immutable list of ProductIds.
    public interface ProductIdCallback
    {
        void onSuccess(List<ProductId> productIds);

        void onFailure(Throwable throwable);
    }
}
