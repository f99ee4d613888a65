/*
 * Keeps one row per guid in the `CacheStrategyForCacheFirstThenUpdate` table, holding a content
 * type, a JSON string and a download state. Every write gets the writable database from the live
 * helper and runs inside a transaction that is committed only if no exception occurs. On failure
 * it logs and rethrows through `Unchecked.of` instead of returning false. Reads go through
 * `queryRows`, which turns each cursor row into an immutable `Row`: `Type` is matched from its
 * stored string and `State` from its stored ordinal. Because the state is saved by ordinal, the
 * declaration order of `State` defines the meaning of existing rows.
 */
package com.renvivel.perfectlib.ph.database.ymk.cachestrategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CacheStrategyDao {

    /**
     * Looked up from the live helper on every call rather than cached.
     */
    public static SQLiteDatabase getWritableDatabase2() {
        return DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();
    }

    private static List<Row> queryRows(String selection, String[] selectionArgs) {
        final SQLiteDatabase database = DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getReadableDatabase();

        // try-with-resources closes the cursor even when mapping throws; a null column list
        // selects all columns.
        try (final Cursor cursor = database.query("CacheStrategyForCacheFirstThenUpdate", null, selection, selectionArgs, null /* groupBy */, null /* having */, null /* orderBy */, null /* limit */)) {
            // An empty table or no match gives an empty list, which is why `getAll` never returns
            // null.
            if (!cursor.moveToFirst()) {
                return Collections.emptyList();
            }

            final ImmutableList.Builder<Row> rows = ImmutableList.builder();

            do {
                final String guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
                final String type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
                final String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("JsonString"));
                final int stateOrdinal = cursor.getInt(cursor.getColumnIndexOrThrow("State"));
                // Example: a stored State of 1 maps to DOWNLOADED. An out-of-range ordinal, an
                // unknown type string or any null column throws here, and that error is rethrown
                // below.
                rows.add(new Row(guid, Type.fromValue(type), jsonString, State.cloneValues()[stateOrdinal]));
            } while (cursor.moveToNext());

            return rows.build();
        } catch (final Throwable t) {
            Log.e("CacheStrategyForCacheFirstThenUpdateDao", "getRows", t);
            // Read failures propagate to the caller unchecked instead of being hidden as an empty
            // result.
            throw Unchecked.of(t);
        }
    }

    public static boolean addOrUpdate(Row row) {
        row = Objects.requireNonNull(row, "row can't be null");

        final SQLiteDatabase database = getWritableDatabase2();

        database.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("Guid", row.guid);
            values.put("Type", row.type.value);
            values.put("JsonString", row.jsonString);
            values.put("State", row.state.ordinal());

            // CONFLICT_REPLACE deletes any row that violates a uniqueness constraint and inserts
            // this one. The call returns -1 on error, which becomes false.
            final long insertedRowId = database.insertWithOnConflict("CacheStrategyForCacheFirstThenUpdate", null /* nullColumnHack */, values, SQLiteDatabase.CONFLICT_REPLACE);

            // Without this mark, `endTransaction` rolls the write back.
            database.setTransactionSuccessful();
            return insertedRowId != -1;
        } catch (final Throwable t) {
            Log.e("CacheStrategyForCacheFirstThenUpdateDao", "addOrUpdate row=" + row, t);
            throw Unchecked.of(t);
        } finally {
            // Commits if marked successful, otherwise rolls back, so an exception leaves the table
            // unchanged.
            database.endTransaction();
        }
    }

    public static boolean deleteByGuid(String guid) {
        guid = Objects.requireNonNull(guid, "guid can't be null");

        final SQLiteDatabase database = getWritableDatabase2();

        database.beginTransaction();
        try {
            database.delete("CacheStrategyForCacheFirstThenUpdate", "Guid=?", new String[]{guid});

            database.setTransactionSuccessful();
            // True even when no row had that guid.
            return true;
        } catch (final Throwable t) {
            Log.e("CacheStrategyForCacheFirstThenUpdateDao", "deleteByGuid guid=" + guid, t);
            throw Unchecked.of(t);
        } finally {
            database.endTransaction();
        }
    }

    public static boolean updateState(String guid, State state) {
        guid = Objects.requireNonNull(guid, "guid can't be null");

        final SQLiteDatabase database = getWritableDatabase2();

        database.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            // Only the state column changes, stored as the enum ordinal.
            values.put("State", state.ordinal());

            final long numAffectedRows = database.update("CacheStrategyForCacheFirstThenUpdate", values, "Guid=?", new String[]{guid});

            database.setTransactionSuccessful();
            // False when no row has that guid.
            return numAffectedRows > 0;
        } catch (final Throwable t) {
            Log.e("CacheStrategyForCacheFirstThenUpdateDao", "updateState guid=" + guid + ", state=" + state, t);
            throw Unchecked.of(t);
        } finally {
            database.endTransaction();
        }
    }

    public static Optional<Row> findByGuid(String guid) {
        final List<Row> rows = queryRows("Guid=?", new String[]{guid});
        // If several rows match, the first returned by the cursor is used.
        return rows.isEmpty() ? Optional.absent() : Optional.of(rows.get(0));
    }

    /**
     * @return It NEVER returns null.
     */
    public static List<Row> getAll() {
        final List<Row> rows = queryRows(null /* selection */, null /* selectionArgs */);
        return rows;
    }

    public static boolean clear() {
        final SQLiteDatabase database = getWritableDatabase2();

        database.beginTransaction();
        try {
            // A null where clause deletes every row.
            database.delete("CacheStrategyForCacheFirstThenUpdate", null /* whereClause */, null /* whereArgs */);

            database.setTransactionSuccessful();
            return true;
        } catch (final Throwable t) {
            Log.e("CacheStrategyForCacheFirstThenUpdateDao", "clear", t);
            throw Unchecked.of(t);
        } finally {
            database.endTransaction();
        }
    }

    public static final class Row {
        public final String guid;
        public final Type type;
        public final String jsonString;
        public final State state;

        public Row(final String guid, final Type type, final String jsonString, final State state) {
            // Every field is required, so a stored null in any column makes `queryRows` fail.
            this.guid = Objects.requireNonNull(guid, "guid can't be null");
            this.type = Objects.requireNonNull(type, "type can't be null");
            this.jsonString = Objects.requireNonNull(jsonString, "jsonString can't be null");
            this.state = Objects.requireNonNull(state, "state can't be null");
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(IdUsageDao.Row.class)
                    .add("guid", guid)
                    .add("type", type.value)
                    .add("jsonString", jsonString)
                    .add("state", state)
                    .toString();
        }
    }

    /**
     * Each constant's `value` is the exact string written to the Type column.
     */
    public enum Type {
        SKU("sku"), LOOK("look"), SKU_SET("sku_set");

        final String value;

        Type(final String value) {
            this.value = value;
        }

        static Type fromValue(String value) {
            for (final Type type : Type.cloneValues()) {
                // Matching ignores case, so "SKU" or "Sku" both give SKU.
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            // An Error rather than an Exception, but `queryRows` still catches it as a Throwable
            // and rethrows it.
            throw new AssertionError("Unknown type=" + value);
        }

        public static Type[] cloneValues() {
            // Each caller gets its own array, so changing it cannot affect other callers.
            return Type.values().clone();
        }
    }

    public enum State {
        /**
         * Persisted by ordinal (DOWNLOADING=0, DOWNLOADED=1), so reordering or inserting constants
         * changes what existing rows mean.
         */
        DOWNLOADING, DOWNLOADED;

        public static State[] cloneValues() {
            return State.values().clone();
        }
    }
}
