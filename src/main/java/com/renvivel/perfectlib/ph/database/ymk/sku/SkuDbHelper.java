/*
 * Coordinates SKU changes across tables by running SkuDao, SkuItemDao and PatternDao calls inside
 * DBUtility transactions. Inserting a SKU first marks it and its items as deleted and drops their
 * patterns, then replaces the SKU row and each listed item row. Rows still marked deleted are
 * purged later by removeMarkDeletedContent, which also passes each purged SKU's GUID to the effect
 * cache cleaner. Lookups go from an item GUID to its item row and then to its parent SKU.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ApplyEffectUtility;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

public class SkuDbHelper {
    private SkuDbHelper() {

    }

    /**
     * Turns the Optional lookup into Sku.EMPTY on a miss, so callers get the sentinel instead of
     * an absent Optional.
     */
    public static Sku findSku(String skuItemGuid) {
        Optional<Sku> skuOptional = getSkuByItemGuid(skuItemGuid);
        if (skuOptional.isPresent()) {
            return skuOptional.get();
        } else {
            return Sku.EMPTY;
        }
    }

    /**
     * Empties the SKU and SkuItem data plus the SkuOnly and SkuItemOnly tables within one
     * runInTransaction call.
     */
    public static void evictAll(final SQLiteDatabase db) {
        Log.d("SkuDbHelper", "[evictAll] start");
        DBUtility.runInTransaction(db, () -> {
            SkuDao.deleteAll(db);
            SkuItemDao.deleteAll(db);
            Threads.assertWorkerThread();
            db.delete(YMKDatabase.getMutableTableName(db, "SkuOnly"), null, null);
            Threads.assertWorkerThread();
            db.delete(YMKDatabase.getMutableTableName(db, "SkuItemOnly"), null, null);
        });
        Log.d("SkuDbHelper", "[evictAll] end");
    }

    /**
     * markAsDeleted runs first, while the old items can still be found by SKU GUID, so their
     * patterns are removed before the SKU row is replaced. Each listed item is then deleted by
     * GUID and reinserted under this SKU. Old items that are not in metadata.items stay marked
     * deleted until removeMarkDeletedContent purges them.
     */
    public static void insertSku(final SQLiteDatabase db, final SkuMetadata metadata) {
        DBUtility.runInTransaction(db, () -> {
            // mark the sku and its items as deleted
            markAsDeleted(db, Collections.singletonList(metadata.skuGUID));
            SkuDao.delete(db, metadata.skuGUID);
            SkuDao.insertOrReplace(db, metadata.toSku());
            // insert or replace all the SkuItems
            for (SkuMetadata.Item item : metadata.items) {
                // delete the SkuItem with that guid
                SkuItemDao.deleteByItemGuid(db, item.itemGUID);
                SkuItemDao.insertOrReplace(db, new SkuItem(metadata.skuGUID, item));
            }
        });
    }

    public static void deleteSku(final SQLiteDatabase db, final String skuGUID) {
        DBUtility.runInTransaction(db, () -> {
            SkuDao.delete(db, skuGUID);
            SkuItemDao.deleteBySkuGuid(db, skuGUID);
        });
    }

    public static void markAsDeleted(final SQLiteDatabase db, final List<String> skuGuids) {
        Log.d("SkuDbHelper", "[markAsDeleted] start, skuGuids=" + skuGuids);
        DBUtility.runInTransaction(db, () -> {
            // Item GUIDs are read before the flags change, so the patterns of every item under
            // these SKUs are deleted in the same transaction.
            List<String> itemGuids = SkuItemDao.getItemGuids(db, skuGuids);
            SkuDao.markAsDeleted(db, skuGuids);
            SkuItemDao.markAsDeletedBySkuGuids(db, skuGuids);
            PatternDao.deleteByItemGuids(db, itemGuids);
        });
    }

    /**
     * Opens the readable database itself instead of taking one as a parameter. A missing item and
     * a missing parent SKU both give absent.
     */
    public static Optional<Sku> getSkuByItemGuid(final String skuItemGuid) {
        final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
        final Optional<SkuItem> skuItemOptional = SkuItemDao.getByItemGuid(db, skuItemGuid);
        if (skuItemOptional.isPresent()) {
            final SkuItem skuItem = skuItemOptional.get();
            return SkuDao.get(db, skuItem.getSkuGuid());
        }
        return Optional.absent();
    }

    public static void removeMarkDeletedContent(final SQLiteDatabase db) {
        DBUtility.runInTransaction(db, () -> {
            // Each SKU returned by SkuDao.removeMarkDeleted is passed by GUID to
            // cacheCleanerDeleteById with false, and then marked items are deleted.
            final List<Sku> deletedSkus = SkuDao.removeMarkDeleted(db);
            for (Sku sku : deletedSkus) {
                ApplyEffectUtility.cacheCleanerDeleteById(sku.getSkuGuid(), false);
            }
            SkuItemDao.deleteDeleted(db);
        });
    }
}
