/*
 * Provides shared SQLite helpers and a generic data access base for table-backed entities of type
 * T. Subclasses supply the log tag, table name and columns and implement makeItem and
 * toContentValues. The instance methods then read rows through a DISTINCT query and makeItems, and
 * write rows through insertOrReplace, updateByTextColumn and the delete methods. Writes resolve
 * the table through getMutableTableName, while reads use the stored name directly. Most instance
 * methods assert a worker thread, log failures under the subclass's tag and rethrow them
 * unchecked; the static overloads do the raw work without that logging.
 */
package com.renvivel.perfectlib.hc.database.ymk;

import static com.renvivel.common.concurrent.Threads.assertWorkerThread;
import static com.renvivel.common.io.IO.closeNoThrow;
import static com.renvivel.perfectlib.hc.YMKDatabase.getMutableTableName;
import static com.renvivel.thirdparty.com.google.common.collect.FluentIterable.from;
import static java.util.Objects.requireNonNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base DAO (Data Access Object) of all kinds of YMK database entity.
 */
public abstract class BaseDao<T> {

    /**
     * The table name.
     */
    @NonNull
    protected final String tableName;
    /**
     * All columns of the table.
     */
    @NonNull
    protected final String[] allColumns;
    /**
     * The tag for log.
     */
    @NonNull
    private final String logTag;

    /**
     * The constructor.
     */
    protected BaseDao(@NonNull String logTag, @NonNull String tableName, @NonNull String[] allColumns) {
        this.logTag = requireNonNull(logTag);
        this.tableName = requireNonNull(tableName);
        // The array is stored by reference, so later changes to the caller's array change the
        // columns every query reads.
        this.allColumns = requireNonNull(allColumns);
    }

