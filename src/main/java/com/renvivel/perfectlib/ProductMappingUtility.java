/*
 * Maintains a local table that ties SKU guids and SKU item guids to product ids and shade ids, and
 * looks ids up in both directions. fetchProductMappings downloads mappings for each type and hands
 * them to mappingUpdateConsumer, which replaces the table's contents. Lookups read
 * ProductMappingDatabase first and fall back to SkuShadeIdMappingDatabase. Lookup code asserts a
 * worker thread, so callers must run it off the main thread. SkuToProductMapper holds an in-memory
 * snapshot of one feature type's rows, while DEFAULT_MAPPER passes ids through unchanged.
 */
package com.renvivel.perfectlib;

import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.ProductMappingFailedException;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.mcsdk.IdRow;
import com.renvivel.perfectlib.ph.database.mcsdk.ProductMappingDatabase;
import com.renvivel.perfectlib.ph.database.mcsdk.SkuShadeIdMappingDatabase;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sdk.MappingTable;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

final class ProductMappingUtility {

    private ProductMappingUtility() {
        // utility class
    }

    /**
     * Must be called on a worker thread, because the constructor reads the database.
     */
    static SkuToProductMapper createSkuToProductMapper(final SkuBeautyMode.FeatureType type) {
        return new SkuToProductMapper(type);
    }

    /**
     * Requests each type in parallel and tags every response with its type. Only when all requests
     * succeed does toList emit and the consumer rewrite the database; if any single request fails,
     * the Completable errors and the table is left untouched.
     */
    static Completable fetchProductMappings(final Iterable<String> types) {
        return Observable.fromIterable(types)
                .flatMapSingle(type -> new NetworkCacheRequests.ProductMappingBuilder(type).build()
                        .map(response -> {
                            Log.d("ProductMappingUtility", "type: " + type + ", query from network succeed");
                            return new Pair<>(type, response.getMappings());
                        }))
                .toList()
                .doOnSuccess(mappingUpdateConsumer) // update db
                .ignoreElement();
    }

    /**
     * Flattens every (type, mappings) pair into one IdRow per SKU item. For example, a SKU with
     * three items, one of which has an empty shadetId, yields two rows tagged with that type.
     */
    static final Consumer<List<Pair<String, List<MappingTable.SkuMapping>>>> mappingUpdateConsumer = allMappingDataList -> {
        final List<IdRow> idRowList = new LinkedList<>();
        Log.d("ProductMappingUtility", "[UPDATE_PRODUCT_MAPPING_CONSUMER] start");
        for (final Pair<String, List<MappingTable.SkuMapping>> mappingData : allMappingDataList) {
            for (final MappingTable.SkuMapping mapping : mappingData.second) {
                // An empty SKU guid or product id drops the whole SKU, including all its items.
                if (TextUtils.isEmpty(mapping.skuGUID) || TextUtils.isEmpty(mapping.productId)) {
                    Log.w("ProductMappingUtility",
                            "[UPDATE_PRODUCT_MAPPING_CONSUMER] skip it, there is empty id, skuGUID="
                                    + mapping.skuGUID + ", productId=" + mapping.productId);
                    continue;
                }
                for (final MappingTable.ItemMapping item : mapping.items) {
                    if (TextUtils.isEmpty(item.skuItemGUID) || TextUtils.isEmpty(item.shadetId)) {
                        Log.w("ProductMappingUtility",
                                "[UPDATE_PRODUCT_MAPPING_CONSUMER] skip it, there is empty id, skuItemGUID="
                                        + item.skuItemGUID + ", shadetId=" + item.shadetId);
                        continue;
                    }
                    idRowList.add(new IdRow(
                            mappingData.first,
                            mapping.skuGUID,
                            mapping.productId,
                            item.skuItemGUID,
                            item.shadetId));
                }
            }
        }
        // When nothing valid arrived, the table is cleared outside any transaction. An all-invalid
        // response therefore wipes the previous mappings.
        if (idRowList.isEmpty()) {
            Log.d("ProductMappingUtility", "[UPDATE_PRODUCT_MAPPING_CONSUMER] product mapping table is empty");
            ProductMappingDatabase.getInstance().clearAll();
            return;
        }
        Log.d("ProductMappingUtility", "[UPDATE_PRODUCT_MAPPING_CONSUMER] update DB");
        // Clear and insert run inside a single transaction on the writable database, so the old
        // rows are replaced by the new set as one unit.
        DBUtility.runInTransaction(ProductMappingDatabase.getInstance().getWritableDatabase(), () -> {
            ProductMappingDatabase.getInstance().clearAll();
            ProductMappingDatabase.getInstance().insertAll(idRowList);
        });
        Log.d("ProductMappingUtility", "[UPDATE_PRODUCT_MAPPING_CONSUMER] end");
    };

