package com.renvivel.perfectlib.hc.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.utility.Unchecked;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Helpers shared by the DAOs of the YMK database.
 */
public final class DBUtility {

    private DBUtility() {
    }

    /**
     * True when the cursor has a row; the cursor then stands on its first row.
     */
    public static boolean isValid(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * The ids as quoted SQL literals joined by commas, e.g. {a, b} gives 'a','b'.
     */
    public static String joinIdsWithQuote(Iterable<String> ids) {
        return FluentIterable.from(ids).transform(DatabaseUtils::sqlEscapeString).join(Joiner.on(','));
    }

    /**
     * " IN ('a','b') ", to follow a column name.
     */
    public static String getInClause(Iterable<String> ids) {
        return " IN (" + joinIdsWithQuote(ids) + ") ";
    }

    public static String getInClause(String[] ids) {
        return getInClause(Arrays.asList(ids));
    }

    /**
     * " IN (?,?) " with one placeholder per argument, to follow a column name; the values go in
     * as the statement's arguments (see {@link #toArgs}).
     */
    public static String getInPlaceholders(String[] args) {
        return " IN (" + Joiner.on(',').join(Collections.nCopies(args.length, "?")) + ") ";
    }

    public static String[] toArgs(Iterable<String> ids) {
        return Iterables.toArray(ids, String.class);
    }

    public static String getSqlCommand(String sql) {
        return sql;
    }

    public static boolean hasRecord(SQLiteDatabase db, String table, String column, String value) {
        return DatabaseUtils.queryNumEntries(db, table, column + "=?", new String[]{value}) > 0;
    }

    /**
     * Runs the task in a transaction that is committed only when the task returns normally.
     */
    public static void runInTransaction(SQLiteDatabase db, Runnable task) {
        runInTransaction(db, () -> {
            task.run();
            return null;
        });
    }

    public static <T> T runInTransaction(SQLiteDatabase db, Callable<T> task) {
        db.beginTransaction();
        try {
            final T result = task.call();
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            throw Unchecked.of(e);
        } finally {
            db.endTransaction();
        }
    }
}
