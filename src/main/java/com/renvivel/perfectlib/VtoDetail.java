/*
 * Picks and serves the palette, pattern and wearing-style lists for one SKU, choosing one of three
 * implementations by beauty mode in create, plus a shared EMPTY instance that answers every query
 * with an empty list. Each getter takes a Callback and returns at once. Results arrive later:
 * fixed answers are posted through PfCommons.post, and lookup answers come from an RxJava chain
 * that reads the database and templates on the io scheduler and delivers on the Android main
 * thread. Every chain's subscription goes to ApplyEffectUtility.registerDisposable. A
 * SkipCallbackException ends a chain without calling either callback method, while any other error
 * reaches onFailure.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteShapeQuery;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.shape.ShapeInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.template.LookRecord;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Gives the palettes, patterns and wearing styles of a SKU.
 */
public abstract class VtoDetail {
    private static final String TAG = "VtoDetail";
    /**
     * Shared instance whose three getters always post an empty list; it is built with the private
     * constructor, so its productInfo and skuInfo fields are null.
     */
    static final VtoDetail EMPTY = new VtoDetail() {
        @Override
        public void getPatterns(@NonNull VtoObject.Callback<VtoPattern> callback) {
            PfCommons.post(() -> callback.onSuccess(Collections.emptyList()));
        }

        @Override
        public void getPalettes(@NonNull VtoObject.Callback<VtoPalette> callback) {
            PfCommons.post(() -> callback.onSuccess(Collections.emptyList()));
        }

        @Override
        public void getWearingStyles(@NonNull VtoObject.Callback<VtoWearingStyle> callback) {
            PfCommons.post(() -> callback.onSuccess(Collections.emptyList()));
        }
    };

    /**
     * Null only in EMPTY; every subclass goes through the checked constructor, which rejects null
     * for both.
     */
    final ProductInfo productInfo;
    final SkuInfo skuInfo;

    private VtoDetail() {
        productInfo = null;
        skuInfo = null;
    }

    VtoDetail(@NonNull ProductInfo productInfo, @NonNull SkuInfo skuInfo) {
        this.productInfo = Objects.requireNonNull(productInfo);
        this.skuInfo = Objects.requireNonNull(skuInfo);
    }

    /**
     * Gets the palette items asynchronously.
     *
     * @param callback return the items asynchronously when ready.
     */
    public abstract void getPalettes(@NonNull VtoObject.Callback<VtoPalette> callback);

    /**
     * Gets the pattern items asynchronously.
     *
     * @param callback return the items asynchronously when ready.
     */
    public abstract void getPatterns(@NonNull VtoObject.Callback<VtoPattern> callback);

    /**
     * Gets the wearing style items asynchronously.
     *
     * @param callback return the items asynchronously when ready.
     */
    public abstract void getWearingStyles(@NonNull VtoObject.Callback<VtoWearingStyle> callback);

    /**
     * Since && binds tighter than ||, EARRINGS always goes to PatternEarringsOrNail, while NAIL
     * does only when the SKU item's extra data string is non-empty; a NAIL item with empty extra
     * data falls through to the template test. Template-based modes get PatternMajor and all other
     * modes get PaletteMajor. The PatternEarringsOrNail constructor throws NullPointerException if
     * getExtraDataObject returns null, so that failure surfaces here.
     */
    static VtoDetail create(@NonNull ProductInfo productInfo, @NonNull SkuInfo skuInfo, @NonNull SkuItem skuItem) {
        if (productInfo.beautyMode == BeautyMode.EARRINGS
                || productInfo.beautyMode == BeautyMode.NAIL && !TextUtils.isEmpty(skuItem.getExtraData())) {
            return new PatternEarringsOrNail(productInfo, skuInfo, skuItem);
        }
        return SkuTemplateUtils.isTemplateBased(productInfo.beautyMode)
                ? new PatternMajor(productInfo, skuInfo)
                : new PaletteMajor(productInfo, skuInfo);
    }

    /**
     * Implementation for modes that are neither template-based nor earrings or extra-data nails:
     * the SKU itself is the palette source, and its patterns come from the local database.
     */
    static final class PaletteMajor extends VtoDetail {
        private static final String TAG = "VtoDetail$PaletteMajor";