    /**
     * Returns IdRow, it maybe {@link IdRow#EMPTY}.
     */
    static Single<IdRow> getIdRowOrDefault(final String productGuid, final String shadeId) {
        // The lookup runs only on subscription. A missing row yields IdRow.EMPTY, but empty input
        // ids still produce an error.
        return Single.fromCallable(createIdRowLookup(productGuid, shadeId, false));
    }

    /**
     * Matches the exact "N/A" sentinel returned by SkuToProductMapper. A null value throws
     * NullPointerException.
     */
    static boolean isNotAvailable(final String value) {
        return value.equals("N/A");
    }

    /**
     * Returns IdRow. Will throws exception if IdRow is not found.
     */
    static Single<IdRow> getIdRowOrThrow(final String productGuid, final String shadeId) {
        // Same lookup as getIdRowOrDefault, except that a row missing from both databases raises
        // ProductMappingFailedException.
        return Single.fromCallable(createIdRowLookup(productGuid, shadeId, true));
    }

    /**
     * Returns a map of product id to SKU guid for the given product ids.
     */
    static Map<String, String> getSkuGuidsByProductIds(final List<String> productIds) {
        // Product ids with no row are simply absent from the map. If several rows share a product
        // id, the SKU guid of the last row returned wins.
        Threads.assertWorkerThread();
        final List<IdRow> idRowList = ProductMappingDatabase.getInstance().getByProductIds(productIds);
        final Map<String, String> skuGuidMap = new HashMap<>(idRowList.size());
        for (final IdRow idRow : idRowList) {
            skuGuidMap.put(idRow.getProductId(), idRow.getSkuGuid());
        }
        return skuGuidMap;
    }

    /**
     * Nothing is queried until the Callable is called. The fallback searches by SKU guid alone and
     * ignores the item guid.
     */
    static Callable<IdRow> getIdRowBySku(final String skuGuid, final String skuItemGuid) {

        return () -> {
            Threads.assertWorkerThread();

            if (TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(skuItemGuid)) {
                throw new ProductMappingFailedException("Product GUID and SKU GUID can not be empty");
            }

            Optional<IdRow> result = ProductMappingDatabase.getInstance().getBySkuAndSkuItem(skuGuid, skuItemGuid);
            if (!result.isPresent()) {
                Log.w("ProductMappingUtility", "Can not get mapped id, continue to try SkuAndShadeIdMapping");
                result = SkuShadeIdMappingDatabase.getInstance().getBySkuGuid(skuGuid);
                if (!result.isPresent()) {
                    throw new ProductMappingFailedException("can not get mapped id, skuGuid = " + skuGuid);
                }
            }
            return result.get();
        };
    }

