/*
 * Stores IdRow mappings in a one-table SQLite database reached through a lazily created
 * process-wide instance. Only insertAll writes rows: it sends them as multi-row INSERT statements
 * and retries with smaller batches when an attempt fails. Only clearAll removes rows, and it
 * removes all of them at once. Lookups return either the first matching row as an Optional or
 * every row matching a type or an id list. Every read logs and swallows errors and returns an
 * empty result, so callers cannot tell a failure from no match.
 */
package com.renvivel.perfectlib.ph.database.mcsdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class ProductMappingDatabase extends SQLiteOpenHelper {
    /**
     * Rows per INSERT statement, tried in this order by insertAll before its final attempt at 125.
     */
    private static final List<Integer> rowLimits = ImmutableList.of(500, 250);

    /**
     * Holder class: instance is created only when getInstance first touches this class, and class
     * initialisation runs once even when several threads call at the same time.
     */
    static final class ProductMappingHolder {
        static final ProductMappingDatabase instance = new ProductMappingDatabase();
    }

    public static ProductMappingDatabase getInstance() {
        return ProductMappingHolder.instance;
    }

    private ProductMappingDatabase() {
        // Database file PRODUCT_MAPPING at schema version 1. SQLiteOpenHelper creates the file
        // only when a readable or writable database is first requested.
        super(PfCommons.getApplicationContext(), "PRODUCT_MAPPING", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The unique constraint covers all five columns with ON CONFLICT IGNORE. Inserting a row
        // identical to a stored one is skipped silently rather than failing the batch, while rows
        // that differ in any one column are all kept.
        db.execSQL("CREATE TABLE ProductMapping("
                + "type TEXT NOT NULL DEFAULT '',"
                + "skuGuid TEXT NOT NULL DEFAULT '',"
                + "productId TEXT NOT NULL DEFAULT '',"
                + "skuItemGuid TEXT NOT NULL DEFAULT '',"
                + "shadetId TEXT NOT NULL DEFAULT '',"
                + " UNIQUE (type,skuGuid,productId,skuItemGuid,shadetId) ON CONFLICT IGNORE"
                + ");");
    }

    /**
     * Version is fixed at 1, so this body runs only if that number is raised, and then it changes
     * nothing.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads columns by name, so it does not depend on column order. getColumnIndexOrThrow throws
     * on a missing column, and the calling query catches that.
     */
    private static IdRow readRow(Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        String skuGuid = cursor.getString(cursor.getColumnIndexOrThrow("skuGuid"));
        String productId = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
        String skuItemGuid = cursor.getString(cursor.getColumnIndexOrThrow("skuItemGuid"));
        String shadetId = cursor.getString(cursor.getColumnIndexOrThrow("shadetId"));
        return new IdRow(type, skuGuid, productId, skuItemGuid, shadetId);
    }

    /**
     * Limit "1" returns at most one row. There is no ORDER BY, so SQLite decides which row comes
     * back when several match.
     */
    private Optional<IdRow> queryOne(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("ProductMapping", null, selection, selectionArgs, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return Optional.absent();
            }
            return Optional.of(readRow(cursor));
        } catch (Throwable e) {
            Log.e("ProductMappingDatabase", "get selection=" + selection + " selectionArgs=" + Arrays.asList(selectionArgs), e);
        }
        return Optional.absent();
    }

    private List<IdRow> queryIn(String columnName, List<String> ids) {
        Objects.requireNonNull(columnName, "columnName can't be null");
        Objects.requireNonNull(ids, "ids can't be null");
        // Builds a selection such as shadetId IN (...) from the ids joined by
        // DBUtility.joinIdsWithQuote, so no selection arguments are passed.
        String selection = columnName + " IN (" + DBUtility.joinIdsWithQuote(ids) + ")";
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("ProductMapping", null, selection, null, null, null, null, null)) {
            // No matching rows gives an empty list, as does any error caught below.
            if (!cursor.moveToFirst()) {
                return Collections.emptyList();
            }
            // The returned list is immutable and keeps the order in which the cursor yields rows.
            ImmutableList.Builder<IdRow> builder = ImmutableList.builder();
            do
                builder.add(readRow(cursor));
            while (cursor.moveToNext());
            return builder.build();
        } catch (Throwable e) {
            Log.e("ProductMappingDatabase", "get " + columnName + " failed. ids=" + ids, e);
        }
        return Collections.emptyList();
    }

    /**
     * Same cursor walk as queryIn, but type is bound as a ? argument and every matching row is
     * returned.
     */
    public final List<IdRow> getByType(String type) {
        Objects.requireNonNull(type, "type can't be null");
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("ProductMapping", null, "type=?", new String[]{type}, null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return Collections.emptyList();
            }
            ImmutableList.Builder<IdRow> builder = ImmutableList.builder();
            do
                builder.add(readRow(cursor));
            while (cursor.moveToNext());
            return builder.build();
        } catch (Throwable e) {
            Log.e("ProductMappingDatabase", "get type=" + type, e);
        }
        return Collections.emptyList();
    }

    public final List<IdRow> getByShadetIds(List<String> ids) {
        return queryIn("shadetId", ids);
    }

    public final List<IdRow> getByProductIds(List<String> ids) {
        return queryIn("productId", ids);
    }

    public final List<IdRow> getBySkuItemGuids(List<String> ids) {
        return queryIn("skuItemGuid", ids);
    }

    public final Optional<IdRow> getByShadetId(String id) {
        Objects.requireNonNull(id, "shadetId can't be null");
        return queryOne("shadetId=?", new String[]{id});
    }

    public final Optional<IdRow> getByProductId(String id) {
        Objects.requireNonNull(id, "productId can't be null");
        return queryOne("productId=?", new String[]{id});
    }

    /**
     * Only a row whose productId and shadetId both equal the arguments matches.
     */
    public final Optional<IdRow> getByProductAndShade(String productId, String shadetId) {
        Objects.requireNonNull(productId, "productId can't be null");
        Objects.requireNonNull(shadetId, "shadetId can't be null");
        return queryOne("productId=? AND shadetId=?",
                new String[]{productId, shadetId});
    }

    public final Optional<IdRow> getBySkuAndSkuItem(String skuId, String skuItemId) {
        Objects.requireNonNull(skuId, "skuGuid can't be null");
        Objects.requireNonNull(skuItemId, "skuItemGuid can't be null");
        return queryOne("skuGuid=? AND skuItemGuid=?",
                new String[]{skuId, skuItemId});
    }

    /**
     * Deletes every row in one transaction. Returns true only when the delete completed; after a
     * logged error it returns false, and endTransaction rolls the delete back.
     */
    public final boolean clearAll() {
        boolean ok = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("ProductMapping", null, null);
            db.setTransactionSuccessful();
            ok = true;
        } catch (Throwable e) {
            Log.e("ProductMappingDatabase", "clear", e);
        } finally {
            db.endTransaction();
        }
        return ok;
    }

    /**
     * Tries 500 rows per statement, then 250, then a last attempt at 125 whose exception is not
     * caught and reaches the caller. Each attempt runs in its own transaction, so a failed attempt
     * leaves nothing behind and the next one starts again from the full list.
     */
    public final void insertAll(List<IdRow> idRows) {
        // An empty list is logged and nothing is written.
        if (MoreCollections.isEmpty(idRows)) {
            Log.e("ProductMappingDatabase", "[insert] insert value is empty");
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        for (int rowLimit : rowLimits) {
            try {
                insertChunk(idRows, db, rowLimit);
                return;
            } catch (Throwable e) {
                // retry with the next, smaller batch size
            }
        }
        insertChunk(idRows, db, 125);
    }

    /**
     * Splits the list into consecutive chunks of rowLimit rows with Lists.partition and runs one
     * INSERT per chunk; for example, 1200 rows at 500 give statements of 500, 500 and 200 rows.
     * All chunks share one transaction, so a failure in any chunk also rolls back the earlier
     * ones.
     */
    private static void insertChunk(List<IdRow> idRows, SQLiteDatabase db, int rowLimit) {
        db.beginTransaction();
        try {
            Log.d("ProductMappingDatabase", "[tryToInsert] idRows.size()=" + idRows.size() + ", rowLimit=" + rowLimit);
            for (List<IdRow> partial : Lists.partition(idRows, rowLimit)) {
                Log.d("ProductMappingDatabase", "[tryToInsert] partial size=" + partial.size());
                StringBuilder stringBuilder = new StringBuilder("INSERT INTO ProductMapping VALUES ");
                Iterator<IdRow> iterator = partial.iterator();
                // Puts a comma between tuples but not after the last one, giving VALUES
                // (...),(...).
                if (iterator.hasNext()) {
                    while (true) {
                        iterator.next().appendTo(stringBuilder);
                        if (!iterator.hasNext()) {
                            break;
                        }
                        stringBuilder.append(",");
                    }
                }
                db.execSQL(stringBuilder.toString());
            }
            // Reached only after every chunk has run; on any other path endTransaction rolls back.
            db.setTransactionSuccessful();
            Log.d("ProductMappingDatabase", "[tryToInsert] done");

        } catch (Throwable e) {
            Log.e("ProductMappingDatabase", "[tryToInsert] failed. rowLimit=" + rowLimit, e);
            // Rethrows after logging so insertAll can move on to the next batch size.
            throw Unchecked.of(e);
        } finally {
            db.endTransaction();
        }
    }

}
