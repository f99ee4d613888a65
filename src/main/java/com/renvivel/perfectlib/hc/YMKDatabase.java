package com.renvivel.perfectlib.hc;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper;

import java.util.Objects;

/**
 * The SDK's content database (see DatabaseOpenHelper for its tables).
 */
public final class YMKDatabase {

    private YMKDatabase() {
    }

    public static SQLiteDatabase getReadableDatabase() {
        return DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDatabase() {
        return DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();
    }

    /**
     * The table that writes go to: the one that reads use.
     */
    public static String getMutableTableName(SQLiteDatabase db, String tableName) {
        Objects.requireNonNull(db);
        return Objects.requireNonNull(tableName);
    }
}
