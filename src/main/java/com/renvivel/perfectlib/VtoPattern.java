/*
 * Models a try-on pattern and lists its palettes, with four variants that differ only in how
 * getPalettes finds them. The three database-backed variants build a reactive pipeline. It queries
 * the pattern tables on the io scheduler, turns rows into VtoPalette objects, collects them into
 * one list and delivers that list on the Android main thread. Each subscription is handed to
 * ApplyEffectUtility.registerDisposable. A SkipCallbackException is only logged as a cancellation,
 * while any other error reaches callback.onFailure. The earrings variant never queries the
 * database and posts an empty list, and every variant rejects a null callback before doing any
 * work.
 */
package com.renvivel.perfectlib;

import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.cache.CacheBuilder;
import com.renvivel.thirdparty.com.google.common.cache.CacheLoader;
import com.renvivel.thirdparty.com.google.common.cache.LoadingCache;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Sets;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents the model of VTO pattern.
 */
public abstract class VtoPattern extends VtoObject
{
	/**
	 * Passed to every palette a variant creates, and read for its beautyMode by the hair-dye rule
	 * in PaletteMajor.
	 */
	final ProductInfo productInfo;

	/**
	 * Results arrive asynchronously through the callback, never as a return value.
	 */
	public abstract void getPalettes(final Callback<VtoPalette> callback);

	/***************************
	 *
	 * Implementation
	 *
	 ***************************/

	VtoPattern(ProductInfo productInfo, SkuInfo skuInfo)
	{
		// Takes id, name and thumbnail from the SKU.
		super(skuInfo.getGuid(), skuInfo.getName(), skuInfo.getThumbnailUrl());
		this.productInfo = productInfo;
	}

	VtoPattern(ProductInfo productInfo, SubItemInfo subItemInfo)
	{
		// Takes id, name and thumbnail from the sub-item.
		super(subItemInfo.getId(), subItemInfo.getName(), subItemInfo.getThumbnail());
		this.productInfo = productInfo;
	}

	VtoPattern(ProductInfo productInfo, String guid, String thumbUrl)
	{
		// Used where no display name exists, so an empty name is passed up and the caller supplies
		// id and thumbnail directly.
		super(guid, "", thumbUrl);
		this.productInfo = productInfo;
	}

	/**
	 * Variant built from a SKU: its palettes are the rows getPatternPalettes returns for this
	 * pattern, and each palette keeps the same SKU so results stay tied to it.
	 */
	static final class PatternMajor extends VtoPattern
	{
		private final SkuInfo skuInfo;

		PatternMajor(ProductInfo productInfo, SkuInfo skuInfo)
		{
			super(productInfo, Objects.requireNonNull(skuInfo));
			this.skuInfo = skuInfo;
		}

		@Override
		public final void getPalettes(final Callback<VtoPalette> callback)
		{
			// Checked on the caller's thread, so a null callback fails at once instead of inside
			// the stream.
			Objects.requireNonNull(callback, "callback can't be null");

			Log.d(TAG, "[getPalettes] start");

			// The query runs once in fromCallable, its row list is split into single rows, each
			// row becomes a palette, and toList gathers them back so the callback gets a single
			// list or a single error.
			final Observable<List<VtoPalette>> task = Observable
					.fromCallable(() -> PatternDao.getPatternPalettes(YMKDatabase.getReadableDatabase(), guid, false))
					.subscribeOn(Schedulers.io())
					.flatMapIterable(colorIds -> colorIds)
					.map(palette -> {
						// Loads the palette template for the row and decodes its colors; a palette
						// of three colors gives three ints in template order.
						final List<YMKPrimitiveData.MakeupColor> colors = TemplateCodec.getColors(TemplateUtils.getPalette(palette.getPaletteGuid()));
						final List<Integer> colorStrs = Lists.transform(colors, color -> Objects.requireNonNull(color).getColor());
						// Lists.transform is a lazy view, so copyOf is where each color is
						// actually read; a null color throws here, fails the whole stream and ends
						// in onFailure.
						final ImmutableList<Integer> colorIndexes = ImmutableList.copyOf(colorStrs);
						final SubItemInfo subItemInfo = new SubItemInfo.Builder()
								.setId(palette.getPaletteGuid())
								.setColorIndexes(colorIndexes)
								.build();
						return new VtoPalette.PatternMajor(productInfo, skuInfo, subItemInfo);
					})
					.cast(VtoPalette.class)
					.toList()
					.toObservable();

			// Switching to the main thread here means both callback methods always run on the UI
			// thread.
			ApplyEffectUtility.registerDisposable(task.observeOn(AndroidSchedulers.mainThread()).subscribe(results -> {
				Log.d(TAG, "[getPalettes] onSuccess. size=" + results.size());
				callback.onSuccess(results);
			}, error -> {
				// Cancellation is logged at debug level and the callback is deliberately not
				// invoked, so callers get neither success nor failure.
				if (error instanceof SkipCallbackException)
				{
					Log.d(TAG, "[getPalettes] task canceled.", error);
				}
				else
				{
					Log.e(TAG, "[getPalettes] failed.", error);
					callback.onFailure(error);
				}
			}));
		}