        PaletteMajor(@NonNull ProductInfo productInfo, @NonNull SkuInfo skuInfo) {
            super(productInfo, skuInfo);
        }

        @Override
        public final void getPalettes(@NonNull VtoObject.Callback<VtoPalette> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getPalettes] start");

            // Deferred so that SubItemInfo.getSubItems and the palette constructors run at
            // subscription time on the io scheduler, not on the caller's thread. In palette mode
            // each sub item becomes its own SubPalette; otherwise the whole SKU is one
            // PaletteMajor, so the list has exactly one element.
            final Single<List<VtoPalette>> task = Single.defer(() -> {
                final Observable<VtoPalette> paletteObservable;
                if (SubItemInfo.isPaletteMode(skuInfo.beautyMode)) {
                    paletteObservable = Observable.fromIterable(SubItemInfo.getSubItems(skuInfo))
                            .map(subItemInfo -> new VtoPalette.SubPalette(productInfo, skuInfo, subItemInfo));
                } else {
                    paletteObservable = Observable.fromArray(new VtoPalette.PaletteMajor(productInfo, skuInfo));
                }
                return paletteObservable.cast(VtoPalette.class).toList();
            });
            // Results and errors are observed on the main thread; a SkipCallbackException is only
            // logged, so the callback then gets neither onSuccess nor onFailure.
            ApplyEffectUtility.registerDisposable(task.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        Log.d(TAG, "[getPalettes] onSuccess. size=" + list.size());
                        callback.onSuccess(list);
                    }, throwable -> {
                        if (throwable instanceof SkipCallbackException) {
                            Log.d(TAG, "[getPalettes] task canceled.", throwable);
                        } else {
                            Log.e(TAG, "[getPalettes] failed.", throwable);
                            callback.onFailure(throwable);
                        }
                    }));
        }

        @Override
        public final void getPatterns(@NonNull VtoObject.Callback<VtoPattern> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getPatterns] start");

            // fromCallable runs collectPatternInfos on the io thread chosen below, which satisfies
            // its worker-thread assertion; flatMapIterable then splits the returned list into
            // single items so each can be wrapped and regathered by toList.
            final Observable<List<SubItemInfo>> task = Observable.fromCallable(() -> collectPatternInfos(productInfo, skuInfo));
            ApplyEffectUtility.registerDisposable(task.subscribeOn(Schedulers.io())
                    .flatMapIterable(Functions.identity())
                    .<VtoPattern>map(subItemInfo -> {
                        // The same palette-mode test as in getPalettes picks the wrapper:
                        // SubPalette patterns in palette mode, PaletteMajor patterns otherwise.
                        if (SubItemInfo.isPaletteMode(skuInfo.beautyMode)) {
                            return new VtoPattern.SubPalette(productInfo, subItemInfo);
                        } else {
                            return new VtoPattern.PaletteMajor(productInfo, subItemInfo);
                        }
                    })
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        Log.d(TAG, "[getPatterns] onSuccess. size=" + list.size());
                        callback.onSuccess(list);
                    }, throwable -> {
                        if (throwable instanceof SkipCallbackException) {
                            Log.d(TAG, "[getPatterns] task canceled.", throwable);
                        } else {
                            Log.e(TAG, "[getPatterns] failed.", throwable);
                            callback.onFailure(throwable);
                        }
                    }));
        }

        @Override
        public final void getWearingStyles(@NonNull VtoObject.Callback<VtoWearingStyle> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getWearingStyles] start");
            // This implementation has no wearing styles, so an empty list is posted instead of
            // running a query.
            PfCommons.post(() -> {
                Log.d(TAG, "[getWearingStyles] empty list");
                callback.onSuccess(Collections.emptyList());
            });
        }

        /**
         * Builds the SKU's sub-item list from the readable database and must run off the main
         * thread. Lipstick with at least one palette shape lists shapes and ignores the pattern
         * IDs that were also queried; every other case lists patterns. Entries whose shape or
         * pattern cannot be loaded are logged and skipped, so the result can be shorter than the
         * ID list, or empty. The returned list is immutable.
         */
        @NonNull
        static List<SubItemInfo> collectPatternInfos(@NonNull final ProductInfo productInfo,
                                                     @NonNull final SkuInfo skuInfo) {
            Threads.assertWorkerThread();
            final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
            final List<String> shapeIds = PaletteShapeQuery.getShapeIds(db, skuInfo.guid);
            final List<String> patternIds = PatternDao.getIdsByType(db, skuInfo.guid, null, false);
            final ImmutableList.Builder<SubItemInfo> patternInfos = ImmutableList.builder();
            if (productInfo.beautyMode == BeautyMode.LIP_STICK && !shapeIds.isEmpty()) {
                for (final String shapeId : shapeIds) {
                    final SubItemInfo shapeInfo;
                    final LookRecord shape = ShapeInfoDao.loadPage(db, shapeId);
                    if (shape == null) {
                        // The original lipstick shape falls back to an empty entry
                        if (shapeId.equals("shape_lipstick_original")) {
                            shapeInfo = SubItemInfo.fromTemplateItem(new LookRecord(shapeId, "", ""));
                        } else {
                            // Any missing shape other than the original lipstick shape is logged
                            // and left out of the result.
                            Log.e(TAG, "[createPatternInfos] can not get shape, ID=" + shapeId);
                            continue;
                        }
                    } else {
                        shapeInfo = SubItemInfo.fromTemplateItem(shape);
                    }
                    patternInfos.add(shapeInfo);
                }
            } else {
                for (final String patternId : patternIds) {
                    final YMKPrimitiveData.Pattern pattern = TemplateUtils.getPatternById(patternId);
                    if (pattern == null) {
                        Log.e(TAG, "[createPatternInfos] can not get pattern, ID=" + patternId);
                        continue;
                    }
                    // Patterns that SubItemInfo.needsTextureFallback reports for this beauty mode
                    // and the pattern's texture-supported mode are left out rather than listed.
                    if (SubItemInfo.needsTextureFallback(productInfo.beautyMode, pattern.getTextureSupportedMode())) {
                        Log.e(TAG, "[createPatternInfos] unsupported 2D pattern, ID=" + patternId);
                        continue;
                    }
                    final SubItemInfo patternInfo = SubItemInfo.fromPattern(pattern);
                    patternInfos.add(patternInfo);
                }
                // Hair dye without any pattern gets a default one-color pattern
                if (productInfo.beautyMode == BeautyMode.HAIR_DYE && patternIds.isEmpty()) {
                    // The test is on the queried ID list, not on what was added: if hair dye has
                    // IDs but every one is skipped above, no default entry is added and the result
                    // is empty.
                    patternInfos.add(new SubItemInfo.Builder()
                            .setId("hairdye_pattern_one_color_full")
                            .setName("")
                            .setThumbnail("")
                            .build());
                }
            }
            return patternInfos.build();
        }

    }

    /**
     * Implementation for template-based modes: the whole SKU is treated as one pattern, and
     * palettes are derived from that pattern.
     */
    static final class PatternMajor extends VtoDetail {
        private static final String TAG = VtoDetail.TAG + "PatternMajor";

        PatternMajor(ProductInfo productInfo, SkuInfo skuInfo) {
            super(productInfo, skuInfo);
        }

        @Override
        public final void getPalettes(@NonNull VtoObject.Callback<VtoPalette> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Objects.requireNonNull(skuInfo, "skuInfo can't be null");
            Log.d(TAG, "[getPalettes] start");
            // Eye contact SKUs report no palettes; other modes delegate to a
            // VtoPattern.PatternMajor built from this SKU, which receives the callback.
            if (skuInfo.beautyMode == BeautyMode.EYE_CONTACT) {
                PfCommons.post(() -> callback.onSuccess(Collections.emptyList()));
                return;
            }
            final VtoPattern.PatternMajor pattern = new VtoPattern.PatternMajor(productInfo, skuInfo);
            pattern.getPalettes(callback);
        }

        @Override
        public final void getPatterns(@NonNull VtoObject.Callback<VtoPattern> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getPatterns] start");
            // Always exactly one pattern, built from the SKU itself and posted without a query.
            PfCommons.post(() -> {
                Log.d(TAG, "[getPatterns] singleton list");
                callback.onSuccess(Collections.singletonList(new VtoPattern.PatternMajor(productInfo, skuInfo)));
            });
        }

        @Override
        public final void getWearingStyles(@NonNull VtoObject.Callback<VtoWearingStyle> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getWearingStyles] start");
            PfCommons.post(() -> {
                Log.d(TAG, "[getWearingStyles] empty list");
                callback.onSuccess(Collections.emptyList());
            });
        }
    }

    /**
     * Implementation for earrings, and for nails whose SKU item carries extra data: patterns and
     * wearing styles come from the parsed extra data, and the palette list is always empty.
     */
    static final class PatternEarringsOrNail extends VtoDetail {
        private static final String TAG = VtoDetail.TAG + "PatternEarrings";
        /**
         * Checked non-null at construction, but its earringsOrNail part may still be null, in
         * which case the pattern and wearing-style getters post empty lists.
         */
        private final SkuItem.SkuExtraData extraData;

        PatternEarringsOrNail(ProductInfo productInfo, SkuInfo skuInfo, SkuItem skuItem) {
            super(productInfo, skuInfo);
            extraData = Objects.requireNonNull(skuItem.getExtraDataObject(),
                    "extra data is null for SKU '" + skuItem.getItemGuid() + "'");
        }

        @Override
        public final void getPalettes(@NonNull VtoObject.Callback<VtoPalette> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getPalettes] start");
            PfCommons.post(() -> {
                Log.d(TAG, "[getPalettes] empty list");
                callback.onSuccess(Collections.emptyList());
            });
        }

        @Override
        public final void getPatterns(@NonNull VtoObject.Callback<VtoPattern> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getPatterns] start");
            if (extraData.earringsOrNail != null) {
                // Each pattern GUID is looked up in the pattern info table on the io thread. A
                // missing row becomes Optional.absent and is then filtered out, since an RxJava
                // map step may not emit null; three GUIDs with one missing row give a two-item
                // list. The entry's original path is turned into a file URI for the earring
                // pattern.
                ApplyEffectUtility.registerDisposable(Single.defer(() -> Observable.fromIterable(extraData.earringsOrNail.patternGuids)
                        .map(patternId -> {
                            final PatternEntry entry = PatternInfoDao.getById(YMKDatabase.getReadableDatabase(), patternId);
                            if (entry == null) {
                                Log.e(TAG, "[getPatterns] can not get pattern, ID=" + patternId);
                                return Optional.<VtoPattern>absent();
                            }
                            final String originalUri = SubItemInfo.toFileUri(entry.getOriginalPath());
                            return Optional.<VtoPattern>of(new VtoPattern.PatternEarrings(productInfo, patternId, originalUri));
                        })
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .toList())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(list -> {
                            Log.d(TAG, "[getPatterns] onSuccess. size=" + list.size());
                            callback.onSuccess(list);
                        }, throwable -> {
                            if (throwable instanceof SkipCallbackException) {
                                Log.d(TAG, "[getPatterns] task canceled.", throwable);
                            } else {
                                Log.e(TAG, "[getPatterns] failed.", throwable);
                                callback.onFailure(throwable);
                            }
                        }));
            } else {
                PfCommons.post(() -> callback.onSuccess(Collections.emptyList()));
            }
        }

        @Override
        public final void getWearingStyles(@NonNull VtoObject.Callback<VtoWearingStyle> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d(TAG, "[getWearingStyles] start");
            if (extraData.earringsOrNail != null) {
                // Each wearing style from the extra data becomes one VtoWearingStyle in the same
                // order; building is deferred to the io thread and the list is delivered on the
                // main thread.
                ApplyEffectUtility.registerDisposable(Single.defer(() -> Observable.fromIterable(extraData.earringsOrNail.getWearingStyles())
                        .map(VtoWearingStyle::new)
                        .toList())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(list -> {
                            Log.d(TAG, "[getWearingStyles] onSuccess. size=" + list.size());
                            callback.onSuccess(list);
                        }, throwable -> {
                            if (throwable instanceof SkipCallbackException) {
                                Log.d(TAG, "[getWearingStyles] task canceled.", throwable);
                            } else {
                                Log.e(TAG, "[getWearingStyles] failed.", throwable);
                                callback.onFailure(throwable);
                            }
                        }));
            } else {
                PfCommons.post(() -> callback.onSuccess(Collections.emptyList()));
            }
        }
    }
}