    /**
     * The branch is chosen by which ids are non-empty when the Callable is created. For example,
     * productGuid "" with shadeId "S1" looks up by shade only, "P1" with "" looks up by product
     * only, and both present look up by the pair. If both are empty, calling the result throws
     * "shadeId is empty" whatever the flag says.
     */
    private static Callable<IdRow> createIdRowLookup(final String productGuid,
                                                     final String shadeId,
                                                     final boolean throwExceptionIfIdRowIsEmpty) {

        if (TextUtils.isEmpty(productGuid)) {
            return () -> {
                Threads.assertWorkerThread();

                if (TextUtils.isEmpty(shadeId)) {
                    throw new ProductMappingFailedException("shadeId is empty");
                }

                // The product table is tried first; the SKU-to-shade table serves only as a
                // fallback.
                Optional<IdRow> result = ProductMappingDatabase.getInstance().getByShadetId(shadeId);
                if (!result.isPresent()) {
                    Log.w("ProductMappingUtility", "Can not get mapped id for shadeId=" + shadeId + ", continue to try SkuAndShadeIdMapping");
                    result = SkuShadeIdMappingDatabase.getInstance().getByShadetId(shadeId);
                    if (!result.isPresent()) {
                        Log.e("ProductMappingUtility", "can not get mapped id for shadeId=" + shadeId);
                        // The flag only decides what happens when neither table has a row: throw,
                        // or return IdRow.EMPTY.
                        if (throwExceptionIfIdRowIsEmpty) {
                            throw new ProductMappingFailedException("can not get mapped id for shadeId=" + shadeId);
                        }
                        return IdRow.EMPTY;
                    }
                }
                return result.get();
            };
        } else {
            if (TextUtils.isEmpty(shadeId)) {
                return () -> {
                    Threads.assertWorkerThread();

                    if (TextUtils.isEmpty(productGuid)) {
                        throw new ProductMappingFailedException("productId is empty");
                    }

                    Optional<IdRow> result = ProductMappingDatabase.getInstance().getByProductId(productGuid);
                    if (!result.isPresent()) {
                        Log.w("ProductMappingUtility", "Can not get mapped id for productId=" + productGuid + ", continue to try SkuAndShadeIdMapping");
                        result = SkuShadeIdMappingDatabase.getInstance().getByProductId(productGuid);
                        if (!result.isPresent()) {
                            Log.e("ProductMappingUtility", "Can not get mapped id for productId=" + productGuid);
                            if (throwExceptionIfIdRowIsEmpty) {
                                throw new ProductMappingFailedException("Can not get mapped id for productId=" + productGuid);
                            }
                            return IdRow.EMPTY;
                        }
                    }
                    return result.get();
                };
            } else {
                return () -> {
                    Threads.assertWorkerThread();

                    if (TextUtils.isEmpty(productGuid) || TextUtils.isEmpty(shadeId)) {
                        throw new ProductMappingFailedException("productId and shadeId can not be empty");
                    }

                    // Both tables are queried with the same product and shade pair.
                    Optional<IdRow> result = ProductMappingDatabase.getInstance().getByProductAndShade(productGuid, shadeId);
                    if (!result.isPresent()) {
                        Log.w("ProductMappingUtility", "Can not get mapped id for productId=" + productGuid + ", shadeId=" + shadeId + ", continue to try SkuAndShadeIdMapping");
                        result = SkuShadeIdMappingDatabase.getInstance().getByProductAndShade(productGuid, shadeId);
                        if (!result.isPresent()) {
                            Log.e("ProductMappingUtility", "can not get mapped id for productId=" + productGuid + ", shadeId=" + shadeId);
                            if (throwExceptionIfIdRowIsEmpty) {
                                throw new ProductMappingFailedException("can not get mapped id for productId=" + productGuid + ", shadeId=" + shadeId);
                            }
                            return IdRow.EMPTY;
                        }
                    }
                    return result.get();
                };
            }
        }
    }

    /**
     * Skin smoother effects, and effects whose skuSetGuid is a valid SKU id, pass through
     * unchanged. Each other effect is looked up and rewritten. A failed lookup is logged and the
     * effect is dropped, so the output can be shorter than the input. The result is immutable, and
     * the method must run on a worker thread.
     */
    static List<EffectId> resolveEffectIds(final List<EffectId> effectIds) {
        Threads.assertWorkerThread();
        final ImmutableList.Builder<EffectId> resolvedEffectIds = ImmutableList.builder();
        for (final EffectId effectId : effectIds) {
            final PerfectEffect perfectEffect = effectId.effect;
            if (perfectEffect.beautyMode == BeautyMode.SKIN_SMOOTHER || SkuSetUnit.isValidSkuId(effectId.skuSetGuid)) {
                resolvedEffectIds.add(effectId);
                continue;
            }
            final String productGuid = effectId.productGuid;
            final String skuGuid = effectId.skuGuid;
            try {
                // The effect's productGuid and skuGuid are passed as the SKU guid and SKU item
                // guid, and the result replaces them with the product id and shade id.
                final IdRow idRow = getIdRowBySku(productGuid, skuGuid).call();
                resolvedEffectIds.add(
                        EffectId.toBuilder(effectId)
                                .setProductGuid(idRow.getProductId())
                                .setSkuGuid(idRow.getShadetId())
                                .build()
                );
            } catch (Throwable throwable) {
                Log.e("ProductMappingUtility", "perfectEffect=" + perfectEffect, throwable);
            }
        }
        return resolvedEffectIds.build();
    }

    /**
     * Built once from the database; rows written later by mappingUpdateConsumer are not reflected
     * in an existing instance.
     */
    static class SkuToProductMapper implements SkuToProductMapperInterface {

        /**
         * &lt;SKU_GUID, Pair&lt;PRODUCT_ID, Map&lt;SKU_ITEM_GUID, SHADE_ID&gt;&gt;&gt;
         */
        private final Map<String, Pair<String, Map<String, String>>> productMap;

