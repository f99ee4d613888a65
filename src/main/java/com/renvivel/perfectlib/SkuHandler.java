/*
 * Syncs a makeup product catalog from the server into local SQLite tables, downloads product
 * assets, and turns stored rows into ProductInfo, SkuInfo and SkuSetInfo results for callers.
 * Public methods build RxJava chains that work on io or download schedulers and deliver results on
 * the Android main thread through proxied callbacks. Every subscription and cancel hook joins the
 * shared disposables, so release() stops them all, and lastTaskCancelable lets a new sync cancel
 * the one before it. A full sync runs in order: language check, id-system data, id lists checked
 * against stored digests and lastModified times, metadata queries, downloads, product mappings,
 * then saving digests.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.QueueRunner;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Triple;
import com.renvivel.perfectlib.exceptions.ContentIssueException;
import com.renvivel.perfectlib.exceptions.ProductMappingFailedException;
import com.renvivel.perfectlib.exceptions.SkuNotFoundException;
import com.renvivel.perfectlib.exceptions.SkuSetNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.hc.preferences.SkuHandlerPreferences;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.mcsdk.ProductMappingDatabase;
import com.renvivel.perfectlib.ph.database.mcsdk.SkuShadeIdMappingDatabase;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfo;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.ProductMaskDetailDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.ProductMaskInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDbHelper;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDbHelper2;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemOnlyDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuFallbackDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItemDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPatternDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyleDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuFeatureResult;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuTreeResult;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuFeatureTypes;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ArrayListMultimap;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Multimap;
import com.renvivel.thirdparty.com.google.common.collect.Multimaps;
import com.renvivel.thirdparty.com.google.common.collect.Sets;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.CompletableSource;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.ObservableSource;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.SingleTransformer;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.annotations.NonNull;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.exceptions.CompositeException;
import com.renvivel.thirdparty.io.reactivex.functions.Action;
import com.renvivel.thirdparty.io.reactivex.functions.BiConsumer;
import com.renvivel.thirdparty.io.reactivex.functions.BiFunction;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.functions.Predicate;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class SkuHandler {
	/**
	 * Singleton reference, written only under INSTANCE_LOCK by init and release; volatile so the
	 * unlocked null checks in those methods see the latest value.
	 */
	private static volatile SkuHandler instance;
	/**
	 * Lock for creating, releasing and reading instance; getInstance also reads under it, so a
	 * caller never sees a half-finished init or release.
	 */
	private static final Object INSTANCE_LOCK = new Object();

	/**
	 * Fixed at init. Decides whether asset images stay as URLs or are downloaded to files during a
	 * full sync, and which image source most ProductInfo objects are built with.
	 */
	private final Configuration.ImageSource imageSource;

	/**
	 * Holds every subscription the public methods start, plus the cancel hooks added by
	 * cancelOnReleased. release() disposes it, which stops every running chain and cancels every
	 * registered DownloadTaskCancelable at once.
	 */
	final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * The most recent sync or foundation download task. setupLastTaskCancelable swaps a new one in
	 * and cancels the old one, so only one such task runs at a time. Each task clears the slot
	 * with compareAndSet on its own cancelable when it ends, so an older task that finishes late
	 * never clears a newer one.
	 */
	private final AtomicReference<Cancelable> lastTaskCancelable = new AtomicReference<>();
	/**
	 * Last ListStatus computed per effect by getListByEffect. It is written on the main thread and
	 * may be read from any thread, hence the synchronized wrapper. A missing entry is read as OK.
	 */
	private final Map<PerfectEffect, ListStatus> listStatusByEffect = Collections.synchronizedMap(new EnumMap<>(PerfectEffect.class));

	/**
	 * Starts disposed so the first updateMappingFromServer call can dispose it without a null
	 * check; each later call replaces it with the new mapping fetch.
	 */
	private volatile Disposable mappingUpdateDisposable = Disposables.disposed();

	/**
	 * Builds the step that turns stored Sku rows into ProductInfo objects for getListByEffect. The
	 * listStatus reference is only ever set to MAPPING_INCOMPLETE here and never reset, so the
	 * caller must pass a fresh one that starts at OK. Any exception thrown inside, such as the
	 * missing pattern GUID case, fails the whole Single instead of skipping one SKU.
	 */
	final SingleTransformer<List<Sku>, List<ProductInfo>> transformMetadataToInfo(final PerfectEffect effect, final boolean isMappingMode,
	                                                                             final AtomicReference<ListStatus> listStatus) {
		return new SingleTransformer<List<Sku>, List<ProductInfo>>() {
			@Override
			public SingleSource<List<ProductInfo>> apply(@NonNull final Single<List<Sku>> upstream) {
				return upstream.map(new Function<List<Sku>, List<ProductInfo>>() {
					@Override
					public List<ProductInfo> apply(@NonNull final List<Sku> skuMetadataList) {
						List<Sku> filteredMetadataList = skuMetadataList;
						// Only accessory effects are filtered by 3D support. The five jewelry
						// effects listed below pass through unchanged; every other accessory goes
						// through the pattern check.
						if (effect.beautyMode.isAccessory()) {
							switch (effect) {
								case EARRINGS:
								case NECKLACE:
								case RING:
								case BRACELET:
								case WATCH:
									break;

								default:
									// keep only the SKUs whose patterns all support 3D
									final List<Sku> supportedMetadataList = new LinkedList<>();
									// The label lets the inner loop drop a SKU as soon as one of
									// its items fails the check. A SKU with no items never enters
									// the inner loop and is therefore kept.
									skuLoop:
									for (final Sku sku : skuMetadataList) {
										for (final SkuItem skuItem : SkuItemDao.getBySkuGuid(YMKDatabase.getWritableDatabase(), sku.getSkuGuid())) {
											final String patternId;
											// For EYEWEAR_3D the pattern GUID comes from the
											// item's extra data instead of the item GUID. An item
											// without it throws, which fails the whole list
											// request.
											if (effect == PerfectEffect.EYEWEAR_3D) {
												final SkuItem.SkuExtraData extraData = skuItem.getExtraDataObject();
												if (extraData == null || TextUtils.isEmpty(extraData.pattern.guid)) {
													throw new IllegalStateException("No pattern GUID can be found in SKU '" + skuItem.getItemGuid() + "'");
												}
												patternId = extraData.pattern.guid;
											} else {
												patternId = skuItem.getItemGuid();
											}
											final YMKPrimitiveData.Pattern pattern = TemplateUtils.getPattern(patternId);
											// An unknown pattern (null) or one without 3D texture
											// support rejects the whole SKU through continue
											// skuLoop; only an item that passes goes on to the
											// next item.
											if (pattern != null && pattern.getTextureSupportedMode().is3dSupported()) {
												continue;
											}
											continue skuLoop;
										}
										supportedMetadataList.add(sku);
									}
									filteredMetadataList = supportedMetadataList;
									break;
							}
						}

						final ProductMappingUtility.SkuToProductMapperInterface mapper;
						// In mapping mode, SKU and item GUIDs are turned into external product and
						// shade ids through a mapper for this feature type; otherwise
						// DEFAULT_MAPPER is used. Any id the mapper reports as not available drops
						// that product or shade and marks the list incomplete.
						if (isMappingMode) {
							mapper = ProductMappingUtility.createSkuToProductMapper(effect.beautyMode.getFeatureType());
						} else {
							mapper = ProductMappingUtility.SkuToProductMapperInterface.DEFAULT_MAPPER;
						}
						final List<ProductInfo> productInfoList = new LinkedList<>();
						for (final Sku sku : filteredMetadataList) {

							final String skuGuid = sku.getSkuGuid();
							final String productGuid = mapper.getProductId(skuGuid);
							if (ProductMappingUtility.isNotAvailable(productGuid)) {
								listStatus.set(ListStatus.MAPPING_INCOMPLETE);
								continue;
							}

							final ProductInfo productInfo = new ProductInfo(effect, productGuid, sku, imageSource);
							// Items come from SkuItemDao first. Only when that gives nothing are
							// the active rows from SkuItemOnlyDao used, so a product is never
							// built from both sources.
							List<SkuItem> skuItems = SkuItemDao.getBySkuGuid(YMKDatabase.getWritableDatabase(), sku.getSkuGuid());
							if (skuItems.isEmpty()) {
								skuItems = SkuItemOnlyDao.getActiveBySkuGuid(YMKDatabase.getWritableDatabase(), sku.getSkuGuid());
							}
							// Mask set for the product. Items whose GUID is not in it are skipped
							// below, so a product with a mask shows only the items its mask lists.
							final Set<String> skuItemGuidMasks = getProductMaskSet(skuGuid);
							final List<SkuInfo> skuInfoList = new ArrayList<>();
							for (final SkuItem skuItem : skuItems) {

								final String itemGuid = skuItem.getItemGuid();
								final String shadeGuid = mapper.getShadeId(skuGuid, itemGuid);
								if (ProductMappingUtility.isNotAvailable(shadeGuid)) {
									listStatus.set(ListStatus.MAPPING_INCOMPLETE);
									continue;
								}
								if (!skuItemGuidMasks.contains(itemGuid)) {
									Log.d("SkuHandler", "[transformMetadataToInfo] Filter out SKU by product mask. skuGuid=" + itemGuid);
									continue;
								}
								skuInfoList.add(SkuInfo.create(productInfo, shadeGuid, skuItem));
							}
							// A product left with no items after mapping and mask filtering is not
							// returned. Example: three items where one shade is unmapped and the
							// other two are outside the mask leave an empty list, so the product
							// is dropped and the status becomes MAPPING_INCOMPLETE.
							if (skuInfoList.isEmpty()) {
								Log.d("SkuHandler", "[transformMetadataToInfo] Filter out product since it has no SKUs. productGuid=" + skuGuid);
								continue;
							}
							productInfo.addSkus(skuInfoList);
							Log.d("SkuHandler", "[transformMetadataToInfo] productGuid=" + skuGuid + ", skuInfos.size()=" + skuInfoList.size());

							productInfoList.add(productInfo);
						}

						// An immutable copy is handed on, so callbacks cannot change the list.
						return ImmutableList.copyOf(productInfoList);
					}
				});
			}
		};
	}

	/**
	 * Variant of the list step that starts from SkuItem rows instead of Sku rows and keeps only
	 * products owning at least one item whose GUID is in allowedGuids. Products are looked up
	 * among all stored SKUs of the effect's feature type, and each ProductInfo built here uses the
	 * URL image source whatever the configured one is. As in transformMetadataToInfo, listStatus
	 * is only raised to MAPPING_INCOMPLETE.
	 */
	final SingleTransformer<List<SkuItem>, List<ProductInfo>> shadeFinderMetadataToInfo(final PerfectEffect effect, final boolean isMappingMode,
	                                                                                    final Set<String> allowedGuids,
	                                                                                    final AtomicReference<ListStatus> listStatus) {
		return new SingleTransformer<List<SkuItem>, List<ProductInfo>>() {
			@Override
			public SingleSource<List<ProductInfo>> apply(@NonNull final Single<List<SkuItem>> upstream) {
				return upstream.map(new Function<List<SkuItem>, List<ProductInfo>>() {
					@Override
					public List<ProductInfo> apply(@NonNull final List<SkuItem> skuMetadataList) {
						final ProductMappingUtility.SkuToProductMapperInterface mapper;
						if (isMappingMode) {
							mapper = ProductMappingUtility.createSkuToProductMapper(effect.beautyMode.getFeatureType());
						} else {
							mapper = ProductMappingUtility.SkuToProductMapperInterface.DEFAULT_MAPPER;
						}
						// Groups the incoming items by SKU GUID, so that when a product qualifies,
						// all of its items in the input become shades together, not only the one
						// that matched allowedGuids.
						final Map<String, List<SkuItem>> skuItemListMap = new HashMap<>();
						for (final SkuItem skuItem : skuMetadataList) {
							final String skuGuid = skuItem.getSkuGuid();
							List<SkuItem> skuItemList = skuItemListMap.get(skuGuid);
							if (skuItemList == null) {
								skuItemList = new ArrayList<>();
								skuItemListMap.put(skuGuid, skuItemList);
							}
							skuItemList.add(skuItem);
						}

						// Loads every non-deleted product of this feature type once and indexes it
						// by GUID, so the loop below finds products in memory instead of querying
						// once per item.
						final List<Sku> productList = SkuDao.getByType(YMKDatabase.getReadableDatabase(), effect.beautyMode.getFeatureType().toString(),
								false, ItemSubType.NONE);
						final Map<String, Sku> productMap = new HashMap<>();
						for (final Sku product : productList) {
							productMap.put(product.getSkuGuid(), product);
						}

						final List<ProductInfo> productInfoList = new LinkedList<>();
						for (final SkuItem skuItem : skuMetadataList) {
							final String skuGuid = skuItem.getSkuGuid();
							final String productGuid = mapper.getProductId(skuGuid);
							if (ProductMappingUtility.isNotAvailable(productGuid)) {
								listStatus.set(ListStatus.MAPPING_INCOMPLETE);
								continue;
							}
							// An item counts only when its own GUID is allowed and its SKU is in
							// the product index; items whose SKU is not stored are skipped without
							// changing the status.
							if (allowedGuids.contains(skuItem.getItemGuid())) {
								final Sku productSku = productMap.get(skuGuid);
								if (productSku != null) {
									final ProductInfo productInfo = new ProductInfo(effect, productGuid, productSku, Configuration.ImageSource.URL);
									final List<SkuItem> metadataList = skuItemListMap.get(productSku.getSkuGuid());
									if (metadataList != null && !metadataList.isEmpty()) {
										final List<SkuInfo> skuInfoList = new ArrayList<>();
										for (final SkuItem metadata : metadataList) {
											final String shadeGuid = mapper.getShadeId(skuGuid, metadata.getItemGuid());
											if (ProductMappingUtility.isNotAvailable(shadeGuid)) {
												listStatus.set(ListStatus.MAPPING_INCOMPLETE);
												continue;
											}
											skuInfoList.add(SkuInfo.create(productInfo, shadeGuid, metadata));
										}
										if (skuInfoList.isEmpty()) {
											Log.d("SkuHandler", "[transformMetadataToInfo] Filter out product since it has no SKUs. productGuid=" + skuGuid);
											continue;
										}
										productInfo.addSkus(skuInfoList);

										productInfoList.add(productInfo);
									}
								}
							}
						}

						return ImmutableList.copyOf(productInfoList);
					}
				});
			}
		};
	}

	/**
	 * Language check at the head of a sync. defer makes the check run at subscription time on io,
	 * not when the Completable is built. When the SKU language setting changed, all cached SKU
	 * data is cleared so the later steps fetch everything again in the new language. The setting
	 * is marked synced only on completion, so a failed clear leaves it flagged for the next sync.
	 */
	private static Completable syncSkuLanguage(final DownloadTaskCancelable cancelable) {
		return Completable
				.defer(new Callable<CompletableSource>() {
					@Override
					public CompletableSource call() {
						// Throws when the task was canceled, ending the sync before anything is
						// cleared.
						cancelable.throwIfCanceled();

						if (SettingHelper.isSkuLanguageChanged()) {
							return clearAllCompletable();
						}
						return Completable.complete();
					}
				})
				.subscribeOn(Schedulers.io())
				.doOnComplete(new Action() {
					@Override
					public void run() {
						SettingHelper.syncSkuLanguageSetting();
					}
				});
	}

	/**
	 * Private; instances come only from init, which fixes the image source for the singleton's
	 * lifetime.
	 */
	private SkuHandler(final Configuration.ImageSource imageSource) {
		this.imageSource = imageSource;
	}

	/**
	 * Blocking lookup for worker threads; the assertion guards against calling blockingGet on the
	 * main thread. Duplicate ids are removed through a HashSet first, and the map is keyed by
	 * ProductInfo.guid, so ids that produce no ProductInfo are simply absent.
	 */
	final Map<String, ProductInfo> getProductInfoMap(final Collection<String> productIds,
													 final boolean isMappingMode) {
		Threads.assertWorkerThread();
		return getProductInfos(new ArrayList<>(new HashSet<>(productIds)), isMappingMode)
				.collectInto(new ConcurrentHashMap<String, ProductInfo>(), new BiConsumer<Map<String, ProductInfo>, ProductInfo>() {
					@Override
					public void accept(@NonNull final Map<String, ProductInfo> map, @NonNull final ProductInfo productInfo) {
						map.put(productInfo.guid, productInfo);
					}
				}).blockingGet();
	}

	/**
	 * Creates a ProductInfo for a stored product and fills it with SkuInfos built from its stored
	 * items. Because createSkuInfos reads the database, the product's items must already be saved
	 * when this is called.
	 */
	final ProductInfo createProductInfoWithItems(final BeautyMode beautyMode,
												 final String productGuid,
												 final Sku product,
												 final boolean isMappingMode) {
		final ProductInfo productInfo = new ProductInfo(beautyMode, productGuid, product, imageSource);
		final List<SkuInfo> skuInfoList = createSkuInfos(productInfo, isMappingMode);
		productInfo.addSkus(skuInfoList);
		return productInfo;
	}

	/**
	 * Checks arguments and wraps the protocol sync with start and end log lines; doOnTerminate
	 * logs on both completion and error.
	 */
	private Completable syncServerInternal(final List<String> skuTypes, DownloadTaskCancelable cancelable, final ProgressCallback progressCallback) {
		Objects.requireNonNull(cancelable, "cancelable can't be null");
		Objects.requireNonNull(progressCallback, "progressCallback can't be null");

		Log.d("SkuHandler", "[syncServerInternal] start. skuTypes=" + skuTypes);
		return syncServerByProtocol(skuTypes, cancelable, progressCallback)
				.doOnTerminate(new Action() {
					@Override
					public void run() {
						Log.d("SkuHandler", "[syncServerInternal] end");
					}
				});
	}

	/**
	 * Full incremental sync for the given feature types. Phase one collects changed GUIDs per type
	 * into multimaps keyed by makeup version; phase two queries their metadata, downloads every
	 * component and saves the rows; phase three downloads pending images when images are kept as
	 * files. Product mappings are fetched last and the new digests saved. total, complete and
	 * skuWeight drive one progress value from 0 to 1 across these phases.
	 */
	private Completable syncServerByProtocol(final List<String> skuTypes, final DownloadTaskCancelable cancelable, final ProgressCallback progressCallback) {
		Log.d("SkuHandler", "[syncServerByProtocol] start");
		// Number of GUIDs collected in phase one; set once before the metadata queries start and
		// used as the progress denominator.
		final AtomicInteger total = new AtomicInteger();
		// Count of metadata entries whose components are all downloaded and saved; complete/total
		// is the finished share of the SKU phase.
		final AtomicInteger complete = new AtomicInteger();

		// New digests per type, filled as responses arrive but written to preferences only in the
		// final doOnComplete. A sync that fails anywhere therefore keeps the old digests, and the
		// next sync checks those types again.
		final Map<String, String> resultMessageDigestMap = new ConcurrentHashMap<>();

		// Synchronized because flatMapSingle can deliver results for different types on different
		// threads. Grouping by makeup version lets each version's GUIDs go out in a single
		// metadata query.
		final Multimap<Integer/*makeupVersion*/, String/*backgroundIds*/> backgroundGuidsMultimap = Multimaps.synchronizedMultimap(ArrayListMultimap.<Integer, String>create());
		final Multimap<Integer/*makeupVersion*/, String/*skuIds*/> skuGuidsMultimap = Multimaps.synchronizedMultimap(ArrayListMultimap.<Integer, String>create());

		// Share of the progress range given to the SKU phase; the remainder, 1 - skuWeight, is
		// left for the image phase. With URL images there is no image phase, so almost the whole
		// range goes to SKUs.
		final double skuWeight = imageSource == Configuration.ImageSource.URL ? 0.99609375 : 0.95;

		return syncSkuLanguage(cancelable)
				.andThen(Observable
						.defer(new Callable<ObservableSource<SkuMetadata>>() {
							@Override
							public ObservableSource<SkuMetadata> call() {
								cancelable.throwIfCanceled();

								// For each type, stored pattern GUIDs (SKU and DOWNLOAD sources)
								// and stored SKU item GUIDs that belong to the id system are
								// gathered, and their id-system data is downloaded before anything
								// else. A type with no such items skips the download and passes
								// its name straight on; in both cases the emitted string is used
								// as the type in the next step.
								return Observable.fromIterable(skuTypes)
										// download the id system data of SKUs that already exist in db
										.flatMapSingle(new Function<String, SingleSource<String>>() {
											@Override
											public SingleSource<String> apply(@NonNull final String skuType) {
												cancelable.throwIfCanceled();
												final Set<String> idSystemItemIds = new HashSet<>();
												Log.d("SkuHandler", "[updateExistingIdSystemItems] type = " + skuType);
												// Progress is reset to 0 as each type's id-system
												// scan starts.
												PfCommons.post(new Runnable() {
													@Override
													public void run() {
														progressCallback.onProgressChange(0.0);
													}
												});
												final Set<String> patternGuids = new HashSet<>(PatternInfoDao.getIdsByType(YMKDatabase.getReadableDatabase(),
														skuType, YMKPrimitiveData.SourceType.SKU.name(), false));
												patternGuids.addAll(PatternInfoDao.getIdsByType(YMKDatabase.getReadableDatabase(),
														skuType, YMKPrimitiveData.SourceType.DOWNLOAD.name(), false));
												for (final String patternGuid : patternGuids) {
													if (IdSystemDao.isIdSystemItem(YMKDatabase.getReadableDatabase(), patternGuid)) {
														idSystemItemIds.add(patternGuid);
													}
												}
												Log.d("SkuHandler", "[updateExistingIdSystemItems] type = " + skuType + ", patterns: " + idSystemItemIds.size());
												// Cancel checks between the database scans and
												// before the download let a canceled sync stop
												// without starting network work.
												cancelable.throwIfCanceled();
												for (final String skuGuid : SkuDao.getIdsByType(YMKDatabase.getReadableDatabase(), skuType, false)) {
													idSystemItemIds.addAll(IdSystemDao.getItemIdsBySkuGuid(YMKDatabase.getReadableDatabase(), skuGuid));
												}
												Log.d("SkuHandler", "[updateExistingIdSystemItems] type = " + skuType + ", all idc items: " + idSystemItemIds.size());
												if (idSystemItemIds.isEmpty()) {
													return Single.just(skuType);
												}
												cancelable.throwIfCanceled();
												return ComponentDownloader.downloadIdSystemData(cancelable, skuType, new ArrayList<>(idSystemItemIds));
											}
										})
										.flatMapSingle(new Function<String, SingleSource<Pair<Integer/*makeupVersion*/, Collection<String>/*skuGuids*/>>>() {
											@Override
											public SingleSource<Pair<Integer, Collection<String>>> apply(@NonNull final String skuType) {
												// Background types use the store-item list request
												// through getBackgroundIds instead of the SKU GUID
												// request.
												if (skuType.equals(SkuBeautyMode.FeatureType.BACKGROUND.toString())) {
													return getBackgroundIds()
															.map(new Function<Triple<Integer/*statusCode*/, String/*messageDigest*/, Set<String>/*backgroundIds*/>,
																	Pair<Integer, Collection<String>>>() {
																@Override
																public Pair<Integer, Collection<String>> apply(@NonNull final Triple<Integer, String, Set<String>> result) {
																	cancelable.throwIfCanceled();
																	// Status 304 (HTTP Not Modified) means the stored
																	// background list is current: the pair gets makeup
																	// version 0 and no GUIDs, and no new digest is
																	// recorded. Otherwise the new digest is kept and the
																	// ids from getBackgroundIds are collected under the
																	// background makeup version.
																	final boolean alreadySyncSameVersion = result.first == 304;
																	final Pair<Integer, Collection<String>> makeUpVersionAndSkuIds;
																	if (alreadySyncSameVersion) {
																		Log.d("SkuHandler", "[syncServerByProtocol] Get sku tree returned with HTTP status code 304. type=" + skuType);
																		makeUpVersionAndSkuIds = Pair.<Integer, Collection<String>>create(0, Collections.<String>emptyList());
																	} else {
																		resultMessageDigestMap.put(skuType, result.second);
																		makeUpVersionAndSkuIds = Pair.<Integer, Collection<String>>create(SkuBeautyMode.FeatureType.getMakeupVersion(skuType), result.third);
																	}
																	return makeUpVersionAndSkuIds;
																}
															})
															.doOnSuccess(new Consumer<Pair<Integer, Collection<String>>>() {
																@Override
																public void accept(@NonNull final Pair<Integer, Collection<String>> makeupVersionAndSkuIds) {
																	// Version 0 marks a type with nothing to fetch, so
																	// only pairs with a positive version enter the
																	// multimap and count towards total.
																	if (makeupVersionAndSkuIds.first > 0) {
																		backgroundGuidsMultimap.putAll(makeupVersionAndSkuIds.first, makeupVersionAndSkuIds.second);
																	}
																}
															});
												}

												// The stored digest is compared with the server's
												// below; equal digests mean the type's SKU tree is
												// unchanged and it adds nothing to this sync.
												final String messageDigest = SkuHandlerPreferences.getMessageDigest(skuType);
												Log.d("SkuHandler", "[syncServerByProtocol] type=" + skuType + ", messageDigest=" + messageDigest);
												return new NetworkCacheRequests.SkuGuidsByTypeBuilder(skuType, "").build()
														.map(response -> {
															cancelable.throwIfCanceled();

															// A response without a result makes requireNonNull
															// throw, which fails the whole sync.
															final SkuFeatureResult result = Objects.requireNonNull(response.getResult());
															final String newMessageDigest = result.getMessageDigest();
															if (Objects.equals(messageDigest, newMessageDigest)) {
																Log.d("SkuHandler", "[syncServerByProtocol] Get sku tree returned with the same message digest. type=" + skuType);
																return Pair.<Integer, Collection<String>>create(0, Collections.<String>emptyList());
															}
															Log.d("SkuHandler", "[syncServerByProtocol] Get sku tree returned with response. type=" + skuType
																	+ ", responseCode=" + response.getResponseCode());
															final List<SkuFeatureResult.SkuTreeEntry> items = result.getItems();
															Log.d("SkuHandler", "[syncServerByProtocol] Get sku tree returned skus.size()=" + items.size());

															resultMessageDigestMap.put(skuType, newMessageDigest);

															// Stored lastModified per non-deleted SKU of this
															// type; it drives both the retire step and the
															// changed-SKU filter below.
															final Map<String, Long> lastModifiedByType = SkuDao.getLastModifiedByType(YMKDatabase.getReadableDatabase(), skuType, false);
															final Set<String> serverSkuIds = FluentIterable.from(items)
																	.transform(entry -> Objects.requireNonNull(entry).getSkuGuid())
																	.toSet();
															// SKUs stored locally but absent from the server
															// list are marked deleted. Example: stored {A, B, C}
															// and server {B, C, D} give retiredIdList [A].
															final List<String> retiredIdList = FluentIterable.from(lastModifiedByType.keySet())
																	.filter(skuId -> !serverSkuIds.contains(skuId))
																	.toList();
															SkuDbHelper.markAsDeleted(YMKDatabase.getWritableDatabase(), retiredIdList);
															// A server SKU is fetched when it is not stored, or
															// when its stored lastModified is older than the
															// server's. Continuing the example, D is always
															// fetched and B only if its stored time is below the
															// server time; equal times count as current.
															final Set<String> toBeDownloadedSkuIds = FluentIterable.from(items)
																	.filter(input -> {
																		final SkuFeatureResult.SkuTreeEntry entry = Objects.requireNonNull(input);
																		final Long dbLastModified = lastModifiedByType.get(entry.getSkuGuid());
																		if (dbLastModified != null) {
																			return dbLastModified < entry.getLastModified();
																		}
																		return true;
																	})
																	.transform(entry -> Objects.requireNonNull(entry).getSkuGuid())
																	.toSet();

															Log.d("SkuHandler", "[syncServerByProtocol] retiredIdList.size()=" + retiredIdList.size()
																	+ ", toBeDownloadedSkuIds.size()=" + toBeDownloadedSkuIds.size());
															return Pair.<Integer, Collection<String>>create(SkuBeautyMode.FeatureType.getMakeupVersion(skuType), toBeDownloadedSkuIds);
														})
														.doOnSuccess(new Consumer<Pair<Integer, Collection<String>>>() {
															@Override
															public void accept(@NonNull final Pair<Integer, Collection<String>> makeupVersionAndSkuIds) {
																if (makeupVersionAndSkuIds.first > 0) {
																	skuGuidsMultimap.putAll(makeupVersionAndSkuIds.first, makeupVersionAndSkuIds.second);
																}
															}
														});
											}
										})
										.ignoreElements()
										.andThen(Observable
												.defer(new Callable<ObservableSource<SkuMetadata>>() {
													@Override
													public ObservableSource<SkuMetadata> call() {
														// Runs only after every type has been checked,
														// because ignoreElements().andThen waits for
														// completion; only then are the multimaps complete
														// and their total size usable as the progress
														// denominator.
														total.set(backgroundGuidsMultimap.size() + skuGuidsMultimap.size());

														PfCommons.post(new Runnable() {
															@Override
															public void run() {
																progressCallback.onProgressChange(0.0);
															}
														});
														// Background and makeup metadata queries run at the
														// same time and merge into one stream; each
														// makeup-version key produces one query carrying all
														// of its GUIDs.
														return Observable.fromIterable(backgroundGuidsMultimap.keySet())
																.flatMap(new Function<Integer, ObservableSource<SkuMetadata>>() {
																	@Override
																	public ObservableSource<SkuMetadata> apply(@NonNull final Integer makeupVersion) {
																		final Collection<String> guids = backgroundGuidsMultimap.get(makeupVersion);
																		Log.d("SkuHandler", "[syncServerByProtocol] Query background metadata. guids=" + guids);
																		return ApplyEffectUtility.queryBackgroundMetadata(guids);
																	}
																})
																.mergeWith(Observable.fromIterable(skuGuidsMultimap.keySet())
																		.flatMap(new Function<Integer, ObservableSource<SkuMetadata>>() {
																			@Override
																			public ObservableSource<SkuMetadata> apply(@NonNull final Integer makeupVersion) {
																				final Collection<String> guids = skuGuidsMultimap.get(makeupVersion);
																				Log.d("SkuHandler", "[syncServerByProtocol] Query makeup metadata. guids=" + guids);
																				return ApplyEffectUtility.queryBackgroundMetadataPage(guids, makeupVersion);
																			}
																		}));
													}
												}));
							}
						}))
				.toList()
				.observeOn(Schedulers.io())
				.flatMapObservable(new Function<List<SkuMetadata>, ObservableSource<List<String>>>() {
					@Override
					public ObservableSource<List<String>> apply(@NonNull final List<SkuMetadata> skuMetadataList) {
						cancelable.throwIfCanceled();
						Log.d("SkuHandler", "[syncServerByProtocol] Start download SKUs");
						final int size = skuMetadataList.size();
						// With no metadata to fetch, an empty stream skips straight to the image
						// phase.
						if (size <= 0) {
							return Observable.fromIterable(Collections.<List<String>>emptyList());
						}
						return Single
								.fromCallable(new Callable<SkuDataForProtocol>() {
									@Override
									public SkuDataForProtocol call() {
										cancelable.throwIfCanceled();
										// Parsing the metadata into download components and
										// pending rows happens inside fromCallable, so a parsing
										// failure becomes an error of the sync chain.
										return SkuDataForProtocol.create(skuMetadataList, imageSource);
									}
								})
								.flatMap(new Function<SkuDataForProtocol, SingleSource<List<String>>>() {
									@Override
									public SingleSource<List<String>> apply(@NonNull final SkuDataForProtocol skuData) {
										cancelable.throwIfCanceled();
										final List<SkuDataForProtocol.DownloadComponent> components = new ArrayList<>();
										final Set<String> componentIds = new HashSet<>();
										// Components shared by several SKUs appear more than once;
										// the set keeps only the first of each id, so each file is
										// downloaded once.
										for (final SkuDataForProtocol.DownloadComponent component : skuData.downloadComponents) {
											if (componentIds.add(component.getId())) {
												components.add(component);
											}
										}
										final int componentCount = components.size();
										final AtomicInteger downloadedCount = new AtomicInteger();
										return Observable
												.fromIterable(components)
												.flatMapSingle(new Function<SkuDataForProtocol.DownloadComponent, SingleSource<String>>() {
													@Override
													public SingleSource<String> apply(@NonNull final SkuDataForProtocol.DownloadComponent component) {
														// Each download blocks on its future inside
														// fromCallable, running on
														// FileDownloader.DOWNLOAD_SCHEDULER instead of the
														// thread that emitted it. A failed download fails
														// the whole sync, since the onErrorResumeNext below
														// passes the same error on unchanged.
														return Single.fromCallable(new Callable<String>() {
															@Override
															public String call() {
																cancelable.throwIfCanceled();
																Log.d("SkuHandler", "[syncServerByProtocol] Start download component=" + component.getId());
																return MoreFutures.getUninterruptibly(
																		component.download("", NetworkTaskManager.TaskPriority.LOW, cancelable)
																				.doOnComplete(new Action() {
																					@Override
																					public void run() {
																						Log.d("SkuHandler", "[syncServerByProtocol] Download success "
																								+ component.getDisplayName()
																								+ " component=" + component.getId());
																					}
																				})
																				.doOnError(new Consumer<Throwable>() {
																					@Override
																					public void accept(@NonNull final Throwable throwable) {
																						Log.e("SkuHandler", "[syncServerByProtocol] Download failed "
																								+ component.getDisplayName()
																								+ " component=" + component.getId(), throwable);
																					}
																				})
																				.toSingleDefault(component.getId())
																				.onErrorResumeNext(new Function<Throwable, SingleSource<? extends String>>() {
																					@Override
																					public SingleSource<? extends String> apply(@NonNull final Throwable throwable) {
																						return Single.error(throwable);
																					}
																				})
																				.toFuture()
																);
															}
														}).subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER);
													}
												})
												.doOnNext(new Consumer<String>() {
													@Override
													public void accept(@NonNull final String componentId) {
														// Maps component progress onto metadata entries:
														// downloadedCount/componentCount of the size entries
														// count as done. Example with size 4, 8 components
														// and 2 downloaded: 2*4/8 + 0 = 1 entry; with total
														// 10 and skuWeight 0.95 the callback gets 1*0.95/10
														// = 0.095.
														final double progress = (double) downloadedCount.incrementAndGet() * size / componentCount + complete.get();
														PfCommons.post(new Runnable() {
															@Override
															public void run() {
																progressCallback.onProgressChange(progress * skuWeight / total.get());
															}
														});
													}
												})
												.toList()
												.doOnSuccess(new Consumer<List<String>>() {
													@Override
													public void accept(@NonNull final List<String> strings) {
														// Rows are saved only after every component of the
														// batch has downloaded, so saved rows never point at
														// files that are missing; a cancel after the last
														// download still prevents the save.
														cancelable.throwIfCanceled();
														skuData.saveToDatabase();
													}
												});
									}
								})
								.map(new Function<List<String>, List<String>>() {
									@Override
									public List<String> apply(@NonNull final List<String> componentIds) {
										cancelable.throwIfCanceled();
										Log.d("SkuHandler", "[syncServerByProtocol] Download success");
										// Adds the whole batch to complete once it is saved; when
										// complete equals total the reported progress reaches
										// skuWeight.
										complete.addAndGet(size);
										PfCommons.post(new Runnable() {
											@Override
											public void run() {
												progressCallback.onProgressChange((double) complete.get() / total.get() * skuWeight);
											}
										});
										return componentIds;
									}
								})
								.toObservable()
								.observeOn(Schedulers.io());
					}
				})
				.toList()
				.flatMapObservable(new Function<List<List<String>>, ObservableSource<List<File>>>() {
					@Override
					public ObservableSource<List<File>> apply(@NonNull final List<List<String>> lists) {
						// With URL images nothing is downloaded here; the empty list only lets the
						// chain go on.
						if (imageSource == Configuration.ImageSource.URL) {
							return Observable.just(Collections.<File>emptyList());
						}
						Log.d("SkuHandler", "[syncServerByProtocol] Start download the images that haven't downloaded");
						// Image URLs recorded by earlier saves but not yet fetched are downloaded
						// now, including ones left over from an earlier interrupted sync.
						final List<String> notDownloadedUrls = DownloadImageDao.INSTANCE.getNotDownloadedUrls(YMKDatabase.getReadableDatabase(),
								DownloadImageDao.Type.SKU);
						final AtomicInteger imageTotal = new AtomicInteger(notDownloadedUrls.size());
						final AtomicInteger imageComplete = new AtomicInteger();
						Log.d("SkuHandler", "[syncServerByProtocol] " + imageTotal.get() + " images need to be downloaded");
						return Observable.fromIterable(notDownloadedUrls)
								.map(new Function<String, DownloadImageHelper.DownloadComponent>() {
									@Override
									public DownloadImageHelper.DownloadComponent apply(@NonNull final String url) {
										return new DownloadImageHelper.DownloadComponent(url);
									}
								})
								.flatMap(new Function<DownloadImageHelper.DownloadComponent, ObservableSource<File>>() {
									@Override
									public ObservableSource<File> apply(@NonNull final DownloadImageHelper.DownloadComponent component) {
										return Observable.fromCallable(new Callable<File>() {
											@Override
											public File call() {
												return MoreFutures.getUninterruptibly(DownloadImageHelper
														.getDownloadImageObservable(Collections.singleton(component), NetworkTaskManager.TaskPriority.LOW, cancelable)
														.doOnError(throwable -> Log.d("SkuHandler", "[syncServerByProtocol] Download failed url=" + component.getUrl()))
														.map(files -> files.get(0))
														.doOnNext(file -> {
															Log.d("SkuHandler", "[syncServerByProtocol] Download success url=" + component.getUrl());
															// Each file's path and size are written back by URL,
															// so the URL is no longer listed as not downloaded
															// by the next sync.
															final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
															DownloadImageDao.INSTANCE.updateByUrl(db, component.getUrl(), file.getAbsolutePath(), file.length());
															// Images fill the remaining 1 - skuWeight of the
															// range. Example with skuWeight 0.95 and 20 images:
															// after 5, imageProgress = 5/20*0.05 = 0.0125, so
															// the callback gets 0.9625.
															final double imageProgress = (double) imageComplete.incrementAndGet() / imageTotal.get() * (1.0 - skuWeight);
															PfCommons.post(new Runnable() {
																@Override
																public void run() {
																	progressCallback.onProgressChange(skuWeight + imageProgress);
																}
															});
														})
														.toFuture());
											}
										}).subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER);
									}
								})
								.toList()
								.doOnSuccess(new Consumer<List<File>>() {
									@Override
									public void accept(@NonNull final List<File> files) {
										Log.d("SkuHandler", "[syncServerByProtocol] Download images success");
									}
								})
								.toObservable();
					}
				})
				.ignoreElements()
				.andThen(ProductMappingUtility.fetchProductMappings(skuTypes))
				.doOnComplete(new Action() {
					@Override
					public void run() {
						PfCommons.post(new Runnable() {
							@Override
							public void run() {
								progressCallback.onProgressChange(1.0);
							}
						});
						// Digests are stored only here, after every step succeeded, so the next
						// sync treats these types as current.
						SkuHandlerPreferences.saveMessageDigest(resultMessageDigestMap);
						Log.d("SkuHandler", "[syncServerByProtocol] message digest saved. messageDigests=" + resultMessageDigestMap);
					}
				});
	}

	/**
	 * List-only sync used by syncSkuList and syncSkuListByEffect. For each type it fetches the
	 * full GUID list with no digest or lastModified filtering, queries all metadata, saves
	 * background infos, downloads only IMAGE components and then saves image infos. It reports no
	 * progress and leaves non-image components for a later download.
	 */
	private Completable getListBySyncServer(final List<String> skuTypes, final DownloadTaskCancelable cancelable) {
		Objects.requireNonNull(cancelable, "cancelable can't be null");

		Log.d("SkuHandler", "[getListBySyncServerInternal] start. skuTypes=" + skuTypes);
		Log.d("SkuHandler", "[getListBySyncServerProtocol] start");
		// Set to the total number of collected GUIDs; this path does not use it for progress.
		final AtomicInteger total = new AtomicInteger();

		final Multimap<Integer/*makeupVersion*/, String/*backgroundIds*/> backgroundGuidsMultimap = Multimaps.synchronizedMultimap(ArrayListMultimap.<Integer, String>create());
		final Multimap<Integer/*makeupVersion*/, String/*skuIds*/> skuGuidsMultimap = Multimaps.synchronizedMultimap(ArrayListMultimap.<Integer, String>create());

		final Map<String, String> resultMessageDigestMap = new ConcurrentHashMap<>();

		return syncSkuLanguage(cancelable)
				.andThen(Observable
						.defer(new Callable<ObservableSource<SkuMetadata>>() {
							@Override
							public ObservableSource<SkuMetadata> call() {
								cancelable.throwIfCanceled();

								return Observable.fromIterable(skuTypes)
										.flatMapSingle(new Function<String, SingleSource<Pair<Integer/*makeupVersion*/, Set<String>/*skuGuids*/>>>() {
											@Override
											public SingleSource<Pair<Integer, Set<String>>> apply(@NonNull final String skuType) {
												if (skuType.equals(SkuBeautyMode.FeatureType.BACKGROUND.toString())) {
													return getBackgroundIds()
															.map(new Function<Triple<Integer/*statusCode*/, String/*messageDigest*/, Set<String>/*backgroundIds*/>,
																	Pair<Integer, Set<String>>>() {
																@Override
																public Pair<Integer, Set<String>> apply(@NonNull final Triple<Integer, String, Set<String>> result) {
																	cancelable.throwIfCanceled();
																	// The 304 status is ignored here: the ids returned
																	// by getBackgroundIds are always collected, and on
																	// 304 they are the locally stored ids.
																	return Pair.create(SkuBeautyMode.FeatureType.getMakeupVersion(skuType), result.third);
																}
															})
															.doOnSuccess(new Consumer<Pair<Integer, Set<String>>>() {
																@Override
																public void accept(@NonNull final Pair<Integer, Set<String>> makeupVersionAndSkuIds) {
																	if (makeupVersionAndSkuIds.first > 0) {
																		backgroundGuidsMultimap.putAll(makeupVersionAndSkuIds.first, makeupVersionAndSkuIds.second);
																	}
																}
															});
												}

												return new NetworkCacheRequests.SkuGuidsByTypeBuilder(skuType, "").build()
														.map(response -> {
															cancelable.throwIfCanceled();

															final SkuFeatureResult result = Objects.requireNonNull(response.getResult());
															Log.d("SkuHandler", "[getListBySyncServerProtocol] Get sku tree returned with response. type=" + skuType
																	+ ", responseCode=" + response.getResponseCode());
															final List<SkuFeatureResult.SkuTreeEntry> items = result.getItems();
															Log.d("SkuHandler", "[getListBySyncServerProtocol] Get sku tree returned skus.size()=" + items.size());

															// Every server GUID of the type is taken, so each
															// SKU is queried again on every list sync.
															final Set<String> toBeAddedSkuIds = FluentIterable.from(items)
																	.transform(entry -> Objects.requireNonNull(entry).getSkuGuid())
																	.toSet();

															Log.d("SkuHandler", "[getListBySyncServerProtocol] toBeAddedSkuIds.size()=" + toBeAddedSkuIds.size());
															return Pair.<Integer, Set<String>>create(SkuBeautyMode.FeatureType.getMakeupVersion(skuType), toBeAddedSkuIds);
														})
														.doOnSuccess(new Consumer<Pair<Integer, Set<String>>>() {
															@Override
															public void accept(@NonNull final Pair<Integer, Set<String>> makeupVersionAndSkuIds) {
																if (makeupVersionAndSkuIds.first > 0) {
																	skuGuidsMultimap.putAll(makeupVersionAndSkuIds.first, makeupVersionAndSkuIds.second);
																}
															}
														});
											}
										})
										.ignoreElements()
										.andThen(Observable
												.defer(new Callable<ObservableSource<SkuMetadata>>() {
													@Override
													public ObservableSource<SkuMetadata> call() {
														total.set(backgroundGuidsMultimap.size() + skuGuidsMultimap.size());
														return Observable.fromIterable(backgroundGuidsMultimap.keySet())
																.flatMap(new Function<Integer, ObservableSource<SkuMetadata>>() {
																	@Override
																	public ObservableSource<SkuMetadata> apply(@NonNull final Integer makeupVersion) {
																		final Collection<String> guids = backgroundGuidsMultimap.get(makeupVersion);
																		Log.d("SkuHandler", "[getListBySyncServerProtocol] Query background metadata. guids=" + guids);
																		return ApplyEffectUtility.queryBackgroundMetadata(guids);
																	}
																})
																.mergeWith(Observable.fromIterable(skuGuidsMultimap.keySet())
																		.flatMap(new Function<Integer, ObservableSource<SkuMetadata>>() {
																			@Override
																			public ObservableSource<SkuMetadata> apply(@NonNull final Integer makeupVersion) {
																				final Collection<String> guids = skuGuidsMultimap.get(makeupVersion);
																				Log.d("SkuHandler", "[getListBySyncServerProtocol] Query makeup metadata. guids=" + guids);
																				return ApplyEffectUtility.queryBackgroundMetadataPage(guids, makeupVersion);
																			}
																		}));
													}
												}));
							}
						}))
				.toList()
				.observeOn(Schedulers.io())
				.flatMapObservable(new Function<List<SkuMetadata>, ObservableSource<List<String>>>() {
					@Override
					public ObservableSource<List<String>> apply(@NonNull final List<SkuMetadata> skuMetadataList) {
						// Each received metadata entry goes through SkuDbHelper2.markAsDeleted
						// before the new data is built and saved.
						for (final SkuMetadata skuMetadata : skuMetadataList) {
							SkuDbHelper2.markAsDeleted(YMKDatabase.getWritableDatabase(), skuMetadata);
						}
						return Single
								.fromCallable(new Callable<SkuDataForProtocol>() {
									@Override
									public SkuDataForProtocol call() {
										cancelable.throwIfCanceled();
										return SkuDataForProtocol.create(skuMetadataList, imageSource);
									}
								})
								.flatMap(new Function<SkuDataForProtocol, SingleSource<List<String>>>() {
									@Override
									public SingleSource<List<String>> apply(@NonNull final SkuDataForProtocol skuData) {
										// Background infos are saved before the image downloads,
										// so they stay stored even if an image download later
										// fails the chain.
										skuData.saveBackgroundInfos();
										cancelable.throwIfCanceled();
										return Observable
												.fromIterable(skuData.downloadComponents)
												.filter(new Predicate<SkuDataForProtocol.DownloadComponent>() {
													@Override
													public boolean test(final SkuDataForProtocol.DownloadComponent component) {
														return component.getType() == SkuDataForProtocol.DownloadType.IMAGE;
													}
												})
												.flatMapSingle(new Function<SkuDataForProtocol.DownloadComponent, SingleSource<String>>() {
													@Override
													public SingleSource<String> apply(@NonNull final SkuDataForProtocol.DownloadComponent imageComponent) {
														return Single.fromCallable(new Callable<String>() {
															@Override
															public String call() {
																cancelable.throwIfCanceled();
																Log.d("SkuHandler", "[getListBySyncServerProtocol] Start download component=" + imageComponent.getId());
																return MoreFutures.getUninterruptibly(
																		imageComponent.download("", NetworkTaskManager.TaskPriority.LOW, cancelable)
																				.doOnComplete(new Action() {
																					@Override
																					public void run() {
																						Log.d("SkuHandler", "[getListBySyncServerProtocol] Download success "
																								+ imageComponent.getDisplayName()
																								+ " component=" + imageComponent.getId());
																					}
																				})
																				.doOnError(new Consumer<Throwable>() {
																					@Override
																					public void accept(@NonNull final Throwable throwable) {
																						Log.e("SkuHandler", "[getListBySyncServerProtocol] Download failed "
																								+ imageComponent.getDisplayName()
																								+ " component=" + imageComponent.getId(), throwable);
																					}
																				})
																				.toSingleDefault(imageComponent.getId())
																				.onErrorResumeNext(new Function<Throwable, SingleSource<? extends String>>() {
																					@Override
																					public SingleSource<? extends String> apply(@NonNull final Throwable throwable) {
																						return Single.error(throwable);
																					}
																				})
																				.toFuture()
																);
															}
														}).subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER);
													}
												})
												.toList()
												.doOnSuccess(new Consumer<List<String>>() {
													@Override
													public void accept(@NonNull final List<String> strings) {
														// Image info rows are saved only after every image
														// downloaded; any failure fails the chain and skips
														// this save.
														skuData.saveImageInfos();
													}
												});
									}
								})
								.toObservable();
					}
				})
				.ignoreElements()
				.andThen(ProductMappingUtility.fetchProductMappings(skuTypes))
				.doOnComplete(new Action() {
					@Override
					public void run() {
						SkuHandlerPreferences.saveMessageDigest(resultMessageDigestMap);
						Log.d("SkuHandler", "[getListBySyncServerProtocol] message digest saved. messageDigests=" + resultMessageDigestMap);
					}
				})
				.doOnTerminate(new Action() {
					@Override
					public void run() {
						Log.d("SkuHandler", "[getListBySyncServerInternal] end");
					}
				});
	}

	/**
	 * Requests the background store list with the stored digest and returns status code, digest
	 * and ids. On 304 it returns the locally stored background ids with an empty digest. Otherwise
	 * backgrounds stored locally but missing from the server list are flagged deleted, and the
	 * server's full id set and new digest are returned. Callers use the id set both to pick GUIDs
	 * to sync and to split background GUIDs from makeup GUIDs.
	 */
	static Single<Triple<Integer/*statusCode*/, String/*messageDigest*/, Set<String>/*backgroundIdSet*/>> getBackgroundIds() {
		final String type = SkuBeautyMode.FeatureType.BACKGROUND.toString();
		final String messageDigest = SkuHandlerPreferences.getMessageDigest(type);
		return new NetworkCacheRequests.StoreItemListBuilder(type, "44.0", messageDigest).build()
				.map(response -> {
					if (response.getResponseCode() == 304) {
						Log.d("SkuHandler", "[getBackgroundIDs] Get sku tree returned with HTTP status code 304. type=" + type);
						final Set<String> existingSkuIds = new HashSet<>(SkuDao.getIdsByType(YMKDatabase.getReadableDatabase(), type, false));
						// On 304 the ids come from the SKU table for the background type, not from
						// the server.
						return Triple.<Integer, String, Set<String>>create(response.getResponseCode(), "", existingSkuIds);
					}

					Log.d("SkuHandler", "[getBackgroundIDs] Get sku tree returned with response. type=" + type
							+ ", responseCode=" + response.getResponseCode());
					final List<SkuTreeResult.SkuTreeItem> items = Objects.requireNonNull(response.getResult()).getItems();
					Log.d("SkuHandler", "[getBackgroundIDs] Get background tree returned background.size()=" + items.size());
					final Map<String, Long> lastModifiedMap = SkuDao.getLastModifiedByType(YMKDatabase.getReadableDatabase(), type, false);

					final Set<String> backgroundIds = FluentIterable.from(items)
							.transform(entry -> Objects.requireNonNull(entry).getSkuGuid())
							.toSet();
					// Stored backgrounds absent from the server list are flagged deleted in
					// BackgroundInfoDao; an empty list leaves every row as it is.
					final List<String> retiredIdList = FluentIterable.from(lastModifiedMap.keySet())
							.filter(skuGuid -> !backgroundIds.contains(skuGuid))
							.toList();
					BackgroundInfoDao.instance.setDeleted(YMKDatabase.getWritableDatabase(), retiredIdList, true);

					final Set<String> toBeDownloadedSkuIds = FluentIterable.from(items)
							.filter(input -> {
								final SkuTreeResult.SkuTreeItem entry = Objects.requireNonNull(input);
								final Long dbLastModified = lastModifiedMap.get(entry.getSkuGuid());
								if (dbLastModified != null) {
									return dbLastModified < entry.getLastModified();
								}
								return true;
							})
							.transform(input -> Objects.requireNonNull(input).getSkuGuid())
							.toSet();
					Log.d("SkuHandler", "[getBackgroundIDs] retiredIdList.size()=" + retiredIdList.size()
							+ ", toBeDownloadedSkuIds.size()=" + toBeDownloadedSkuIds.size());
					return Triple.<Integer, String, Set<String>>create(response.getResponseCode(), response.getResult().getMessageDigest(), backgroundIds);
				});
	}

	/**
	 * Checks each feature type against the server and emits true if any needs an update.
	 * Background types compare the HTTP status, where anything but 304 means update; other types
	 * compare the stored digest with the server's. contains(true) emits true on the first match
	 * and disposes the remaining requests; an empty type list gives false.
	 */
	private static Single<Boolean> checkSkuTreeNeedToUpdate(Iterable<String> skuTypes) {
		return Observable.fromIterable(skuTypes)
				.subscribeOn(Schedulers.io())
				.flatMapSingle(new Function<String, SingleSource<Boolean>>() {
					@Override
					public SingleSource<Boolean> apply(@NonNull final String skuType) {
						final String messageDigest = SkuHandlerPreferences.getMessageDigest(skuType);
						Log.d("SkuHandler", "[checkSkuTreeNeedToUpdate] featureType=" + skuType + ", messageDigest=" + messageDigest);
						Single<Boolean> needToUpdate;
						if (skuType.equals(SkuBeautyMode.FeatureType.BACKGROUND.toString())) {
							needToUpdate = new NetworkCacheRequests.StoreItemListBuilder(skuType, "44.0", messageDigest).build()
									.map(networkResponse -> {
										int responseCode = networkResponse.getResponseCode();
										Log.d("SkuHandler", "[checkSkuTreeNeedToUpdate] featureType=" + skuType + ", responseCode=" + responseCode);
										return responseCode != 304;
									})
									.doOnSuccess(new Consumer<Boolean>() {
										@Override
										public void accept(@NonNull final Boolean needUpdate) {
											Log.d("SkuHandler", "[checkSkuTreeNeedToUpdate] " + skuType + " needToUpdate=" + needUpdate);
										}
									});
						} else {
							needToUpdate = new NetworkCacheRequests.SkuGuidsByTypeBuilder(skuType, "").build()
									.map(networkResponse -> {
										final String newMessageDigest = Objects.requireNonNull(networkResponse.getResult()).getMessageDigest();
										Log.d("SkuHandler", "[checkSkuTreeNeedToUpdate] featureType=" + skuType
												+ ", messageDigest=" + messageDigest + ", newMessageDigest=" + newMessageDigest);
										return !Objects.equals(messageDigest, newMessageDigest);
									})
									.doOnSuccess(new Consumer<Boolean>() {
										@Override
										public void accept(@NonNull final Boolean needUpdate) {
											Log.d("SkuHandler", "[checkSkuTreeNeedToUpdate] " + skuType + " needToUpdate=" + needUpdate);
										}
									});
						}

						return needToUpdate;
					}
				})
				.contains(true)
				.doOnSuccess(new Consumer<Boolean>() {
					@Override
					public void accept(@NonNull final Boolean needUpdate) {
						Log.d("SkuHandler", "[checkSkuTreeNeedToUpdate] SKUs needToUpdate=" + needUpdate);
					}
				});

	}

	/**
	 * Public download of products by GUID. Results arrive on the main thread as one map of
	 * ProductInfo and one of errors, both keyed by the requested GUID. An empty list completes at
	 * once with two empty maps and returns the no-op cancelable, so nothing is registered for
	 * release.
	 */
	public final Cancelable downloadProducts(final List<String> productGuids, final DownloadProductsCallback callback) {
		Objects.requireNonNull(productGuids, "productGUIDs can't be null");
		Objects.requireNonNull(callback, "callback can't be null");

		final DownloadProductsCallback proxy = Proxies.dispatchUncaughtException(DownloadProductsCallback.class, callback);

		Log.d("SkuHandler", "[downloadProducts] start, size=" + productGuids.size());

		if (productGuids.isEmpty()) {
			Log.d("SkuHandler", "[downloadProducts] product GUID list is empty.");
			PfCommons.post(new Runnable() {
				@Override
				public void run() {
					proxy.onComplete(Collections.<String, ProductInfo>emptyMap(), Collections.<String, Throwable>emptyMap());
				}
			});
			return DownloadTaskCancelable.NOP;
		}
		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadProducts");
		// Registers the task so release() cancels it.
		cancelOnReleased(cancelable);

		// Mapping mode is read from the global configuration at call time; a later change does not
		// affect this download.
		final Disposable disposable = downloadProductsInternal(productGuids, PerfectLib.configuration.isMappingMode, new ProgressCallback() {
			@Override
			public void onProgressChange(final double progress) {
				callback.progress(progress);
			}
		}, cancelable)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Pair<Map<String, ProductInfo>, Map<String, Throwable>>>() {
							   @Override
							   public void accept(@NonNull final Pair<Map<String, ProductInfo>, Map<String, Throwable>> pair) {
								   Log.d("SkuHandler", "[downloadProducts] onSuccess");
								   proxy.onComplete(pair.first, pair.second);
							   }
						   }, new Consumer<Throwable>() {
							   // downloadProductsByProtocol turns its own errors into partial
							   // results, so this handler only logs whatever still gets through,
							   // and onComplete is not called in that case.
							   @Override
							   public void accept(@NonNull final Throwable throwable) {
								   Log.e("SkuHandler", "[downloadProducts] failed", throwable);
							   }
						   }
				);
		disposables.add(disposable);

		return cancelable;
	}

	/**
	 * Emits (productId, skuGuid) pairs. In mapping mode all ids are mapped in one lookup on io,
	 * and ids without a mapping are logged and dropped, so callers must treat missing pairs as
	 * mapping failures. Without mapping each id is paired with itself.
	 */
	private static Observable<Pair<String, String>> toSkuGuidPairs(final List<String> productGuids,
																   final boolean isMappingMode) {
		if (isMappingMode) {
			return Single.fromCallable(new Callable<Map<String, String>>() {
				@Override
				public Map<String, String> call() {
					return ProductMappingUtility.getSkuGuidsByProductIds(productGuids);
				}
			}).subscribeOn(Schedulers.io())
					.toObservable()
					.flatMap(new Function<Map<String, String>, ObservableSource<Pair<String, String>>>() {
						@Override
						public ObservableSource<Pair<String, String>> apply(@NonNull final Map<String, String> productIdToShadeGuidMap) {
							return Observable.fromIterable(productGuids)
									.filter(new Predicate<String>() {
										@Override
										public boolean test(final String productGuid) {
											if (productIdToShadeGuidMap.containsKey(productGuid)) {
												return true;
											} else {
												Log.e("SkuHandler", "map to skuGuid failed, productId=" + productGuid);
												return false;
											}
										}
									})
									.map(new Function<String, Pair<String, String>>() {
										@Override
										public Pair<String, String> apply(final String productId) {
											return new Pair<>(productId, productIdToShadeGuidMap.get(productId));
										}
									});
						}
					});
		} else {
			return Observable.fromIterable(productGuids)
					.map(new Function<String, Pair<String, String>>() {
						@Override
						public Pair<String, String> apply(final String productGuid) {
							return new Pair<>(productGuid, productGuid);
						}
					});
		}
	}

	/**
	 * Thin wrapper adding argument checks and an end log that runs on success, error or dispose.
	 */
	private Single<Pair<Map<String, ProductInfo>, Map<String, Throwable>>> downloadProductsInternal(final List<String> productGuids,
																							  final boolean isMappingMode,
																							  final ProgressCallback progressCallback, final DownloadTaskCancelable cancelable) {
		Objects.requireNonNull(productGuids, "skuGUIDs can't be null");
		Objects.requireNonNull(progressCallback, "progressCallback can't be null");
		Objects.requireNonNull(cancelable, "cancelable can't be null");
		Log.d("SkuHandler", "[downloadProductsInternal] start. skuGUIDs=" + productGuids);
		return downloadProductsByProtocol(productGuids, isMappingMode, cancelable, progressCallback)
				.doFinally(new Action() {
					@Override
					public void run() {
						Log.d("SkuHandler", "[downloadProductsInternal] end");
					}
				});
	}

	/**
	 * Core product download. Each requested id ends in productInfoMap or errorMap, and complete
	 * counts settled ids, so complete/total is the reported progress. Flow: dedupe, map ids, build
	 * from local SKUs where stored, otherwise fetch metadata, download components, save, then
	 * build ProductInfos. Any error escaping the chain is logged and the maps gathered so far are
	 * returned, so the Single never fails.
	 */
	private Single<Pair<Map<String, ProductInfo>, Map<String, Throwable>>> downloadProductsByProtocol(
			final List<String> productIds,
			final boolean isMappingMode,
			final DownloadTaskCancelable cancelable,
			final ProgressCallback progressCallback) {
		Log.d("SkuHandler", "[downloadProductsByProtocol] start");
		// Duplicates are dropped so each id counts once towards total. Example: [A, A, B] gives
		// total 2.
		final Set<String> skuGuids = new HashSet<>(productIds);
		Log.d("SkuHandler", "[downloadProductsByProtocol] skuGUIDs size=" + productIds.size()
				+ ", after filter duplicate element size=" + skuGuids.size());
		final Map<String, ProductInfo> productInfoMap = new ConcurrentHashMap<>();
		final Map<String/*guid*/, Throwable> errorMap = new ConcurrentHashMap<>();
		final int total = skuGuids.size();
		final AtomicInteger complete = new AtomicInteger();
		// Posts the starting progress, 0/total, before any work begins.
		PfCommons.post(new Runnable() {
			@Override
			public void run() {
				progressCallback.onProgressChange(complete.get() / (double) total);
			}
		});
		return toSkuGuidPairs(Lists.newLinkedList(skuGuids), isMappingMode)
				.subscribeOn(Schedulers.io())
				.collectInto(new ConcurrentHashMap<String, String>(), new BiConsumer<Map<String, String>, Pair<String, String>>() {
					@Override
					public void accept(@NonNull final Map<String, String> map, @NonNull final Pair<String, String> pair) {
						map.put(pair.first, pair.second);
					}
				})
				.map(new Function<Map<String, String>, Set<Map.Entry<String, String>>>() {
					@Override
					public Set<Map.Entry<String, String>> apply(@NonNull final Map<String, String> mappedIds) {
						// Ids missing from the mapping result fail with
						// ProductMappingFailedException and count as settled. Example: total 5
						// with one unmapped id reports 1/5 = 0.2.
						boolean error = false;
						for (final String skuId : skuGuids) {
							if (!mappedIds.containsKey(skuId)) {
								complete.incrementAndGet();
								errorMap.put(skuId, new ProductMappingFailedException("Can't map GUID=" + skuId));
								error = true;
							}
						}
						if (error) {
							PfCommons.post(new Runnable() {
								@Override
								public void run() {
									progressCallback.onProgressChange(complete.get() / (double) total);
								}
							});
						}
						// Keys of these entries are the caller's product ids, values the SKU GUIDs
						// to fetch.
						return mappedIds.entrySet();
					}
				})
				.flattenAsObservable(Functions.<Set<Map.Entry<String, String>>>identity())
				.buffer(30)
				.flatMap(new Function<List<Map.Entry<String, String>>, ObservableSource<List<String>>>() {
					@Override
					public ObservableSource<List<String>> apply(@NonNull final List<Map.Entry<String, String>> entries) {
						// Reverse lookup from SKU GUID to the caller's product id, needed because
						// database rows and metadata are keyed by SKU GUID while results must be
						// keyed by product id.
						final Map<String, String> skuGuidMap = new ConcurrentHashMap<>();
						for (final Map.Entry<String, String> entry : entries) {
							skuGuidMap.put(entry.getValue(), entry.getKey());
						}

						final Set<String> successIds = Observable.fromIterable(entries)
								.map(new Function<Map.Entry<String, String>, String>() {
									@Override
									public String apply(@NonNull final Map.Entry<String, String> entry) {
										return entry.getValue();
									}
								})
								.toList()
								.map(new Function<List<String>, Set<String>>() {
									@Override
									public Set<String> apply(@NonNull final List<String> skuIdList) {
										// SKUs already stored need no download: their ProductInfo
										// is built from the database at once and they count as
										// successes. blockingGet runs this synchronously on the
										// batch thread.
										final List<Sku> skuList = SkuDao.getByGuids(YMKDatabase.getReadableDatabase(), skuIdList, false);
										final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
										for (final Sku sku : skuList) {
											final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(sku.getType());
											final String productGuid = Objects.requireNonNull(skuGuidMap.get(sku.getSkuGuid()));
											final ProductInfo productInfo = createProductInfoWithItems(beautyMode, productGuid, sku, isMappingMode);
											productInfoMap.put(productGuid, productInfo);
											builder.add(sku.getSkuGuid());
										}
										return builder.build();
									}
								})
								.blockingGet();
						// Entries whose SKU was not found locally; these must be fetched from the
						// server.
						final List<Map.Entry<String, String>> localIdentitySet = FluentIterable.from(entries)
								.filter(entry -> !successIds.contains(Objects.requireNonNull(entry).getValue()))
								.toList();
						final List<String> onlineIdentitySet = FluentIterable.from(localIdentitySet)
								.transform(entry -> entry.getValue())
								.toList();

						// Example: a batch of 30 with 12 SKUs stored locally leaves 18 online
						// entries, so successCount is 12 and complete grows by 12.
						final int successCount = entries.size() - onlineIdentitySet.size();
						if (successCount > 0) {
							complete.addAndGet(successCount);
							PfCommons.post(new Runnable() {
								@Override
								public void run() {
									progressCallback.onProgressChange(complete.get() / (double) total);
								}
							});
						}
						if (onlineIdentitySet.isEmpty()) {
							return Observable.empty();
						}

						final Queue<Runnable> successQueue = new ConcurrentLinkedQueue<>();

						// The background id set decides which query each remaining SKU goes to;
						// both queries run through zip and their maps merge into one. A group that
						// is empty is replaced by an empty map instead of a request.
						return getBackgroundIds()
								.flatMap(new Function<Triple<Integer, String, Set<String>>, SingleSource<Map<String, SkuMetadata>>>() {
									@Override
									public SingleSource<Map<String, SkuMetadata>> apply(@NonNull final Triple<Integer, String, Set<String>> result) {
										final Set<String> backgroundOnlineIdentitySet = new HashSet<>();
										final Set<String> onlineIdentitySetWithoutBackground = new HashSet<>();
										for (final String onlineIdentity : onlineIdentitySet) {
											if (result.third.contains(onlineIdentity)) {
												backgroundOnlineIdentitySet.add(onlineIdentity);
											} else {
												onlineIdentitySetWithoutBackground.add(onlineIdentity);
											}
										}
										final SingleSource<Map<String, SkuMetadata>> skuMetadataMapSingle;
										if (!onlineIdentitySetWithoutBackground.isEmpty()) {
											skuMetadataMapSingle = ApplyEffectUtility
													.querySkuMetadataMap(onlineIdentitySetWithoutBackground, 0);
										} else {
											skuMetadataMapSingle = Single.<Map<String, SkuMetadata>>just(new HashMap<String, SkuMetadata>());
										}
										final SingleSource<Map<String, SkuMetadata>> backgroundSkuMetadataMapSingle;
										if (!backgroundOnlineIdentitySet.isEmpty()) {
											backgroundSkuMetadataMapSingle = ApplyEffectUtility
													.queryBackgroundMetadataMap(backgroundOnlineIdentitySet);
										} else {
											backgroundSkuMetadataMapSingle = Single.<Map<String, SkuMetadata>>just(new HashMap<String, SkuMetadata>());
										}
										return Single.zip(skuMetadataMapSingle, backgroundSkuMetadataMapSingle,
												new BiFunction<Map<String, SkuMetadata>, Map<String, SkuMetadata>, Map<String, SkuMetadata>>() {
													@Override
													public Map<String, SkuMetadata> apply(@NonNull final Map<String, SkuMetadata> map,
																						  @NonNull final Map<String, SkuMetadata> map2) {
														final Map<String, SkuMetadata> skuMetadataMap = new ConcurrentHashMap<>();
														skuMetadataMap.putAll(map);
														skuMetadataMap.putAll(map2);
														return skuMetadataMap;
													}
												});
									}
								})
								.onErrorReturn(new Function<Throwable, Map<String, SkuMetadata>>() {
									@Override
									public Map<String, SkuMetadata> apply(@NonNull final Throwable throwable) {
										Log.e("SkuHandler", "Get SKU metadata failed. skuIds=" + onlineIdentitySet, throwable);
										return Collections.emptyMap();
									}
								})
								.map(new Function<Map<String, SkuMetadata>, Optional<SkuDataForProtocol>>() {
									@Override
									public Optional<SkuDataForProtocol> apply(@NonNull final Map<String, SkuMetadata> skuMetadataMap) {
										cancelable.throwIfCanceled();

										final ImmutableList.Builder<SkuMetadata> skuMetadataListBuilder = ImmutableList.builder();
										boolean skuNotFound = false;
										// Ids without metadata are settled as errors keyed by
										// product id; the rest go on to parsing.
										for (final String onlineIdentity : onlineIdentitySet) {
											final SkuMetadata skuMetadata = skuMetadataMap.get(onlineIdentity);
											if (skuMetadata == null) {
												final String skuGuid = Objects.requireNonNull(skuGuidMap.get(onlineIdentity));
												Log.e("SkuHandler", "No SKU metadata. original GUID=" + skuGuid + ", SKU GUID=" + onlineIdentity);
												errorMap.put(skuGuid, new SkuNotFoundException("Can't find original GUID=" + skuGuid
														+ ", SKU GUID=" + onlineIdentity));
												complete.incrementAndGet();
												skuNotFound = true;
											} else {
												skuMetadataListBuilder.add(skuMetadata);
											}
										}
										if (skuNotFound) {
											PfCommons.post(new Runnable() {
												@Override
												public void run() {
													progressCallback.onProgressChange(complete.get() / (double) total);
												}
											});
										}

										final ImmutableList<SkuMetadata> skuMetadataList = skuMetadataListBuilder.build();
										// When no metadata was found at all, the batch ends with
										// an empty result.
										if (skuMetadataList.isEmpty()) {
											return Optional.absent();
										}

										// Parsing failures are logged and turn the batch into an
										// empty result instead of an error.
										try {
											final SkuDataForProtocol skuDataForProtocol = SkuDataForProtocol.create(skuMetadataList, imageSource);
											return Optional.of(skuDataForProtocol);
										} catch (Throwable throwable) {
											Log.e("SkuHandler", "Parse template from metadata failed. skuIds=" + String.valueOf(FluentIterable.from(skuMetadataList)
													.transform(skuMetadata -> Objects.requireNonNull(skuMetadata).skuGUID)), throwable);
											return Optional.absent();
										}
									}
								})
								.flatMap(new Function<Optional<SkuDataForProtocol>, SingleSource<List<String>/*empty*/>>() {
									@Override
									public SingleSource<List<String>> apply(@NonNull final Optional<SkuDataForProtocol> optional) {
										if (optional.isPresent()) {
											final SkuDataForProtocol skuData = optional.get();

											cancelable.throwIfCanceled();
											// SKUs that need no component count as successes at
											// once, but their ProductInfo is built only after
											// saveToDatabase, through successQueue.
											final List<String> skuIdsWithoutDownloadComponent = skuData.getSkusWithoutComponents();
											for (final String skuId : skuIdsWithoutDownloadComponent) {
												final SkuMetadata skuMetadata = skuData.getSku(skuId);
												final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(skuMetadata.type);
												final String skuGuid = Objects.requireNonNull(skuGuidMap.get(skuId));
												Log.d("SkuHandler", "SKU no needs to download IDC. original GUID=" + skuGuid + ", SKU GUID=" + skuId);
												complete.incrementAndGet();
												// Queued instead of run now, because
												// createProductInfoWithItems reads items from the
												// database, which saveToDatabase writes only after
												// all downloads of the batch.
												successQueue.add(new Runnable() {
													@Override
													public void run() {
														productInfoMap.put(skuGuid, createProductInfoWithItems(beautyMode, skuGuid, skuMetadata.toSku(), isMappingMode));
													}
												});
											}
											if (!skuIdsWithoutDownloadComponent.isEmpty()) {
												PfCommons.post(new Runnable() {
													@Override
													public void run() {
														progressCallback.onProgressChange(complete.get() / (double) total);
													}
												});
												Log.d("SkuHandler", "SkuIdsWithoutDownloadComponent=" + skuIdsWithoutDownloadComponent);
											}

											return Observable
													.fromIterable(skuData.downloadComponents)
													.flatMapSingle(new Function<SkuDataForProtocol.DownloadComponent, SingleSource<String>>() {
														@Override
														public SingleSource<String> apply(@NonNull final SkuDataForProtocol.DownloadComponent component) {
															return Single.fromCallable(new Callable<String>() {
																@Override
																public String call() {
																	cancelable.throwIfCanceled();

																	Log.d("SkuHandler", "Start download component=" + component.getId());
																	return MoreFutures.getUninterruptibly(
																			component.download("", NetworkTaskManager.TaskPriority.LOW, cancelable)
																					.doOnComplete(new Action() {
																						@Override
																						public void run() {
																							Log.d("SkuHandler", "Download success "
																									+ component.getDisplayName()
																									+ " component=" + component.getId());
																						}
																					})
																					.doOnError(new Consumer<Throwable>() {
																						@Override
																						public void accept(@NonNull final Throwable throwable) {
																							Log.e("SkuHandler", "Download failed "
																									+ component.getDisplayName()
																									+ " component=" + component.getId(), throwable);
																						}
																					})
																					.toSingleDefault(component.getId())
																					.toFuture()
																	);
																}
															})
																	.subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER)
																	.doOnSuccess(new Consumer<String>() {
																		@Override
																		public void accept(@NonNull final String componentId) {
																			cancelable.throwIfCanceled();

																			// releaseComponent returns the SKU ids the code now
																			// counts as succeeded because of this component;
																			// each gets a queued ProductInfo build and counts as
																			// settled.
																			final List<String> skuIds = skuData.releaseComponent(component);
																			for (final String skuId : skuIds) {
																				final SkuMetadata skuMetadata = skuData.getSku(skuId);
																				final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(skuMetadata.type);
																				final String skuGuid = Objects.requireNonNull(skuGuidMap.get(skuId));
																				Log.d("SkuHandler", "Download SKU success cause by " + component.getDisplayName()
																						+ ". original GUID=" + skuGuid + ", SKU GUID=" + skuId);
																				complete.incrementAndGet();
																				successQueue.add(new Runnable() {
																					@Override
																					public void run() {
																						productInfoMap.put(skuGuid, createProductInfoWithItems(beautyMode, skuGuid,
																								skuMetadata.toSku(), isMappingMode));
																					}
																				});
																			}
																			if (!skuIds.isEmpty()) {
																				PfCommons.post(new Runnable() {
																					@Override
																					public void run() {
																						progressCallback.onProgressChange(complete.get() / (double) total);
																					}
																				});
																			}
																		}
																	})
																	.onErrorReturn(new Function<Throwable, String>() {
																		@Override
																		public String apply(@NonNull final Throwable throwable) {
																			cancelable.throwIfCanceled();

																			Log.e("SkuHandler", "Download IDC failed. GUID=" + component.getId(), throwable);
																			final List<String> skuIds = skuData.removeComponent(component);
																			for (final String skuId : skuIds) {
																				final String skuGuid = Objects.requireNonNull(skuGuidMap.get(skuId));
																				Log.e("SkuHandler", "Download SKU failed cause by " + component.getDisplayName()
																						+ ". original GUID=" + skuGuid + ", SKU GUID=" + skuId);
																				complete.incrementAndGet();
																				errorMap.put(skuGuid, throwable);
																			}
																			if (!skuIds.isEmpty()) {
																				PfCommons.post(new Runnable() {
																					@Override
																					public void run() {
																						progressCallback.onProgressChange(complete.get() / (double) total);
																					}
																				});
																			}
																			return "";
																		}
																	});
														}
													})
													.toList()
													.doOnSuccess(new Consumer<List<String>>() {
														@Override
														public void accept(@NonNull final List<String> strings) {
															cancelable.throwIfCanceled();
															// Saves the batch first and then runs all queued
															// builds in order, so each ProductInfo sees its
															// saved items.
															skuData.saveToDatabase();

															QueueRunner.run(successQueue);
														}
													})
													.onErrorReturn(new Function<Throwable, List<String>>() {
														@Override
														public List<String> apply(@NonNull final Throwable throwable) {
															for (Map.Entry<String, String> identityPair : localIdentitySet) {
																Log.e("SkuHandler", "Download SKU by GUID failed (insert DB). original GUID=" + identityPair.getKey()
																		+ ", SKU GUID=" + identityPair.getValue(), throwable);
																complete.incrementAndGet();
																errorMap.put(identityPair.getKey(), throwable);
															}
															PfCommons.post(new Runnable() {
																@Override
																public void run() {
																	progressCallback.onProgressChange(complete.get() / (double) total);
																}
															});
															return Collections.emptyList();
														}
													});
										} else {
											return Single.just(Collections.<String>emptyList());
										}
									}
								})
								.toObservable()
								.observeOn(Schedulers.io());
					}
				})
				.toList()
				.map(new Function<List<List<String>>, Pair<Map<String, ProductInfo>, Map<String, Throwable>>>() {
					@Override
					public Pair<Map<String, ProductInfo>, Map<String, Throwable>> apply(@NonNull final List<List<String>> lists) {
						// The collected lists carry no data; the two shared maps are the result.
						return Pair.create(productInfoMap, errorMap);
					}
				})
				.onErrorReturn(new Function<Throwable, Pair<Map<String, ProductInfo>, Map<String, Throwable>>>() {
					@Override
					public Pair<Map<String, ProductInfo>, Map<String, Throwable>> apply(@NonNull final Throwable throwable) {
						Log.e("SkuHandler", "[downloadProductsByProtocol] failed.", throwable);
						return Pair.create(productInfoMap, errorMap);
					}
				});
	}

	/**
	 * Public download of SKU sets by GUID. A GUID may carry a suffix that stripSkuSuffix removes
	 * to get the server id, while results stay keyed by the original GUID. Progress is the
	 * fraction of GUIDs settled, and onComplete runs once on the main thread from doOnTerminate,
	 * after success or error.
	 */
	public final Cancelable downloadSkuSets(final List<String> skuSetGuids, final DownloadSkuSetsCallback callback) {
		Objects.requireNonNull(skuSetGuids, "skuSetGUIDs can't be null");
		Objects.requireNonNull(callback, "callback can't be null");

		final DownloadSkuSetsCallback proxy = Proxies.dispatchUncaughtException(DownloadSkuSetsCallback.class, callback);

		Log.d("SkuHandler", "[downloadSkuSets] start, size=" + skuSetGuids.size());

		if (skuSetGuids.isEmpty()) {
			Log.d("SkuHandler", "[downloadSkuSets] SKU set GUID list is empty.");
			PfCommons.post(new Runnable() {
				@Override
				public void run() {
					proxy.onComplete(Collections.<String, List<SkuSetInfo>>emptyMap(), Collections.<String, Throwable>emptyMap());
				}
			});
			return DownloadTaskCancelable.NOP;
		}
		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadSkuSets");
		cancelOnReleased(cancelable);

		final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
		final Map<String/*guid*/, List<SkuSetInfo>> resultMap = new ConcurrentHashMap<>();
		final Map<String/*guid*/, Throwable> errorMap = new ConcurrentHashMap<>();
		final int total = skuSetGuids.size();
		final AtomicInteger complete = new AtomicInteger();
		// The list is copied so later changes by the caller do not reach the running task.
		final Disposable disposable = Observable.fromIterable(ImmutableList.copyOf(skuSetGuids))
				.subscribeOn(Schedulers.io())
				.map(new Function<String, Pair<String/*guid*/, String/*id*/>>() {
					@Override
					public Pair<String, String> apply(@NonNull final String guid) {
						final String id = SkuSetUnit.stripSkuSuffix(guid);
						return Pair.create(guid, id);
					}
				})
				.toList()
				.flatMapObservable(new Function<List<Pair<String/*guid*/, String/*id*/>>, ObservableSource<Pair<String/*guid*/, SkuSetResponse.SkuSetInfo>>>() {
					@Override
					public ObservableSource<Pair<String, SkuSetResponse.SkuSetInfo>> apply(
							@NonNull final List<Pair<String/*guid*/, String/*id*/>> pairs) {

						return Observable.fromIterable(pairs)
								.map(new Function<Pair<String, String>, String>() {
									@Override
									public String apply(@NonNull final Pair<String, String> pair) {
										return pair.second;
									}
								})
								.toList()
								.flatMapObservable(new Function<List<String>, ObservableSource<SkuSetResponse>>() {
									@Override
									public ObservableSource<SkuSetResponse> apply(@NonNull final List<String> skuSetIds) {
										// All stripped ids are fetched together, and the responses
										// are indexed by set id so each requested GUID can find
										// its info.
										return SkuSetUnit.fetchSkuSetResponses(skuSetIds);
									}
								})
								.concatMapIterable(new Function<SkuSetResponse, Iterable<SkuSetResponse.SkuSetInfo>>() {
									@Override
									public Iterable<SkuSetResponse.SkuSetInfo> apply(@NonNull final SkuSetResponse response) {
										return response.getSkuSetInfos();
									}
								})
								.collectInto(new ConcurrentHashMap<String, SkuSetResponse.SkuSetInfo>(), new BiConsumer<Map<String, SkuSetResponse.SkuSetInfo>, SkuSetResponse.SkuSetInfo>() {
									@Override
									public void accept(@NonNull final Map<String, SkuSetResponse.SkuSetInfo> map, @NonNull final SkuSetResponse.SkuSetInfo skuSetInfo) {
										map.put(skuSetInfo.skuSetId, skuSetInfo);
									}

								})
								.flatMapObservable(new Function<Map<String, SkuSetResponse.SkuSetInfo>, ObservableSource<Pair<String, SkuSetResponse.SkuSetInfo>>>() {
									@Override
									public ObservableSource<Pair<String, SkuSetResponse.SkuSetInfo>> apply(
											@NonNull final Map<String, SkuSetResponse.SkuSetInfo> skuSetInfoMap) {
										return Observable
												.fromIterable(pairs)
												.filter(new Predicate<Pair<String, String>>() {
													@Override
													public boolean test(final Pair<String, String> skuSetGuidAndId) {
														final String skuSetGuid = skuSetGuidAndId.first;
														final String skuSetId = skuSetGuidAndId.second;
														final SkuSetResponse.SkuSetInfo skuSetInfo = skuSetInfoMap.get(skuSetId);
														// Sets the server did not return, or returned
														// without items, are recorded as errors and counted
														// towards progress here, since they never reach the
														// download step.
														if (skuSetInfo == null) {
															Log.e("SkuHandler", "[downloadSkuSets] sku set not found, id=" + skuSetGuid);
															errorMap.put(skuSetGuid, new SkuSetNotFoundException("Can't find SKU set GUID=" + skuSetGuid));
														} else if (skuSetInfo.getItems().isEmpty()) {
															errorMap.put(skuSetGuid, new ContentIssueException("SKU set item is empty."));
														} else {
															return true;
														}
														// A set left out still counts towards the progress.
														PfCommons.post(new Runnable() {
															@Override
															public void run() {
																// complete is incremented inside the posted
																// runnable, so each settled set raises progress by
																// one step when the post runs.
																callback.progress(complete.incrementAndGet() / (double) total);
															}
														});
														return false;
													}
												})
												.map(new Function<Pair<String, String>, Pair<String, SkuSetResponse.SkuSetInfo>>() {
													@Override
													public Pair<String, SkuSetResponse.SkuSetInfo> apply(final Pair<String, String> skuSetGuidAndId) {
														return Pair.create(skuSetGuidAndId.first, Objects.requireNonNull(skuSetInfoMap.get(skuSetGuidAndId.second)));
													}
												});
									}
								});
					}
				})
				.flatMapSingle(new Function<Pair<String/*guid*/, SkuSetResponse.SkuSetInfo>, SingleSource<List<String>/*skuIds*/>>() {
					@Override
					public SingleSource<List<String>> apply(
							@NonNull final Pair<String/*guid*/, SkuSetResponse.SkuSetInfo> pair) {
						final String skuSetGuid = pair.first;
						final SkuSetResponse.SkuSetInfo skuSetInfo = pair.second;
						final String skuSetId = skuSetInfo.skuSetId;
						final Optional<SkuSet> oldSkuSetOpt = TemplateCodec.SkuSetRepository.findSkuSetById(skuSetId);
						final Single<List<String>> singleFromDb;
						// When a local copy exists and the server's lastModified is not newer,
						// only the item SKUs are refreshed through the UPDATE_FIRST cache
						// strategy; otherwise the whole set is downloaded again. Equal times count
						// as current.
						if (oldSkuSetOpt.isPresent() && skuSetInfo.lastModified <= oldSkuSetOpt.get().getLastModified()) {
							singleFromDb = Observable.fromIterable(skuSetInfo.getItems())
									.map(new Function<SkuSetResponse.SkuSetItemEntry, String>() {
										@Override
										public String apply(@NonNull final SkuSetResponse.SkuSetItemEntry skuSetItemEntry) {
											return skuSetItemEntry.skuGuid;
										}
									})
									.flatMapSingle(new Function<String, SingleSource<? extends String/*guid*/>>() {
										@Override
										public SingleSource<? extends String> apply(@NonNull final String skuId) {
											return ApplyEffectUtility.useSkuByCacheStrategy(skuId, DownloadCacheStrategy.UPDATE_FIRST, imageSource, cancelable, NetworkTaskManager.TaskPriority.LOW, false,
													null).map(Sku::getSkuGuid);
										}
									})
									.toList();
						} else {
							singleFromDb = ApplyEffectUtility.downloadSkuSets(Collections.singletonList(skuSetId),
									DownloadCacheStrategy.UPDATE_FIRST,
									imageSource,
									cancelable,
									NetworkTaskManager.TaskPriority.LOW,
									false).map(skus -> Lists.transform(skus, Sku::getSkuGuid));
						}

						return singleFromDb
								.doOnSuccess(new Consumer<List<String>>() {
									@Override
									public void accept(@NonNull final List<String> skuGuids) {
										// Reads the saved set back and turns it into SkuSetInfos.
										// A set missing from the repository makes get() throw,
										// which the catch records as an error. If any variant has
										// no item infos, an error keyed by the stored set id is
										// recorded and no result is stored. Otherwise the variant
										// whose GUID equals the requested GUID is returned alone,
										// or all variants if none matches.
										try {
											final Optional<SkuSet> skuSetOpt = TemplateCodec.SkuSetRepository.findSkuSetById(skuSetId);
											final List<Pair<String, List<SkuSetItemInfo>>> skuSetItemInfosList = SkuSetInfo.loadSkuSets(skuSetOpt.get(), isMappingMode);
											final List<SkuSetInfo> skuSetInfos = new ArrayList<>(skuSetItemInfosList.size());
											for (final Pair<String, List<SkuSetItemInfo>> skuSetItemInfosPair : skuSetItemInfosList) {
												final List<SkuSetItemInfo> skuSetItemInfos = skuSetItemInfosPair.second;
												if (skuSetItemInfos.isEmpty()) {
													errorMap.put(skuSetOpt.get().getSkuSetId(), new ContentIssueException("SKU set item info is empty."));
													skuSetInfos.clear();
													break;
												}
												skuSetInfos.add(new SkuSetInfo(skuSetOpt.get(), skuSetItemInfosPair.first, skuSetItemInfos));
											}
											if (!skuSetInfos.isEmpty()) {
												// When more than one variant matches, the loop keeps
												// the last one.
												SkuSetInfo matchedSkuSetInfo = null;
												for (final SkuSetInfo info : skuSetInfos) {
													if (Objects.equals(skuSetGuid, info.getGuid())) {
														matchedSkuSetInfo = info;
													}
												}
												if (matchedSkuSetInfo != null) {
													resultMap.put(skuSetGuid, Collections.singletonList(matchedSkuSetInfo));
												} else {
													resultMap.put(skuSetGuid, skuSetInfos);
												}
											}
										} catch (Throwable throwable) {
											Log.e("SkuHandler", "[downloadSkuSets] get downloaded SkuSetInfo failed", throwable);
											errorMap.put(skuSetGuid, throwable);
										}
										PfCommons.post(new Runnable() {
											@Override
											public void run() {
												callback.progress(complete.incrementAndGet() / (double) total);
											}
										});
									}
								})
								.onErrorReturn(new Function<Throwable, List<String>>() {
									// A download error for one set is recorded and counted, and an
									// empty list lets the remaining sets go on.
									@Override
									public List<String> apply(@NonNull final Throwable throwable) {
										Log.e("SkuHandler", "[downloadSkuSets] get downloaded SkuSetInfo failed, skuSetId=" + skuSetGuid, throwable);
										errorMap.put(skuSetGuid, throwable);

										PfCommons.post(new Runnable() {
											@Override
											public void run() {
												callback.progress(complete.incrementAndGet() / (double) total);
											}
										});
										return Collections.emptyList();
									}
								});
					}
				})
				.toList()
				.observeOn(AndroidSchedulers.mainThread())
				.doOnTerminate(new Action() {
					@Override
					public void run() {
						proxy.onComplete(resultMap, errorMap);
					}
				})
				.subscribe(new Consumer<List<List<String>>>() {
					@Override
					public void accept(@NonNull final List<List<String>> lists) {
						Log.d("SkuHandler", "[downloadSkuSets] succeed.");
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(@NonNull final Throwable throwable) {
						Log.e("SkuHandler", "[downloadSkuSets] failed.", throwable);
					}
				});
		disposables.add(disposable);
		PfCommons.post(new Runnable() {
			@Override
			public void run() {
				callback.progress(0.0);
			}
		});
		return cancelable;
	}

	/**
	 * Downloads foundation products and returns the work unsubscribed, with its cancelable, so the
	 * caller decides when it runs. The new task cancels the previous last task. In mapping mode
	 * the incoming GUIDs are SKU GUIDs: mappings are fetched first and the GUIDs turned into
	 * product ids, dropping those not available. Subscriptions are added to the cancelable, so
	 * canceling disposes them.
	 */
	final Pair<Completable, DownloadTaskCancelable> downloadFoundationProducts(final List<String> productGuids, final ProgressCallback progressCallback) {
		Objects.requireNonNull(productGuids, "recommendedGuids can't be null");
		Objects.requireNonNull(progressCallback, "callback can't be null");

		final ProgressCallback proxy = Proxies.dispatchUncaughtException(ProgressCallback.class, progressCallback);

		Log.d("SkuHandler", "[downloadFoundationProducts] start, size=" + productGuids.size());

		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadFoundationProducts");
		cancelOnReleased(cancelable);
		setupLastTaskCancelable(cancelable);
		cancelOnReleased(cancelable);

		final Completable completable;
		// An empty list reports full progress and returns a Completable that completes at once.
		if (productGuids.isEmpty()) {
			Log.d("SkuHandler", "[downloadFoundationProducts] recommended GUID list is empty.");
			PfCommons.post(new Runnable() {
				@Override
				public void run() {
					proxy.onProgressChange(1.0);
				}
			});
			completable = Completable.complete();
		} else {
			completable = Completable.defer(new Callable<CompletableSource>() {
				@Override
				public CompletableSource call() {
					if (PerfectLib.configuration.isMappingMode) {
						final SkuBeautyMode.FeatureType featureType = PerfectEffect.FOUNDATION.beautyMode.getFeatureType();
						return ProductMappingUtility.fetchProductMappings(Collections.singleton(featureType.toString()))
								.doOnSubscribe(new Consumer<Disposable>() {
									@Override
									public void accept(@NonNull final Disposable disposable) {
										cancelable.addDisposables(disposable);
									}
								})
								.andThen(Completable.defer(new Callable<CompletableSource>() {
									@Override
									public CompletableSource call() {
										// A cancel during the mapping fetch ends the work quietly
										// instead of with an error.
										if (cancelable.isCanceled()) {
											return Completable.complete();
										}
										final ProductMappingUtility.SkuToProductMapper mapper = ProductMappingUtility.createSkuToProductMapper(featureType);
										final List<String> productIds = new ArrayList<>();
										for (final String skuGuid : productGuids) {
											final String productId = mapper.getProductId(skuGuid);
											if (!ProductMappingUtility.isNotAvailable(productId)) {
												productIds.add(productId);
											}
										}

										// The product ids go in with mapping on, so
										// downloadProductsInternal maps them back to SKU GUIDs and
										// keys its results by product id.
										return downloadProductsInternal(productIds, true, proxy, cancelable)
												.observeOn(AndroidSchedulers.mainThread())
												.doOnSubscribe(new Consumer<Disposable>() {
													@Override
													public void accept(final Disposable disposable) {
														cancelable.addDisposables(disposable);
													}
												})
												.ignoreElement();
									}
								}));
					} else {
						return downloadProductsInternal(productGuids, false, proxy, cancelable)
								.observeOn(AndroidSchedulers.mainThread())
								.doOnSubscribe(new Consumer<Disposable>() {
									@Override
									public void accept(final Disposable disposable) {
										cancelable.addDisposables(disposable);
									}
								})
								.ignoreElement();
					}
				}
			})
					.subscribeOn(Schedulers.io());
		}

		// doFinally clears the last-task slot only if it still holds this cancelable, whether the
		// work completed, failed or was disposed.
		return Pair.create(completable
				.doFinally(new Action() {
					@Override
					public void run() {
						lastTaskCancelable.compareAndSet(cancelable, null);
					}
				}), cancelable);
	}

	/**
	 * Lists stored products of one effect and reports them on the main thread; failures go to
	 * onFailure. Backgrounds come from BackgroundInfoDao; other effects from SkuFallbackDao,
	 * falling back to SkuDao when that is empty, then through transformMetadataToInfo. The
	 * resulting ListStatus is recorded per effect on success for getListStatusByEffect.
	 */
	public final void getListByEffect(final PerfectEffect effect, final GetListCallback callback) {
		Objects.requireNonNull(effect, "effect can not be null");
		Objects.requireNonNull(callback, "callback can not be null");

		final GetListCallback callbackProxy = Proxies.dispatchUncaughtException(GetListCallback.class, callback);

		Log.d("SkuHandler", "[getListByEffect] start, effect=" + effect);

		final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
		// Fresh per call and starting at OK, since the list steps only ever raise it to
		// MAPPING_INCOMPLETE.
		final AtomicReference<ListStatus> listStatus = new AtomicReference<>(ListStatus.OK);

		final Single<List<ProductInfo>> single;
		if (effect == PerfectEffect.BACKGROUND) {
			single = Single
					.fromCallable(new Callable<List<BackgroundInfo>>() {
						@Override
						public List<BackgroundInfo> call() {
							return BackgroundInfoDao.instance.getAllNotDeleted(YMKDatabase.getReadableDatabase(), true);
						}
					})
					.subscribeOn(Schedulers.io())
					.compose(new SingleTransformer<List<BackgroundInfo>, List<ProductInfo>>() {
						@Override
						public SingleSource<List<ProductInfo>> apply(@NonNull final Single<List<BackgroundInfo>> upstream) {
							return upstream.map(new Function<List<BackgroundInfo>, List<ProductInfo>>() {
								@Override
								public List<ProductInfo> apply(@NonNull List<BackgroundInfo> backgroundInfoList) {
									// Backgrounds use DEFAULT_MAPPER unless mapping mode is on; an
									// unmapped background is dropped and marks the list
									// incomplete.
									ProductMappingUtility.SkuToProductMapperInterface mapper = ProductMappingUtility.SkuToProductMapperInterface.DEFAULT_MAPPER;
									if (isMappingMode) {
										mapper = ProductMappingUtility.createSkuToProductMapper(SkuBeautyMode.FeatureType.BACKGROUND);
									}
									final List<ProductInfo> productInfoList = new LinkedList<>();
									for (final BackgroundInfo backgroundInfo : backgroundInfoList) {
										final String productGuid = mapper.getProductId(backgroundInfo.guid);
										if (ProductMappingUtility.isNotAvailable(productGuid)) {
											listStatus.set(ListStatus.MAPPING_INCOMPLETE);
											continue;
										}
										final ProductInfo productInfo = new ProductInfo(productGuid, backgroundInfo, imageSource);
										productInfoList.add(productInfo);
									}
									return ImmutableList.copyOf(productInfoList);
								}
							});
						}
					});
		} else {
			single = Single
					.fromCallable(new Callable<List<Sku>>() {
						@Override
						public List<Sku> call() {
							return SkuFallbackDao.findByFeatureType(YMKDatabase.getReadableDatabase(), effect.beautyMode.getFeatureType().toString(),
									false, effect.itemSubType);
						}

					})
					.subscribeOn(Schedulers.io())
					.flatMap(new Function<List<Sku>, SingleSource<List<Sku>>>() {
						@Override
						public SingleSource<List<Sku>> apply(@NonNull final List<Sku> skus) {
							// A null or empty result from SkuFallbackDao switches to SkuDao, so
							// the two sources are never combined.
							if (skus != null && !skus.isEmpty()) {
								return Single.just(skus);
							}
							return Single
									.fromCallable(new Callable<List<Sku>>() {
										@Override
										public List<Sku> call() {
											return SkuDao.getByType(YMKDatabase.getReadableDatabase(), effect.beautyMode.getFeatureType().toString(),
													false, effect.itemSubType);
										}
									});
						}
					})
					.compose(transformMetadataToInfo(effect, isMappingMode, listStatus));
		}

		final Disposable disposable = single
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess(new Consumer<List<ProductInfo>>() {
					@Override
					public void accept(@NonNull final List<ProductInfo> productInfos) {
						// Recorded before the callback runs, so the callback can already read the
						// new status through getListStatusByEffect.
						listStatusByEffect.put(effect, listStatus.get());
					}
				})
				.subscribe(new Consumer<List<ProductInfo>>() {
							   @Override
							   public void accept(@NonNull final List<ProductInfo> productInfos) {
								   Log.d("SkuHandler", "[getListByEffect] succeed, effect=" + effect + " size=" + productInfos.size());
								   callbackProxy.onSuccess(productInfos);
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[getListByEffect] failed.", throwable);
								callbackProxy.onFailure(throwable);
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Returns the status of the last successful getListByEffect for the effect, or OK if none has
	 * succeeded yet.
	 */
	public final ListStatus getListStatusByEffect(final PerfectEffect effect) {
		Log.d("SkuHandler", "[getListStatusByEffect] start");
		final ListStatus listStatus = listStatusByEffect.get(effect);
		if (listStatus != null) {
			Log.d("SkuHandler", "[getListStatusByEffect] end. status=" + listStatus);
			return listStatus;
		} else {
			Log.d("SkuHandler", "[getListStatusByEffect] end. status ok.");
			return ListStatus.OK;
		}
	}

	/**
	 * Full sync of every feature type, then SKU sets when enabled, then product masks. It cancels
	 * the previous last task. Cancellation surfaces as SkipCallbackException, alone or inside a
	 * CompositeException from parallel branches, and then no callback is called; other errors go
	 * to onFailure, wrapped by InternalErrorRetriever.
	 */
	public final Cancelable syncServer(final SyncServerCallback callback) {
		Objects.requireNonNull(callback, "callback can't be null");

		final SyncServerCallback callbackProxy = Proxies.dispatchUncaughtException(SyncServerCallback.class, callback);

		Log.d("SkuHandler", "[syncServer] start");

		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncServer");
		cancelOnReleased(cancelable);

		setupLastTaskCancelable(cancelable);
		cancelOnReleased(cancelable);

		final Disposable disposable = syncServerInternal(SkuFeatureTypes.getAllFeatureTypes(), cancelable, new ProgressCallback() {
			@Override
			public void onProgressChange(final double progress) {
				callback.progress(progress);
			}
		})
				.andThen(Completable.defer(new Callable<CompletableSource>() {
					@Override
					public CompletableSource call() {
						// The SKU set query starts only after the main sync completed, and is
						// skipped when SKU sets are disabled.
						if (SkuFeatureTypes.isSkuSetEnabled()) {
							return SkuSetUnit.querySkuSetListAndInsertToDB(cancelable, false);
						}
						return Completable.complete();
					}
				}))
				.andThen(ProductMaskHelper.syncServer())
				.doOnComplete(new Action() {
					// Clearing the slot on completion, error and dispose keeps a finished sync
					// from being canceled later by the next one.
					@Override
					public void run() {
						lastTaskCancelable.compareAndSet(cancelable, null);
					}
				})
				.doOnError(new Consumer<Throwable>() {
					@Override
					public void accept(final Throwable throwable) {
						lastTaskCancelable.compareAndSet(cancelable, null);
					}
				})
				.doOnDispose(new Action() {
					@Override
					public void run() {
						lastTaskCancelable.compareAndSet(cancelable, null);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action() {
							   @Override
							   public void run() {
								   Log.d("SkuHandler", "[syncServer] succeed");
								   callbackProxy.onSuccess();
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull Throwable throwable) {
								if (throwable instanceof SkipCallbackException) {
									Log.d("SkuHandler", "[syncServer] canceled.", throwable);
									return;
								} else if (throwable instanceof CompositeException) {
									final CompositeException compositeException = (CompositeException) throwable;
									for (Throwable subThrowable : compositeException.getExceptions()) {
										if (subThrowable instanceof SkipCallbackException) {
											Log.d("SkuHandler", "[syncServer] canceled.", subThrowable);
											return;
										}
									}
								}

								Log.e("SkuHandler", "[syncServer] failed.", throwable);
								callbackProxy.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
							}
						}
				);
		disposables.add(disposable);

		return cancelable;
	}

	/**
	 * Syncs one effect's feature type, then its SKU sets when sets are enabled and the effect's
	 * mode supports them. The returned handle is the cancelable from syncServerByEffectImpl, which
	 * cancels the main sync; the local cancelable here is passed only to the SKU set query and is
	 * canceled on release.
	 */
	public final Cancelable syncServerByEffect(final PerfectEffect effect, final SyncServerCallback callback) {
		Objects.requireNonNull(callback, "callback can't be null");

		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncServerByEffect");
		cancelOnReleased(cancelable);

		final SyncServerCallback callbackProxy = Proxies.dispatchUncaughtException(SyncServerCallback.class, callback);
		Log.d("SkuHandler", "[syncServerByEffect] start");
		final Pair<Completable, DownloadTaskCancelable> pair = syncServerByEffectImpl(effect, new ProgressCallback() {
			@Override
			public void onProgressChange(final double progress) {
				callback.progress(progress);
			}
		});
		final Disposable disposable = pair.first
				.andThen(Completable.defer(new Callable<CompletableSource>() {
					@Override
					public CompletableSource call() {
						if (SkuFeatureTypes.isSkuSetEnabled() && SkuFeatureTypes.isSupportedMode(effect.beautyMode)) {
							return SkuSetUnit.querySkuSetListAndInsertToDB(cancelable, false);
						}
						return Completable.complete();
					}
				}))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action() {
							   @Override
							   public void run() {
								   Log.d("SkuHandler", "[syncServerByEffect] end");
								   callbackProxy.onSuccess();
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(final Throwable throwable) {
								if (throwable instanceof SkipCallbackException) {
									Log.d("SkuHandler", "[syncServerByEffect] canceled", throwable);
									return;
								}
								Log.e("SkuHandler", "[syncServerByEffect] failed", throwable);
								callbackProxy.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
							}
						}
				);
		disposables.add(disposable);

		return pair.second;
	}

	/**
	 * Must run on the main thread after init. A new call disposes the previous mapping update,
	 * whose doOnDispose then reports a CancellationException to the earlier caller; disposal by
	 * release() reports the same way.
	 */
	public final void updateMappingFromServer(final UpdateMappingFromServerCallback callback) {
		PerfectLib.assertInitialized();
		Threads.assertMainThread();

		Objects.requireNonNull(callback, "callback can't be null");
		final UpdateMappingFromServerCallback callbackProxy = Proxies.dispatchUncaughtException(UpdateMappingFromServerCallback.class, callback);
		mappingUpdateDisposable.dispose();
		mappingUpdateDisposable = ProductMappingUtility.fetchProductMappings(SkuFeatureTypes.getAllFeatureTypes())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnDispose(new Action() {
					@Override
					public void run() {
						final String message = "previous product mapping updating task was cancelled by a new one";
						Log.w("SkuHandler", message);
						callbackProxy.onFailure(new CancellationException(message));
					}
				})
				.subscribe(new Action() {
							   @Override
							   public void run() {
								   Log.d("SkuHandler", "product mapping updated.");
								   callbackProxy.onSuccess();
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(final Throwable throwable) {
								Log.e("SkuHandler", "product mapping update failed.", throwable);
								callbackProxy.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
							}
						}
				);
		disposables.add(mappingUpdateDisposable);
	}

	/**
	 * Reports ProductInfos for the given ids on the main thread. Failures give an empty list
	 * instead of an error, and ids without a usable product are left out.
	 */
	public final void getProductInfosWithGuids(final List<String> productGuids, final GetProductInfosWithGuidsCallback callback) {
		Objects.requireNonNull(productGuids, "productGuids can't be null");
		Objects.requireNonNull(callback, "callback can't be null");

		final GetProductInfosWithGuidsCallback callbackProxy = Proxies.dispatchUncaughtException(GetProductInfosWithGuidsCallback.class, callback);

		Log.d("SkuHandler", "[getProductInfosWithGuids] start, size=" + productGuids.size() + ", guids=" + productGuids);
		final Disposable disposable = getProductInfos(productGuids, PerfectLib.configuration.isMappingMode)
				.toList()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<ProductInfo>>() {
							   @Override
							   public void accept(@NonNull final List<ProductInfo> productInfos) {
								   Log.d("SkuHandler", "[getProductInfosWithGuids] succeed. size=" + productInfos.size());
								   callbackProxy.onComplete(productInfos);
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[getProductInfosWithGuids] failed.", throwable);
								callbackProxy.onComplete(Collections.<ProductInfo>emptyList());
							}
						});
		disposables.add(disposable);
	}

	/**
	 * For each (productId, skuGuid) pair, looks the SKU up in SkuDao, then in SkuFallbackDao. A
	 * SkuDao hit is built from SkuItemDao items; a fallback hit from SkuItemOnlyDao items. A
	 * product is kept when it has at least one SkuInfo, or when it is a background with a
	 * non-empty guid, since backgrounds have no items.
	 */
	private Observable<ProductInfo> getProductInfos(final List<String> productGuids,
													final boolean isMappingMode) {
		return toSkuGuidPairs(productGuids, isMappingMode)
				.subscribeOn(Schedulers.io())
				.map(new Function<Pair<String, String>, Optional<ProductInfo>>() {
					@Override
					public Optional<ProductInfo> apply(@NonNull final Pair<String, String> pair) {
						boolean includeSkuItemOnly = false;
						Optional<Sku> skuOpt = SkuDao.get(YMKDatabase.getReadableDatabase(), pair.second);
						if (!skuOpt.isPresent()) {
							skuOpt = SkuFallbackDao.findByGuid(YMKDatabase.getReadableDatabase(), pair.second);
							includeSkuItemOnly = true;
						}
						if (skuOpt.isPresent()) {
							final Sku sku = skuOpt.get();
							final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(sku.getType());
							final String productGuid = pair.first;
							final ProductInfo productInfo;
							if (!includeSkuItemOnly) {
								productInfo = createProductInfoWithItems(beautyMode, productGuid, sku, isMappingMode);
							} else {
								productInfo = new ProductInfo(beautyMode, productGuid, sku, imageSource);
								productInfo.addSkus(createFallbackSkuInfos(productInfo, isMappingMode));
							}
							if (!productInfo.getSkus().isEmpty() || (productInfo.beautyMode == BeautyMode.BACKGROUND && !TextUtils.isEmpty(productInfo.guid))) {
								return Optional.of(productInfo);
							}
						}
						return Optional.absent();
					}
				})
				.onErrorReturn(new Function<Throwable, Optional<ProductInfo>>() {
					@Override
					public Optional<ProductInfo> apply(@NonNull final Throwable throwable) {
						Log.e("SkuHandler", "getProductInfosWithGuids failed", throwable);
						return Optional.absent();
					}
				})
				.filter(new Predicate<Optional<ProductInfo>>() {
					@Override
					public boolean test(final Optional<ProductInfo> productInfoOptional) {
						return productInfoOptional.isPresent();
					}
				})
				.map(new Function<Optional<ProductInfo>, ProductInfo>() {
					@Override
					public ProductInfo apply(final Optional<ProductInfo> productInfoOptional) {
						return productInfoOptional.get();
					}
				});
	}

	/**
	 * Turns item-level GUIDs into SkuInfos. In mapping mode the inputs are shade ids: matching id
	 * rows give item GUIDs plus the maps back to product and shade ids. Without mapping the inputs
	 * are item GUIDs themselves. Failures give an empty list.
	 */
	public final void getSkuInfosWithGuids(final List<String> skuGuidList, final GetSkuInfosWithGuidsCallback callback) {
		Objects.requireNonNull(skuGuidList, "skuGuids can't be null");
		Objects.requireNonNull(callback, "callback can't be null");

		final GetSkuInfosWithGuidsCallback callbackProxy = Proxies.dispatchUncaughtException(GetSkuInfosWithGuidsCallback.class, callback);

		// Copied so the callable below sees a fixed list even if the caller changes theirs.
		final List<String> skuGuids = ImmutableList.copyOf(skuGuidList);

		Log.d("SkuHandler", "[getSkuInfosWithGuids] start, size=" + skuGuids.size());
		final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
		final Disposable disposable = Single
				.fromCallable(new Callable<List<SkuInfo>>() {
					@Override
					public List<SkuInfo> call() {
						Log.d("SkuHandler", "[getSkuInfosWithGuids] mappingEnabled=" + isMappingMode);
						final Map<String, String> skuGuidToProductGuidMap;
						final Map<String, String> skuItemGuidToShadeGuid;
						final List<String> skuItemGuids;
						if (isMappingMode) {
							final List<IdRow> idRows = ProductMappingDatabase.getInstance().getByShadetIds(skuGuids);
							skuGuidToProductGuidMap = Observable.fromIterable(idRows)
									.collectInto(new HashMap<String, String>(), new BiConsumer<Map<String, String>, IdRow>() {
										@Override
										public void accept(@NonNull final Map<String, String> map, @NonNull final IdRow idRow) {
											map.put(idRow.getSkuGuid(), idRow.getProductId());
										}
									})
									.blockingGet();
							skuItemGuidToShadeGuid = Observable.fromIterable(idRows)
									.collectInto(new HashMap<String, String>(), new BiConsumer<Map<String, String>, IdRow>() {
										@Override
										public void accept(@NonNull final Map<String, String> map, @NonNull final IdRow idRow) {
											map.put(idRow.getSkuItemGuid(), idRow.getShadetId());
										}
									})
									.blockingGet();
							final ImmutableList.Builder<String> builder = ImmutableList.builder();
							// Matching ignores case; only the first row per input is used, and
							// inputs with no row are dropped.
							for (final String skuGuid : skuGuids) {
								final IdRow matchedRow = Observable.fromIterable(idRows)
										.filter(new Predicate<IdRow>() {
											@Override
											public boolean test(final IdRow idRow) {
												return skuGuid.equalsIgnoreCase(idRow.getShadetId());
											}
										})
										.firstElement()
										.blockingGet();
								if (matchedRow != null) {
									builder.add(matchedRow.getSkuItemGuid());
								}
							}
							skuItemGuids = builder.build();
						} else {
							skuGuidToProductGuidMap = Collections.emptyMap();
							skuItemGuidToShadeGuid = Collections.emptyMap();
							skuItemGuids = skuGuids;
						}
						Log.d("SkuHandler", "[getSkuInfosWithGuids] mappedSkuGuids size=" + skuItemGuids.size());

						final List<SkuItem> skuItemList = SkuItemDao.getByItemGuids(YMKDatabase.getReadableDatabase(), skuItemGuids);
						Log.d("SkuHandler", "[getSkuInfosWithGuids] skuItems size=" + skuItemList.size());
						final List<SkuInfo> skuInfoList = toSkuInfos(skuItemList, skuGuidToProductGuidMap, skuItemGuidToShadeGuid, isMappingMode);
						Log.d("SkuHandler", "[getSkuInfosWithGuids] skuInfos size=" + skuInfoList.size());
						return skuInfoList;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<SkuInfo>>() {
							   @Override
							   public void accept(@NonNull final List<SkuInfo> skuInfos) {
								   Log.d("SkuHandler", "[getSkuInfosWithGuids] succeed. size=" + skuInfos.size());
								   callbackProxy.onComplete(skuInfos);
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[getSkuInfosWithGuids] failed.", throwable);
								callbackProxy.onComplete(Collections.<SkuInfo>emptyList());
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Builds one ProductInfo per SKU of the items, then one SkuInfo per item, skipping items
	 * outside the product mask. In mapping mode a SKU without a product id gets no ProductInfo,
	 * and its items then make requireNonNull throw, so the whole call fails and
	 * getSkuInfosWithGuids reports an empty list.
	 */
	private ImmutableList<SkuInfo> toSkuInfos(final List<SkuItem> skuItems,
											  final Map<String, String> skuGuidToProductGuidMap,
											  final Map<String, String> skuItemGuidToShadeGuid,
											  final boolean isMappingMode) {
		final List<String> skuGuids = Observable.fromIterable(skuItems)
				.map(new Function<SkuItem, String>() {
					@Override
					public String apply(@NonNull final SkuItem skuItem) {
						return skuItem.getSkuGuid();
					}
				})
				.toList()
				.blockingGet();
		final Map<String, ProductInfo> productInfoMap = Observable.fromIterable(SkuDao.getByGuids(YMKDatabase.getReadableDatabase(), skuGuids, false))
				.collectInto(new HashMap<String, ProductInfo>(), new BiConsumer<Map<String, ProductInfo>, Sku>() {
					@Override
					public void accept(@NonNull final Map<String, ProductInfo> map, @NonNull final Sku sku) {
						// The effect is derived from the SKU's type and sub type, so each
						// ProductInfo carries the right effect even when items of different
						// effects are mixed.
						final BeautyMode beautyMode = BeautyMode.valueOfSkuFeatureType(sku.getType());
						final PerfectEffect effect = PerfectEffect.of(beautyMode, ItemSubType.of(beautyMode, sku.getSubType()));
						final String productGuid;
						if (isMappingMode) {
							productGuid = skuGuidToProductGuidMap.get(sku.getSkuGuid());
							if (productGuid == null) {
								return;
							}
						} else {
							productGuid = sku.getSkuGuid();
						}
						map.put(sku.getSkuGuid(), new ProductInfo(effect, productGuid, sku, imageSource));
					}
				})
				.blockingGet();
		final ImmutableList.Builder<SkuInfo> builder = ImmutableList.builder();
		for (final SkuItem skuItem : skuItems) {
			final ProductInfo productInfo = Objects.requireNonNull(productInfoMap.get(skuItem.getSkuGuid()));
			final Set<String> skuItemGuidMasks = getProductMaskSet(productInfo.guid);
			String shadeGuid = skuItem.getItemGuid();
			if (isMappingMode) {
				shadeGuid = skuItemGuidToShadeGuid.get(shadeGuid);
			}
			if (!skuItemGuidMasks.contains(skuItem.getItemGuid())) {
				Log.d("SkuHandler", "[getSkuInfos] Filter out SKU by product mask. skuGuid=" + skuItem.getItemGuid());
				continue;
			}
			builder.add(SkuInfo.create(productInfo, shadeGuid, skuItem));
		}
		return builder.build();
	}

	/**
	 * Builds SkuInfos for a stored product from its SkuItemDao items. In mapping mode each item's
	 * shade id comes from its id row; a lookup that throws or returns a not-available id skips the
	 * item. Items outside the product mask are skipped too. The items must already be saved when
	 * this runs.
	 */
	static List<SkuInfo> createSkuInfos(final ProductInfo productInfo, final boolean isMappingMode) {
		final ImmutableList.Builder<SkuInfo> builder = ImmutableList.builder();
		final Set<String> skuItemGuidMasks = getProductMaskSet(productInfo.guid);
		List<SkuItem> skuItemList = SkuItemDao.getBySkuGuid(YMKDatabase.getWritableDatabase(), productInfo.guid);
		for (final SkuItem skuItem : skuItemList) {

			final String skuItemGuid;
			if (isMappingMode) {
				try {
					// call() runs the lookup synchronously on the current thread.
					final IdRow idRow = ProductMappingUtility.getIdRowBySku(productInfo.guid, skuItem.getItemGuid()).call();
					skuItemGuid = idRow.getShadetId();
				} catch (Throwable throwable) {
					Log.e("SkuHandler", "[createSkuInfos] query product mapping failed.", throwable);
					continue;
				}
				if (ProductMappingUtility.isNotAvailable(skuItemGuid)) {
					continue;
				}
			} else {
				skuItemGuid = skuItem.getItemGuid();
			}

			if (!skuItemGuidMasks.contains(skuItem.getItemGuid())) {
				Log.d("SkuHandler", "[createSkuInfos] Filter out SKU by product mask. skuGuid=" + skuItem.getItemGuid());
				continue;
			}

			final SkuInfo skuInfo = SkuInfo.create(productInfo, skuItemGuid, skuItem);
			builder.add(skuInfo);
		}

		return builder.build();
	}

	/**
	 * Lists SKU sets of an effect's feature type: stored ids, or fetched ones when none are
	 * stored; stored sets, or fetched sets when none load. Each set expands into its display
	 * variants, or into all variants when it has none to display, and variants without items are
	 * dropped.
	 */
	public final void getSkuSetListByEffect(final PerfectEffect effect, final GetSkuSetListCallback callback) {
		Objects.requireNonNull(effect, "effect can not be null");
		Objects.requireNonNull(callback, "callback can not be null");

		final GetSkuSetListCallback callbackProxy = Proxies.dispatchUncaughtException(GetSkuSetListCallback.class, callback);

		Log.d("SkuHandler", "[getSkuSetListByEffect] start");

		final boolean isMappingMode = PerfectLib.configuration.isMappingMode;

		final Disposable disposable = TemplateCodec.SkuSetRepository.getSkuSetsByType(effect.beautyMode.getFeatureType().toString())
				.flatMap(new Function<List<String>, SingleSource<List<String>>>() {
					@Override
					public SingleSource<List<String>> apply(final List<String> ids) {
						if (ids.isEmpty()) {
							return TemplateCodec.SkuSetRepository.fetchSkuSetsByType(effect.beautyMode.getFeatureType().toString());
						} else {
							return Single.just(ids);
						}
					}
				})
				.flatMap(new Function<List<String>, SingleSource<List<SkuSet>>>() {
					@Override
					public SingleSource<List<SkuSet>> apply(final List<String> ids) {
						return TemplateCodec.SkuSetRepository.getSkuSetsByIds(ids)
								.flatMap(new Function<List<SkuSet>, SingleSource<List<SkuSet>>>() {
									@Override
									public SingleSource<List<SkuSet>> apply(final List<SkuSet> skuSets) {
										if (skuSets.isEmpty()) {
											return TemplateCodec.SkuSetRepository.fetchSkuSetsByIds(ids);
										} else {
											return Single.just(skuSets);
										}
									}
								});
					}
				})
				.flattenAsObservable(Functions.<List<SkuSet>>identity())
				.flatMap(new Function<SkuSet, ObservableSource<SkuSetInfo>>() {
					@Override
					public ObservableSource<SkuSetInfo> apply(final SkuSet skuSet) {
						final List<Pair<String, List<SkuSetItemInfo>>> skuSetItemInfosList = SkuSetInfo.loadDisplaySkuSets(skuSet, isMappingMode);
						final List<Pair<String, List<SkuSetItemInfo>>> skuSetItemInfosCompensationList;
						if (skuSetItemInfosList.isEmpty()) {
							skuSetItemInfosCompensationList = SkuSetInfo.loadSkuSets(skuSet, isMappingMode);
						} else {
							skuSetItemInfosCompensationList = skuSetItemInfosList;
						}
						return Observable.fromIterable(skuSetItemInfosCompensationList)
								.filter(new Predicate<Pair<String, List<SkuSetItemInfo>>>() {
									@Override
									public boolean test(final Pair<String, List<SkuSetItemInfo>> pair) {
										return !pair.second.isEmpty();
									}
								})
								.map(new Function<Pair<String, List<SkuSetItemInfo>>, SkuSetInfo>() {
									@Override
									public SkuSetInfo apply(final Pair<String, List<SkuSetItemInfo>> pair) {
										return new SkuSetInfo(skuSet, pair.first, pair.second);
									}
								});
					}
				})
				.toList()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<SkuSetInfo>>() {
							   @Override
							   public void accept(@NonNull final List<SkuSetInfo> list) {
								   Log.d("SkuHandler", "[getSkuSetListByEffect] succeed. size=" + list.size());
								   callbackProxy.onSuccess(list);
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[getSkuSetListByEffect] failed.", throwable);
								callbackProxy.onFailure(throwable);
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Always fetches each requested set from the server by its stripped id, expands it into
	 * variants that have items, and returns only the variant whose GUID equals the request, or all
	 * variants when none does. Failures give an empty list.
	 */
	public final void getSkuSetInfosWithGuids(final List<String> skuSetGuids, final GetSkuSetInfosWithGuidsCallback callback) {
		Objects.requireNonNull(skuSetGuids, "skuSetGUIDs can't be null");
		Objects.requireNonNull(callback, "callback can't be null");

		final GetSkuSetInfosWithGuidsCallback callbackProxy = Proxies.dispatchUncaughtException(GetSkuSetInfosWithGuidsCallback.class, callback);

		Log.d("SkuHandler", "[getSkuSetInfosWithGuids] start, size=" + skuSetGuids.size());

		final boolean isMappingMode = PerfectLib.configuration.isMappingMode;

		final Disposable disposable = Observable.fromIterable(ImmutableList.copyOf(skuSetGuids))
				.subscribeOn(Schedulers.io())
				.map(new Function<String, Pair<String/*guid*/, String/*strippedGuid*/>>() {
					@Override
					public Pair<String, String> apply(@NonNull final String skuSetGuid) {
						return Pair.create(skuSetGuid, SkuSetUnit.stripSkuSuffix(skuSetGuid));
					}
				})
				.flatMap(new Function<Pair<String/*guid*/, String/*strippedGuid*/>, ObservableSource<SkuSetInfo>>() {
					@Override
					public ObservableSource<SkuSetInfo> apply(
							@NonNull final Pair<String/*guid*/, String/*strippedGuid*/> pair) {
						final String skuSetGuid = pair.first;
						return TemplateCodec.SkuSetRepository.fetchSkuSetsByIds(Collections.singletonList(pair.second))
								.flattenAsObservable(Functions.<List<SkuSet>>identity())
								.flatMapSingle(new Function<SkuSet, SingleSource<List<SkuSetInfo>>>() {
									@Override
									public SingleSource<List<SkuSetInfo>> apply(@NonNull final SkuSet skuSet) {
										final List<Pair<String, List<SkuSetItemInfo>>> skuSetItemInfosList = SkuSetInfo.loadSkuSets(skuSet, isMappingMode);
										return Observable.fromIterable(skuSetItemInfosList)
												.filter(new Predicate<Pair<String, List<SkuSetItemInfo>>>() {
													@Override
													public boolean test(final Pair<String, List<SkuSetItemInfo>> itemInfosPair) {
														return !itemInfosPair.second.isEmpty();
													}
												})
												.map(new Function<Pair<String, List<SkuSetItemInfo>>, SkuSetInfo>() {
													@Override
													public SkuSetInfo apply(final Pair<String, List<SkuSetItemInfo>> itemInfosPair) {
														return new SkuSetInfo(skuSet, itemInfosPair.first, itemInfosPair.second);
													}
												})
												.toList()
												.map(new Function<List<SkuSetInfo>, List<SkuSetInfo>>() {
													@Override
													public List<SkuSetInfo> apply(final List<SkuSetInfo> skuSetInfos) {
														for (final SkuSetInfo skuSetInfo : skuSetInfos) {
															if (Objects.equals(skuSetGuid, skuSetInfo.getGuid())) {
																return Collections.singletonList(skuSetInfo);
															}
														}
														return skuSetInfos;
													}
												});
									}
								})
								.flatMapIterable(Functions.<List<SkuSetInfo>>identity());
					}
				})
				.toList()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<SkuSetInfo>>() {
							   @Override
							   public void accept(@NonNull final List<SkuSetInfo> skuSetInfos) {
								   Log.d("SkuHandler", "[getSkuSetInfosWithGuids] succeed. size=" + skuSetInfos.size());
								   callbackProxy.onComplete(skuSetInfos);
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[getSkuSetInfosWithGuids] failed.", throwable);
								callbackProxy.onComplete(Collections.<SkuSetInfo>emptyList());
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Clears all cached SKU data. onCleared runs on the main thread after success or failure
	 * alike; failures are only logged.
	 */
	public final void clearAll(final ClearCallback clearCallback) {
		Objects.requireNonNull(clearCallback, "clearCallback can't be null");

		final ClearCallback clearCallbackProxy = Proxies.dispatchUncaughtException(ClearCallback.class, clearCallback);

		Log.d("SkuHandler", "[clearAll] start");
		final Disposable disposable = clearAllCompletable()
				.observeOn(AndroidSchedulers.mainThread())
				.doOnTerminate(new Action() {
					@Override
					public void run() {
						clearCallbackProxy.onCleared();
					}
				})
				.subscribe(new Action() {
							   @Override
							   public void run() {
								   Log.d("SkuHandler", "clearAll ended.");
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.d("SkuHandler", "clearAll failed.", throwable);
							}
						}
				);
		disposables.add(disposable);
	}

	/**
	 * Deletes cached SKU files first, ignoring any error there, then resets the stored modified
	 * date, empties the SKU, SKU set and background tables in one transaction, and clears the
	 * shade id mapping database. The language check at the start of a sync uses it too.
	 */
	static Completable clearAllCompletable() {
		return CacheCleaner.deleteByType(IdUsageDao.Type.SKU)
				.onErrorResumeNext(new Function<Throwable, CompletableSource>() {
					@Override
					public CompletableSource apply(@NonNull final Throwable error) {
						return Completable.complete();
					}
				})
				.andThen(Completable.fromRunnable(new Runnable() {
					@Override
					public void run() {
						// reset last modified time
						SkuHandlerPreferences.resetStatusModifiedDate();

						final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
						DBUtility.runInTransaction(db, new Runnable() {
							@Override
							public void run() {
								SkuDbHelper.evictAll(db);
								SkuSetUnit.evictAll(db);
								BackgroundInfoDao.instance.deleteAll(db);
							}
						});

						// The shade id mapping database is cleared outside the transaction, after
						// the tables are emptied.
						SkuShadeIdMappingDatabase.getInstance().clearAll();
					}
				}));
	}

	/**
	 * getAndSet makes the swap atomic, so two tasks started together each cancel exactly the one
	 * they replaced.
	 */
	private void setupLastTaskCancelable(final Cancelable cancelable) {
		final Cancelable previousCancelable = lastTaskCancelable.getAndSet(cancelable);
		if (previousCancelable != null) {
			Log.d("SkuHandler", "[setupLastTaskCancelable] cancelable \"" + previousCancelable + "\" canceled!");
			previousCancelable.cancel();
		}
	}

	/**
	 * List-only sync of every feature type, followed by SKU sets when enabled. Progress 0 is
	 * called directly, not posted, before any work starts. The returned handle cancels the list
	 * sync, which also becomes the last task; the first cancelable serves only the SKU set query.
	 */
	public final Cancelable syncSkuList(final SyncServerCallback callback) {
		Objects.requireNonNull(callback, "callback can't be null");

		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncSkuList");
		cancelOnReleased(cancelable);

		final SyncServerCallback callbackProxy = Proxies.dispatchUncaughtException(SyncServerCallback.class, callback);
		callbackProxy.progress(0.0);
		Log.d("SkuHandler", "[syncSkuList] start");

		final List<String> skuTypes = SkuFeatureTypes.getAllFeatureTypes();
		Objects.requireNonNull(skuTypes, "effect can't be null");
		Log.d("SkuHandler", "[syncAllSkuListImpl] start");
		final DownloadTaskCancelable listCancelable = new DownloadTaskCancelable("syncAllSkuListImpl");
		cancelOnReleased(listCancelable);
		setupLastTaskCancelable(listCancelable);
		cancelOnReleased(listCancelable);

		final Pair<Completable, DownloadTaskCancelable> pair = Pair.create(getListBySyncServer(skuTypes, listCancelable), listCancelable);
		final Disposable disposable = pair.first
				.andThen(Completable.defer(new Callable<CompletableSource>() {
					@Override
					public CompletableSource call() {
						if (SkuFeatureTypes.isSkuSetEnabled()) {
							return SkuSetUnit.querySkuSetListAndInsertToDB(cancelable, true);
						}
						return Completable.complete();
					}
				}))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Action() {
							@Override
							public void run() {
								Log.d("SkuHandler", "[syncSkuList] end");
								callbackProxy.onSuccess();
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(final Throwable throwable) {
								if (throwable instanceof SkipCallbackException) {
									Log.d("SkuHandler", "[syncSkuList] canceled", throwable);
									return;
								}
								Log.e("SkuHandler", "[syncSkuList] failed", throwable);
								callbackProxy.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
							}
						}
				);
		disposables.add(disposable);

		return pair.second;
	}

	/**
	 * Same as syncSkuList for a single effect's feature type; SKU sets are queried only when sets
	 * are enabled and the effect's mode supports them.
	 */
	public final Cancelable syncSkuListByEffect(final PerfectEffect effect, final SyncServerCallback callback) {
		Objects.requireNonNull(callback, "callback can't be null");

		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncSkuListByEffect");
		cancelOnReleased(cancelable);

		final SyncServerCallback callbackProxy = Proxies.dispatchUncaughtException(SyncServerCallback.class, callback);
		callbackProxy.progress(0.0);
		Log.d("SkuHandler", "[syncSkuListByEffect] start");

		Objects.requireNonNull(effect, "effect can't be null");
		Log.d("SkuHandler", "[syncSkuListByEffectImpl] start");
		final String featureType = effect.beautyMode.getFeatureType().toString();
		final DownloadTaskCancelable listCancelable = new DownloadTaskCancelable("syncSkuListByEffectImpl");
		cancelOnReleased(listCancelable);
		setupLastTaskCancelable(listCancelable);
		cancelOnReleased(listCancelable);

		final Pair<Completable, DownloadTaskCancelable> pair = Pair.create(getListBySyncServer(Collections.singletonList(featureType), listCancelable), listCancelable);
		final Disposable disposable = pair.first
				.andThen(Completable.defer(new Callable<CompletableSource>() {
					@Override
					public CompletableSource call() {
						if (SkuFeatureTypes.isSkuSetEnabled() && SkuFeatureTypes.isSupportedMode(effect.beautyMode)) {
							return SkuSetUnit.querySkuSetListAndInsertToDB(cancelable, true);
						}
						return Completable.complete();
					}
				}))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Action() {
							@Override
							public void run() {
								Log.d("SkuHandler", "[syncSkuListByEffect] end");
								callbackProxy.onSuccess();
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(final Throwable throwable) {
								if (throwable instanceof SkipCallbackException) {
									Log.d("SkuHandler", "[syncSkuListByEffect] canceled", throwable);
									return;
								}
								Log.e("SkuHandler", "[syncSkuListByEffect] failed", throwable);
								callbackProxy.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
							}
						});
		disposables.add(disposable);

		return pair.second;
	}

	/**
	 * Builds, without subscribing, the full sync for one feature type followed by that type's
	 * product masks, and makes it the last task so it cancels the previous one. The slot is
	 * cleared when the work completes, fails or is disposed, so the caller must subscribe to it
	 * for the slot to be released.
	 */
	final Pair<Completable, DownloadTaskCancelable> syncServerByEffectImpl(final PerfectEffect effect, final ProgressCallback progressCallback) {
		Objects.requireNonNull(effect, "effect can't be null");
		Objects.requireNonNull(progressCallback, "progressCallback can't be null");

		Log.d("SkuHandler", "[syncServerByEffectImpl] start");
		final String featureType = effect.beautyMode.getFeatureType().toString();
		final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncServerByEffectImpl");
		cancelOnReleased(cancelable);
		setupLastTaskCancelable(cancelable);
		cancelOnReleased(cancelable);

		return Pair.create(syncServerInternal(Collections.singletonList(featureType), cancelable, progressCallback)
				.andThen(ProductMaskHelper.syncServer(Collections.singletonList(featureType)))
				.doOnComplete(new Action() {
					@Override
					public void run() {
						Log.d("SkuHandler", "[syncServerByEffectImpl] complete");
						lastTaskCancelable.compareAndSet(cancelable, null);
					}
				})
				.doOnError(new Consumer<Throwable>() {
					@Override
					public void accept(@NonNull final Throwable throwable) {
						Log.e("SkuHandler", "[syncServerByEffectImpl] failed", throwable);
						lastTaskCancelable.compareAndSet(cancelable, null);
					}
				})
				.doOnDispose(new Action() {
					@Override
					public void run() {
						lastTaskCancelable.compareAndSet(cancelable, null);
					}
				}), cancelable);
	}

	/**
	 * Deletes the cache for each product GUID in turn on io. onComplete runs on the main thread
	 * whether or not an error occurred, and an error stops the remaining GUIDs.
	 */
	public final void deleteProducts(final List<String> productGuids, final DeleteProductsCallback deleteProductsCallback) {
		Objects.requireNonNull(productGuids, "productGUIDs can't be null");
		Objects.requireNonNull(deleteProductsCallback, "callback can't be null");

		final DeleteProductsCallback proxy = Proxies.dispatchUncaughtException(DeleteProductsCallback.class, deleteProductsCallback);

		Log.d("SkuHandler", "[deleteProducts] start, size=" + productGuids.size());

		final Disposable disposable = Observable.fromIterable(productGuids)
				.subscribeOn(Schedulers.io())
				.map(new Function<String, String>() {
					@Override
					public String apply(@NonNull final String productGuid) {
						CacheCleaner.deleteById(productGuid, true);
						return productGuid;
					}
				})
				.toList()
				.observeOn(AndroidSchedulers.mainThread())
				.doOnTerminate(new Action() {
					@Override
					public void run() {
						proxy.onComplete();
					}
				})
				.subscribe(
						new Consumer<List<String>>() {
							@Override
							public void accept(@NonNull final List<String> strings) {
								Log.d("SkuHandler", "[deleteProducts] completed.");
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[deleteProducts] failed.", throwable);
							}
						}
				);
		disposables.add(disposable);
	}

	/**
	 * When the product has a mask info row, returns the SKU item GUIDs its mask lists; otherwise
	 * returns the set from MoreCollections.getContainsAllSet, which callers test with contains in
	 * the same way.
	 */
	static Set<String> getProductMaskSet(final String productGuid) {
		if (ProductMaskInfoDao.INSTANCE.getByProductGuid(YMKDatabase.getReadableDatabase(), productGuid).isPresent()) {
			final List<String> skuGuids = ProductMaskDetailDao.INSTANCE.getSkuGuidsByProductGuid(YMKDatabase.getReadableDatabase(), productGuid);
			return new HashSet<>(skuGuids);
		} else {
			return MoreCollections.getContainsAllSet();
		}

	}

	/**
	 * Same as createSkuInfos but reads the active rows from SkuItemOnlyDao, for products found
	 * only through SkuFallbackDao.
	 */
	private static List<SkuInfo> createFallbackSkuInfos(final ProductInfo productInfo, final boolean isMappingMode) {
		final ImmutableList.Builder<SkuInfo> builder = ImmutableList.builder();
		final Set<String> skuItemGuidMasks = getProductMaskSet(productInfo.guid);
		List<SkuItem> skuItemList = SkuItemOnlyDao.getActiveBySkuGuid(YMKDatabase.getWritableDatabase(), productInfo.guid);
		for (final SkuItem skuItem : skuItemList) {

			final String skuItemGuid;
			if (isMappingMode) {
				try {
					final IdRow idRow = ProductMappingUtility.getIdRowBySku(productInfo.guid, skuItem.getItemGuid()).call();
					skuItemGuid = idRow.getShadetId();
				} catch (Throwable throwable) {
					Log.e("SkuHandler", "[createSkuInfos] query product mapping failed.", throwable);
					continue;
				}
				if (ProductMappingUtility.isNotAvailable(skuItemGuid)) {
					continue;
				}
			} else {
				skuItemGuid = skuItem.getItemGuid();
			}

			if (!skuItemGuidMasks.contains(skuItem.getItemGuid())) {
				Log.d("SkuHandler", "[createSkuInfos] Filter out SKU by product mask. skuGuid=" + skuItem.getItemGuid());
				continue;
			}

			final SkuInfo skuInfo = SkuInfo.create(productInfo, skuItemGuid, skuItem);
			builder.add(skuInfo);
		}

		return builder.build();
	}

	/**
	 * Removes each set's rows from the set, item, supported-pattern and wearing-style tables
	 * inside one DBUtility transaction on io; onComplete runs on the main thread after success or
	 * failure.
	 */
	public final void deleteSkuSets(final List<String> skuSetIds, final DeleteSkuSetsCallback callback) {
		Objects.requireNonNull(skuSetIds, "skuSetGUIDs can't be null");
		Objects.requireNonNull(callback, "callback can't be null");

		final DeleteSkuSetsCallback proxy = Proxies.dispatchUncaughtException(DeleteSkuSetsCallback.class, callback);

		Log.d("SkuHandler", "[deleteSkuSets] start, size=" + skuSetIds.size());

		final Disposable disposable = Single.fromCallable(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				final SQLiteDatabase database = YMKDatabase.getWritableDatabase();
				DBUtility.runInTransaction(database, new Runnable() {
					@Override
					public void run() {
						for (final String skuSetId : skuSetIds) {
							SkuSetDao.delete(database, skuSetId);
							SkuSetItemDao.delete(database, skuSetId);
							SkuSetSupportedPatternDao.deleteBySkuSetId(database, skuSetId);
							SkuSetWearingStyleDao.deleteBySkuSetId(database, skuSetId);
						}
					}
				});
				return skuSetIds;
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnTerminate(new Action() {
					@Override
					public void run() {
						proxy.onComplete();
					}
				})
				.subscribe(
						new Consumer<List<String>>() {
							@Override
							public void accept(@NonNull final List<String> strings) {
								Log.d("SkuHandler", "[deleteSkuSets] completed.");
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[deleteSkuSets] failed.", throwable);
							}
						}
				);
		disposables.add(disposable);
	}

	/**
	 * Ties a task's cancelable to the singleton's lifetime: disposing disposables in release()
	 * cancels it. Without an instance the task is canceled at once, so tasks started before init
	 * or after release do not run.
	 */
	static void cancelOnReleased(final Cancelable cancelable) {
		final SkuHandler instance = getInstance();
		if (instance != null) {
			Log.d("SkuHandler", "[cancelOnReleased] add cancelable \"" + cancelable + "\" to taskDisposables");
			instance.disposables.add(Disposables.fromRunnable(new Runnable() {
				@Override
				public void run() {
					cancelable.cancel();
				}
			}));
		} else {
			Log.d("SkuHandler", "[cancelOnReleased] cancelable \"" + cancelable + "\" cancel directly");
			cancelable.cancel();
		}
	}

	/**
	 * Returns null before init and after release; callers must check.
	 */
	public static SkuHandler getInstance() {
		synchronized (INSTANCE_LOCK) {
			return instance;
		}
	}

	/**
	 * Double-checked creation: a call that finds an instance changes nothing, so the first image
	 * source stays.
	 */
	static void init(final Configuration.ImageSource imageSource) {
		Log.d("SkuHandler", "[init] start");
		if (instance == null) {
			synchronized (INSTANCE_LOCK) {
				if (instance == null) {
					instance = new SkuHandler(imageSource);
				}
			}
		}
		Log.d("SkuHandler", "[init] end");
	}

	/**
	 * Disposing disposables stops every chain and cancels every registered task before the
	 * singleton is dropped; a later init builds a fresh instance.
	 */
	static void release() {
		Log.d("SkuHandler", "[release] start");
		if (instance != null) {
			synchronized (INSTANCE_LOCK) {
				if (instance != null) {
					instance.disposables.dispose();
					instance = null;
				}
			}
		}
		Log.d("SkuHandler", "[release] end");
	}

	/**
	 * Classifies each SKU set GUID as NOT_FOUND, NOT_SUPPORTED, OUTDATED or UPDATED and reports
	 * the map on the main thread. Sets are fetched in batches of 30. A set is UPDATED only if the
	 * server returns it, its makeup version is supported, the local copy is current, and every
	 * item SKU is OK on the server and stored locally with a lastModified at least as new.
	 */
	public final void checkNeedToUpdateWithSkuSetGuids(final List<String> skuSetGuids, final CheckNeedToUpdateWithGuidsCallback checkCallback) {
		Objects.requireNonNull(skuSetGuids, "skuSetGUIDs can't be null");
		Objects.requireNonNull(checkCallback, "callback can't be null");
		final CheckNeedToUpdateWithGuidsCallback callback = Proxies.dispatchUncaughtException(CheckNeedToUpdateWithGuidsCallback.class, checkCallback);

		Log.d("SkuHandler", "[checkNeedToUpdateWithSkuSetGuids] start, size=" + skuSetGuids.size());

		final List<String> sortedIds = ImmutableList.copyOf(skuSetGuids);
		final Map<String/*skuSetId*/, MakeupItemStatus> resultMap = new ConcurrentHashMap<>();
		final Map<String/*skuId*/, SkuMetadata> skuMetadataMap = new ConcurrentHashMap<>();
		final Disposable disposable = Observable.fromIterable(sortedIds)
				.buffer(30)
				.flatMap(new Function<List<String>, ObservableSource<SkuSetResponse.SkuSetInfo>>() {
					@Override
					public ObservableSource<SkuSetResponse.SkuSetInfo> apply(@NonNull final List<String> skuSetIds) {
						return new NetworkCacheRequests.SkuSetByGuidsBuilder(skuSetIds).build()
								.map(new Function<SkuSetResponse, List<SkuSetResponse.SkuSetInfo>>() {
									@Override
									public List<SkuSetResponse.SkuSetInfo> apply(@NonNull final SkuSetResponse response) {
										return response.getSkuSetInfos();
									}
								})
								.toObservable()
								.concatMapIterable(Functions.<List<SkuSetResponse.SkuSetInfo>>identity());
					}
				})
				.collectInto(new ConcurrentHashMap<String, SkuSetResponse.SkuSetInfo>(), new BiConsumer<Map<String, SkuSetResponse.SkuSetInfo>, SkuSetResponse.SkuSetInfo>() {
					@Override
					public void accept(@NonNull final Map<String, SkuSetResponse.SkuSetInfo> map, @NonNull final SkuSetResponse.SkuSetInfo skuSetInfo) {
						map.put(skuSetInfo.skuSetId, skuSetInfo);
					}
				})
				.flatMap(new Function<Map<String, SkuSetResponse.SkuSetInfo>, SingleSource<List<String>/*skuSetIds*/>>() {
					@Override
					public SingleSource<List<String>> apply(@NonNull final Map<String, SkuSetResponse.SkuSetInfo> skuSetInfoMap) {
						final Set<String> containedSkus = Sets.newConcurrentHashSet();
						return Observable.fromIterable(sortedIds)
								.filter(new Predicate<String>() {
									@Override
									public boolean test(final String skuSetId) {
										final SkuSetResponse.SkuSetInfo info = skuSetInfoMap.get(skuSetId);
										final MakeupItemStatus needUpdateStatus;
										if (info == null) {
											needUpdateStatus = MakeupItemStatus.NOT_FOUND;
										} else {
											// The server version must lie between 1.0 and the
											// version the app supports for the type. Example: with
											// a supported version of 3.0, "3.5" and "0.5" both
											// give NOT_SUPPORTED, while "2.0" goes on to the
											// lastModified check.
											final float makeupVersion = TemplateConsts.atof(info.makeupVersion);
											if (makeupVersion > SkuBeautyMode.FeatureType.getMakeupVersion(info.type)
													|| makeupVersion < 1.0F) {
												// the server makeup version is newer than the app supports, or invalid
												needUpdateStatus = MakeupItemStatus.NOT_SUPPORTED;
											} else {
												final Optional<SkuSet> dbSkuSetOpt = TemplateCodec.SkuSetRepository.findSkuSetById(skuSetId);
												// A set missing locally, or older locally than on
												// the server, is OUTDATED without looking at its
												// items.
												if (!dbSkuSetOpt.isPresent() || info.lastModified > dbSkuSetOpt.get().getLastModified()) {
													needUpdateStatus = MakeupItemStatus.OUTDATED;
												} else {
													// Sets that passed so far keep their item SKU GUIDs
													// here for one combined metadata fetch.
													containedSkus.addAll(Lists.transform(info.getItems(),
															skuSetItemEntry -> Objects.requireNonNull(skuSetItemEntry).skuGuid));
													return true;
												}
											}
										}
										resultMap.put(skuSetId, needUpdateStatus);
										return false;
									}
								})
								.toList()
								.flatMap(new Function<List<String>, SingleSource<List<String>>>() {
									@Override
									public SingleSource<List<String>> apply(final List<String> skuSetIds) {
										// With no sets left to check, the filtered list passes
										// through without a network call.
										if (containedSkus.isEmpty()) {
											return Single.just(skuSetIds);
										}
										return SkuFeatureTypes.fetchSkuMetadata(containedSkus,
												0,
												new SkuFeatureTypes.SkuFetchOptions.SkuFetchOptionsBuilder()
														.setTaskPriority(NetworkTaskManager.TaskPriority.NORMAL)
														.useCache(false)
														.forceRefresh(false)
														.includeComponents(false)
														.build())
												.flattenAsObservable(response -> {
													// An unsuccessful metadata response adds no entries.
													if (response.isSuccess()) {
														return response.getValue();
													}
													return Collections.<SkuMetadata>emptyList();
												})
												.collectInto(skuMetadataMap, new BiConsumer<Map<String, SkuMetadata>, SkuMetadata>() {
													@Override
													public void accept(final Map<String, SkuMetadata> map, final SkuMetadata metadata) {
														map.put(metadata.skuGUID, metadata);
													}
												})
												.flatMapObservable(new Function<Map<String, SkuMetadata>, ObservableSource<String>>() {
													@Override
													public ObservableSource<String> apply(final Map<String, SkuMetadata> metadataMap) {
														return Observable.fromIterable(skuSetIds);
													}
												})
												.map(new Function<String/*skuSetId*/, String/*skuSetId*/>() {
													@Override
													public String apply(@NonNull final String skuSetId) {
														final SkuSetResponse.SkuSetInfo info = Objects.requireNonNull(skuSetInfoMap.get(skuSetId));
														boolean downloadItems = false;
														boolean notFound = false;
														for (final SkuSetResponse.SkuSetItemEntry skuSetItem : info.getItems()) {
															// An item SKU absent from the fetched metadata makes
															// requireNonNull throw, which fails the whole check
															// through onFailure.
															final SkuMetadata skuMetadata = Objects.requireNonNull(skuMetadataMap.get(skuSetItem.skuGuid));
															if (SkuMetadata.StatusCode.fromCode(skuMetadata.statusCode) != SkuMetadata.StatusCode.OK) {
																Log.e("SkuHandler", "[checkNeedToUpdateWithSkuSetGuids] SKU id=" + skuSetItem.skuGuid
																		+ " not found in SKU set id=" + info.skuSetId);
																notFound = true;
																continue;
															}
															final Optional<Sku> skuOpt = SkuDao.get(YMKDatabase.getReadableDatabase(), skuSetItem.skuGuid);
															if (skuOpt.isPresent() && skuOpt.get().getLastModified() >= skuMetadata.lastModified) {
																continue;
															}
															Log.d("SkuHandler", "[checkNeedToUpdateWithSkuSetGuids] SKU id=" + skuSetItem.skuGuid
																	+ " not found in SKU set id=" + info.skuSetId);
															downloadItems = true;
														}
														// Any item not OK on the server, or missing or older
														// locally, makes the set OUTDATED.
														resultMap.put(skuSetId, !downloadItems && !notFound
																? MakeupItemStatus.UPDATED
																: MakeupItemStatus.OUTDATED);
														return skuSetId;
													}
												})
												.toList();
									}
								});
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Consumer<List<String/*skuSetId*/>>() {
							@Override
							public void accept(final List<String> skuSetIds) {
								Log.d("SkuHandler", "[checkNeedToUpdateWithSkuSetGuids] succeed. statusMap.size=" + resultMap.size());
								callback.onSuccess(resultMap);
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(final Throwable throwable) {
								Log.e("SkuHandler", "[checkNeedToUpdateWithSkuSetGuids] failed", throwable);
								callback.onFailure(throwable);
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Classifies product ids by their SKU's server status and local lastModified; the map is keyed
	 * by product id. Background and other SKUs go to separate metadata queries that merge. Ids
	 * with no mapping or no returned metadata get no entry.
	 */
	public final void checkNeedToUpdateWithGuids(final List<String> skuGuids, final CheckNeedToUpdateWithGuidsCallback checkCallback) {
		Objects.requireNonNull(skuGuids, "skuGUIDs can't be null");
		Objects.requireNonNull(checkCallback, "callback can't be null");

		final CheckNeedToUpdateWithGuidsCallback callback = Proxies.dispatchUncaughtException(CheckNeedToUpdateWithGuidsCallback.class, checkCallback);

		Log.d("SkuHandler", "[checkNeedToUpdateWithGuids] start, size=" + skuGuids.size());

		final Map<String/*productId*/, MakeupItemStatus> resultMap = new ConcurrentHashMap<>();
		final Map<String/*skuId*/, String/*productId*/> productGuidBySkuGuid = new ConcurrentHashMap<>();
		final Disposable disposable = toSkuGuidPairs(skuGuids, PerfectLib.configuration.isMappingMode)
				.subscribeOn(Schedulers.io())
				.map(new Function<Pair<String/*productId*/, String/*skuId*/>, String/*skuId*/>() {
					@Override
					public String apply(@NonNull final Pair<String, String> pair) {
						// Remembers which product id each SKU GUID came from, since metadata comes
						// back keyed by SKU GUID.
						productGuidBySkuGuid.put(pair.second, pair.first);
						return pair.second;
					}
				})
				.toList()
				.flatMap(new Function<List<String>, SingleSource<Pair<Set<String>, Set<String>>>>() {
					@Override
					public SingleSource<Pair<Set<String>, Set<String>>> apply(final List<String> onlineIdentities) {
						return getBackgroundIds()
								.map(new Function<Triple<Integer, String, Set<String>>, Pair<Set<String>, Set<String>>>() {
									@Override
									public Pair<Set<String>, Set<String>> apply(@NonNull final Triple<Integer, String, Set<String>> result) {
										final Set<String> backgroundOnlineIdentitySet = new HashSet<>();
										final Set<String> onlineIdentitySetWithoutBackground = new HashSet<>();
										for (String onlineIdentity : onlineIdentities) {
											if (result.third.contains(onlineIdentity)) {
												backgroundOnlineIdentitySet.add(onlineIdentity);
											} else {
												onlineIdentitySetWithoutBackground.add(onlineIdentity);
											}
										}
										return Pair.create(backgroundOnlineIdentitySet, onlineIdentitySetWithoutBackground);
									}
								});
					}
				})
				.flatMapObservable(new Function<Pair<Set<String>, Set<String>>, ObservableSource<SkuMetadata>>() {
					@Override
					public ObservableSource<SkuMetadata> apply(final Pair<Set<String>, Set<String>> backgroundAndNonBackgroundIds) {
						return ApplyEffectUtility.queryBackgroundMetadata(backgroundAndNonBackgroundIds.first)
								.mergeWith(SkuFeatureTypes.fetchSkuMetadata(backgroundAndNonBackgroundIds.second,
												0,
												new SkuFeatureTypes.SkuFetchOptions.SkuFetchOptionsBuilder()
														.setTaskPriority(NetworkTaskManager.TaskPriority.NORMAL)
														.useCache(false)
														.forceRefresh(false)
														.includeComponents(false)
														.build())
										.flattenAsObservable(response -> {
											if (response.isSuccess()) {
												return response.getValue();
											}
											return new ArrayList<SkuMetadata>();
										}));
					}
				})
				.map(new Function<SkuMetadata, String/*productId*/>() {
					@Override
					public String apply(@NonNull final SkuMetadata skuMetadata) {
						final String productGuid = Objects.requireNonNull(productGuidBySkuGuid.get(skuMetadata.skuGUID));
						final MakeupItemStatus makeupItemStatus;
						// NOT_FOUND and NOT_SUPPORT map directly; any other code compares the
						// stored SKU's lastModified with the server's, and equal times count as
						// UPDATED.
						switch (SkuMetadata.StatusCode.fromCode(skuMetadata.statusCode)) {
							case NOT_FOUND:
								makeupItemStatus = MakeupItemStatus.NOT_FOUND;
								break;

							case NOT_SUPPORT:
								makeupItemStatus = MakeupItemStatus.NOT_SUPPORTED;
								break;

							default:
								final Optional<Sku> skuOpt = SkuDao.get(YMKDatabase.getReadableDatabase(), skuMetadata.skuGUID);
								makeupItemStatus = skuOpt.isPresent() && skuOpt.get().getLastModified() >= skuMetadata.lastModified
										? MakeupItemStatus.UPDATED
										: MakeupItemStatus.OUTDATED;
								break;
						}
						resultMap.put(productGuid, makeupItemStatus);
						return productGuid;
					}
				})
				.toList()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Consumer<List<String/*productId*/>>() {
							@Override
							public void accept(final List<String> productGuids) {
								Log.d("SkuHandler", "[checkNeedToUpdateWithGuids] succeed. statusMap.size=" + resultMap.size());
								callback.onSuccess(resultMap);
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(final Throwable throwable) {
								Log.e("SkuHandler", "[checkNeedToUpdateWithGuids] failed", throwable);
								callback.onFailure(throwable);
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Reports whether anything needs syncing, checking in order and stopping at the first true: a
	 * changed SKU language, any changed SKU tree, any SKU set that is new, newer on the server or
	 * missing item SKUs locally (when sets are enabled), then product masks.
	 */
	public final void checkNeedToUpdate(final CheckNeedToUpdateCallback checkCallback) {
		Objects.requireNonNull(checkCallback, "callback can't be null");

		final CheckNeedToUpdateCallback callback = Proxies.dispatchUncaughtException(CheckNeedToUpdateCallback.class, checkCallback);

		Log.d("SkuHandler", "[checkNeedToUpdate] start");
		final Disposable disposable = Single.defer(new Callable<SingleSource<Boolean>>() {
			@Override
			public SingleSource<Boolean> call() {
				// The defer body runs on io through the subscribeOn below; the assertion keeps the
				// preference and network work off the main thread.
				Threads.assertWorkerThread();

				Log.d("SkuHandler", "[checkNeedToUpdate] checking language");

				if (SettingHelper.isSkuLanguageChanged()) {
					Log.d("SkuHandler", "[checkNeedToUpdate] language changed");
					return Single.just(true);
				} else {
					Log.d("SkuHandler", "[checkNeedToUpdate] language no change");

					return checkSkuTreeNeedToUpdate(SkuFeatureTypes.getAllFeatureTypes());
				}
			}
		})
				.flatMap(new Function<Boolean, SingleSource<Boolean>>() {
					@Override
					public SingleSource<Boolean> apply(@NonNull final Boolean checkSkuTreeNeedUpdate) {
						if (checkSkuTreeNeedUpdate) {
							return Single.just(true);
						}
						if (!SkuFeatureTypes.isSkuSetEnabled()) {
							return Single.just(false);
						}
						return SkuSetUnit.getSkuSetIdListFromServer()
								.flatMapObservable(new Function<List<String>, ObservableSource<SkuSetResponse>>() {
									@Override
									public ObservableSource<SkuSetResponse> apply(@NonNull final List<String> skuSetIdList) {
										return SkuSetUnit.fetchSkuSetResponses(skuSetIdList);
									}
								})
								.concatMapIterable(new Function<SkuSetResponse, Iterable<SkuSetResponse.SkuSetInfo>>() {
									@Override
									public Iterable<SkuSetResponse.SkuSetInfo> apply(@NonNull final SkuSetResponse skuSetResponse) {
										return skuSetResponse.getSkuSetInfos();
									}
								})
								.filter(new Predicate<SkuSetResponse.SkuSetInfo>() {
									@Override
									public boolean test(@NonNull final SkuSetResponse.SkuSetInfo skuSetInfo) {

										final Optional<SkuSet> skuSetOpt = TemplateCodec.SkuSetRepository.findSkuSetById(skuSetInfo.skuSetId);
										if (skuSetOpt.isPresent() && skuSetInfo.lastModified <= skuSetOpt.get().getLastModified()) {
											// When hand effects are not supported, bracelet and
											// ring sets that are current locally are not counted,
											// even if their item SKUs are missing.
											if (!ModuleConfig.SUPPORT_HAND && (skuSetInfo.type.equals("bracelet") || skuSetInfo.type.equals("ring"))) {
												return false;
											}
											final List<String> itemGuidList = Lists.transform(skuSetInfo.getItems(),
													skuSetItemEntry -> Objects.requireNonNull(skuSetItemEntry).skuGuid);
											return !SkuDao.hasAllSkus(YMKDatabase.getReadableDatabase(), itemGuidList);
										}
										return true;
									}
								})
								.take(1)
								.toList()
								.map(new Function<List<SkuSetResponse.SkuSetInfo>, Boolean>() {
									@Override
									public Boolean apply(@NonNull final List<SkuSetResponse.SkuSetInfo> skuSetInfoList) {
										return !skuSetInfoList.isEmpty();
									}
								})
								.doOnSuccess(new Consumer<Boolean>() {
									@Override
									public void accept(@NonNull final Boolean needUpdate) {
										Log.d("SkuHandler", "[checkNeedToUpdate] SKU set needToUpdate=" + needUpdate);
									}
								});
					}
				})
				.flatMap(new Function<Boolean, SingleSource<Boolean>>() {
					@Override
					public SingleSource<Boolean> apply(@NonNull final Boolean result) {
						if (result) {
							return Single.just(true);
						}
						return ProductMaskHelper.checkNeedToUpdate()
								.doOnSuccess(new Consumer<Boolean>() {
									@Override
									public void accept(@NonNull final Boolean needUpdate) {
										Log.d("SkuHandler", "[checkNeedToUpdate] product mask needToUpdate=" + needUpdate);
									}
								});
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Boolean>() {
							   @Override
							   public void accept(@NonNull final Boolean needUpdate) {
								   Log.d("SkuHandler", "[checkNeedToUpdate] succeed. needUpdate=" + needUpdate);
								   callback.onSuccess(needUpdate);
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[checkNeedToUpdate] failed.", throwable);
								callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Checks one effect's feature type against the server, then its product masks; the SKU
	 * language and SKU sets are not checked here.
	 */
	public final void checkNeedToUpdateByEffect(final PerfectEffect effect, final CheckNeedToUpdateCallback checkCallback) {
		Objects.requireNonNull(effect, "effect can't be null");
		Objects.requireNonNull(checkCallback, "callback can't be null");

		final CheckNeedToUpdateCallback callback = Proxies.dispatchUncaughtException(CheckNeedToUpdateCallback.class, checkCallback);

		Log.d("SkuHandler", "[checkNeedToUpdateByEffect] start");
		final String featureTypeStr = effect.beautyMode.getFeatureType().toString();
		final Disposable disposable = Single.defer(new Callable<SingleSource<Boolean>>() {
			@Override
			public SingleSource<Boolean> call() {
				Log.d("SkuHandler", "[checkNeedToUpdateByEffect] query status. effect=" + effect);
				return checkSkuTreeNeedToUpdate(Collections.singleton(featureTypeStr));
			}
		})
				.subscribeOn(Schedulers.io())
				.flatMap(new Function<Boolean, SingleSource<Boolean>>() {
					@Override
					public SingleSource<Boolean> apply(@NonNull final Boolean result) {
						if (result) {
							return Single.just(true);
						}
						final String maskFeatureType = effect.beautyMode.getFeatureType().toString();
						return ProductMaskHelper.checkNeedToUpdate(Collections.singletonList(maskFeatureType))
								.doOnSuccess(new Consumer<Boolean>() {
									@Override
									public void accept(@NonNull final Boolean needUpdate) {
										Log.d("SkuHandler", "[checkNeedToUpdateByEffect] product mask (" + maskFeatureType
												+ ") needToUpdate=" + needUpdate);
									}
								});
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Boolean>() {
							   @Override
							   public void accept(@NonNull final Boolean needUpdate) {
								   Log.d("SkuHandler", "[checkNeedToUpdateByEffect] succeed. needUpdate=" + needUpdate);
								   callback.onSuccess(needUpdate);
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull final Throwable throwable) {
								Log.e("SkuHandler", "[checkNeedToUpdateByEffect] failed.", throwable);
								callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
							}
						});
		disposables.add(disposable);
	}

	/**
	 * Callback for clearAll; called once whether clearing succeeded or failed.
	 */
	@FunctionalInterface
	public interface ClearCallback {
		/**
		 * Callback when clear
		 */
		void onCleared();
	}

	/**
	 * Callback for updateMappingFromServer; onFailure also receives a CancellationException when a
	 * newer update replaces this one.
	 */
	public interface UpdateMappingFromServerCallback {
		void onFailure(Throwable throwable);

		void onSuccess();
	}

	public interface DeleteSkuSetsCallback {
		void onComplete();
	}

	/**
	 * Both maps are keyed by the GUIDs passed to downloadSkuSets, and progress is the fraction of
	 * those GUIDs settled.
	 */
	public interface DownloadSkuSetsCallback {
		void onComplete(Map<String/*guid*/, List<SkuSetInfo>> skuSetInfos, Map<String/*guid*/, Throwable> errors);

		void progress(double progress);
	}

	/**
	 * MAPPING_INCOMPLETE means at least one product or shade was left out of the last list because
	 * it had no product mapping.
	 */
	public enum ListStatus {
		OK,
		MAPPING_INCOMPLETE
	}

	public interface GetSkuSetInfosWithGuidsCallback {
		void onComplete(List<SkuSetInfo> skuSetInfoList);
	}

	public interface GetSkuInfosWithGuidsCallback {
		void onComplete(List<SkuInfo> skuInfoList);
	}

	public interface GetProductInfosWithGuidsCallback {
		void onComplete(List<ProductInfo> productInfoList);
	}

	/**
	 * The status map is keyed by the requested GUID: set GUID for SKU sets, product id for
	 * products.
	 */
	public interface CheckNeedToUpdateWithGuidsCallback {
		void onFailure(Throwable throwable);

		void onSuccess(Map<String/*guid*/, MakeupItemStatus> statusMap);
	}

	public interface DeleteProductsCallback {
		void onComplete();
	}

	public interface DownloadProductsCallback {
		/**
		 * Called once the downloading task is completed.
		 *
		 * @param productInfos Map of the successfully downloaded ProductInfo objects.
		 * @param errors       Map in which values are exception(s) encountered during downloading progress.
		 */
		void onComplete(Map<String/*guid*/, ProductInfo> productInfos, Map<String/*guid*/, Throwable> errors);

		/**
		 * @param value Downloading progress from 0 (not started) to 1 (100% complete)
		 */
		void progress(double value);
	}

	public interface GetSkuSetListCallback {
		void onFailure(Throwable error);

		void onSuccess(List<SkuSetInfo> skuSetInfos);
	}

	public interface GetListCallback {
		void onFailure(Throwable throwable);

		void onSuccess(List<ProductInfo> productInfoList);
	}

	/**
	 * Shared by the sync methods; onFailure is not called when the sync was canceled.
	 */
	public interface SyncServerCallback {
		void onFailure(Throwable throwable);

		void onSuccess();

		/**
		 * @param value Downloading progress from 0 (not started) to 1 (100% complete)
		 */
		void progress(double value);
	}

	/**
	 * needUpdate is true when any check finds server content newer than what is stored.
	 */
	public interface CheckNeedToUpdateCallback {
		void onFailure(Throwable throwable);

		void onSuccess(boolean needUpdate);
	}
}
