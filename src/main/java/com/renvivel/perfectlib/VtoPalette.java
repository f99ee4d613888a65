/*
 * Represents one palette of a SKU, carrying its GUID, name, thumbnail and a nullable list of
 * colors, and lists the patterns available within that palette. A palette is built either from the
 * whole SKU or from one of its sub items, which decides where its colors come from. Each of the
 * three subclasses answers getPatterns differently: PatternMajor posts the single SKU-level
 * pattern, PaletteMajor reads sub items or hair-dye patterns, and SubPalette queries patterns by
 * the palette's color indexes. The query-based answers run on the io scheduler, are delivered on
 * the main thread, and skip the callback on SkipCallbackException.
 */
package com.renvivel.perfectlib;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class VtoPalette extends VtoObject {
    @Nullable
    private List<Integer> colors;
    @Nullable
    final ProductInfo productInfo;

    /**
     * Builds the palette from the whole SKU, taking its colors from SkuInfo.getPaletteColors.
     */
    VtoPalette(ProductInfo productInfo, SkuInfo skuInfo) {
        super(skuInfo.getGuid(), skuInfo.getName(), skuInfo.getThumbnailUrl());
        this.colors = SkuInfo.getPaletteColors(skuInfo);
        this.productInfo = productInfo;
    }

    /**
     * Builds the palette from one sub item: the sub item's id becomes the guid and its color
     * indexes become the colors.
     */
    VtoPalette(ProductInfo productInfo, SubItemInfo subItemInfo) {
        super(subItemInfo.getId(), subItemInfo.getName(), subItemInfo.getThumbnail());
        this.colors = subItemInfo.getColorIndexes();
        this.productInfo = productInfo;
    }

    /**
     * @return the colors of this palette.
     */
    @Nullable
    public List<Integer> getColors() {
        return colors;
    }

    /**
     * Gets the pattern items asynchronously.
     *
     * @param callback return the items asynchronously when ready.
     */
    public abstract void getPatterns(@NonNull Callback<VtoPattern> callback);

    /**
     * Palette made from a sub item but tied to the whole SKU, so its pattern list is always the
     * one pattern built from skuInfo.
     */
    static final class PatternMajor extends VtoPalette {
        @NonNull
        private final SkuInfo skuInfo;

        PatternMajor(ProductInfo productInfo, @NonNull SkuInfo skuInfo, @NonNull SubItemInfo subItemInfo) {
            super(Objects.requireNonNull(productInfo), Objects.requireNonNull(subItemInfo));
            this.skuInfo = Objects.requireNonNull(skuInfo);
        }

        @Override
        public final void getPatterns(@NonNull Callback<VtoPattern> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d("VtoPalette$PatternMajor", "[getPatterns] start");
            PfCommons.post(() -> {
                Log.d("VtoPalette$PatternMajor", "[getPatterns] singleton list");
                callback.onSuccess(Collections.singletonList(new VtoPattern.PatternMajor(productInfo, skuInfo)));
            });
        }
    }

    /**
     * Palette standing for the whole SKU; skuInfo is kept so getPatterns can query that SKU.
     */
    static final class PaletteMajor extends VtoPalette {
        @NonNull
        private final SkuInfo skuInfo;

        PaletteMajor(ProductInfo productInfo, @NonNull SkuInfo skuInfo) {
            super(Objects.requireNonNull(productInfo), Objects.requireNonNull(skuInfo));
            this.skuInfo = skuInfo;
        }

        @Override
        public final void getPatterns(@NonNull Callback<VtoPattern> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d("VtoPalette$PaletteMajor", "[getPatterns] start");
            // Hair dye reuses VtoDetail.PaletteMajor.collectPatternInfos, which adds the default
            // one-color entry when the SKU has no pattern IDs; other modes turn each sub item of
            // the SKU into a pattern. Running inside fromCallable on the io scheduler keeps this
            // database work, and the worker-thread assertion in collectPatternInfos, off the main
            // thread.
            final Observable<List<SubItemInfo>> task = Observable.fromCallable(() -> {
                if (productInfo.beautyMode == BeautyMode.HAIR_DYE) {
                    return VtoDetail.PaletteMajor.collectPatternInfos(productInfo, skuInfo);
                } else {
                    return SubItemInfo.getSubItems(skuInfo);
                }
            });
            ApplyEffectUtility.registerDisposable(task.subscribeOn(Schedulers.io())
                    .flatMapIterable(Functions.identity())
                    .map(subItemInfo -> new VtoPattern.PaletteMajor(productInfo, subItemInfo))
                    .cast(VtoPattern.class)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        Log.d("VtoPalette$PaletteMajor", "[getPatterns] onSuccess. size=" + list.size());
                        callback.onSuccess(list);
                    }, throwable -> {
                        if (throwable instanceof SkipCallbackException) {
                            Log.d("VtoPalette$PaletteMajor", "[getPatterns] task canceled.", throwable);
                        } else {
                            Log.e("VtoPalette$PaletteMajor", "[getPatterns] failed.", throwable);
                            callback.onFailure(throwable);
                        }
                    }));
        }
    }

    /**
     * Palette for one sub item of a SKU; its patterns are queried with the color indexes extracted
     * for this sub item.
     */
    static final class SubPalette extends VtoPalette {
        @NonNull
        private final SkuInfo skuInfo;
        @NonNull
        private final SubItemInfo subItemInfo;

        SubPalette(ProductInfo productInfo, @NonNull SkuInfo skuInfo, @NonNull SubItemInfo subItemInfo) {
            super(Objects.requireNonNull(productInfo), Objects.requireNonNull(subItemInfo));
            this.skuInfo = Objects.requireNonNull(skuInfo);
            this.subItemInfo = subItemInfo;
        }

        @Override
        public final void getPatterns(@NonNull Callback<VtoPattern> callback) {
            Objects.requireNonNull(callback, "callback can't be null");
            Log.d("VtoPalette$SubPalette", "[getPatterns] start");
            final Observable<List<SubItemInfo>> task = Observable.fromCallable(() -> {
                final String skuId = skuInfo.guid;
                // Indexes come from the SKU GUID and the sub item id; when there are none the
                // result is an empty list and the database is not queried.
                final List<Integer> indices = ApplyEffectUtility.extractPaletteColorIndexes(skuId, subItemInfo.getId());
                if (MoreCollections.isEmpty(indices)) {
                    return Collections.emptyList();
                }
                // A single -1 index queries the patterns without a color index filter
                final String colorIndexRanges;
                if (indices.size() == 1 && indices.get(0) == -1) {
                    colorIndexRanges = "";
                } else {
                    // Otherwise the indexes are joined into a comma-separated filter string, so
                    // [0, 2] becomes "0, 2".
                    colorIndexRanges = Joiner.on(", ").join(indices);
                }
                final List<String> patternIds = PatternDao.getIdsByType(YMKDatabase.getReadableDatabase(), skuId, colorIndexRanges, false);
                final ImmutableList.Builder<SubItemInfo> patternInfos = ImmutableList.builder();
                // Pattern IDs that TemplateUtils cannot resolve are logged and skipped, so the
                // list can be shorter than the ID list.
                for (final String patternId : patternIds) {
                    final YMKPrimitiveData.Pattern pattern = TemplateUtils.getPatternById(patternId);
                    if (pattern == null) {
                        Log.e("VtoPalette$SubPalette", "[createPatternInfos] can not get pattern, ID=" + patternId);
                        continue;
                    }
                    final SubItemInfo patternInfo = SubItemInfo.fromPattern(pattern);
                    patternInfos.add(patternInfo);
                }
                return patternInfos.build();
            });
            // Each found pattern becomes a VtoPattern.SubPalette; the list, possibly empty,
            // reaches onSuccess on the main thread.
            ApplyEffectUtility.registerDisposable(task.subscribeOn(Schedulers.io())
                    .flatMapIterable(Functions.identity())
                    .map(subItemInfo -> new VtoPattern.SubPalette(productInfo, subItemInfo))
                    .cast(VtoPattern.class)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        Log.d("VtoPalette$SubPalette", "[getPatterns] onSuccess. size=" + list.size());
                        callback.onSuccess(list);
                    }, throwable -> {
                        if (throwable instanceof SkipCallbackException) {
                            Log.d("VtoPalette$SubPalette", "[getPatterns] task canceled.", throwable);
                        } else {
                            Log.e("VtoPalette$SubPalette", "[getPatterns] failed.", throwable);
                            callback.onFailure(throwable);
                        }
                    }));
        }
    }
}
