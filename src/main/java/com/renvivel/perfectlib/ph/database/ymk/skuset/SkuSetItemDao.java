/*
 * Static SQLite access for the SkuSetItem table, whose rows hold the members of a SKU set. insert
 * and delete resolve the table through YMKDatabase.getMutableTableName, while querySkuSetItems
 * reads the literal "SkuSetItem" table. getSkuSetItems is the only caller of querySkuSetItems in
 * this class and selects by set id. Query and insert errors are logged and rethrown unchecked, and
 * cursors are always closed.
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SkuSetItemDao {

    private static final String TAG = "SkuSetItemDao";

    /**
     * Uses plain insert rather than replace. A row that conflicts with an existing unique key
     * therefore makes insert return -1, which becomes a null result. On success the passed-in item
     * is returned.
     */
    public static SkuSetItem insert(final SQLiteDatabase db, SkuSetItem skuSetItem) {
        final ContentValues cv = skuSetItem.toContentValues();
        try {
            final String tableName = YMKDatabase.getMutableTableName(db, "SkuSetItem");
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
     * Follows the same cursor walk as the set queries: one SkuSetItem per row, starting from the
     * current row. A cursor rejected by DBUtility.isValid gives an immutable empty list.
     */
    private static List<SkuSetItem> querySkuSetItems(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
        final String tableName = "SkuSetItem";
        final String[] columns = Contract.SkuSetItem.getAllColumns();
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
            IO.closeNoThrow(c);
        }
    }

    /**
     * Returns every item row of one set, matched through the bound SkuSetId=? parameter. An
     * unknown id yields an empty collection.
     */
    public static Collection<SkuSetItem> getSkuSetItems(SQLiteDatabase db, String skuSetId) {
        final String selection = "SkuSetId=?";
        final String[] selectionArgs = {skuSetId};
        final String orderBy = null;
        return querySkuSetItems(db, selection, selectionArgs, orderBy);
    }

    /**
     * Removes all item rows of the set in one statement. The row count is only logged, and the
     * method returns true for any count, including zero, so the result does not tell whether
     * anything was deleted.
     */
    public static boolean delete(SQLiteDatabase db, String skuSetId) {
        final String table = YMKDatabase.getMutableTableName(db, "SkuSetItem");
        final String whereClause = "SkuSetId = ?";
        final String[] whereArgs = {skuSetId};
        int rowsAffected = db.delete(table, whereClause, whereArgs);
        Log.d(TAG, "[delete] delete id: " + skuSetId + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
        return true;
    }
}
