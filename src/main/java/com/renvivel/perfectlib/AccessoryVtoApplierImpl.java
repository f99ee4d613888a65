/*
 * Applies a necklace accessory try-on, either from product settings or from effect ids returned
 * earlier, clears it, and reports the current one back as effect ids or product ids. apply,
 * applyEffectIds, clearAllEffects and the two id getters assert the main thread and wrap the
 * caller's callback. They run their work on one of two single-threaded schedulers, deliver results
 * on the Android main thread, and add each subscription to a shared CompositeDisposable. Two
 * atomic serial numbers let a newer request make older in-flight work throw SkipCallbackException,
 * which is logged but never passed to a callback. The last successfully loaded AccessoryParameter
 * is kept in a field that the id queries and capture logging read.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.clflurry.CaptureLogEvent;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.mcsdk.SkuShadeIdMappingDatabase;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.utility.AccessoryParameter;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.model.YMKFeatures;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply ensureInitialized, createBitmapFuture and createDefaultBitmapFuture, and may
 * override verifyState to reject calls before any work is queued.
 */
abstract class AccessoryVtoApplierImpl extends AccessoryVtoApplier {
    private final String tag;
    /**
     * Fixed to NECKLACE by the constructor; applyEffectIds accepts only effect ids whose effect
     * equals this value.
     */
    private final PerfectEffect effect;
    private final ClflurryEvent.ClflurryEventParams eventTracker;
    /**
     * Single-threaded, so the download-and-resolve callables of successive apply calls run one at
     * a time in the order they were submitted.
     */
    private final Scheduler downloadScheduler;
    /**
     * Single-threaded, so bitmap loads, clears, id queries and capture logging are serialized;
     * every read and write of currentAccessoryParameter happens on this one thread.
     */
    private final Scheduler applyScheduler;
    private final CompositeDisposable disposables;
    /**
     * Bumped only by apply calls that may download (any strategy other than CACHE_ONLY);
     * checkDownloadTaskSn compares against it between downloads.
     */
    private final AtomicInteger downloadTaskSn = new AtomicInteger();
    /**
     * Starts as a no-op and is replaced on each downloading apply after the previous handle is
     * cancelled, so starting a new download batch cancels the earlier one.
     */
    private Cancelable downloadTaskCancelable = DownloadTaskCancelable.NOP;
    /**
     * Bumped by apply in both branches, by applyEffectIds and by clearAllEffects; the id getters
     * and logCaptureEvent leave it alone and are never superseded.
     */
    private final AtomicInteger applyTaskSn = new AtomicInteger();
    /**
     * Read once when the instance is created and passed to every SKU download made by apply.
     */
    private final Configuration.ImageSource imageSource = PerfectLib.configuration.imageSource;

    /**
     * Set by loadBitmap after a bitmap wait returns and set to null by clearAllEffects; stays null
     * until the first successful apply.
     */
    private AccessoryParameter currentAccessoryParameter;

    /**
     * Each instance creates its own two executor threads, named after the tag so they can be told
     * apart in thread dumps.
     */
    AccessoryVtoApplierImpl(String tag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams eventTracker) {
        this.tag = tag;
        this.disposables = disposables;
        effect = PerfectEffect.NECKLACE;
        this.eventTracker = eventTracker;
        downloadScheduler = Schedulers.from(Executors.newSingleThreadExecutor(NamedThreadFactory.withName(tag + "#downloadTaskExecutor")));
        applyScheduler = Schedulers.from(Executors.newSingleThreadExecutor(NamedThreadFactory.withName(tag + "#applyTaskExecutor")));
    }

    public interface ProductIdCallback {
        void onSuccess(final List<ProductId> ids);

        void onFailure(Throwable e);
    }

    public interface EffectIdCallback {
        void onSuccess(final List<EffectId> ids);

        void onFailure(Throwable e);
    }

    /**
     * Called by each main-thread entry point before its argument checks.
     */
    abstract void ensureInitialized();

