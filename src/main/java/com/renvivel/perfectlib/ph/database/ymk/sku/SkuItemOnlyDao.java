/*
 * Holds static read and write helpers for the SkuItemOnly table. insertOrReplace writes an item's
 * toContentValues, and each read runs a query and passes the cursor to readItems, which builds one
 * SkuItem per row through the builder. Every public method asserts that it runs on a worker
 * thread. Database failures are logged and rethrown unchecked, and each cursor is closed in a
 * finally block.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

public final class SkuItemOnlyDao {

    private static final String TAG = "SkuItemOnlyDao";

    /**
     * SQLite REPLACE inserts the row, or deletes a conflicting row and inserts this one. A
     * negative return is logged and gives null, and success returns the same item passed in.
     */
    public static SkuItem insertOrReplace(SQLiteDatabase db, SkuItem item) {
        Threads.assertWorkerThread();

        final ContentValues values = item.toContentValues();
        try {
            long result = db.replace(/* table */YMKDatabase.getMutableTableName(db, "SkuItemOnly"),
                    /* nullColumnHack */ null,
                    /* values */ values);
            if (result < 0) {
                Log.w(TAG, "[insertOrReplace] " + "failed. id: " + result);
                return null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "[insertOrReplace] error", t);
            throw Unchecked.of(t);
        }
        return item;
    }

    /**
     * The do-while reads the current row before moving on, so the cursor must already be on a row
     * once isValid passes. The result is immutable.
     */
    private static List<SkuItem> readItems(Cursor cursor) {
        if (!DBUtility.isValid(cursor)) {
            return Collections.emptyList();
        }

        final ImmutableList.Builder<SkuItem> builder = ImmutableList.builder();
        do {
            // extraData is copied as stored text and is only parsed when getExtraDataObject is
            // called.
            builder.add(SkuItem.newBuilder()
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
                    .build());
        } while (cursor.moveToNext());

        return builder.build();
    }

    public static List<String> getItemGuidsBySkuGuids(SQLiteDatabase db,
                                                      Iterable<String> skuGuids) {
        Threads.assertWorkerThread();
        Threads.assertWorkerThread();
        // Only the item guids are kept, in ascending _id order.
        return Observable.fromIterable(queryItems(db, Contract.SkuItemOnly.ALL_COLUMNS,
                "skuGuid" + DBUtility.getInClause(skuGuids),
                null,
                "_id ASC",
                null))
                .map(SkuItem::getItemGuid)
                .toList()
                .blockingGet();
    }

    public static List<SkuItem> getActiveBySkuGuid(SQLiteDatabase db, String skuGuid) {
        Threads.assertWorkerThread();

        // isDeleted is bound as the string "0", so only rows that are not marked deleted are
        // returned.
        return queryItems(db,
                Contract.SkuItemOnly.ALL_COLUMNS,
                "skuGuid=? AND isDeleted=?",
                new String[]{skuGuid, "0"},
                "_id ASC",
                null);
    }

    // Every call will create a new copy of SkuItem!
    public static List<SkuItem> getByItemGuids(SQLiteDatabase db, List<String> guids) {
        Threads.assertWorkerThread();
        Cursor cursor = null;
        try {
            // The guids are inlined into the SQL through joinIdsWithQuote rather than bound as
            // arguments. No ORDER BY is given, so row order is whatever SQLite returns.
            cursor = db.rawQuery(DBUtility.getSqlCommand(
                    "SELECT * FROM " + YMKDatabase.getMutableTableName(db, "SkuItemOnly")
                            + " WHERE itemGuid IN ("
                            + DBUtility.joinIdsWithQuote(guids) + ")"), /* selectionArgs */null);
            return readItems(cursor);
        } catch (Throwable t) {
            Log.e(TAG, "[get] error", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    private static List<SkuItem> queryItems(SQLiteDatabase db,
                                            String[] columns,
                                            String selection,
                                            String[] selectionArgs,
                                            String orderBy,
                                            String limit) {
        Threads.assertWorkerThread();
        Cursor cursor = null;

        try {
            cursor = db.query(/* table */"SkuItemOnly",
                    /* columns */columns,
                    /* selection */selection,
                    /* selectionArgs */selectionArgs,
                    /* groupBy */null,
                    /* having */null,
                    /* orderBy */orderBy,
                    /* limit */null);
            // Any exception from the query or from readItems is logged and rethrown unchecked, and
            // the cursor is closed even on failure.
            return SkuItemOnlyDao.readItems(cursor);
        } catch (Throwable t) {
            Log.e(TAG, "[get] error", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(cursor);
        }
    }
}
