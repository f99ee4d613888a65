/*
 * Reads and writes SkuItem rows through static methods, each of which other than fromCursor calls
 * Threads.assertWorkerThread first. Reads go through query, which runs SQLiteDatabase.query on
 * SkuItem and hands the cursor to fromCursor to build an immutable list, closing the cursor in
 * finally; getByItemGuids uses raw SQL on the same path. Deletion has two phases:
 * markAsDeletedBySkuGuids sets isDeleted to 1, and deleteDeleted later removes those rows. Reads
 * that select isDeleted=0 hide marked items meanwhile. Writes target the table name given by
 * YMKDatabase.getMutableTableName.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

public final class SkuItemDao {
    private SkuItemDao() {
    }

    /**
     * replace is SQLite's INSERT OR REPLACE, so a row that clashes on a unique constraint is
     * overwritten instead of failing. Exceptions are logged and rethrown unchecked, and a negative
     * id returns null with a warning.
     */
    public static SkuItem insertOrReplace(final SQLiteDatabase db, final SkuItem skuItem) {
        Threads.assertWorkerThread();
        final ContentValues cv = skuItem.toContentValues();

        long id;
        try {
            id = db.replace(YMKDatabase.getMutableTableName(db, "SkuItem"), null, cv);
        } catch (Throwable e) {
            Log.e("SkuItemDao", "[insertOrReplace] error", e);
            throw Unchecked.of(e);
        }

        if (id < 0) {
            Log.w("SkuItemDao", "[insertOrReplace] failed. id: " + id);
            return null;
        }

        return skuItem;
    }

    private static List<SkuItem> fromCursor(final Cursor cursor) {
        // An invalid cursor gives an empty list rather than null. The do-while reads the current
        // row before the first moveToNext, so the cursor must already sit on a row whenever
        // isValid passes.
        if (!DBUtility.isValid(cursor)) return Collections.emptyList();

        final ImmutableList.Builder<SkuItem> listBuilder = ImmutableList.builder();
        do {
            final SkuItem skuItem = SkuItem.newBuilder()
                    .setItemGuid(cursor.getString(cursor.getColumnIndex("itemGuid")))
                    .setSkuGuid(cursor.getString(cursor.getColumnIndex("skuGuid")))
                    .setHot(cursor.getInt(cursor.getColumnIndex("isHot")))
                    .setFreeSampleUrl(cursor.getString(cursor.getColumnIndex("freeSampleUrl")))
                    .setShoppingUrl(cursor.getString(cursor.getColumnIndex("shoppingUrl")))
                    .setMoreInfoUrl(cursor.getString(cursor.getColumnIndex("moreInfoUrl")))
                    .setItemDescription(cursor.getString(cursor.getColumnIndex("itemDescription")))
                    .setCustomerInfo(cursor.getString(cursor.getColumnIndex("customerInfo")))
                    .setItemThumbnailPath(cursor.getString(cursor.getColumnIndex("itemThumbnailPath")))
                    .setItemThumbnailIndexedPath(cursor.getString(cursor.getColumnIndex("itemThumbnailIndexedPath")))
                    .setItemPaletteThumbnail(cursor.getString(cursor.getColumnIndex("itemPaletteThumbnail")))
                    .setDisplayColorList(cursor.getString(cursor.getColumnIndex("displayColorList")))
                    .setColorNumber(cursor.getString(cursor.getColumnIndex("colorNumber")))
                    .setItemName(cursor.getString(cursor.getColumnIndex("itemName")))
                    .setItemLongName(cursor.getString(cursor.getColumnIndex("itemLongName")))
                    .setIsIntensitySliderHidden(cursor.getString(cursor.getColumnIndex("isIntensitySliderHidden")))
                    .setIsRadiusSliderHidden(cursor.getString(cursor.getColumnIndex("isRadiusSliderHidden")))
                    .setIsHiddenIntensitySliderHidden(cursor.getString(cursor.getColumnIndex("isHiddenIntensitySliderHidden")))
                    .setIsShineIntensitySliderHidden(cursor.getString(cursor.getColumnIndex("isShineIntensitySliderHidden")))
                    .setExtraData(cursor.getString(cursor.getColumnIndex("extraData")))
                    .build();
            // Each row is read into one SkuItem: isHot as an int, the slider flags and every other
            // field as strings.
            listBuilder.add(skuItem);
        } while (cursor.moveToNext());

        return listBuilder.build();
    }

    /**
     * The selection comes from getInClause with no bound arguments, ordered by _id. Unlike
     * getBySkuGuid, it does not filter on isDeleted, so marked items are included. Only itemGuid
     * is kept from each full row.
     */
    public static List<String> getItemGuids(final SQLiteDatabase db, Iterable<String> skuGuids) {
        Threads.assertWorkerThread();
        Threads.assertWorkerThread();
        return Observable.fromIterable(query(db, Contract.SkuItem.ALL_COLUMNS, "skuGuid" + DBUtility.getInClause(skuGuids), null, "_id ASC", null))
                .map(SkuItem::getItemGuid)
                .toList()
                .blockingGet();
    }

    public static List<SkuItem> getBySkuGuid(final SQLiteDatabase db, final String skuGuid) {
        Threads.assertWorkerThread();
        // The bound "0" hides items marked deleted, and results come in ascending _id order.
        return query(db, Contract.SkuItem.ALL_COLUMNS, "skuGuid=? AND isDeleted=?", new String[]{skuGuid, "0"}, "_id ASC", null);
    }

    public static List<SkuItem> getByItemGuids(final SQLiteDatabase db, final List<String> itemsGuid) {
        Threads.assertWorkerThread();
        Cursor cursor = null;

        try {
            // Item GUIDs are joined, quoted, into one IN clause. An exception is logged and
            // rethrown, and the cursor is closed in finally either way.
            final String sql = "SELECT * FROM " + YMKDatabase.getMutableTableName(db, "SkuItem") + " WHERE itemGuid IN (" + DBUtility.joinIdsWithQuote(itemsGuid) + ")";
            cursor = db.rawQuery(DBUtility.getSqlCommand(sql), null);
            return fromCursor(cursor);
        } catch (Throwable e) {
            Log.e("SkuItemDao", "[get] error", e);
            throw Unchecked.of(e);
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    private static List<SkuItem> query(
            final SQLiteDatabase db,
            final String[] columns,
            final String selection,
            final String[] selectionArgs,
            final String orderBy,
            final String limit) {

        Threads.assertWorkerThread();
        Cursor cursor = null;

        try {
            cursor = db.query("SkuItem", columns, selection, selectionArgs, null, null, orderBy, limit);
            return fromCursor(cursor);
        } catch (Throwable e) {
            Log.e("SkuItemDao", "[get] error", e);
            throw Unchecked.of(e);
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    /**
     * Returns true whenever delete does not throw, however many rows existed.
     */
    public static boolean deleteAll(final SQLiteDatabase db) {
        Threads.assertWorkerThread();
        db.delete(YMKDatabase.getMutableTableName(db, "SkuItem"), null, null);
        return true;
    }

    public static Optional<SkuItem> getByItemGuid(final SQLiteDatabase db, final String itemGuid) {
        Threads.assertWorkerThread();
        // The limit of "1" means at most one row is read, so when several rows share an itemGuid,
        // the first one returned is used. There is no isDeleted filter, so a marked item is still
        // found.
        final List<SkuItem> items = query(db, Contract.SkuItem.ALL_COLUMNS, "itemGuid=?", new String[]{itemGuid}, null, "1");
        if (MoreCollections.isEmpty(items)) {
            return Optional.absent();
        } else {
            return Optional.of(items.get(0));
        }
    }

    /**
     * Package-private, and called from SkuDbHelper.removeMarkDeletedContent after marked SKUs are
     * purged. It removes every row with isDeleted 1 and only logs the count.
     */
    static void deleteDeleted(SQLiteDatabase db) {
        Threads.assertWorkerThread();
        String whereClause = "isDeleted = ?";
        String[] whereArgs = new String[]{"1"};
        int affectedRows = db.delete(YMKDatabase.getMutableTableName(db, "SkuItem"), whereClause, whereArgs);
        Log.d("SkuItemDao", "[removeIsDeleted] delete " + affectedRows + " rows!");
    }

    public static void markAsDeletedBySkuGuids(SQLiteDatabase db, List<String> skuGuids) {
        Threads.assertWorkerThread();
        try {
            // Only flips the flag, so rows stay in the table until deleteDeleted runs.
            // getBySkuGuid and getAllSkuItemsWithoutDeleted stop returning them at once, while
            // getByItemGuid and getItemGuids still can.
            db.execSQL(DBUtility.getSqlCommand("UPDATE " + YMKDatabase.getMutableTableName(db, "SkuItem") + " SET isDeleted = 1" + " WHERE skuGuid IN (" + DBUtility.joinIdsWithQuote(skuGuids) + ")"));
        } catch (Throwable e) {
            Log.e("SkuItemDao", "[markAsDeletedBySkuGuid] failed", e);
            throw Unchecked.of(e);
        }
    }

    public static boolean deleteByItemGuid(final SQLiteDatabase db, final String itemGuid) {
        Threads.assertWorkerThread();
        final String whereClause = "itemGuid = ?";
        final String[] whereArgs = {itemGuid};
        final int affectedRows = db.delete(YMKDatabase.getMutableTableName(db, "SkuItem"), whereClause, whereArgs);
        Log.d("SkuItemDao", "[delete] delete id: " + itemGuid + ", rowsAffected: " + affectedRows);
        // True only when at least one row had this item GUID.
        return affectedRows > 0;
    }

    public static boolean deleteBySkuGuid(final SQLiteDatabase db, final String skuGuid) {
        Threads.assertWorkerThread();
        final String whereClause = "skuGuid = ?";
        final String[] whereArgs = {skuGuid};
        final int affectedRows = db.delete(YMKDatabase.getMutableTableName(db, "SkuItem"), whereClause, whereArgs);
        Log.d("SkuItemDao", "[delete] delete id: " + skuGuid + ", rowsAffected: " + affectedRows);
        // True only when at least one row belonged to this SKU GUID; marked and unmarked rows are
        // both removed.
        return affectedRows > 0;
    }

    public static List<SkuItem> getAllSkuItemsWithoutDeleted(final SQLiteDatabase db) {
        Threads.assertWorkerThread();
        // Every item not marked deleted, in ascending _id order.
        return query(db, Contract.SkuItem.ALL_COLUMNS, "isDeleted=?", new String[]{"0"}, "_id ASC", null);
    }
}
