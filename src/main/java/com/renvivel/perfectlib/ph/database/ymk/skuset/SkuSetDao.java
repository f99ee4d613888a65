/*
 * Static SQLite access for SKU sets, where each row of the SkuSet table maps to one SkuSet. Rows
 * go in through SkuSet.toContentValues and come out through SkuSetBuilder. insertOrReplace and
 * delete resolve the table name through YMKDatabase.getMutableTableName, while the query methods
 * use the literal name "SkuSet". getSkuSet and getSkuSets funnel into querySkuSets for full rows;
 * getSkuSetIdToUpdateInfoMap and getSkuSetIdsByType read only a few columns. Query failures are
 * logged and rethrown as unchecked exceptions, and every cursor is closed in a finally block.
 */
package com.renvivel.perfectlib.ph.database.ymk.skuset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SkuSetDao {

    private static final String TAG = "SkuSetDao";

    /**
     * Writes with SQLiteDatabase.replace, which inserts the row or replaces an old row that
     * conflicts with it on a unique key. replace reports failure as -1, which becomes a null
     * result here. Exceptions thrown on the way, including from getMutableTableName, are logged
     * and rethrown unchecked. On success the same SkuSet that was passed in is returned.
     */
    public static SkuSet insertOrReplace(final SQLiteDatabase db, SkuSet skuSet) {
        final ContentValues cv = skuSet.toContentValues();
        try {
            final String tableName = YMKDatabase.getMutableTableName(db, "SkuSet");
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
     * Looks up one id through getSkuSets. With no matching row the result is absent; if several
     * rows come back, the first one in cursor order wins. Example: id "a" with one stored row
     * gives Optional.of that row's SkuSet.
     */
    public static Optional<SkuSet> getSkuSet(SQLiteDatabase db, String skuSetId) {
        final List<SkuSet> skuSetList = getSkuSets(db, Collections.singletonList(skuSetId));
        if (MoreCollections.isEmpty(skuSetList)) {
            return Optional.absent();
        }
        return Optional.of(skuSetList.get(0));
    }

    /**
     * Builds one full SkuSet per cursor row. The do/while reads the current row before calling
     * moveToNext, so it relies on the cursor already sitting on its first row once
     * DBUtility.isValid accepts it. A cursor that fails that check gives an immutable empty list.
     * Column indexes are looked up by name, so the order of the Contract column set does not
     * matter.
     */
    private static List<SkuSet> querySkuSets(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
        final String tableName = "SkuSet";
        final String[] columns = Contract.SkuSet.getAllColumns();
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
                // Mirrors the 1/0 written by toContentValues; any positive stored value counts as
                // deleted.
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
            // Runs on every exit path, including the early empty return and the rethrow.
            IO.closeNoThrow(c);
        }
    }

    /**
     * The ids are joined into the IN list by DBUtility.joinIdsWithQuote rather than passed as
     * bound parameters. No ORDER BY is used, so results come in whatever order SQLite returns, not
     * the order of skuSetIdList. Ids with no stored row are simply missing from the result.
     */
    public static List<SkuSet> getSkuSets(SQLiteDatabase db, List<String> skuSetIdList) {
        final String selection = "SkuSetID IN (" + DBUtility.joinIdsWithQuote(skuSetIdList) + ")";
        final String[] selectionArgs = null;
        final String orderBy = null;
        return querySkuSets(db, selection, selectionArgs, orderBy);
    }

    /**
     * Reads only SkuSetID, LastModified and IsDeleted for every row. It returns partial SkuSets
     * whose other fields, metadata included, stay null. A repeated id keeps the last row read.
     * Example: rows (a, 100, 0) and (b, 200, 1) give a map where a has lastModified 100 and is not
     * deleted, and b has lastModified 200 and is deleted. An empty table gives an immutable empty
     * map.
     */
    public static Map<String, SkuSet> getSkuSetIdToUpdateInfoMap(SQLiteDatabase db) {
        final String tableName = "SkuSet";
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
     * Uses a bound Type=? parameter and returns the ids in cursor order. When nothing matches, the
     * result is an immutable empty list; otherwise it is a new ArrayList.
     */
    public static List<String> getSkuSetIdsByType(SQLiteDatabase db, String type) {
        final String tableName = "SkuSet";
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
     * Returns true only when exactly one row was removed. Removing zero rows, or more than one,
     * logs a warning and returns false, although in the second case all matching rows are already
     * gone. Unlike insertOrReplace, this method does not catch errors thrown by delete.
     */
    public static boolean delete(SQLiteDatabase db, String skuSetId) {
        final String table = YMKDatabase.getMutableTableName(db, "SkuSet");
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
