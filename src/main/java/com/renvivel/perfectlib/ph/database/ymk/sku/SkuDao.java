/*
 * Reads and writes SKU rows, each built into or from a Sku. Every read goes through the private
 * query, which asserts a worker thread, orders by _id, builds each Sku with readRow and returns an
 * immutable list. The guid, type and presence lookups build IN or equality selections and add
 * isDeleted=0 unless deleted rows are asked for. Deletion has two steps: markAsDeleted flags rows,
 * which the default lookups then skip, and removeMarkDeleted later returns and removes them.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Static access to the Sku table. Rows are soft-deleted by markAsDeleted and removed by
 * removeMarkDeleted. Failures are logged and rethrown unchecked.
 */
public final class SkuDao {

    private static final String TAG = "SkuDao";

    private SkuDao() {
    }

    public static Sku insertOrReplace(SQLiteDatabase db, Sku sku) {
        Threads.assertWorkerThread();
        try {
            // replace returns -1 on a failed write instead of throwing, which becomes a logged
            // null result; exceptions still reach the catch.
            if (db.replace(YMKDatabase.getMutableTableName(db, "Sku"), null, sku.toContentValues()) < 0) {
                Log.w(TAG, "[insertOrReplace] failed");
                return null;
            }
            return sku;
        } catch (Throwable t) {
            Log.e(TAG, "[insertOrReplace] error", t);
            throw Unchecked.of(t);
        }
    }

    public static Optional<Sku> get(SQLiteDatabase db, String skuGuid) {
        // Excludes deleted rows; getSku with includeDeleted true also returns them.
        return getSku(db, skuGuid, false);
    }

    public static Optional<Sku> getSku(SQLiteDatabase db, String skuGuid, boolean includeDeleted) {
        final List<Sku> skus = getByGuids(db, Collections.singletonList(skuGuid), includeDeleted);
        // Only rows of the one guid come back, and the one with the lowest _id is taken.
        return skus.isEmpty() ? Optional.absent() : Optional.of(skus.get(0));
    }

    public static List<Sku> getByGuids(SQLiteDatabase db, Iterable<String> skuGuids, boolean includeDeleted) {
        final String[] args = DBUtility.toArgs(skuGuids);
        return query(db, "skuGuid" + DBUtility.getInPlaceholders(args) + notDeleted(includeDeleted), args);
    }

    public static List<Sku> getByType(SQLiteDatabase db, String featureType, boolean includeDeleted, ItemSubType itemSubType) {
        // args starts with featureType so that it binds to the first placeholder, and the subtype
        // keys follow in the same order as their placeholders.
        final List<String> args = new ArrayList<>(Collections.singletonList(featureType));
        String subType = "";
        if (itemSubType != ItemSubType.NONE) {
            args.addAll(itemSubType.getQueryKeys());
            // For subtype keys [k1, k2] and includeDeleted false, the selection becomes
            // featureType=? AND featureSubtype with two placeholders AND isDeleted=0, bound to
            // {featureType, k1, k2}. ItemSubType.NONE adds no subtype condition.
            subType = " AND featureSubtype" + DBUtility.getInPlaceholders(DBUtility.toArgs(itemSubType.getQueryKeys()));
        }
        return query(db, "featureType=?" + subType + notDeleted(includeDeleted), DBUtility.toArgs(args));
    }

    public static List<String> getIdsByType(SQLiteDatabase db, String featureType, boolean includeDeleted) {
        // The ids come from a HashMap's key set, so they are not in _id order, and a guid stored
        // in more than one row appears once.
        return new ArrayList<>(getLastModifiedByType(db, featureType, includeDeleted).keySet());
    }

    public static Map<String, Long> getLastModifiedByType(SQLiteDatabase db, String featureType, boolean includeDeleted) {
        final Map<String, Long> lastModifiedByGuid = new HashMap<>();
        for (final Sku sku : query(db, "featureType=?" + notDeleted(includeDeleted), new String[]{featureType})) {
            // A later row with the same guid overwrites the earlier row's time, so the value kept
            // is that of the highest _id.
            lastModifiedByGuid.put(sku.getSkuGuid(), sku.getLastModified());
        }
        return lastModifiedByGuid;
    }

