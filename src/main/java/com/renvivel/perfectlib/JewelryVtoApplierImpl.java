/*
 * Applies jewelry try-on effects (rings, bracelets and watches) by handing most work to an
 * embedded hand applier, and adds its own path that applies a whole look. Unless the cache
 * strategy is CACHE_ONLY, a look is downloaded on a single-thread download scheduler, then turned
 * into hand parameters and rendered on a single-thread apply scheduler. Under CACHE_ONLY, the look
 * is read locally on the apply scheduler. Results always reach the callback on the Android main
 * thread. Two atomic sequence counters let a newer apply make older in-flight ones throw
 * SkipCallbackException, which is only logged. Subclasses supply preparation and rendering through
 * the hooks, which the anonymous hand applier forwards to.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.LookNotFoundException;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.clflurry.ClflurryEvent;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType.LookCategory;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.model.YMKFeatures;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

abstract class JewelryVtoApplierImpl extends JewelryVtoApplier {

    private final String tag;
    /**
     * Incremented only by the downloading path of apply. The download callable compares it first,
     * so a request that a later call has overtaken throws SkipCallbackException before it starts
     * downloading.
     */
    private final AtomicInteger downloadTaskSn = new AtomicInteger();
    /**
     * Cancelable of the latest download. Each downloading apply cancels and replaces it. This is a
     * plain field and relies on apply being confined to the main thread.
     */
    private Cancelable currentCancelable = DownloadTaskCancelable.NOP;
    /**
     * Incremented by both look paths of apply and checked by verifyApplyTaskSn on the apply
     * thread, so only the newest look apply renders and reports.
     */
    private final AtomicInteger applyTaskSn = new AtomicInteger();
    private final CompositeDisposable disposables;
    /**
     * Read once from the global configuration when the instance is created, so later configuration
     * changes do not reach this applier.
     */
    private final Configuration.ImageSource imageSource = PerfectLib.configuration.imageSource;
    private final ClflurryEvent.ClflurryEventParams analytics;
    private final Scheduler downloadScheduler;
    private final Scheduler applyScheduler;
    private final HandVtoApplierImpl handApplier;

    /**
     * Substitutes ApplyCallback.NOP for null, so the hand applier always receives a non-null
     * callback.
     */
    private static ApplyCallback nonNullCallback(final ApplyCallback callback) {
        return callback != null ? callback : ApplyCallback.NOP;
    }

    /**
     * Called at the start of apply(LookSetting) and by the hand applier's prepareApply hook.
     */
    abstract void prepareApply();

    abstract ListenableFuture<Bitmap> renderBaseBitmap();

    /**
     * Forwarded from the hand applier to render the given hand parameters.
     */
    abstract ListenableFuture<Bitmap> renderBitmap(List<HandParameter> effectSettings);

    /**
     * Empty by default. It runs before any look work and also serves as the hand applier's
     * verifyReady. An exception thrown from it aborts the look apply and is reported through
     * onFailure.
     */
    void onApplyStart() {
    }

    JewelryVtoApplierImpl(String tag, CompositeDisposable disposables, ClflurryEvent.ClflurryEventParams clsAnalyticsParams) {
        this.tag = tag;
        this.disposables = disposables;
        this.analytics = clsAnalyticsParams;
        // Single-thread executors keep downloads strictly in order, and applies likewise. Thread
        // names carry the tag so each applier's threads can be told apart.
        // Taking a picture calls release, so the executors are shut down only when the camera or
        // photo target is released and disposes its task disposables.
        downloadScheduler = HandVtoApplierImpl.singleThreadScheduler(tag + "#downloadTaskExecutor", disposables);
        applyScheduler = HandVtoApplierImpl.singleThreadScheduler(tag + "#applyTaskExecutor", disposables);
        // Anonymous hand applier that forwards its lifecycle and render hooks to this outer object
        // and adds jewelry-specific parameter building and effect-id mapping.
        handApplier = new HandVtoApplierImpl(tag, disposables, PerfectEffect.JEWELRY, clsAnalyticsParams) {

            @Override
            final void prepareApply() {
                JewelryVtoApplierImpl.this.prepareApply();
            }

            @Override
            final void verifyReady() {
                JewelryVtoApplierImpl.this.onApplyStart();
            }

            @Override
            final ListenableFuture<Bitmap> renderBaseBitmap() {
                return JewelryVtoApplierImpl.this.renderBaseBitmap();
            }

            @Override
            final ListenableFuture<Bitmap> renderBitmap(List<HandParameter> effectSettings) {
                return JewelryVtoApplierImpl.this.renderBitmap(effectSettings);
            }

            // Converts each setting on its own by the SKU's feature type, so the output keeps the
            // input order. For example, [ring, watch] yields the ring's parameters followed by the
            // watch's. Any other feature type adds nothing.
            @Override
            final List<HandParameter> buildHandParameters(List<VtoSetting> vtoSettings) throws IllegalStateException {
                final List<HandParameter> effectSettings = new ArrayList<>();
                for (final VtoSetting vtoSetting : vtoSettings) {
                    final Sku sku = ApplyEffectUtility.getSkuForSetting(vtoSetting);
                    if (SkuTemplateUtils.toFeatureType(sku.getType()) == SkuBeautyMode.FeatureType.RING) {
                        effectSettings.addAll(RingVtoApplierImpl.buildEffectsFromSettings(Collections.singletonList(vtoSetting)));
                    } else if (SkuTemplateUtils.toFeatureType(sku.getType()) == SkuBeautyMode.FeatureType.BRACELET) {
                        effectSettings.addAll(BraceletVtoApplierImpl.buildEffectSettings(Collections.singletonList(vtoSetting)));
                    } else if (SkuTemplateUtils.toFeatureType(sku.getType()) == SkuBeautyMode.FeatureType.WATCH) {
                        effectSettings.addAll(WatchVtoApplierImpl.buildWatchEffects(Collections.singletonList(vtoSetting)));
                    }
                }
                return effectSettings;
            }

            @Override
            final EffectId toEffectId(HandParameter effectSetting) {
                // A valid SKU-set id produces an effect id built from that set GUID alone.
                // Otherwise the id carries the product GUID, the SKU GUID and the parameter
                // itself.
                return (SkuSetUnit.isValidSkuId(effectSetting.skuSetId)
                        ? EffectId.builder(PerfectEffect.JEWELRY).setSkuSetGuid(effectSetting.skuSetId)
                        : EffectId.builder(PerfectEffect.JEWELRY).setProductGuid(effectSetting.productId).setSkuGuid(effectSetting.skuGuid).setParameter(effectSetting)
                ).build();
            }
            @Override
            final List<HandParameter> buildHandParametersWithRings(List<VtoSetting> settings, List<RingPosition> positions) throws IllegalStateException {
                // Always builds through the ring builder, whatever SKU types the settings hold.
                return RingVtoApplierImpl.buildEffectsWithPositions(settings, positions);
            }
        };
    }

    /**
     * Maps the look's effects to hand parameters. RING becomes a ring parameter, while BRACELET
     * and WATCH both become wrist parameters, and every other type is skipped. A look with ring,
     * lipstick and watch effects gives two parameters. A null pattern GUID throws
     * NullPointerException, which fails the apply.
     */
    private List<HandParameter> buildEffects(final YMKPrimitiveData.Look look) {
        final List<HandParameter> effectSettings = new ArrayList<>();
        for (final YMKPrimitiveData.Effect ymkEffect : TemplateCodec.getEffects(look)) {
            final HandParameter effectSetting;
            if (BeautyMode.RING == ymkEffect.getEffectType()) {
                effectSetting = TemplateCodec.toRingParameter(ymkEffect, Objects.requireNonNull(ymkEffect.getPatternGUID(), "pattern guid should not be null."), look.getId());
            } else if (BeautyMode.BRACELET == ymkEffect.getEffectType() || BeautyMode.WATCH == ymkEffect.getEffectType()) {
                effectSetting = TemplateCodec.toWristParameter(ymkEffect, Objects.requireNonNull(ymkEffect.getPatternGUID(), "pattern guid should not be null."), look.getId());
            } else {
                continue;
            }
            effectSettings.add(effectSetting);
        }
        return effectSettings;
    }

    @Override
    public Cancelable apply(final LookSetting lookSetting, DownloadAndApplyCallback callback) {
        Threads.assertMainThread();

        // Runs before the null check below, so it still happens when lookSetting is null and the
        // call then throws.
        prepareApply();

        Objects.requireNonNull(lookSetting, "lookSetting can't be null");

        // A null callback becomes NOP, so the later downloadProgress, onSuccess and onFailure
        // calls always have a target.
        final DownloadAndApplyCallback jewelryApplyCallback = Proxies.dispatchUncaughtException(
                DownloadAndApplyCallback.class,
                callback != null ? callback : DownloadAndApplyCallback.NOP);
        try {
            onApplyStart();
        } catch (Throwable t) {
            // The failure is posted, so onFailure arrives after apply has already returned NOP.
            PfCommons.post(() -> {
                Log.e(tag, "[apply] failed", t);
                jewelryApplyCallback.onFailure(t);
            });
            return DownloadTaskCancelable.NOP;
        }

        final DownloadCacheStrategy downloadCacheStrategy = PerfectLib.downloadCacheStrategy;
        Log.d(tag, "[apply] lookSetting=" + lookSetting + ", cacheStrategy=" + downloadCacheStrategy);

        if (downloadCacheStrategy != DownloadCacheStrategy.CACHE_ONLY) {
            final String lookGuid = lookSetting.getLookGuid();

            // Both counters move, so any earlier download, or a cache-only apply still queued on
            // the apply scheduler, is superseded.
            final int downloadTaskSN = this.downloadTaskSn.incrementAndGet();
            final int applyTaskSN = this.applyTaskSn.incrementAndGet();

            // The previous download is canceled before its cancelable is replaced.
            currentCancelable.cancel();
            final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadAndApplyLook");
            currentCancelable = cancelable;
            final LookHandler lookHandler = LookHandler.getInstance();
            // Without a LookHandler the new cancelable is canceled at once, so the download below
            // receives a token that is already canceled.
            if (lookHandler != null) {
                Log.d(tag, "[cancelOnReleased] add cancelable \"" + cancelable + "\" to taskDisposables");
                lookHandler.disposables.add(Disposables.fromRunnable(cancelable::cancel));
            } else {
                Log.d(tag, "[cancelOnReleased] cancelable \"" + cancelable + "\" cancel directly");
                cancelable.cancel();
            }
            final Disposable disposable = Single.fromCallable(() -> {
                // If calls 1 and 2 happen quickly, call 1's callable sees 2 instead of 1 and
                // throws SkipCallbackException. Only call 2 then reports.
                final int currentDownloadTaskSN = this.downloadTaskSn.get();
                if (currentDownloadTaskSN != downloadTaskSN) {
                    throw new SkipCallbackException("currentDownloadTaskSN(" + currentDownloadTaskSN + ") != expectedDownloadTaskSN(" + downloadTaskSN + ")");
                }

                final Future<YMKPrimitiveData.Look> future = ApplyEffectUtility.getDownloadAndApplyLookSingle(lookGuid, downloadCacheStrategy,
                        imageSource, jewelryApplyCallback::downloadProgress, cancelable).toFuture();
                // Blocks the download thread until the look future completes, and ignores
                // interrupts while waiting.
                final YMKPrimitiveData.Look look = MoreFutures.getUninterruptibly(future);

                // A look that is not in the jewelry category throws IllegalArgumentException,
                // which ends in onFailure.
                Preconditions.checkArgument(LookCategory.fromType(look.getType()) == LookCategory.JEWELRY, "This is not a jewelry look.");
                return look;
            }).subscribeOn(downloadScheduler).observeOn(applyScheduler).map(look -> {
                // Checked again on the apply thread because a newer apply can start while the
                // download is running.
                verifyApplyTaskSn(applyTaskSN);
                final List<HandParameter> effectSettings = buildEffects(look);
                final ClflurryEvent event = new ClflurryEvent(YMKFeatures.EventFeature.Jewelry, analytics);
                event.setLookGuid(lookGuid);
                ClflurryEvent.putEffects(effectSettings, event);
                event.send();
                // Returns an Optional. Its orNull below means onSuccess can receive a null bitmap.
                return captureBitmap(effectSettings);
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(ymkBitmap -> {
                Log.d(tag, "[downloadAndApplyLook] complete. lookGuid=" + lookGuid);
                jewelryApplyCallback.onSuccess(ymkBitmap.orNull());
            }, throwable -> {
                // Superseded tasks are logged at debug level and never reach the callback.
                if (throwable instanceof SkipCallbackException) {
                    Log.d(tag, "[downloadAndApplyLook] task canceled. lookGuid=" + lookGuid, throwable);
                } else {
                    Log.e(tag, "[downloadAndApplyLook] failed. lookGuid=" + lookGuid, throwable);
                    jewelryApplyCallback.onFailure(throwable);
                }
            });
            // Added to the shared disposables so that disposing them also tears down this chain.
            disposables.add(disposable);
            // Canceling this stops the download. Supersession by later calls still works through
            // the counters.
            return cancelable;
        } else {
            final String lookGuid = lookSetting.getLookGuid();

            // Only the apply counter moves. A pending download therefore passes its first check
            // but fails verifyApplyTaskSn after downloading.
            final int applyTaskSN = applyTaskSn.incrementAndGet();

            final Disposable disposable = Single.fromCallable(() -> {
                verifyApplyTaskSn(applyTaskSN);

                // Reads the look locally. If it is absent, the call throws LookNotFoundException,
                // which reaches onFailure.
                final Optional<YMKPrimitiveData.Look> opt = ApplyEffectUtility.getValidLook(lookGuid);
                if (opt.isPresent()) {
                    final YMKPrimitiveData.Look look = opt.get();
                    Preconditions.checkArgument(LookCategory.fromType(look.getType()) == LookCategory.JEWELRY, "This is not a jewelry look.");
                    final List<HandParameter> effectSettings = buildEffects(look);
                    final ClflurryEvent event = new ClflurryEvent(YMKFeatures.EventFeature.Jewelry, analytics);

                    // For the event, ring effects and bracelet effects are each merged into one effect
                    final List<HandParameter> buildEffectSettings = new ArrayList<>();
                    final List<HandParameter> watchEffectSettings = new ArrayList<>();
                    final List<HandParameter> ringEffectSettings = new ArrayList<>();
                    final List<HandParameter> braceletEffectSettings = new ArrayList<>();
                    // For analytics only, all ring parameters are merged into one, as are all
                    // bracelet parameters. Two rings, one bracelet and one watch are reported as
                    // the watch, one merged ring and one merged bracelet, in that order. The
                    // download path reports them unmerged.
                    for (final HandParameter effectSetting : effectSettings) {
                        if (effectSetting.effect == PerfectEffect.RING) {
                            ringEffectSettings.add(effectSetting);
                        } else if (effectSetting.effect == PerfectEffect.BRACELET) {
                            braceletEffectSettings.add(effectSetting);
                        } else {
                            buildEffectSettings.add(effectSetting);
                        }
                    }
                    if (!ringEffectSettings.isEmpty()) {
                        final HandParameter builtEffectSetting = HandVtoApplierImpl.mergeHandParameters(ringEffectSettings, PerfectEffect.RING);
                        // A null merge result is left out of the event.
                        if (builtEffectSetting != null) {
                            watchEffectSettings.add(builtEffectSetting);
                        }
                    }

                    if (!braceletEffectSettings.isEmpty()) {
                        final HandParameter builtEffectSetting = HandVtoApplierImpl.mergeHandParameters(braceletEffectSettings, PerfectEffect.BRACELET);
                        if (builtEffectSetting != null) {
                            watchEffectSettings.add(builtEffectSetting);
                        }
                    }

                    buildEffectSettings.addAll(watchEffectSettings);
                    ClflurryEvent.putEffects(buildEffectSettings, event);
                    event.send();

                    // Renders the unmerged list, so the merging above affects only the analytics
                    // event.
                    return captureBitmap(effectSettings);
                } else {
                    throw new LookNotFoundException("Look guid=" + lookGuid + " is not in database.");
                }
            }).subscribeOn(applyScheduler).
                    observeOn(AndroidSchedulers.mainThread()).subscribe(ymkBitmap -> {
                        Log.d(tag, "[applyLookGuid] complete. lookGuid=" + lookGuid);
                        jewelryApplyCallback.onSuccess(ymkBitmap.orNull());
                    }, throwable -> {
                        if (throwable instanceof SkipCallbackException) {
                            Log.d(tag, "[applyLookGuid] task canceled. lookGuid=" + lookGuid, throwable);
                        } else {
                            Log.e(tag, "[applyLookGuid] failed. lookGuid=" + lookGuid, throwable);
                            jewelryApplyCallback.onFailure(throwable);
                        }
                    });
            disposables.add(disposable);
            // There is no download to cancel. Supersession by a later apply still works through
            // applyTaskSn.
            return DownloadTaskCancelable.NOP;
        }
    }

    @Override
    public Cancelable apply(List<VtoSetting> vtoSettings, ApplyCallback applyCallback) {
        // Each of these delegates to the hand applier and turns a null callback into NOP first.
        return handApplier.applyVtoSettings(vtoSettings, nonNullCallback(applyCallback));
    }

    @Override
    public void applyEffectIds(List<EffectId> effectIds, ApplyCallback applyCallback) {
        handApplier.applyEffectIds(effectIds, nonNullCallback(applyCallback));
    }

    @Override
    public void clearAllEffects(ApplyCallback applyCallback) {
        handApplier.clearAllEffects(nonNullCallback(applyCallback));
    }

    private Optional<Bitmap> captureBitmap(List<HandParameter> effectSettings) {
        // Called on the apply scheduler in both look paths.
        return handApplier.applyHandParameters(effectSettings);
    }

    /**
     * Throws SkipCallbackException when another look apply has started since expectedApplyTaskSN
     * was taken. The subscriber logs it instead of calling back.
     */
    private void verifyApplyTaskSn(int expectedApplyTaskSN) {
        final int currentApplyTaskSN = applyTaskSn.get();
        if (currentApplyTaskSN != expectedApplyTaskSN) {
            throw new SkipCallbackException("currentApplyTaskSN(" + currentApplyTaskSN + ") != expectedApplyTaskSN(" + expectedApplyTaskSN + ")");
        }
    }

    public void release() {
        // Only logs the captured effects. The executors end through the shared disposables passed
        // to the constructor.
        handApplier.logCapturedEffects();
    }

    @Override
    public void getEffectIds(EffectIdCallback callback) {
        handApplier.getEffectIds(callback);
    }

    @Override
    public void getProductIds(ProductIdCallback callback) {
        handApplier.getProductIds(callback);
    }

    @Override
    public Cancelable setRingPositionAndApply(List<EffectId> effectIds, List<RingPosition> positions, ApplyCallback applyCallback) {
        // Effect ids and ring positions go to the hand applier as passed.
        return handApplier.applyEffectIdsAtPositions(effectIds, positions, nonNullCallback(applyCallback));
    }
}
