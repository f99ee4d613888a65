/*
 * Keeps a second SQLite store of IdRow mappings in its own database file and table. It uses the
 * same column layout, singleton access, shrinking-batch bulk insert and clear-all as
 * ProductMappingDatabase. Reads are single-row lookups by one or two identifier columns. Each
 * returns the first match as an Optional, or absent when nothing matches or the query fails.
 */
package com.renvivel.perfectlib.ph.database.mcsdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class SkuShadeIdMappingDatabase extends SQLiteOpenHelper {
    /**
     * Rows per INSERT statement, tried in this order by insertAll before the final 125-row
     * attempt.
     */
    private static final List<Integer> rowLimits = ImmutableList.of(500, 250);

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialisation runs exactly once across threads.
     */
    static final class SkuShadeIdMappingHolder {
        static final SkuShadeIdMappingDatabase instance = new SkuShadeIdMappingDatabase();
    }

    public static SkuShadeIdMappingDatabase getInstance() {
        return SkuShadeIdMappingHolder.instance;
    }

    private SkuShadeIdMappingDatabase() {
        // Database file Sku_ShadeId_Mapping at schema version 1, opened lazily on first database
        // request.
        super(PfCommons.getApplicationContext(), "Sku_ShadeId_Mapping", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // ON CONFLICT IGNORE on the five-column unique constraint skips rows identical to stored
        // ones, so re-inserting the same data leaves one copy.
        db.execSQL("CREATE TABLE SkuAndShadeIdMapping("
                + "type TEXT NOT NULL DEFAULT '',"
                + "skuGuid TEXT NOT NULL DEFAULT '',"
                + "productId TEXT NOT NULL DEFAULT '',"
                + "skuItemGuid TEXT NOT NULL DEFAULT '',"
                + "shadetId TEXT NOT NULL DEFAULT '',"
                + " UNIQUE (type,skuGuid,productId,skuItemGuid,shadetId) ON CONFLICT IGNORE"
                + ");");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Limit "1" returns at most one row, and with no ORDER BY, SQLite picks which one when several
     * match. Any exception, including a missing column from getColumnIndexOrThrow, is logged and
     * yields absent.
     */
    private Optional<IdRow> queryOne(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("SkuAndShadeIdMapping", null, selection, selectionArgs, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return Optional.absent();
            }
            String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            String skuId = cursor.getString(cursor.getColumnIndexOrThrow("skuGuid"));
            String productId = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
            String skuItemId = cursor.getString(cursor.getColumnIndexOrThrow("skuItemGuid"));
            String shadeId = cursor.getString(cursor.getColumnIndexOrThrow("shadetId"));
            return Optional.of(new IdRow(type, skuId, productId, skuItemId, shadeId));
        } catch (Throwable e) {
            Log.e("SkuAndShadeIdMappingDatabase", "get selection=" + selection + " selectionArgs=" + Arrays.asList(selectionArgs), e);
        }
        return Optional.absent();
    }

    public final Optional<IdRow> getBySkuGuid(String skuId) {
        Objects.requireNonNull(skuId, "skuGuid can't be null");
        return queryOne("skuGuid=?", new String[]{skuId});
    }

    public final Optional<IdRow> getBySkuItemGuid(String skuItemId) {
        Objects.requireNonNull(skuItemId, "skuItemGuid can't be null");
        return queryOne("skuItemGuid=?", new String[]{skuItemId});
    }

    public final Optional<IdRow> getByShadetId(String shadeId) {
        Objects.requireNonNull(shadeId, "shadetId can't be null");
        return queryOne("shadetId=?", new String[]{shadeId});
    }

    public final Optional<IdRow> getByProductId(String productId) {
        Objects.requireNonNull(productId, "productId can't be null");
        return queryOne("productId=?", new String[]{productId});
    }

    /**
     * Only a row whose productId and shadetId both equal the arguments matches.
     */
    public final Optional<IdRow> getByProductAndShade(String productId, String shadeId) {
        Objects.requireNonNull(productId, "productId can't be null");
        Objects.requireNonNull(shadeId, "shadetId can't be null");
        return queryOne("productId=? AND shadetId=?", new String[]{productId, shadeId});
    }

    /**
     * Deletes all rows in one transaction and returns true only if the delete finished. A caught
     * error is logged, the delete is rolled back and false is returned.
     */
    public final boolean clearAll() {
        boolean ok = false;
        Log.d("SkuAndShadeIdMappingDatabase", "clear");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("SkuAndShadeIdMapping", null, null);
            db.setTransactionSuccessful();
            ok = true;
        } catch (Throwable e) {
            Log.e("SkuAndShadeIdMappingDatabase", "clear", e);
        } finally {
            db.endTransaction();
        }
        return ok;
    }

    /**
     * Tries 500, then 250, each attempt in its own rolled-back-on-failure transaction, then a last
     * 125-row attempt whose exception reaches the caller.
     */
    public final void insertAll(List<IdRow> idRows) {
        if (MoreCollections.isEmpty(idRows)) {
            Log.e("SkuAndShadeIdMappingDatabase", "[insert] insert value is empty");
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
     * Runs one multi-row INSERT per Lists.partition chunk inside a single transaction. For
     * example, 600 rows at 250 give statements of 250, 250 and 100 rows, and a failure in the
     * third also undoes the first two.
     */
    private static void insertChunk(List<IdRow> idRows, SQLiteDatabase db, int rowLimit){
        db.beginTransaction();
        try {
            Log.d("SkuAndShadeIdMappingDatabase", "[tryToInsert] idRows.size()=" + idRows.size() + ", rowLimit=" + rowLimit);
            for (List<IdRow> partial : Lists.partition(idRows, rowLimit)) {
                Log.d("SkuAndShadeIdMappingDatabase", "[tryToInsert] partial size=" + partial.size());

                StringBuilder stringBuilder = new StringBuilder("INSERT INTO SkuAndShadeIdMapping VALUES ");
                Iterator<IdRow> iterator = partial.iterator();
                // Commas go between tuples only, never after the last.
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
            // Committed only once every chunk has executed; otherwise endTransaction rolls back.
            db.setTransactionSuccessful();
            Log.d("SkuAndShadeIdMappingDatabase", "[tryToInsert] done");

        } catch (Throwable e) {
            Log.e("SkuAndShadeIdMappingDatabase", "[tryToInsert] failed. rowLimit=" + rowLimit, e);
            // Rethrows after logging so insertAll sees the failure and retries with a smaller
            // batch.
            throw Unchecked.of(e);
        } finally {
            db.endTransaction();
        }
    }
}