    /**
     * Query distinct rows of the given columns, filtered by a text column / value pair when given.
     */
    private Cursor query(@NonNull SQLiteDatabase db, String[] columns, @Nullable String textColumn, @Nullable String value) {
        // Passes distinct=true, so identical result rows collapse into one: three rows whose
        // single selected column holds 5, 5 and 7 yield two rows. A null textColumn drops the
        // WHERE clause and returns every row; value is bound to the ? placeholder rather than
        // spliced into the SQL. No ORDER BY is given, so row order is whatever SQLite produces.
        return db.query(
                true,
                this.tableName,
                columns,
                textColumn != null ? textColumn + "=?" : null,
                value != null ? new String[]{value} : null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Delete all rows.
     */
    @WorkerThread
    public static void deleteAll(@NonNull SQLiteDatabase db, @NonNull String tableName) {
        assertWorkerThread();
        requireNonNull(db);
        // A null where clause deletes every row of the table that getMutableTableName resolves.
        db.delete(getMutableTableName(db, tableName), null, null);
    }

    /**
     * Delete by a text column / value pair.
     */
    @WorkerThread
    public static int deleteByTextColumn(@NonNull SQLiteDatabase db, @NonNull String tableName, @NonNull String textColumn, @NonNull String value) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(tableName);
        requireNonNull(textColumn);
        requireNonNull(value);
        // Returns the number of rows deleted, which is 0 when none match.
        return db.delete(getMutableTableName(db, tableName), textColumn + "=?", new String[]{value});
    }

    /**
     * Get the int value by a column name.
     */
    protected static int getInt(@NonNull Cursor cursor, @NonNull String column) {
        // Looks the column up by name on each call, so the column must be in the cursor's
        // projection.
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    /**
     * Get the long value by a column name.
     */
    protected static long getLong(@NonNull Cursor cursor, @NonNull String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    /**
     * Get the query cursor by text column / value pairs.
     */
    @Nullable
    public static Cursor getQueryCursor(@NonNull SQLiteDatabase db, @NonNull String tableName, @NonNull String[] allColumns, @Nullable String[] textColumns, @Nullable String[] values) {
        requireNonNull(db);
        requireNonNull(tableName);
        requireNonNull(allColumns);
        // Each text column becomes col=? and the parts are joined with AND, so {"a","b"} gives
        // "a=? AND b=?"; values must then hold one entry per column in the same order. Null
        // textColumns means no filter. This is also a DISTINCT query, and the caller owns the
        // returned cursor and must close it.
        return db.query(
                true,
                tableName,
                allColumns,
                textColumns != null ? from(textColumns).transform(col -> col + "=?").join(Joiner.on(" AND ")) : null,
                values,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Get the text value by a column name.
     */
    @Nullable
    public static String getString(@NonNull Cursor cursor, @NonNull String column) {
        requireNonNull(cursor);
        requireNonNull(column);
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * Insert the new content values to the database or replace the existing content values.
     */
    @WorkerThread
    public static void insertOrReplace(@NonNull SQLiteDatabase db, @NonNull String tableName, @NonNull ContentValues values) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(tableName);
        requireNonNull(values);

        // replaceOrThrow replaces any row that conflicts on a primary or unique key and throws on
        // SQL errors; a -1 row id is also turned into an unchecked SQLDataException.
        if (db.replaceOrThrow(getMutableTableName(db, tableName), null, values) == -1) {
            throw Unchecked.of(new SQLDataException("Can't insert or replace data."));
        }
    }

    /**
     * Delete all rows.
     */
    @WorkerThread
    public final void deleteAll(@NonNull SQLiteDatabase db) {
        assertWorkerThread();
        requireNonNull(db);

        // Failures are logged under this DAO's tag and rethrown unchecked, so callers still see
        // them.
        try {
            deleteAll(db, this.tableName);
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[deleteAll] failed", throwable);
            throw Unchecked.of(throwable);
        }
    }

    /**
     * Delete by the text column / value pair.
     */
    @WorkerThread
    protected final void deleteByTextColumn(@NonNull SQLiteDatabase db, @NonNull String textColumn, @NonNull String value) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(textColumn);
        requireNonNull(value);

        try {
            final int affectedRows = deleteByTextColumn(db, this.tableName, textColumn, value);
            Log.d(this.logTag, "[deleteByTextColumn]" + " column=" + textColumn + ", value=" + value + ", count=" + affectedRows);
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[deleteByTextColumn] failed", throwable);
            throw Unchecked.of(throwable);
        }
    }

    /**
     * Get all rows.
     */
    @NonNull
    @WorkerThread
    public final List<T> getAll(@NonNull SQLiteDatabase db) {
        assertWorkerThread();
        requireNonNull(db);

        // Declared outside the try so the finally block can close it after a normal return and
        // after an exception.
        Cursor c = null;
        try {
            c = query(db, this.allColumns, null, null);
            // The whole list is built from the cursor before finally closes it.
            return makeItems(c);
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[getAll] failed", throwable);
            throw Unchecked.of(throwable);
        } finally {
            closeNoThrow(c);
        }
    }

    /**
     * Get a list of item by a text column / value pair.
     */
    @NonNull
    @WorkerThread
    protected final List<T> getByTextColumn(@NonNull SQLiteDatabase db, @NonNull String textColumn, @NonNull String value) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(textColumn);
        requireNonNull(value);

        Cursor c = null;
        try {
            c = query(db, this.allColumns, textColumn, value);
            return makeItems(c);
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[getByTextColumn] failed", throwable);
            throw Unchecked.of(throwable);
        } finally {
            closeNoThrow(c);
        }
    }

    /**
     * Get a list of long column by a text column
     */
    @NonNull
    @WorkerThread
    protected final List<Long> getLongColumnByTextColumn(@NonNull SQLiteDatabase db, @NonNull String columnName, @Nullable String textColumn, @Nullable String value) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(columnName);

        Cursor c = null;
        try {
            // Selects only columnName with DISTINCT, so duplicates come back once: rows holding 3,
            // 3 and 8 return [3, 8]. Both textColumn and value may be null to read the column
            // across the whole table.
            c = query(db, new String[]{columnName}, textColumn, value);
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }

            final List<Long> data = new ArrayList<>();
            // The do/while reads the current row before the first moveToNext, so the first value
            // comes from wherever the cursor sits once isValid has passed.
            do {
                data.add(c.getLong(c.getColumnIndex(columnName)));
            } while (c.moveToNext());

            return data;
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[getTextColumnByTextColumn] failed", throwable);
            throw Unchecked.of(throwable);
        } finally {
            closeNoThrow(c);
        }
    }

    /**
     * Query the cursor of the content by a condition.
     */
    @Nullable
    @WorkerThread
    protected Cursor getQueryCursor(@NonNull SQLiteDatabase db, @NonNull String[] columns, @Nullable String[] textColumn, @Nullable String[] values) {
        requireNonNull(db);
        requireNonNull(columns);
        // The caller owns the returned cursor and must close it.
        return getQueryCursor(db, this.tableName, columns, textColumn, values);
    }

    /**
     * Get a list of text column by a text column
     */
    @NonNull
    @WorkerThread
    protected final List<String> getTextColumnByTextColumn(@NonNull SQLiteDatabase db, @NonNull String columnName, @Nullable String textColumn, @Nullable String value) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(columnName);

        Cursor c = null;
        try {
            // Same DISTINCT single-column read as getLongColumnByTextColumn, returning a mutable
            // ArrayList rather than the immutable list makeItems builds.
            c = query(db, new String[]{columnName}, textColumn, value);
            if (!DBUtility.isValid(c)) {
                return Collections.emptyList();
            }

            final List<String> data = new ArrayList<>();
            do {
                data.add(c.getString(c.getColumnIndex(columnName)));
            } while (c.moveToNext());

            return data;
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[getTextColumnByTextColumn] failed", throwable);
            throw Unchecked.of(throwable);
        } finally {
            closeNoThrow(c);
        }
    }