    /**
     * True when every guid has a stored, not deleted row.
     */
    public static boolean hasAllSkus(SQLiteDatabase db, Iterable<String> skuGuids) {
        final HashSet<String> missing = new HashSet<>();
        for (final String skuGuid : skuGuids) {
            // Copying into a set drops repeated guids, so each is queried and checked once.
            missing.add(skuGuid);
        }
        for (final Sku sku : getByGuids(db, missing, false)) {
            // Each live row found removes its guid; any guid left has no live row, and one such
            // guid makes the result false.
            missing.remove(sku.getSkuGuid());
        }
        return missing.isEmpty();
    }

    public static void markAsDeleted(SQLiteDatabase db, Iterable<String> skuGuids) {
        Threads.assertWorkerThread();
        final String[] args = DBUtility.toArgs(skuGuids);
        // Only flags the rows; lookups with includeDeleted false then skip them until
        // removeMarkDeleted runs.
        db.execSQL("UPDATE " + YMKDatabase.getMutableTableName(db, "Sku") + " SET isDeleted = 1 WHERE skuGuid" + DBUtility.getInPlaceholders(args), args);
    }

    /**
     * Removes the rows marked as deleted and returns them.
     */
    public static List<Sku> removeMarkDeleted(SQLiteDatabase db) {
        // The flagged rows are read before the delete, since they can't be read after it. The
        // worker-thread assertion runs inside query, not in this method.
        final List<Sku> deleted = query(db, "isDeleted=?", new String[]{"1"});
        db.delete(YMKDatabase.getMutableTableName(db, "Sku"), "isDeleted=?", new String[]{"1"});
        return deleted;
    }

    public static boolean delete(SQLiteDatabase db, String skuGuid) {
        Threads.assertWorkerThread();
        // True only when at least one row had this guid; the row is removed at once, whether
        // flagged or not.
        return db.delete(YMKDatabase.getMutableTableName(db, "Sku"), "skuGuid=?", new String[]{skuGuid}) > 0;
    }

    public static void deleteAll(SQLiteDatabase db) {
        Threads.assertWorkerThread();
        db.delete(YMKDatabase.getMutableTableName(db, "Sku"), null, null);
    }

    private static String notDeleted(boolean includeDeleted) {
        // The text starts with " AND ", so it must follow an existing condition.
        return includeDeleted ? "" : " AND isDeleted=0";
    }

    private static List<Sku> query(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Threads.assertWorkerThread();
        Cursor cursor = null;
        try {
            // Contract.Sku.ALL_COLUMNS is the projection, so every column readRow reads must be in
            // it.
            cursor = db.query("Sku", Contract.Sku.ALL_COLUMNS, selection, selectionArgs, null, null, "_id ASC");
            if (!DBUtility.isValid(cursor)) {
                return Collections.emptyList();
            }
            final ImmutableList.Builder<Sku> builder = ImmutableList.builder();
            do {
                builder.add(readRow(cursor));
            } while (cursor.moveToNext());
            return builder.build();
        } catch (Throwable t) {
            Log.e(TAG, "[query] error", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    /**
     * The Sku of the cursor's current row; the Sku and SkuOnly tables share these columns.
     */
    static Sku readRow(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, so every column named here must
        // be in the projection of the caller's query.
        return Sku.newBuilder()
                .setSkuId(cursor.getLong(cursor.getColumnIndex("skuId")))
                .setSkuGuid(cursor.getString(cursor.getColumnIndex("skuGuid")))
                .setSkuName(cursor.getString(cursor.getColumnIndex("name")))
                .setSkuLongName(cursor.getString(cursor.getColumnIndex("longName")))
                .setIsDefault(cursor.getInt(cursor.getColumnIndex("isDefault")))
                .setVendor(cursor.getString(cursor.getColumnIndex("vendor")))
                .setStartDate(cursor.getLong(cursor.getColumnIndex("startDate")))
                .setEndDate(cursor.getLong(cursor.getColumnIndex("endDate")))
                .setType(cursor.getString(cursor.getColumnIndex("featureType")))
                .setSubType(cursor.getString(cursor.getColumnIndex("featureSubtype")))
                .setLastModified(cursor.getLong(cursor.getColumnIndex("lastModified")))
                .setInfo(cursor.getString(cursor.getColumnIndex("info")))
                .setCustomerId(cursor.getLong(cursor.getColumnIndex("customerId")))
                .setIsDeleted(cursor.getInt(cursor.getColumnIndex("isDeleted")))
                .setExtraInfo(cursor.getString(cursor.getColumnIndex("extraInfo")))
                .setHidden(cursor.getString(cursor.getColumnIndex("hidden")))
                .build();
    }
}