    /**
     * Returns a handle that cancels this request's downloads; under CACHE_ONLY nothing is
     * downloaded and a no-op handle is returned. The callback receives the bitmap, or null, on the
     * main thread; a request superseded by a later one gets no callback at all.
     */
    @Override
    public Cancelable apply(List<VtoSetting> vtoSettings, ApplyCallback callback) {
        Threads.assertMainThread();
        ensureInitialized();
        Objects.requireNonNull(vtoSettings, "vtoSettings can't be null");
        // Every callback invocation below goes through this proxy rather than the raw callback.
        final ApplyCallback safeCallback = Proxies.dispatchUncaughtException(ApplyCallback.class, callback);
        // Snapshot taken on the main thread, so the caller may change its list after this returns
        // without affecting the background work.
        final ImmutableList<VtoSetting> copiedVtoSettings = ImmutableList.copyOf(vtoSettings);
        try {
            // A failure here is posted to onFailure, and the method returns before any counter is
            // bumped, so work already in flight is not superseded.
            verifyState();
        } catch (final Throwable e) {
            PfCommons.post(() -> {
                Log.e(tag, "[apply] failed", e);
                safeCallback.onFailure(e);
            });
            return DownloadTaskCancelable.NOP;
        }
        // Read once on the main thread; every download of this request uses this same strategy.
        final DownloadCacheStrategy cacheStrategy = PerfectLib.downloadCacheStrategy;
        Log.d(tag, "[apply] copiedVtoSettings=" + copiedVtoSettings + ", cacheStrategy=" + cacheStrategy);
        Cancelable cancelable;
        if (cacheStrategy != DownloadCacheStrategy.CACHE_ONLY) {
            // Both counters are bumped before anything is queued. For example, if a first call
            // holds 1/1 and a second call takes 2/2, the first call's loop sees 2 != 1 at its next
            // check and throws SkipCallbackException.
            final int expectedDownloadTaskSN = downloadTaskSn.incrementAndGet();
            final int expectedApplyTaskSN = applyTaskSn.incrementAndGet();
            downloadTaskCancelable.cancel();
            downloadTaskCancelable = new DownloadTaskCancelable("downloadAndApplySkus");
            cancelable = downloadTaskCancelable;
            final DownloadTaskCancelable cancelableRef = (DownloadTaskCancelable) cancelable;
            SkuHandler.cancelOnReleased(cancelable);
            final Disposable disposable = Single
                    .fromCallable(() -> {
                        // Download tasks issued in this callable will only execute one by one because the underlying 'downloadScheduler' is single-threaded.
                        checkDownloadTaskSn(expectedDownloadTaskSN);
                        // Resolves with online mapping enabled and blocks this download thread
                        // until resolution finishes.
                        final Pair<List<VtoSetting>, List<VtoSetting>> vtoSettingsPair = resolveVtoSettings(copiedVtoSettings, true);
                        final List<VtoSetting> resolvedVtoSettings = vtoSettingsPair.first;
                        final List<VtoSetting> unresolvedVtoSettings  = vtoSettingsPair.second;
                        // In mapping mode each unresolved entry is the same object that also
                        // appears in the resolved list, so removeAll leaves only settings that
                        // were mapped; outside mapping mode the unresolved list is empty and all
                        // resolved settings stay.
                        List<VtoSetting> onMappingVtoSettings = new ArrayList<>(resolvedVtoSettings);
                        onMappingVtoSettings.removeAll(unresolvedVtoSettings);

                        List<VtoSetting> appliedVtoSettings = new ArrayList<>();
                        for (VtoSetting vtoSetting : onMappingVtoSettings) {
                            checkDownloadTaskSn(expectedDownloadTaskSN);
                            // Each download is awaited before the next one starts, and a setting
                            // is added to the applied list only after its wait returns.
                            MoreFutures.getUninterruptibly(
                                    ApplyEffectUtility.useSkuByCacheStrategy(vtoSetting.productGuid,
                                            cacheStrategy,
                                            imageSource,
                                            cancelableRef,
                                            NetworkTaskManager.TaskPriority.NORMAL,
                                            false, null)
                                            .toFuture());
                            appliedVtoSettings.add(vtoSetting);
                        }
                        for (VtoSetting vtoSetting : unresolvedVtoSettings) {
                            checkDownloadTaskSn(expectedDownloadTaskSN);
                            // For an unresolved setting in mapping mode, productGuid holds the
                            // caller's original skuGuid, so that guid is what gets downloaded here
                            // with the flag set to true.
                            MoreFutures.getUninterruptibly(
                                    ApplyEffectUtility.useSkuByCacheStrategy(vtoSetting.productGuid,
                                            cacheStrategy,
                                            imageSource,
                                            cancelableRef,
                                            NetworkTaskManager.TaskPriority.NORMAL,
                                            true, null)
                                            .toFuture());

                            // After the download, the shade mapping is looked up by that guid. A
                            // row found rewrites the product and SKU guids; if no row is found the
                            // setting is dropped without an error.
                            Optional<IdRow> unResolvedIdRow = SkuShadeIdMappingDatabase.getInstance().getByShadetId(vtoSetting.productGuid);
                            if(unResolvedIdRow.isPresent()){
                                String skuId = unResolvedIdRow.get().getSkuItemGuid();
                                String productid = unResolvedIdRow.get().getSkuGuid();
                                VtoSetting processedLipsVtoSetting = VtoSetting.builder(vtoSetting)
                                        .setProductGuid(productid).setSkuGuid(skuId).build();
                                appliedVtoSettings.add(processedLipsVtoSetting);
                            }
                        }

                        return appliedVtoSettings;
                    })
                    .subscribeOn(downloadScheduler)
                    .observeOn(applyScheduler)
                    .map(appliedVtoSettings -> {
                        checkApplyTaskSn(expectedApplyTaskSN);
                        // Throws IllegalStateException when no applied setting is a necklace with
                        // a local SKU item, and that exception reaches onFailure.
                        AccessoryParameter accessoryParameter = findNecklaceParameter(appliedVtoSettings);
                        logApplyEvent(accessoryParameter);
                        return loadBitmap(accessoryParameter);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        Log.d(tag, "[applySkus] complete");
                        // orNull hands the callback null when the subclass's bitmap future
                        // produced null.
                        safeCallback.onSuccess(bitmap.orNull());
                    }, e -> {
                        if (e instanceof SkipCallbackException) {
                            Log.d(tag, "[applySkus] task canceled", e);
                        } else {
                            Log.e(tag, "[applySkus] failed", e);
                            safeCallback.onFailure(e);
                        }
                    });
            // Adding the subscription to the shared composite lets its owner dispose pending work,
            // after which no callback is delivered.
            disposables.add(disposable);
        } else {
            // The download counter and handle are left untouched here, so an earlier download
            // batch keeps running; only its apply step fails the apply check.
            cancelable = DownloadTaskCancelable.NOP;
            final int expectedApplyTaskSN = applyTaskSn.incrementAndGet();
            final Disposable disposable = Single
                    .fromCallable(() -> {
                        checkApplyTaskSn(expectedApplyTaskSN);
                        // Online mapping is off. The unresolved list is ignored, so in mapping
                        // mode any placeholder settings stay in the list given to
                        // findNecklaceParameter.
                        Pair<List<VtoSetting>, List<VtoSetting>> vtoSettingsPair =
                                resolveVtoSettings(copiedVtoSettings, false);
                        List<VtoSetting> appliedVtoSettings = vtoSettingsPair.first;

                        AccessoryParameter accessoryParameter = findNecklaceParameter(appliedVtoSettings);
                        logApplyEvent(accessoryParameter);
                        return loadBitmap(accessoryParameter);
                    })
                    .subscribeOn(applyScheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        Log.d(tag, "[applySkus] complete");
                        safeCallback.onSuccess(bitmap.orNull());
                    }, e -> {
                        if (e instanceof SkipCallbackException) {
                            Log.d(tag, "[applySkus] task canceled", e);
                        } else {
                            Log.e(tag, "[applySkus] failed", e);
                            safeCallback.onFailure(e);
                        }
                    });
            disposables.add(disposable);
        }
        return cancelable;
    }

    /**
     * Blocks the calling thread and returns the resolved settings paired with the unresolved ones;
     * the second list is filled only in mapping mode. In mapping mode results may come back in a
     * different order than the input, because flatMapSingle merges them as they complete.
     */
    private static Pair<List<VtoSetting>, List<VtoSetting>> resolveVtoSettings(List<VtoSetting> vtoSettings,
                                                                               boolean enableOnlineProductMapping) {
        Single<List<VtoSetting>> vtoSettingsSingle;
        final List<VtoSetting> unresolvedVtoSettings = new ArrayList<>();
        if (PerfectLib.configuration.isMappingMode) {
            vtoSettingsSingle = Observable.fromIterable(vtoSettings)
                    .subscribeOn(Schedulers.io())
                    .flatMapSingle(setting -> ProductMappingUtility.getIdRowOrDefault(setting.productGuid, setting.skuGuid)
                            .map(idRow -> {
                                // Identity comparison against the sentinel row. The placeholder
                                // carries only the caller's skuGuid, placed in the productGuid
                                // slot.
                                if (IdRow.EMPTY == idRow) {
                                    // not found
                                    VtoSetting vtoSetting = VtoSetting.builder().setProductGuid(setting.skuGuid).build();
                                    unresolvedVtoSettings.add(vtoSetting);
                                    return vtoSetting;
                                }
                                return VtoSetting.builder(setting)
                                        .setProductGuid(idRow.getSkuGuid())
                                        .setSkuGuid(idRow.getSkuItemGuid())
                                        .build();
                            })
                    )
                    .toList();
        } else {
            vtoSettingsSingle = ApplyEffectUtility.resolveProductGuidsOn(vtoSettings, enableOnlineProductMapping, null);
        }
        // blockingGet rethrows any resolution error into the caller's callable, which ends that
        // request with an error.
        return vtoSettingsSingle.map(it -> Pair.create(it, unresolvedVtoSettings)).blockingGet();
    }

    /**
     * Returns a parameter for the first setting whose SKU feature type is NECKLACE and whose SKU
     * item exists in the local database. Later necklace settings are ignored, and the obb path is
     * taken from the first mask of the item's general pattern template.
     */
    private static AccessoryParameter findNecklaceParameter(List<VtoSetting> vtoSettings) throws IllegalStateException {
        for (VtoSetting vtoSetting : vtoSettings) {
            if (SkuTemplateUtils.getFeatureType(ApplyEffectUtility.getSkuForSetting(vtoSetting).getType()) != SkuBeautyMode.FeatureType.NECKLACE) continue;
            final Optional<SkuItem> skuItem = SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), vtoSetting.skuGuid);
            if (!skuItem.isPresent()) continue;

            final String templateGuid = skuItem.get().getExtraDataObject().patternGeneral.guid;
            final YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask)TemplateCodec.getMaskList(templateGuid).get(0);

            final AccessoryParameter.AccessoryParameterBuilder builder = AccessoryParameter
                .builder(PerfectEffect.NECKLACE, vtoSetting.productGuid, vtoSetting.skuGuid)
                .setObbPath(mask.getObbPath());
            final AccessoryParameter accessoryParameter = new AccessoryParameter(builder);
            return accessoryParameter;
        }
        throw new IllegalStateException("No valid accessory VtoSetting");
    }

    /**
     * Supplied by the subclass; loadBitmap waits on it on the applyScheduler thread.
     */
    abstract ListenableFuture<Bitmap> createBitmapFuture(AccessoryParameter accessoryParameter);

    // Skips the callback of a download task superseded by a newer request.
    private void checkDownloadTaskSn(final int expectedDownloadTaskSN) {
        final int currentDownloadTaskSN = downloadTaskSn.get();
        if (currentDownloadTaskSN != expectedDownloadTaskSN) {
            throw new SkipCallbackException("currentDownloadTaskSN(" + currentDownloadTaskSN + ") != expectedDownloadTaskSN(" + expectedDownloadTaskSN + ")");
        }
    }

    // Skips the callback of an apply task superseded by a newer request.
    private void checkApplyTaskSn(final int expectedApplyTaskSN) {
        final int currentApplyTaskSN = applyTaskSn.get();
        if (currentApplyTaskSN != expectedApplyTaskSN) {
            throw new SkipCallbackException("currentApplyTaskSN(" + currentApplyTaskSN + ") != expectedApplyTaskSN(" + expectedApplyTaskSN + ")");
        }
    }

    /**
     * Uses the first effect id that carries an AccessoryParameter for this instance's effect.
     * There is no download step, the download counter is left alone, and there is no handle to
     * cancel.
     */
    @Override
    public void applyEffectIds(List<EffectId> effectIds, ApplyCallback callback) {
        Threads.assertMainThread();
        ensureInitialized();
        Objects.requireNonNull(effectIds, "effectIds can't be null");
        final ApplyCallback safeCallback = Proxies.dispatchUncaughtException(ApplyCallback.class, callback);
        final ImmutableList<EffectId> copiedEffectIds = ImmutableList.copyOf(effectIds);
        try {
            verifyState();
        } catch (final Throwable e) {
            PfCommons.post(() -> {
                Log.e(tag, "[applyEffectIds] failed", e);
                safeCallback.onFailure(e);
            });
            return;
        }
        // Bumping here makes an earlier apply's pending map step, or an earlier applyEffectIds,
        // skip its callback.
        final int expectedApplyTaskSN = applyTaskSn.incrementAndGet();
        final Disposable disposable = Single
                .fromCallable(() -> {
                    checkApplyTaskSn(expectedApplyTaskSN);
                    AccessoryParameter accessoryParameter = null;
                    for (EffectId effectId: copiedEffectIds) {
                        if (effectId.parameter instanceof AccessoryParameter && effectId.effect == effect) {
                            accessoryParameter = (AccessoryParameter)effectId.parameter;
                            break;
                        }
                    }
                    // An empty list, or one without a matching accessory id, is reported to
                    // onFailure as IllegalArgumentException.
                    if (accessoryParameter == null) throw new IllegalArgumentException("No valid " + this.effect + " effect id");

                    logApplyEvent(accessoryParameter);
                    return loadBitmap(accessoryParameter);
                })
                .subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    Log.d(tag, "[applyEffectIds] complete");
                    safeCallback.onSuccess(bitmap.orNull());
                }, e -> {
                    if (e instanceof SkipCallbackException) {
                        Log.d(tag, "[applyEffectIds] task canceled", e);
                    } else {
                        Log.e(tag, "[applyEffectIds] failed", e);
                        safeCallback.onFailure(e);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Called before the bitmap loads, so the analytics event is sent even if that load later
     * fails.
     */
    private void logApplyEvent(AccessoryParameter accessoryParameter) {
        Objects.requireNonNull(accessoryParameter, "accessoryParameter can't be null");
        final ClflurryEvent clflurryEvent = new ClflurryEvent(YMKFeatures.EventFeature.Necklace, eventTracker);
        ClflurryEvent.putAccessoryParameter(accessoryParameter, clflurryEvent);
        clflurryEvent.send();
    }

    /**
     * Blocks the apply thread. The parameter is recorded only after the wait returns, so the id
     * getters reflect the last apply whose bitmap load completed.
     */
    private Optional<Bitmap> loadBitmap(AccessoryParameter accessoryParameter) {
        final Bitmap bitmap = MoreFutures.getUninterruptibly(createBitmapFuture(accessoryParameter));
        this.currentAccessoryParameter = accessoryParameter;
        return Optional.fromNullable(bitmap);
    }

    /**
     * The default accepts every call. An override that throws makes the public method report
     * onFailure and queue nothing.
     */
    void verifyState() {}

    @Override
    public void clearAllEffects(ApplyCallback callback) {
        Threads.assertMainThread();
        ensureInitialized();
        final ApplyCallback safeCallback = Proxies.dispatchUncaughtException(ApplyCallback.class, callback);
        try {
            verifyState();
        } catch (final Throwable e) {
            PfCommons.post(() -> {
                Log.e(tag, "[clearAllEffects] failed", e);
                safeCallback.onFailure(e);
            });
            return;
        }
        // Only the apply counter moves, so downloads from an earlier apply still run in the
        // background; only their apply step is skipped.
        applyTaskSn.incrementAndGet();
        final Disposable disposable = Single
            .fromCallable(() -> {
                // Cleared before the default bitmap loads, so the effect counts as removed even if
                // that load fails. The apply counter is bumped before this, so a download-and-apply
                // started earlier fails its apply check and does not set a parameter again.
                currentAccessoryParameter = null;
                return Optional.fromNullable(MoreFutures.getUninterruptibly(createDefaultBitmapFuture()));
            })
            .subscribeOn(applyScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((bitmap) -> {
                Log.d(tag, "[clearAllEffects] complete");
                safeCallback.onSuccess(bitmap.orNull());
            }, (e) -> {
                if (e instanceof SkipCallbackException) {
                    Log.d(tag, "[clearAllEffects] task canceled", e);
                } else {
                    Log.e(tag, "[clearAllEffects] failed", e);
                    safeCallback.onFailure(e);
                }
            });
        disposables.add(disposable);

    }

    /**
     * Supplied by the subclass; clearAllEffects returns its result as the cleared image.
     */
    abstract ListenableFuture<Bitmap> createDefaultBitmapFuture();

    /**
     * Not bound to the main thread and not added to the disposables. Queued on applyScheduler, it
     * sees the parameter left by apply and clear tasks queued before it, possibly null. Errors are
     * only logged.
     */
    public void logCaptureEvent() {
        Completable.fromAction(() -> {
            final AccessoryParameter accessoryParameter = currentAccessoryParameter;
            final CaptureLogEvent logEvent = new CaptureLogEvent(null);
            CaptureLogEvent.setAccessoryParameter(YMKFeatures.EventFeature.Necklace, accessoryParameter, logEvent);
            logEvent.createEvent().send();
        })
            .subscribeOn(applyScheduler)
            .subscribe(
                () -> {
                },
                (t) -> Log.e(tag, "[logCaptureEvent] failed", t));
    }

    /**
     * Does not bump the apply counter, so it is never superseded. Because it runs on
     * applyScheduler, it reports the state left by tasks queued before it.
     */
    @Override
    public void getEffectIds(final AccessoryVtoApplier.EffectIdCallback callback) {
        Threads.assertMainThread();
        ensureInitialized();
        Objects.requireNonNull(callback, "callback can't be null");
        final EffectIdCallback safeCallback = Proxies.dispatchUncaughtException(EffectIdCallback.class, callback);
        try {
            verifyState();
        } catch (final Throwable e) {
            PfCommons.post(() -> {
                Log.e(tag, "[getEffectIds] failed", e);
                safeCallback.onFailure(e);
            });
            return;
        }
        // Mapping mode is read on the main thread when the call is made, not when the task runs.
        final boolean needProductMapping = PerfectLib.configuration.isMappingMode;

        final Disposable disposable = Single
            .fromCallable(() -> buildEffectIds(needProductMapping, currentAccessoryParameter))
            .subscribeOn(applyScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ids -> {
                Log.d(tag, "[getEffectIds] complete");
                safeCallback.onSuccess(ids);
            }, e -> {
                if (e instanceof SkipCallbackException) {
                    Log.d(tag, "[getEffectIds] task canceled", e);
                } else {
                    Log.e(tag, "[getEffectIds] failed", e);
                    safeCallback.onFailure(e);
                }
            });
        disposables.add(disposable);
    }

    /**
     * Produces zero ids when nothing is applied and one otherwise. In mapping mode the list is
     * passed through ProductMappingUtility.resolveEffectIds before it is returned.
     */
    private List<EffectId> buildEffectIds(final boolean needProductMapping, AccessoryParameter accessoryParameter) {
        final ImmutableList.Builder<EffectId> builder = ImmutableList.builder();
        if (accessoryParameter != null) {
            builder.add(EffectId.builder(PerfectEffect.NECKLACE)
                    .setProductGuid(accessoryParameter.productId)
                    .setSkuGuid(accessoryParameter.skuGuid)
                    .setParameter(accessoryParameter)
                    .build()
            );
        }
        final ImmutableList<EffectId> effectIds = builder.build();
        return needProductMapping ? ProductMappingUtility.resolveEffectIds(effectIds) : effectIds;
    }

    /**
     * Builds the same effect ids as getEffectIds, then keeps each one whose product guid is not
     * "N/A" and whose SKU guid appears in that product's mask set.
     */
    @Override
    public void getProductIds(AccessoryVtoApplier.ProductIdCallback callback){
        Threads.assertMainThread();
        ensureInitialized();
        Objects.requireNonNull(callback, "callback can't be null");
        final ProductIdCallback safeCallback = Proxies.dispatchUncaughtException(ProductIdCallback.class, callback);
        try {
            verifyState();
        } catch (final Throwable e) {
            PfCommons.post(() -> {
                Log.e(tag, "[getProductIds] failed", e);
                safeCallback.onFailure(e);
            });
            return;
        }
        final boolean needProductMapping = PerfectLib.configuration.isMappingMode;
        final Disposable disposable = Single
                .fromCallable(() -> {
                    List<EffectId> effectIds = buildEffectIds(needProductMapping, this.currentAccessoryParameter);
                    ImmutableList.Builder<ProductId> productIdList = ImmutableList.builder();
                    for (EffectId item : effectIds) {
                        if (!"N/A".equals(item.productGuid)) {
                            if (SkuHandler.getProductMaskSet(item.productGuid).contains(item.skuGuid)) {
                                productIdList.add(new ProductId(item));
                            } else {
                                // A SKU missing from its product's mask set is left out of the
                                // result and only logged, not reported as a failure.
                                Log.d(tag, "[getProductIds] Filter out SKU by product mask. productGuid=" + item.productGuid + ", skuGuid=" + item.skuGuid);
                            }
                        }
                    }
                    return productIdList.build();
                })
                .subscribeOn(applyScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ids -> {
                    Log.d(tag, "[getProductIds] complete");
                    safeCallback.onSuccess(ids);
                }, e -> {
                    if (e instanceof SkipCallbackException) {
                        Log.d(tag, "[getProductIds] task canceled", e);
                    } else {
                        Log.e(tag, "[getProductIds] failed", e);
                        safeCallback.onFailure(e);
                    }
                });
        disposables.add(disposable);
    }
}