        SkuToProductMapper(final SkuBeautyMode.FeatureType featureType) {
            Threads.assertWorkerThread();

            // featureType.toString() must equal the type string stored by mappingUpdateConsumer,
            // or no rows are found.
            final List<IdRow> idRowList = ProductMappingDatabase.getInstance().getByType(featureType.toString());

            final Map<String, Pair<String, Map<String, String>>> productMap = new HashMap<>();
            for (final IdRow idRow : idRowList) {

                // Groups rows by SKU guid. For example, rows (A, P1, i1, s1) and (A, P1, i2, s2)
                // become A → (P1, {i1: s1, i2: s2}). The first row decides the product id, and a
                // repeated item guid keeps the later shade.
                final Pair<String, Map<String, String>> mapPair = productMap.get(idRow.getSkuGuid());
                if (mapPair != null) {
                    mapPair.second.put(idRow.getSkuItemGuid(), idRow.getShadetId());
                } else {
                    final Map<String, String> map = new HashMap<>();
                    map.put(idRow.getSkuItemGuid(), idRow.getShadetId());
                    productMap.put(idRow.getSkuGuid(), new Pair<>(idRow.getProductId(), map));
                }
            }
            this.productMap = productMap;
        }

        @Override
        public final String getProductId(final String skuGuid) {
            // Resolution order is the cached map, then the SKU-to-shade table by SKU guid, then
            // the "N/A" sentinel.
            final Pair<String, Map<String, String>> result = productMap.get(skuGuid);
            if (result == null || TextUtils.isEmpty(result.first)) {
                Log.w("ProductMappingUtility", "can not get productId by skuGuid=" + skuGuid + ", continue to check SkuAndShadeIdMapping.");
            } else {
                return result.first;
            }

            Optional<IdRow> idRow = SkuShadeIdMappingDatabase.getInstance().getBySkuGuid(skuGuid);
            if (!idRow.isPresent() || IdRow.EMPTY == idRow.get() || TextUtils.isEmpty(idRow.get().getProductId())) {
                Log.e("SkuAndShadeIdMappingUtility", "can not get productId by skuGuid=" + skuGuid + " from SkuAndShadeIdMapping.");
            } else {
                return idRow.get().getProductId();
            }
            return "N/A";
        }

        @Override
        public final String getShadeId(final String skuGuid, final String skuItemId) {
            final Pair<String, Map<String, String>> result = productMap.get(skuGuid);
            // With no usable cached entry and an item id present, whatever SkuShadeIdUtility
            // returns is used, not "N/A". Without an item id, the lookup goes by SKU guid, and
            // only then can "N/A" result.
            if (result == null || TextUtils.isEmpty(result.first) || result.second == null || result.second.isEmpty()) {
                Log.w("ProductMappingUtility", "can not get shadetId by skuGuid=" + skuGuid + ", continue to check SkuAndShadeIdMapping.");
                if (!TextUtils.isEmpty(skuItemId)) {
                    return SkuShadeIdUtility.getShadeIdBySkuItemGuid(skuItemId);
                } else {
                    final Optional<IdRow> idRow = SkuShadeIdMappingDatabase.getInstance().getBySkuGuid(skuGuid);
                    if (!idRow.isPresent() || IdRow.EMPTY == idRow.get() || TextUtils.isEmpty(idRow.get().getShadetId())) {
                        Log.e("SkuAndShadeIdMappingUtility", "can not get shadetId by skuGuid=" + skuGuid + " from SkuAndShadeIdMapping.");
                    } else {
                        return idRow.get().getShadetId();
                    }
                    return "N/A";
                }
            }

            // An item not found in the cached map falls back to SkuShadeIdUtility, and its result
            // is returned as is.
            String shadeId = result.second.get(skuItemId);
            if (TextUtils.isEmpty(shadeId)) {
                Log.w("ProductMappingUtility", "can not get productId by skuGuid=" + skuGuid + " and skuItemGuid=" + skuItemId + ", continue to check SkuAndShadeIdMapping.");
                shadeId = SkuShadeIdUtility.getShadeIdBySkuItemGuid(skuItemId);
            }
            return shadeId;
        }
    }

    interface SkuToProductMapperInterface {
        /**
         * The identity mapper: product id equals the SKU guid, and shade id equals the SKU item
         * guid.
         */
        SkuToProductMapperInterface DEFAULT_MAPPER = new SkuToProductMapperInterface() {
            @Override
            public String getProductId(final String skuGuid) {
                return skuGuid;
            }

            @Override
            public String getShadeId(final String skuGuid, final String skuItemGuid) {
                return skuItemGuid;
            }
        };

        String getProductId(final String skuGuid);

        String getShadeId(final String skuGuid, final String skuItemGuid);
    }
}
