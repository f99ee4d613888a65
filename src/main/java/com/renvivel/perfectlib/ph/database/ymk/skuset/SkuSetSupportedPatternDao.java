/*
 * Reads and deletes the SkuSetSupportedPattern rows of one sku set, keyed by the SkuSetId column.
 * getBySkuSetId parses each row's Metadata into a JSON object, adds the sku set guid and the row's
 * SupportedPatternGuid, and lets Gson turn that into a SkuSetSupportedPattern, collecting the
 * results into an immutable list. deleteBySkuSetId removes the matching rows. Errors are logged
 * with the method's tag and rethrown via Unchecked.of.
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

public final class SkuSetSupportedPatternDao {

    private static final String TAG = "SkuSetSupportedPatternDao";

    public static List<SkuSetSupportedPattern> getBySkuSetId(final SQLiteDatabase db, final String skuSetGuid) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db);
        Objects.requireNonNull(skuSetGuid);
        // Declared before the try so the finally block can close it on every path, including the
        // early empty-list return.
        Cursor c = null;
        try {
            c = BaseDao.getQueryCursor(
                    db,
                    "SkuSetSupportedPattern",
                    Contract.SkuSetSupportedPattern.ALL_COLUMNS,
                    new String[]{"SkuSetId"},
                    new String[]{skuSetGuid}
            );
            // The loop below is a do/while that reads before advancing, so it assumes a cursor
            // passing this check already sits on a row; a cursor that fails it returns an empty
            // list instead of an empty loop.
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }

            final ImmutableList.Builder<SkuSetSupportedPattern> builder = ImmutableList.builder();
            do {
                final String supportedPatternGuid = BaseDao.getString(c, "SupportedPatternGuid");
                final String metadata = BaseDao.getString(c, "Metadata");

                // The row's guids are merged into the metadata JSON before deserializing.
                final JsonObject json = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(metadata, JsonObject.class);
                json.addProperty("skuSetGuid", skuSetGuid);
                // Written into the parsed object so the table columns take precedence over any
                // same-named metadata keys; the camelCase names match the two fields that have no
                // SerializedName.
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
            final int rowsAffected = BaseDao.deleteByTextColumn(db, "SkuSetSupportedPattern", "SkuSetId", skuSetGuid);
            Log.d(TAG, "[delete] skuSetId=" + skuSetGuid + ", rowsAffected=" + rowsAffected);
            // A successful call returns true regardless of how many rows were removed, including
            // none; only an exception signals failure.
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "[delete] failed", e);
            throw Unchecked.of(e);
        }
    }
}
