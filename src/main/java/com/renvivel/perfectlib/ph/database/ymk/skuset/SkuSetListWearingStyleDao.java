/*
 * Reads and deletes the SkuSetListWearingStyle rows of one sku set, matched on the SkuSetId
 * column. getBySkuSetId rebuilds each row as a SkuSetWearingStyle: it parses the Metadata column
 * as a JSON object, injects the sku set guid and the row's WearingStyleGuid, then hands the result
 * to Gson. deleteBySkuSetId drops every row with that key. Both methods log and rethrow failures
 * through Unchecked.of instead of returning an error value.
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

public final class SkuSetListWearingStyleDao {

    private static final String TAG = "SkuSetListWearingStyleDao";

    public static List<SkuSetWearingStyle> getBySkuSetId(final SQLiteDatabase db, final String skuSetGuid) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db);
        Objects.requireNonNull(skuSetGuid);
        Cursor c = null;
        try {
            c = BaseDao.getQueryCursor(
                    db,
                    "SkuSetListWearingStyle",
                    Contract.SkuSetListWearingStyle.ALL_COLUMNS,
                    new String[]{"SkuSetId"},
                    new String[]{skuSetGuid}
            );
            // Only a cursor accepted here enters the do/while, which reads a row before calling
            // moveToNext and so expects the cursor to be on its first row already; any other
            // cursor yields an empty list.
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }

            final ImmutableList.Builder<SkuSetWearingStyle> builder = ImmutableList.builder();
            do {
                final String wearingStyleGuid = BaseDao.getString(c, "WearingStyleGuid");
                final String metadata = BaseDao.getString(c, "Metadata");

                // The row's guids are merged into the metadata JSON before deserializing.
                final JsonObject json = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(metadata, JsonObject.class);
                json.addProperty("skuSetGuid", skuSetGuid);
                // Added after parsing so the column values override any same-named keys in the
                // metadata; Gson then matches them to the fields skuSetGuid and wearingStyleGuid
                // by name, as neither has a SerializedName.
                json.addProperty("wearingStyleGuid", wearingStyleGuid);

                builder.add(GsonHelper.GSON_NO_EMPTY_STRING.fromJson(json, SkuSetWearingStyle.class));
            } while (c.moveToNext());

            // For example, three rows with SkuSetId "S" produce an immutable list of three styles,
            // each with skuSetGuid "S" and the wearingStyleGuid of its own row, in cursor order.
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
            final int rowsAffected = BaseDao.deleteByTextColumn(db, "SkuSetListWearingStyle", "SkuSetId", skuSetGuid);
            Log.d(TAG, "[delete] skuSetId=" + skuSetGuid + ", rowsAffected=" + rowsAffected);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "[delete] failed", e);
            throw Unchecked.of(e);
        }
    }

}
