/*
 * Applies the same mapping as SkuSetDao to the SkuSetList table. SkuSet objects go in through
 * toContentValues and come back through SkuSetBuilder, so both tables share SkuSet's column names.
 * insertOrReplace and delete use the table name from YMKDatabase.getMutableTableName, while the
 * read methods use "SkuSetList" directly. getSkuSets feeds querySkuSets for full rows;
 * getSkuSetIdsByType and getSkuSetIdToUpdateInfoMap read only a few columns. Errors are logged and
 * rethrown unchecked, and each cursor is closed in finally.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SkuSetListDao {

    private static final String TAG = "SkuSetListDao";

    /**
     * replace inserts the row or overwrites one that conflicts with it on a unique key. Its -1
     * failure code becomes null, and on success the argument itself is returned.
     */
    public static SkuSet insertOrReplace(final SQLiteDatabase db, SkuSet skuSet) {
        final ContentValues cv = skuSet.toContentValues();
        try {
            final String tableName = YMKDatabase.getMutableTableName(db, "SkuSetList");
            long id = db.replace(tableName, null, cv);
            if (id < 0) {
                Log.w(TAG, "db.insert failed. id: " + id);
                return null;
            }
            return skuSet;
        } catch (Throwable t) {
            Log.e(TAG, "[insertOrReplace]", t);
            throw Unchecked.of(t);
        }
    }

    /**
     * Looks up ids through a bound Type=? parameter and returns them in cursor order. The no-match
     * result is an immutable empty list, so a caller that wants to add to it must copy it first.
     */
    public static List<String> getSkuSetIdsByType(SQLiteDatabase db, String type) {
        final String tableName = "SkuSetList";
        final String[] columns = {"SkuSetID"};
        final String selection = "Type=?";
        final String[] selectionArgs = {type};
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        final String limit = null;

        Cursor c = null;
        try {
            c = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }
            final List<String> list = new ArrayList<>();
            do {
                String skuSetId = c.getString(c.getColumnIndex("SkuSetID"));
                list.add(skuSetId);
            } while (c.moveToNext());
            return list;
        } catch (Throwable t) {
            Log.e(TAG, "[getSkuSetIdsByType]", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }

    /**
     * Builds one full SkuSet per row, with metadata parsed from JSON by setMetadataJson. The loop
     * reads each row before calling moveToNext, so it depends on the cursor already sitting on its
     * first row once DBUtility.isValid accepts it.
     */
    private static List<SkuSet> querySkuSets(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
        final String tableName = "SkuSetList";
        final String[] columns = Contract.SkuSetList.getAllColumns();
        final String groupBy = null;
        final String having = null;
        final String limit = null;
        Cursor c = null;
        try {
            c = db.query(tableName, columns, selection, null, groupBy, having, null, limit);
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }
            final List<SkuSet> list = new ArrayList<>();
            do {
                final int skuSetIdIndex = c.getColumnIndex("SkuSetID");
                final int typeIndex = c.getColumnIndex("Type");
                final int vendorIndex = c.getColumnIndex("Vendor");
                final int customerIdIndex = c.getColumnIndex("CustomerId");
                final int lastModifiedIndex = c.getColumnIndex("LastModified");
                final int makeupVersionIndex = c.getColumnIndex("MakeupVersion");
                final int metadataIndex = c.getColumnIndex("Metadata");
                final int isDeletedIndex = c.getColumnIndex("IsDeleted");
                String skuSetId = c.getString(skuSetIdIndex);
                String type = c.getString(typeIndex);
                String vendor = c.getString(vendorIndex);
                String customerId = c.getString(customerIdIndex);
                long lastModified = c.getLong(lastModifiedIndex);
                String makeupVersion = c.getString(makeupVersionIndex);
                String metadata = c.getString(metadataIndex);
                // Any positive stored flag counts as deleted, matching the 1/0 written by
                // toContentValues.
                boolean isDeleted = c.getInt(isDeletedIndex) > 0;
                list.add(new SkuSet.SkuSetBuilder(skuSetId)
                        .setType(type)
                        .setVendor(vendor)
                        .setCustomerId(customerId)
                        .setLastModified(lastModified)
                        .setMakeupVersion(makeupVersion)
                        .setMetadataJson(metadata)
                        .setDeleted(isDeleted)
                        .build());
            } while (c.moveToNext());
            return list;
        } catch (Throwable t) {
            Log.e(TAG, "[getSkuSets]", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }

    /**
     * The IN list is built from the ids with DBUtility.joinIdsWithQuote. Results come in SQLite's
     * order, not the order of skuSetIdList, and missing ids produce no entry. Example: ids [a, b]
     * with only a stored give a one-element list.
     */
    public static List<SkuSet> getSkuSets(SQLiteDatabase db, List<String> skuSetIdList) {
        final String selection = "SkuSetID IN (" + DBUtility.joinIdsWithQuote(skuSetIdList) + ")";
        final String[] selectionArgs = null;
        final String orderBy = null;
        return querySkuSets(db, selection, selectionArgs, orderBy);
    }


    /**
     * Returns partial SkuSets keyed by id, carrying only LastModified and IsDeleted; type, vendor,
     * metadata and the other fields are null. If an id appears twice, the later row overwrites the
     * earlier map entry.
     */
    public static Map<String, SkuSet> getSkuSetIdToUpdateInfoMap(SQLiteDatabase db) {
        final String tableName = "SkuSetList";
        final String[] columns = {"SkuSetID", "LastModified", "IsDeleted"};
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        final String limit = null;

        Cursor c = null;
        try {
            c = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (!DBUtility.isValid(c)) {
                return Collections.emptyMap();
            }
            final Map<String, SkuSet> map = new HashMap<>();
            do {
                String skuSetId = c.getString(c.getColumnIndex("SkuSetID"));
                long lastModified = c.getLong(c.getColumnIndex("LastModified"));
                boolean isDeleted = c.getInt(c.getColumnIndex("IsDeleted")) > 0;
                map.put(skuSetId, new SkuSet.SkuSetBuilder(skuSetId)
                        .setLastModified(lastModified)
                        .setDeleted(isDeleted)
                        .build());
            } while (c.moveToNext());
            return map;
        } catch (Throwable t) {
            Log.e(TAG, "[getSkuSetIdToSkuSetUpdateInfoMap]", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }


    /**
     * Returns true only when exactly one row was removed; zero or several rows log a warning and
     * give false. Exceptions from delete are not caught here.
     */
    public static boolean delete(SQLiteDatabase db, String skuSetId) {
        final String table = YMKDatabase.getMutableTableName(db, "SkuSetList");
        final String whereClause = "SkuSetID = ?";
        final String[] whereArgs = {skuSetId};
        int rowsAffected = db.delete(table, whereClause, whereArgs);
        if (rowsAffected != 1) {
            Log.w(TAG, "[delete] delete id: " + skuSetId + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
            return false;
        }
        return true;
    }
}
