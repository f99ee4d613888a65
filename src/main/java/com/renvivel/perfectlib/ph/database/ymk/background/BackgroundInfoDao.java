/*
 * Reads and writes `BackgroundInfo` records through the shared `BaseDao` base class, which
 * supplies `tableName`, `allColumns` and `makeItems`. Each public method first calls
 * `Threads.assertWorkerThread`. It then catches any Throwable, logs it and returns false or an
 * empty list instead of throwing. Records are removed in two ways: `setDeleted` flips the
 * `isDeleted` flag, while `deleteByGuids` removes rows outright. Both writes target the name
 * returned by `YMKDatabase.getMutableTableName`. `makeItem` and `toContentValues` convert between
 * columns and `BackgroundInfo` through its Builder, storing booleans as 1/0.
 */
package com.renvivel.perfectlib.ph.database.ymk.background;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class BackgroundInfoDao extends BaseDao {

    /**
     * Only instance; the constructor is private.
     */
    public static final BackgroundInfoDao instance = new BackgroundInfoDao();

    private BackgroundInfoDao() {
        super("BackgroundInfoDao", "BackgruondInfo", Contract.BackgroundInfo.ALL_COLUMNS);
    }

    public final boolean exists(@NonNull SQLiteDatabase db, @NonNull String guid, boolean includeDeletedRecord) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(guid);

        Cursor cursor = null;
        try {
            // COUNT(*) yields one row. When `includeDeletedRecord` is true the extra condition is
            // dropped, so flagged rows also count. The guid is bound as an argument.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName + " WHERE guid=? "
                + (includeDeletedRecord ? "" : "AND isDeleted=0"), new String[]{guid});
            if (DBUtility.isValid(cursor)) {
                return cursor.getInt(0) > 0;
            }
        } catch (Throwable e) {
            Log.e("BackgroundInfoDao", "[exists] failed. guid=" + guid, e);
        } finally {
            IO.closeNoThrow(cursor);
        }
        // Reached both on error and on an invalid cursor, so a failed query reads as "absent".
        return false;
    }

    /**
     * Query background list.
     */
    public final List<BackgroundInfo> getAllNotDeleted(@NonNull SQLiteDatabase db, boolean queryNotDeletedRecordsOnly) {
        Threads.assertWorkerThread();

        Cursor cursor = null;
        try {
            final String whereClause = "isDeleted=0";
            // Distinct query returning only unflagged rows, ordered by guid (the eighth argument
            // is orderBy).
            cursor = db.query(true, tableName, allColumns, whereClause, null, null, null, "guid", null);
            return makeItems(cursor);
        } catch (Throwable e) {
            Log.e("BackgroundInfoDao", "[getBackgrounds] failed. queryNotDeletedRecordsOnly=true", e);
        } finally {
            IO.closeNoThrow(cursor);
        }
        // Errors give an empty list, so callers cannot tell a failure from no rows.
        return Collections.emptyList();
    }

    /**
     * Query background list
     *
     */
    @NonNull
    public final List<BackgroundInfo> getByGuids(@NonNull SQLiteDatabase db, @NonNull Iterable<String> guids) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(guids);

        Cursor cursor = null;
        try {
            // The guids go into the SQL text through `DBUtility.getInClause`; no selection
            // arguments are bound.
            final String inClause = "guid" + DBUtility.getInClause(guids);
            final String isDeletedClause = "isDeleted=0";
            final String whereClause = inClause + "AND " + isDeletedClause;
            cursor = db.query(true, tableName, allColumns, whereClause, null, null, null, null, null);
            return makeItems(cursor);
        } catch (Throwable t) {
            Log.e("BackgroundInfoDao", "[getByBackgroundGuids] failed. guids=" + guids, t);
        } finally {
            IO.closeNoThrow(cursor);
        }
        return Collections.emptyList();
    }

    public final boolean deleteByGuids(@NonNull SQLiteDatabase db, @NonNull Collection<String> guids) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(guids);

        try {
            final String inClause = "guid" + DBUtility.getInClause(guids);
            // Physically deletes the listed rows whether or not they are flagged.
            db.delete(YMKDatabase.getMutableTableName(db, tableName), inClause, null);
            // True means no exception occurred, not that any row matched.
            return true;
        } catch (Throwable e) {
            Log.e("BackgroundInfoDao", "[deleteByGuids] failed. guids=" + guids, e);
        }
        return false;
    }

    public final boolean setDeleted(@NonNull SQLiteDatabase db, @NonNull Collection<String> guids, boolean isDeleted) {
        Threads.assertWorkerThread();
        // Copying into a HashSet drops duplicate guids before the IN clause is built. It also
        // means the caller's collection is not read again.
        guids = new HashSet<>(Objects.requireNonNull(guids));

        try {
            final String sqlCommand = "UPDATE " + YMKDatabase.getMutableTableName(db, tableName) + " SET isDeleted=?"
                + " WHERE guid" + DBUtility.getInClause(guids);

            // The flag is bound as 1 or 0, the same form `makeItem` reads back with `!= 0`.
            db.execSQL(sqlCommand, new Object[]{isDeleted ? 1 : 0});

            return true;
        } catch (Throwable e) {
            Log.e("BackgroundInfoDao", "[setDeleted] failed. isDeleted=" + isDeleted + ", guids=" + guids, e);
        }
        return false;
    }

    @Override
    protected final Object makeItem(Cursor cursor) {
        final String guid = getString(cursor, "guid");
        final String payload = getString(cursor, "payload");
        final String usageType = getString(cursor, "usageType");
        final String expiredDate = getString(cursor, "expiredDate");
        final String rootFolder = getString(cursor, "rootFolder");
        final int version = getInt(cursor, "version");
        final String data = getString(cursor, "data");
        // Any nonzero value counts as deleted.
        final boolean isDeleted = getInt(cursor, "isDeleted") != 0;
        return new BackgroundInfo.Builder()
            .setGuid(guid)
            .setPayload(payload)
            .setUsageType(UsageTypeMapper.fromValue(usageType))
            .setExpiredDate(expiredDate)
            .setRootFolder(rootFolder)
            .setVersion(version)
            .setData(data)
            .setDeleted(isDeleted)
            .build();
    }

    @Override
    protected final ContentValues toContentValues(Object item) {
        BackgroundInfo realItem = (BackgroundInfo) item;
        ContentValues values = new ContentValues();
        values.put("guid", realItem.guid);
        values.put("payload", realItem.payload);
        values.put("usageType", realItem.getUsageType().value);
        values.put("expiredDate", realItem.expiredDate);
        values.put("rootFolder", realItem.rootFolder);
        values.put("version", realItem.version);
        values.put("data", realItem.data);
        // Stored as 1/0 to match the queries' `isDeleted=0` filters.
        values.put("isDeleted", realItem.isDeleted ? 1 : 0);
        return values;
    }
}