    /**
     * Insert a new content to the database or replace the existing content.
     */
    @WorkerThread
    public final void insertOrReplace(@NonNull SQLiteDatabase db, @NonNull T item) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(item);

        try {
            // toContentValues runs inside the try, so a mapping failure is logged and rethrown
            // like a write failure.
            insertOrReplace(db, this.tableName, toContentValues(item));
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[insertOrReplace] failed", throwable);
            throw Unchecked.of(throwable);
        }
    }

    /**
     * Insert the content to the database or replace the content.
     */
    @WorkerThread
    public final void insertOrReplace(@NonNull SQLiteDatabase db, @NonNull List<T> items) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(items);

        // All items are written in one transaction. Any exception skips setTransactionSuccessful,
        // so endTransaction discards every row already written in this batch, and the exception
        // still propagates. An empty list writes nothing.
        db.beginTransaction();
        try {
            for (final T item : items) {
                insertOrReplace(db, item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Map a row to an item.
     */
    @NonNull
    protected abstract T makeItem(@NonNull Cursor cursor);

    /**
     * Map rows to a list of items.
     */
    @NonNull
    protected final List<T> makeItems(@Nullable Cursor c) {
        // A null or invalid cursor gives an empty list; otherwise makeItem maps each row in cursor
        // order. makeItem must not return null, because ImmutableList.Builder rejects null
        // elements.
        if (!DBUtility.isValid(c)) {
            return Collections.emptyList();
        }

        final ImmutableList.Builder<T> items = ImmutableList.builder();
        do {
            items.add(makeItem(c));
        } while (c.moveToNext());

        return items.build();
    }

    /**
     * Map an item to the content values of the row.
     */
    @NonNull
    protected abstract ContentValues toContentValues(@NonNull T item);

    /**
     * Update the row by the text column / value
     */
    @WorkerThread
    protected void updateByTextColumn(@NonNull SQLiteDatabase db, @NonNull ContentValues values, @NonNull String textColumn, @NonNull String value) {
        assertWorkerThread();
        requireNonNull(db);
        requireNonNull(textColumn);
        requireNonNull(value);
        try {
            // Only the columns present in values are changed, in every row whose textColumn equals
            // value; the returned count, possibly 0, is only logged.
            final int affectedRows = db.update(
                    getMutableTableName(db, this.tableName),
                    values,
                    textColumn + "=?",
                    new String[]{value});

            Log.d(this.logTag, "[updateByTextColumn]" + " column=" + textColumn + ", value=" + value + ", count=" + affectedRows);
        } catch (Throwable throwable) {
            Log.e(this.logTag, "[updateByTextColumn] failed", throwable);
            throw Unchecked.of(throwable);
        }
    }
}