		private static final String TAG = "VtoPattern$PatternMajor";
	}

	/**
	 * Variant built from a palette sub-item: it lists the product's SKUs and keeps those tied to
	 * this palette.
	 */
	static final class PaletteMajor extends VtoPattern
	{
		PaletteMajor(ProductInfo productInfo, SubItemInfo subItemInfo)
		{
			super(productInfo, Objects.requireNonNull(subItemInfo));
		}

		@Override
		public final void getPalettes(final Callback<VtoPalette> callback)
		{
			Objects.requireNonNull(callback, "callback can't be null");

			Log.d(TAG, "[getPalettes] start");

			// Read on the calling thread before the switch to io, so one run uses one consistent
			// value.
			final boolean mappingMode = PerfectLib.configuration.isMappingMode;
			// Concurrent because it is filled on the io thread and read later in map; fromCallable
			// finishes filling it before any SKU is emitted, so every check sees the full set.
			final Set<String> paletteGuids = Sets.newConcurrentHashSet();

			final Observable<List<VtoPalette>> task = Observable
					.fromCallable(() -> {
						paletteGuids.addAll(PatternDao.getPaletteGuids(
								YMKDatabase.getReadableDatabase(),
								Collections.singletonList(guid),
								false));
						return SkuHandler.createSkuInfos(productInfo, mappingMode);
					})
					.subscribeOn(Schedulers.io())
					.flatMapIterable(skuInfos -> skuInfos)
					.map(skuInfo -> {
						// A SKU is kept when its guid is among this pattern's palette guids, or
						// when all three hold: the product is hair dye, this pattern's guid equals
						// the literal below ignoring case, and queryPatterns with "1" finds
						// nothing for the SKU.
						if (paletteGuids.contains(skuInfo.guid) ||
								(productInfo.beautyMode == BeautyMode.HAIR_DYE &&
										"hairdye_pattern_one_color_full".equalsIgnoreCase(guid) &&
										PatternDao.queryPatterns(
												YMKDatabase.getReadableDatabase(),
												skuInfo.guid,
												"1").isEmpty()))
						{
							return Optional.of(skuInfo);
						}
						return Optional.<SkuInfo>absent();
					})
					.filter(optional -> optional.isPresent())
					.map(optional -> optional.get())
					.map(skuInfo -> new VtoPalette.PaletteMajor(productInfo, skuInfo))
					.cast(VtoPalette.class)
					.toList()
					.toObservable();

			ApplyEffectUtility.registerDisposable(task.observeOn(AndroidSchedulers.mainThread()).subscribe(results -> {
				Log.d(TAG, "[getPalettes] onSuccess. size=" + results.size());
				callback.onSuccess(results);
			}, error -> {
				if (error instanceof SkipCallbackException)
				{
					Log.d(TAG, "[getPalettes] task canceled.", error);
				}
				else
				{
					Log.e(TAG, "[getPalettes] failed.", error);
					callback.onFailure(error);
				}
			}));
		}

		private static final String TAG = "VtoPattern$PaletteMajor";
	}

	/**
	 * Variant that pairs each pattern palette row with the product SKU whose guid equals the row's
	 * palette guid, and builds one sub-palette per pair.
	 */
	static final class SubPalette extends VtoPattern
	{
		SubPalette(ProductInfo productInfo, SubItemInfo info)
		{
			super(productInfo, Objects.requireNonNull(info));
		}

		/**
		 * Converts pairs in input order into SKU and sub-item pairs, where the sub-item holds only
		 * the palette colors chosen by the row's index list.
		 */
		private static List<Pair<SkuInfo, SubItemInfo>> toSubItems(List<Pair<PatternPaletteInfo, SkuInfo>> entries)
		{
			// Built per call, so palettes are cached only within one batch: rows sharing a palette
			// guid load its template once.
			final LoadingCache<String, YMKPrimitiveData.Palette> cachedPalettes = CacheBuilder
					.newBuilder()
					.build(new CacheLoader<String, YMKPrimitiveData.Palette>()
					{
						@Override
						public YMKPrimitiveData.Palette load(String key) throws Exception
						{
							return TemplateUtils.getPalette(key);
						}
					});
			final ImmutableList.Builder<Pair<SkuInfo, SubItemInfo>> results = ImmutableList.builder();

			for (Pair<PatternPaletteInfo, SkuInfo> entry : entries)
			{
				// getUnchecked wraps a checked loader exception in an unchecked one; Guava also
				// rejects a null palette from the loader, and either case fails the stream.
				final YMKPrimitiveData.Palette palette = cachedPalettes.getUnchecked(entry.first.getPaletteGuid());
				final List<YMKPrimitiveData.MakeupColor> colors = TemplateCodec.getColors(palette);
				final List<Integer> colorStrs = Lists.transform(colors, color -> Objects.requireNonNull(color).getColor());
				final ImmutableList<Integer> colorIndexes = ImmutableList.copyOf(colorStrs);

				final PatternPaletteInfo patternPaletteInfo = entry.first;
				// The raw index string feeds both the id and the color selection.
				final String val = patternPaletteInfo.getPaletteColorIndex();
				final List<Integer> paletteColorIndices = PatternPaletteInfo.parsePaletteColorIndices(val);

				// The id combines palette guid and index string, so two rows of one palette with
				// different indices get distinct ids.
				final SubItemInfo subItemInfo = new SubItemInfo.Builder()
						.setId(ApplyEffectUtility.composeSubItemId(patternPaletteInfo.getPaletteGuid(), val))
						.setColorIndexes(SubItemInfo.selectByIndexes(colorIndexes, paletteColorIndices))
						.build();

				results.add(Pair.create(entry.second, subItemInfo));
			}
			return results.build();
		}

