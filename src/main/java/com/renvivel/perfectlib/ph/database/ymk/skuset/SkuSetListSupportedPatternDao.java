/*
 * Reads and deletes the SkuSetListSupportedPattern rows of one sku set, matched on the SkuSetId
 * column. getBySkuSetId turns each row's Metadata JSON, plus the sku set guid and the row's
 * SupportedPatternGuid, into a SkuSetSupportedPattern through Gson; deleteBySkuSetId removes all
 * rows for that key. Both check the thread and their arguments before any database work, and log
 * and then rethrow any failure through Unchecked.of.
 */
package com.renvivel.perfectlib.ph.database.ymk.skuset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class SkuSetListSupportedPatternDao {

    private static final String TAG = "SkuSetListSupportedPatternDao";

    public static List<SkuSetSupportedPattern> getBySkuSetId(final SQLiteDatabase db, final String skuSetGuid) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db);
        Objects.requireNonNull(skuSetGuid);
        Cursor c = null;
        try {
            c = BaseDao.getQueryCursor(
                    db,
                    "SkuSetListSupportedPattern",
                    Contract.SkuSetListSupportedPattern.ALL_COLUMNS,
                    new String[]{"SkuSetId"},
                    new String[]{skuSetGuid}
            );
            // The do/while below reads the current row before moving on, so it relies on the
            // cursor standing on a row once this check passes; otherwise an empty list is returned
            // and the finally block still closes the cursor.
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }

            final ImmutableList.Builder<SkuSetSupportedPattern> builder = ImmutableList.builder();
            do {
                final String supportedPatternGuid = BaseDao.getString(c, "SupportedPatternGuid");
                final String metadata = BaseDao.getString(c, "Metadata");

                // The row's guids are merged into the metadata JSON before deserializing.
                final JsonObject json = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(metadata, JsonObject.class);
                // addProperty replaces any key of the same name already in the metadata, so the
                // table's values win; the keys are spelled like the Java fields because these two
                // fields carry no SerializedName.
                json.addProperty("skuSetGuid", skuSetGuid);
                json.addProperty("supportedPatternGuid", supportedPatternGuid);

                builder.add(GsonHelper.GSON_NO_EMPTY_STRING.fromJson(json, SkuSetSupportedPattern.class));
            } while (c.moveToNext());

            return builder.build();
        } catch (Throwable e) {
            Log.e(TAG, "[getBySkuSetId] failed", e);
            throw Unchecked.of(e);
        } finally {
            IO.closeNoThrow(c);
        }
    }

    public static boolean deleteBySkuSetId(final SQLiteDatabase db, final String skuSetGuid) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db);
        Objects.requireNonNull(skuSetGuid);

        try {
            final int rowsAffected = BaseDao.deleteByTextColumn(db, "SkuSetListSupportedPattern", "SkuSetId", skuSetGuid);
            Log.d(TAG, "[delete] skuSetId=" + skuSetGuid + ", rowsAffected=" + rowsAffected);
            // Returns true even when rowsAffected is zero; a failed delete shows up as a thrown
            // exception, never as false.
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "[delete] failed", e);
            throw Unchecked.of(e);
        }
    }
}
