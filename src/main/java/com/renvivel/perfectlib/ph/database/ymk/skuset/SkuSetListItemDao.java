/*
 * Static SQLite access for SkuSetListItem rows, which reuse the SkuSetItem type and its column
 * names. insert and delete resolve the table through YMKDatabase.getMutableTableName.
 * querySkuSetListItems reads the literal "SkuSetListItem" table using a selection supplied by the
 * caller. Errors in insert and query are logged and rethrown unchecked.
 */
package com.renvivel.perfectlib.ph.database.ymk.skuset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkuSetListItemDao {

    private static final String TAG = "SkuSetListItemDao";

    /**
     * Uses plain insert, so a conflicting or failed write returns -1 and the method then returns
     * null instead of the passed-in item.
     */
    public static SkuSetItem insert(final SQLiteDatabase db, SkuSetItem skuSetItem) {
        final ContentValues cv = skuSetItem.toContentValues();
        try {
            final String tableName = YMKDatabase.getMutableTableName(db, "SkuSetListItem");
            long id = db.insert(tableName, null, cv);
            if (id < 0) {
                Log.w(TAG, "db.insert failed. id: " + id);
                return null;
            }
            return skuSetItem;
        } catch (Throwable t) {
            Log.e(TAG, "[insert]", t);
            throw Unchecked.of(t);
        }
    }

    /**
     * Public entry point for reads. selection and selectionArgs go straight into the query, so the
     * selection must name columns of SkuSetListItem, for example SkuSetId=? with the set id as its
     * one argument. Rows are read from the current position onward, and a cursor rejected by
     * DBUtility.isValid gives an immutable empty list.
     */
    public static List<SkuSetItem> querySkuSetListItems(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
        final String tableName = "SkuSetListItem";
        final String[] columns = Contract.SkuSetListItem.getAllColumns();
        final String groupBy = null;
        final String having = null;
        final String limit = null;
        Cursor c = null;
        try {
            c = db.query(tableName, columns, selection, selectionArgs, groupBy, having, null, limit);
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }
            final List<SkuSetItem> list = new ArrayList<>();
            do {
                final int skuSetIdIndex = c.getColumnIndex("SkuSetId");
                final int skuGuidIndex = c.getColumnIndex("SkuGuid");
                final int itemGuidIndex = c.getColumnIndex("ItemGuid");
                final int metadataIndex = c.getColumnIndex("Metadata");
                String skuSetId = c.getString(skuSetIdIndex);
                String skuGuid = c.getString(skuGuidIndex);
                String itemGuid = c.getString(itemGuidIndex);
                String metadata = c.getString(metadataIndex);
                list.add(new SkuSetItem.SkuSetItemBuilder(skuSetId)
                        .setSkuGuid(skuGuid)
                        .setItemGuid(itemGuid)
                        .setMetadata(metadata)
                        .build());
            } while (c.moveToNext());
            return list;
        } catch (Throwable t) {
            Log.e(TAG, "[getSkuSetItems]", t);
            throw Unchecked.of(t);
        } finally {
            // Closes the cursor on every exit, including the rethrow.
            IO.closeNoThrow(c);
        }
    }

    /**
     * Deletes every item of the set in one statement. The count is only logged, and true is
     * returned for any count, including zero.
     */
    public static boolean delete(SQLiteDatabase db, String skuSetId) {
        final String table = YMKDatabase.getMutableTableName(db, "SkuSetListItem");
        final String whereClause = "SkuSetId = ?";
        final String[] whereArgs = {skuSetId};
        int rowsAffected = db.delete(table, whereClause, whereArgs);
        Log.d(TAG, "[delete] delete id: " + skuSetId + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
        return true;
    }
}