		@Override
		public final void getPalettes(Callback<VtoPalette> callback)
		{
			Objects.requireNonNull(callback, "callback can't be null");

			Log.d(TAG, "[getPalettes] start");

			final boolean mappingMode = PerfectLib.configuration.isMappingMode;
			// Keyed by SKU guid; if two SKUs share a guid, the later one overwrites the earlier.
			final Map<String, SkuInfo> skuInfoMaps = new ConcurrentHashMap<>();

			final Observable<List<VtoPalette>> task = Observable
					.fromCallable(() -> {
						final List<SkuInfo> skuInfos = SkuHandler.createSkuInfos(productInfo, mappingMode);
						for (SkuInfo info : skuInfos) skuInfoMaps.put(info.guid, info);
						// The map is fully filled before the rows are returned, so every lookup
						// below sees all SKUs.
						return PatternDao.getPatternPalettes(YMKDatabase.getReadableDatabase(), guid, false);
					})
					.subscribeOn(Schedulers.io())
					.flatMapIterable(skuInfos -> skuInfos)
					.map(skuInfo -> {
						// The row's palette guid is looked up among SKU guids; a row without a
						// matching SKU is dropped.
						final SkuInfo relatedSkuInfo = skuInfoMaps.get(skuInfo.getPaletteGuid());
						if (relatedSkuInfo != null)
						{
							return Optional.of(Pair.create(skuInfo, relatedSkuInfo));
						}
						else
						{
							return Optional.<Pair<PatternPaletteInfo, SkuInfo>>absent();
						}
					})
					.filter(optional -> optional.isPresent())
					.map(optional -> optional.get())
					.toList()
					.map(SubPalette::toSubItems)
					.flattenAsObservable(cachedPaletteEntries -> {
						// Emits the converted pairs one by one, in row order, so each becomes a
						// VtoPalette.SubPalette.
						return cachedPaletteEntries;
					})
					.map(entry -> new VtoPalette.SubPalette(productInfo, entry.first, entry.second))
					.cast(VtoPalette.class)
					.toList()
					.toObservable();

			ApplyEffectUtility.registerDisposable(task.observeOn(AndroidSchedulers.mainThread()).subscribe(results -> {
				Log.d(TAG, "[getPalettes] onSuccess. size=" + results.size());
				callback.onSuccess(results);
			}, error -> {
				if (error instanceof SkipCallbackException)
				{
					Log.d(TAG, "[getPalettes] task canceled.", error);
				}
				else
				{
					Log.e(TAG, "[getPalettes] failed.", error);
					callback.onFailure(error);
				}
			}));
		}

		private static final String TAG = "VtoPattern$SubPalette";
	}

	/**
	 * Variant with no palette data: all three arguments are required, yet getPalettes always
	 * reports an empty list.
	 */
	static final class PatternEarrings extends VtoPattern
	{
		PatternEarrings(ProductInfo productInfo, String guid, String thumbUrl)
		{
			super(Objects.requireNonNull(productInfo), Objects.requireNonNull(guid), Objects.requireNonNull(thumbUrl));
		}

		@Override
		public final void getPalettes(final Callback<VtoPalette> callback)
		{
			Objects.requireNonNull(callback, "callback can't be null");
			Log.d(TAG, "[getPalettes] start");

			// Delivered through PfCommons.post rather than inline, so the callback still runs
			// after getPalettes returns.
			PfCommons.post(() -> {
				Log.d(TAG, "[getPalettes] empty list");
				callback.onSuccess(Collections.emptyList());
			});
		}

		/**
		 * The two simple names are joined without a separator, giving "VtoPatternPatternEarrings".
		 */
		private static final String TAG = VtoPattern.class.getSimpleName() + PatternEarrings.class.getSimpleName();
	}
}
