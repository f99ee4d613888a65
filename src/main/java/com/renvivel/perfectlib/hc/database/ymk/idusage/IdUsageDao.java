/*
 * Static access to the IdUsage table, which stores one id per row with a type, a folder path, that
 * folder's size in bytes and a timestamp. readRow turns the current cursor row into an immutable
 * Row. The read methods query "IdUsage" directly, while the write methods resolve the table
 * through YMKDatabase.getMutableTableName and run inside a transaction. Every public method first
 * calls Threads.assertWorkerThread. Failures are logged and rethrown as unchecked exceptions.
 */
package com.renvivel.perfectlib.hc.database.ymk.idusage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class IdUsageDao {

    /**
     * Kinds of ids tracked. The value text is what ValueType holds, and fromValue matches it
     * without regard to case.
     */
    public enum Type {
        SKU("sku"),
        MAKEUP_LOOK("look"),
        NAIL_LOOK("nail_look"),
        JEWELRY_LOOK("jewelry_look"),
        TUTORIAL("tutorial");
        final String value;

        Type(String value) {
            this.value = value;
        }

        static Type fromValue(String value) {
            for (Type item : values()) {
                if (item.value.equalsIgnoreCase(value)) {
                    return item;
                }
            }
            // Also reached when value is null, since equalsIgnoreCase(null) is false for every
            // constant.
            throw new AssertionError("Unknown type=" + value);
        }
    }

    /**
     * Immutable snapshot of one table row. Both constructors reject a null id, type or folderPath
     * with NullPointerException.
     */
    public static final class Row {
        final String id;
        final long timestamp;
        final Type type;
        final String folderPath;
        final long folderSizeInByte;

        public Row(String id, long timestamp, Type type, String folderPath, long folderSizeInByte) {
            this.id = Objects.requireNonNull(id, "id can't be null");
            this.timestamp = timestamp;
            this.type = Objects.requireNonNull(type, "type can't be null");
            this.folderPath = Objects.requireNonNull(folderPath, "folderPath can't be null");
            this.folderSizeInByte = folderSizeInByte;
        }

        /**
         * Fixes timestamp at 0, so rows built this way sort before any row with a positive
         * timestamp in sortByTimestamp.
         */
        private Row(String id, Type type, String folderPath, long folderSizeInByte) {
            this.id = Objects.requireNonNull(id, "id can't be null");
            this.timestamp = 0;
            this.type = Objects.requireNonNull(type, "type can't be null");
            this.folderPath = Objects.requireNonNull(folderPath, "folderPath can't be null");
            this.folderSizeInByte = folderSizeInByte;
        }

        /**
         * Builds a new entry whose timestamp is 0 until updateTimestamp changes it after the row
         * is stored.
         */
        public static Row create(String id, Type type, String folderPath, long folderSizeInByte) {
            return new Row(id, type, folderPath, folderSizeInByte);
        }

        public final String getFolderPath() {
            return folderPath;
        }

        public final long getFolderSizeInByte() {
            return folderSizeInByte;
        }

        public final String getId() {
            return id;
        }

        public final Type getType() {
            return type;
        }

        @Override
        public final String toString() {
            // @formatter:off
            return MoreObjects.toStringHelper(Row.class)
                              .add("id", id)
                              .add("timestamp", timestamp)
                              .add("type", type.value)
                              .add("folderPath", folderPath)
                              .add("folderSizeInByte", folderSizeInByte)
                              .toString();
            // @formatter:on
        }
    }

    private static final String TAG = "IdUsageDao";

    private IdUsageDao() {
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. A null
     * ValueType throws AssertionError through fromValue, and a null ValueFolderPath throws in the
     * Row constructor.
     */
    private static Row readRow(Cursor cursor) {
        final String id = cursor.getString(cursor.getColumnIndexOrThrow("KeyId"));
        final long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("ValueTimestamp"));
        final String type = cursor.getString(cursor.getColumnIndexOrThrow("ValueType"));
        final String folderPath = cursor.getString(cursor.getColumnIndexOrThrow("ValueFolderPath"));
        final long folderSizeInByte = cursor.getLong(cursor.getColumnIndexOrThrow("ValueFolderSizeInByte"));
        return new Row(id, timestamp, Type.fromValue(type), folderPath, folderSizeInByte);
    }

    /**
     * Writes all five fields of row and returns true unless the insert reports -1. A null db is
     * not checked here and fails at beginTransaction.
     */
    public static boolean addOrUpdate(SQLiteDatabase db, Row row) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(row, "row can't be null");

        db.beginTransaction();
        try {
            final String tableName = YMKDatabase.getMutableTableName(db, "IdUsage");

            final ContentValues cv = new ContentValues();
            cv.put("KeyId", row.id);
            cv.put("ValueTimestamp", row.timestamp);
            cv.put("ValueType", row.type.value);
            cv.put("ValueFolderPath", row.folderPath);
            cv.put("ValueFolderSizeInByte", row.folderSizeInByte);

            // With CONFLICT_REPLACE a row that breaks a constraint is deleted and this one is
            // inserted, so every column, timestamp included, is taken from row.
            final long rowId = db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // Must run before endTransaction in the finally block, or the transaction is rolled
            // back. It is skipped when the insert throws, which leaves nothing written.
            db.setTransactionSuccessful();
            return rowId != -1;
        } catch (Throwable e) {
            Log.e(TAG, "addOrUpdate row=" + row, e);
            throw Unchecked.of(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns absent when no row has this id. If several rows match, only the first one the cursor
     * returns is read.
     */
    public static Optional<Row> getById(SQLiteDatabase db, String id) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db, "db can't be null");
        Objects.requireNonNull(id, "id can't be null");

        // try-with-resources closes the cursor on both the return and the exception paths.
        try (Cursor cursor = db.query("IdUsage", null, "KeyId=?", new String[] {id}, null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return Optional.absent();
            }
            return Optional.of(readRow(cursor));
        } catch (Throwable e) {
            Log.e(TAG, "get id=" + id, e);
            throw Unchecked.of(e);
        }
    }

    public static List<Row> getByType(SQLiteDatabase db, Type type) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db, "db can't be null");
        Objects.requireNonNull(type, "type can't be null");

        try (Cursor cursor = db.query("IdUsage", null, "ValueType=?", new String[] {type.value}, null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                // A fresh empty list is returned when nothing matches, while matches come back as
                // an ImmutableList.
                return Collections.emptyList();
            }

            // The do-while reads the row moveToFirst already positioned on before advancing, so
            // the first match is not skipped.
            final ImmutableList.Builder<Row> rows = ImmutableList.builder();
            do {
                final Row row = readRow(cursor);
                rows.add(row);
            } while (cursor.moveToNext());
            return rows.build();
        } catch (Throwable e) {
            Log.e(TAG, "get type=" + type.name(), e);
            throw Unchecked.of(e);
        }
    }

    /**
     * Totals ValueFolderSizeInByte over every row, whatever its type.
     */
    public static long getSizeSummation(SQLiteDatabase db) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db, "db can't be null");

        Cursor cursor = null;

        try {
            final String[] outColumns = {"SUM(ValueFolderSizeInByte)"};

            cursor = db.query("IdUsage", outColumns, null, null, null, null, null, null);
            // If DBUtility.isValid rejects the cursor, the method returns 0 after the finally
            // block closes it.
            if (DBUtility.isValid(cursor)) {
                final int idx = cursor.getColumnIndex(outColumns[0]);
                return cursor.getLong(idx);
            }
        } catch (Throwable e) {
            Log.e(TAG, "[getSizeSummation] failed.", e);
            throw Unchecked.of(e);
        } finally {
            IO.closeNoThrow(cursor);
        }

        return 0L;
    }

    /**
     * Deletes the rows whose KeyId equals id. An id with no row deletes nothing and raises no
     * error.
     */
    public static void remove(SQLiteDatabase db, String id) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(id, "id can't be null");

        db.beginTransaction();
        try {
            final String tableName = YMKDatabase.getMutableTableName(db, "IdUsage");
            db.delete(tableName, "KeyId=?", new String[] {id});
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Log.e(TAG, "remove id=" + id, e);
            throw Unchecked.of(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every row in ascending timestamp order, so the least recently stamped ids come
     * first. The order among equal timestamps is left to SQLite.
     */
    public static List<Row> sortByTimestamp(SQLiteDatabase db) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(db, "db can't be null");

        try (Cursor cursor = db.query("IdUsage", null, null, null, null, null, "ValueTimestamp ASC", null)) {
            if (!cursor.moveToFirst()) {
                return Collections.emptyList();
            }

            // Same cursor walk as getByType, reading the first row before calling moveToNext.
            final ImmutableList.Builder<Row> rows = ImmutableList.builder();
            do {
                final Row row = readRow(cursor);
                rows.add(row);
            } while (cursor.moveToNext());
            return rows.build();
        } catch (Throwable e) {
            Log.e(TAG, "sortByTimestamp", e);
            throw Unchecked.of(e);
        }
    }

    /**
     * Changes only ValueTimestamp and leaves the other columns as they are. It returns false when
     * no row has this id, since update inserts nothing.
     */
    public static boolean updateTimestamp(SQLiteDatabase db, String id, long timestamp) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(id, "id can't be null");

        db.beginTransaction();
        try {
            final ContentValues cv = new ContentValues();
            cv.put("ValueTimestamp", timestamp);

            final String tableName = YMKDatabase.getMutableTableName(db, "IdUsage");
            final String[] queryParams = {id};
            final String whereClause = "KeyId=?";
            // db.update returns the number of rows changed, not a row id, so the check below means
            // at least one row matched.
            final long rowId = db.update(tableName, cv, whereClause, queryParams);
            db.setTransactionSuccessful();
            // The transaction is committed even when zero rows changed, because nothing was
            // written that could need a rollback.
            return rowId > 0;
        } catch (Throwable e) {
            Log.e(TAG, "updateTimestamp id=" + id + ", timestamp=" + timestamp, e);
            throw Unchecked.of(e);
        } finally {
            db.endTransaction();
        }
    }

}
