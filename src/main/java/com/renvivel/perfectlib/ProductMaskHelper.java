/*
 * Keeps the local product-mask tables in step with the server's product list for each feature
 * type. checkNeedToUpdate only compares: it fetches each feature type's server list, reads the
 * matching ProductMaskInfo rows, and emits true if any feature type differs in count, GUIDs or
 * last-modified times. syncServer does the same comparison, then fetches mask details for new or
 * newer products in batches. For each feature type it returns a deferred database consumer rather
 * than writing at once. Only after every feature type's network work succeeds does it run all
 * consumers inside one write transaction on the writable database.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.ymk.sku.ProductMaskDetail;
import com.renvivel.perfectlib.ph.database.ymk.sku.ProductMaskDetailDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.ProductMaskInfo;
import com.renvivel.perfectlib.ph.database.ymk.sku.ProductMaskInfoDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.NetworkSkuResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.ProductListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuFeatureTypes;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Maps;
import com.renvivel.thirdparty.com.google.common.collect.Sets;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
final class ProductMaskHelper {

    private static final String TAG = "ProductMaskHelper";
    // maximum number of GUIDs per product mask request
    private static final int MAX_PRODUCT_COUNT_PER_REQUEST = 30;

    static Single<Boolean> checkNeedToUpdate() {
        Log.d(TAG, "[checkNeedToUpdate] start");
        return checkNeedToUpdate(SkuFeatureTypes.getAllFeatureTypes());
    }

    /**
     * Results come back per feature type in no fixed order, so they are reduced to a single flag
     * rather than matched to their inputs.
     */
    static Single<Boolean> checkNeedToUpdate(List<String> featureTypeList) {
        Log.d(TAG, "[checkNeedToUpdate] start. featureTypes=" + featureTypeList);
        return Observable.fromIterable(featureTypeList)
                .flatMapSingle(featureType -> {
                    Log.d(TAG, "[checkNeedToUpdate] query product list for featureType=" + featureType);
                    return new NetworkCacheRequests.ProductMaskListBuilder(featureType)
                            .build()
                            .map(networkResult -> {
                                Log.d(TAG, "[checkNeedToUpdate] query product list from DB for featureType=" + featureType);
                                List<ProductMaskInfo> infoList =
                                        ProductMaskInfoDao.INSTANCE.getByFeatureType(YMKDatabase.getReadableDatabase(), featureType);
                                List<ProductListResponse.ProductMaskSource> sourceList = networkResult.getProducts();
                                // A count mismatch decides the answer without comparing rows, e.g.
                                // 3 stored rows against 4 server products gives true.
                                if (infoList.size() != sourceList.size()) {
                                    Log.d(TAG, "[checkNeedToUpdate] product count is different between server and DB. featureType=" + featureType);
                                    return true;
                                }

                                Log.d(TAG, "[checkNeedToUpdate] compare modified date for featureType=" + featureType);
                                // Indexes stored rows by product GUID so each server product is
                                // found in one lookup; if two rows share a GUID, the later one
                                // wins.
                                Map<String, ProductMaskInfo> infoMap = Observable.fromIterable(infoList)
                                        .collectInto(new HashMap<String, ProductMaskInfo>(), (map, info) -> map.put(info.getProductGuid(), info))
                                        .blockingGet();
                                for (ProductListResponse.ProductMaskSource source : sourceList) {
                                    final ProductMaskInfo info = infoMap.get(source.getGuid());
                                    if (info == null) {
                                        Log.d(TAG, "[checkNeedToUpdate] have the same product count but contains different GUID for featureType=" +
                                                                                            featureType);
                                        return true;
                                    }
                                    // Only a server timestamp strictly newer than the stored one
                                    // counts; equal or newer stored timestamps are treated as
                                    // current.
                                    if (info.getLastModified() < source.getLastModified()) {
                                        Log.d(TAG, "[checkNeedToUpdate] have outdated product for featureType=" + featureType);
                                        return true;
                                    }
                                }
                                Log.d(TAG, "[checkNeedToUpdate] products are up-to-date for featureType=" + featureType);
                                return false;
                            });
                })
                .collectInto(Sets.<Boolean>newConcurrentHashSet(), Set::add)
                .map(set -> set.contains(true))
                .doOnSuccess(needToUpdate -> Log.d(TAG, "[checkNeedToUpdate] needToUpdate=" + needToUpdate))
                .doOnError(error -> Log.e(TAG, "[checkNeedToUpdate] failed", error));
    }

    static Completable syncServer() {
        Log.d(TAG, "[syncServer] start");
        return syncServer(SkuFeatureTypes.getAllFeatureTypes());
    }

    /**
     * Emits one database consumer per feature type and applies them all together at the end, so no
     * table is touched unless every request for every feature type succeeded.
     */
    static Completable syncServer(List<String> featureTypeList) {
        Log.d(TAG, "[syncServer] start. featureTypes=" + featureTypeList);
        return Observable.fromIterable(featureTypeList)
                .flatMapSingle(featureType -> {
                    Log.d(TAG, "[syncServer] query product list for featureType=" + featureType);
                    return new NetworkCacheRequests.ProductMaskListBuilder(featureType)
                            .build()
                            .flatMap(networkResult -> {
                                Log.d(TAG, "[syncServer] collect all product GUIDs for featureType=" + featureType);
                                List<ProductMaskInfo> infoList =
                                        ProductMaskInfoDao.INSTANCE.getByFeatureType(YMKDatabase.getReadableDatabase(), featureType);
                                // Starts as every locally stored GUID for this feature type. The
                                // filter below removes the ones that stay current, so what remains
                                // is the outdated products plus those no longer on the server;
                                // both groups have their rows deleted.
                                final Queue<String> allGuidList = new ConcurrentLinkedQueue<>();
                                // Guava's uniqueIndex throws IllegalArgumentException on a
                                // duplicate key, so two stored rows with one GUID fail the sync.
                                // The key function also fills allGuidList as a side effect.
                                Map<String, ProductMaskInfo> infoMap = Maps.uniqueIndex(infoList, input -> {
                                    final String guid = Objects.requireNonNull(input).getProductGuid();
                                    allGuidList.add(guid);
                                    return guid;
                                });

                                Log.d(TAG, "[syncServer] has " + networkResult.getProducts().size() + " products in featureType=" + featureType);
                                return Observable.fromIterable(networkResult.getProducts())
                                        .filter(source -> {
                                            final ProductMaskInfo info = infoMap.get(source.getGuid());
                                            // A product is fetched if it is missing locally or the
                                            // server copy is newer. Otherwise it leaves
                                            // allGuidList, so its stored rows survive.
                                            if (info == null || info.getLastModified() < source.getLastModified()) {
                                                return true;
                                            } else {
                                                allGuidList.remove(source.getGuid());
                                                return false;
                                            }
                                        })
                                        .map(ProductListResponse.ProductMaskSource::getGuid)
                                        .toList()
                                        .flatMap(guidList -> {
                                            // With nothing to fetch, the consumer only deletes
                                            // leftover GUIDs. For example, if the database holds A
                                            // and B and the server lists only an unchanged A, then
                                            // B's info and detail rows are removed.
                                            if (guidList.isEmpty()) {
                                                Log.d(TAG, "[syncServer] has no product need to be queried in featureType=" + featureType);
                                                return Single.just((Consumer<SQLiteDatabase>) db -> {
                                                    for (String skuGuid: allGuidList) {
                                                        ProductMaskInfoDao.INSTANCE.deleteByProductGuid(db, skuGuid);
                                                    }
                                                    for (String skuGuid: allGuidList) {
                                                        ProductMaskDetailDao.INSTANCE.deleteByProductGuid(db, skuGuid);
                                                    }
                                                });
                                            }

                                            Log.d(TAG, "[syncServer] query product mask by GUIDs for featureType=" + featureType);
                                            // Sends at most 30 GUIDs per request, one request
                                            // after another; concatMapSingle keeps batch order.
                                            // For example, 65 GUIDs become requests of 30, 30 and
                                            // 5, whose SKU lists are flattened into one list.
                                            return Observable.fromIterable(Lists.partition(guidList, MAX_PRODUCT_COUNT_PER_REQUEST))
                                                    .concatMapSingle(skuGuidList -> new NetworkCacheRequests.ProductMaskByGuidsBuilder(skuGuidList).build())
                                                    .map(NetworkSkuResponse::getSkus)
                                                    .concatMapIterable(Functions.identity())
                                                    .toList()
                                                    .map(networkSkus -> {
                                                        Log.d(TAG, "[syncServer] create DB consumer for featureType=" + featureType);
                                                        // Builds the write as a consumer instead of running
                                                        // it, so it waits for the shared transaction after
                                                        // all feature types have been fetched.
                                                        return (Consumer<SQLiteDatabase>) db -> {
                                                            Log.d(TAG, "[syncServer] update product list for featureType=" + featureType);
                                                            for (String skuGuid: allGuidList) {
                                                                ProductMaskInfoDao.INSTANCE.deleteByProductGuid(db, skuGuid);
                                                            }
                                                            // Info rows are written for the whole server list,
                                                            // not just changed products; insertOrReplace
                                                            // overwrites the unchanged rows, while deleted GUIDs
                                                            // are re-added only if still listed.
                                                            ProductMaskInfoDao.INSTANCE.insertOrReplace(db, ProductMaskInfo.fromSkuList(networkResult.getProducts(), featureType));

                                                            Log.d(TAG, "[syncServer] update product mask for featureType=" + featureType);
                                                            for (String skuGuid: allGuidList) {
                                                                ProductMaskDetailDao.INSTANCE.deleteByProductGuid(db, skuGuid);
                                                            }
                                                            // Detail rows are inserted only for the SKUs fetched
                                                            // above; unchanged products keep their existing
                                                            // detail rows.
                                                            ProductMaskDetailDao.INSTANCE.insertOrReplace(db, ProductMaskDetail.fromNetworkSkus(networkSkus, featureType));
                                                            Log.d(TAG, "[syncServer] DB updated for featureType=" + featureType);
                                                        };
                                                    });
                                        });
                            });
                })
                .toList()
                .doOnSuccess(consumerList -> {
                    Log.d(TAG, "[syncServer] ready to update DB");
                    Log.d(TAG, "[runInTransaction] start");
                    // Consumers run in list order against the same writable database that the
                    // transaction is opened on.
                    SQLiteDatabase writableDatabase = YMKDatabase.getWritableDatabase();
                    DBUtility.runInTransaction(writableDatabase, () -> {
                        Log.d(TAG, "[runInTransaction] enter transaction");
                        for (Consumer<SQLiteDatabase> consumer: consumerList) {
                            try {
                                consumer.accept(writableDatabase);
                            } catch (Exception e) {
                                // Consumer.accept declares Exception, so a failure is rethrown
                                // unchecked. It then leaves doOnSuccess and reaches doOnError as
                                // the sync's error.
                                throw Unchecked.of(e);
                            }
                        }
                        Log.d(TAG, "[runInTransaction] exit transaction");
                    });
                    Log.d(TAG, "[runInTransaction] end");
                    Log.d(TAG, "[syncServer] DB updated for feature types");
                })
                .doOnError(error -> Log.e(TAG, "[syncServer] failed", error))
                .ignoreElement();
    }

    private ProductMaskHelper() {}
}
