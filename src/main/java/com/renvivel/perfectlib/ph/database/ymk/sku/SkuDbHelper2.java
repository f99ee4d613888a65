/*
 * Marks a SKU, its items and their patterns as deleted, then rewrites the SKU and item rows from
 * the given metadata; a separate call later purges flagged rows. markAsDeleted flags rows in
 * SkuOnly and SkuItemOnly and passes the item guids to PatternDao. It then deletes and reinserts
 * rows through SkuFallbackDao and SkuItemOnlyDao. removeMarkDeletedContent uses
 * SkuFallbackDao.findDeleted to find flagged SKUs before deleting flagged item rows. Each method
 * runs its steps inside one DBUtility.runInTransaction block.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.ApplyEffectUtility;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;

import java.util.Collections;
import java.util.List;

public final class SkuDbHelper2
{
    /**
     * Both UPDATEs match on the SKU guid, but only item guids listed in skuData.items are deleted
     * and reinserted below. An item row stored under this SKU but absent from skuData.items
     * therefore keeps isDeleted=1.
     */
    public static void markAsDeleted(final SQLiteDatabase db, @NonNull final SkuMetadata skuData)
    {
        DBUtility.runInTransaction(db, () -> {
            final List<String> skuGuids = Collections.singletonList(skuData.skuGUID);
            Log.d("SkuDbHelper", "[markAsDeleted] start, skuGuids=" + skuGuids);

            DBUtility.runInTransaction(db, () -> {
                // The guids are collected before any item is flagged, and they are handed to
                // PatternDao at the end of this block.
                final List<String> itemGuids = SkuItemOnlyDao.getItemGuidsBySkuGuids(db, skuGuids);

                // Mark the SKUs as deleted.
                Threads.assertWorkerThread();
                try
                {
                    db.execSQL(DBUtility.getSqlCommand("UPDATE "
                            + YMKDatabase.getMutableTableName(db, "SkuOnly")
                            + " SET isDeleted = 1 WHERE skuGuid IN (" + DBUtility.joinIdsWithQuote(skuGuids) + ")"));
                }
                catch (Throwable t)
                {
                    Log.e("SkuOnlyDao", "[markAsDeleted] failed", t);
                    // Failures are logged and rethrown through Unchecked.of, so the exception
                    // leaves the transaction block instead of being swallowed.
                    throw Unchecked.of(t);
                }

                // Mark the items of the SKUs as deleted.
                Threads.assertWorkerThread();
                try
                {
                    db.execSQL(DBUtility.getSqlCommand("UPDATE "
                            + YMKDatabase.getMutableTableName(db, "SkuItemOnly")
                            + " SET isDeleted = 1 WHERE skuGuid IN (" + DBUtility.joinIdsWithQuote(skuGuids) + ")"));
                }
                catch (Throwable t)
                {
                    Log.e("SkuItemOnlyDao", "[markAsDeletedBySkuGuid] failed", t);
                    throw Unchecked.of(t);
                }

                PatternDao.markAsDeletedByItemGuids(db, itemGuids);
            });

            final String skuGuid = skuData.skuGUID;
            Threads.assertWorkerThread();
            // Removes the SKU row that was just flagged; its replacement comes from
            // skuData.toSku() below. A count other than 1 is only logged, for example 0 when no
            // row had this guid.
            final int rowsAffected = db.delete(YMKDatabase.getMutableTableName(db, "SkuOnly"), "skuGuid = ?", new String[]{skuGuid});
            if (rowsAffected != 1)
            {
                Log.w("SkuOnlyDao", "[delete] delete id: " + skuGuid + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
            }

            SkuFallbackDao.insertOrReplace(db, skuData.toSku());
            for (SkuMetadata.Item item : skuData.items)
            {
                final String itemGuid = item.itemGUID;
                Threads.assertWorkerThread();
                Log.d("SkuItemOnlyDao",
                        "[delete] delete id: " + itemGuid + ", rowsAffected: "
                        + db.delete(YMKDatabase.getMutableTableName(db, "SkuItemOnly"), "itemGuid = ?", new String[]{itemGuid}));
                // Each listed item is first deleted by its own guid, then reinserted as a SkuItem
                // tied to skuData.skuGUID.
                SkuItemOnlyDao.insertOrReplace(db, new SkuItem(skuData.skuGUID, item));
            }
        });
    }

    public static void removeMarkDeletedContent(@NonNull final SQLiteDatabase db)
    {
        DBUtility.runInTransaction(db, () -> {
            final List<Sku> skuList = SkuFallbackDao.findDeleted(db);
            for (Sku sku : skuList)
            {
                // Caches are cleaned for each flagged SKU guid before any rows are removed.
                ApplyEffectUtility.cacheCleanerDeleteById(sku.getSkuGuid(), false);
            }

            Threads.assertWorkerThread();
            // Only SkuItemOnly rows with isDeleted=1 are deleted here; the count is logged, and
            // zero is not treated as an error.
            final int rowsAffected = db.delete(YMKDatabase.getMutableTableName(db, "SkuItemOnly"), "isDeleted = ?", new String[]{"1"});
            Log.d("SkuItemOnlyDao", "[removeIsDeleted] delete " + rowsAffected + " rows!");
        });
    }
}
