/*
 * Keeps an SQLite table of ID usage records and reads them back filtered by type. Each record
 * holds a key ID, a timestamp, a type, a folder path and that folder's size in bytes. One helper
 * instance is shared through a lazily initialised holder class, and onCreate builds the table and
 * its index on first open. getUsages must run on a worker thread and maps every matching row to an
 * immutable IdUsage value; read failures are logged and turn into an empty list rather than an
 * exception.
 */
package com.renvivel.perfectlib.hc.database.mcsdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The database of ID usage.
 */
@Deprecated
public final class IdUsageDatabase extends SQLiteOpenHelper {

    private IdUsageDatabase() {
        // Database version 1 with no cursor factory; the context comes from PfCommons, so callers
        // never pass one in.
        super(PfCommons.getApplicationContext(), "MCSDK_ID_USAGE_DATABASE", null, 1);
    }

    public static IdUsageDatabase getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Text columns default to the empty string and the numeric ones to 0; getUsages compares
        // ValueType against an enum's value string such as "sku".
        db.execSQL("CREATE TABLE IdUsage(" +
                "KeyId TEXT PRIMARY KEY NOT NULL DEFAULT ''," +
                "ValueTimestamp INTEGER DEFAULT 0," +
                "ValueType TEXT NOT NULL DEFAULT ''," +
                "ValueFolderPath TEXT NOT NULL DEFAULT ''," +
                "ValueFolderSizeInByte INTEGER DEFAULT 0" +
                ");"
        );
        db.execSQL("CREATE INDEX KeyIdIndex ON IdUsage(KeyId)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @WorkerThread
    public final List<IdUsage> getUsages(ValueType valueType) {
        Threads.assertWorkerThread();
        Objects.requireNonNull(valueType, "type can't be null");

        final SQLiteDatabase db = getReadableDatabase();
        // SQLite's = on text is case-sensitive by default, so only rows whose ValueType equals the
        // enum's value exactly, e.g. "look" for LOOK, come back; try-with-resources closes the
        // cursor on every path, including the early empty return.
        try (final Cursor cursor = db.query(
                "IdUsage",
                null,
                "ValueType=?",
                new String[]{valueType.value},
                null,
                null,
                null,
                null)
        ) {

            if (!cursor.moveToFirst()) {
                return Collections.emptyList();
            }

            final ImmutableList.Builder<IdUsage> builder = ImmutableList.builder();
            do {
                final String keyId = cursor.getString(cursor.getColumnIndexOrThrow("KeyId"));
                final long valueTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("ValueTimestamp"));
                final String typeValue = cursor.getString(cursor.getColumnIndexOrThrow("ValueType"));
                final String valueFolderPath = cursor.getString(cursor.getColumnIndexOrThrow("ValueFolderPath"));
                final long valueFolderSizeInByte = cursor.getLong(cursor.getColumnIndexOrThrow("ValueFolderSizeInByte"));

                // A NULL KeyId or ValueFolderPath makes the constructor throw, and an unrecognised
                // type makes fromValue throw; either goes to the catch below and discards every
                // row already read.
                builder.add(new IdUsage(
                        keyId,
                        valueTimestamp,
                        ValueType.fromValue(typeValue),
                        valueFolderPath,
                        valueFolderSizeInByte
                ));
            } while (cursor.moveToNext());

            return builder.build();
        } catch (Throwable e) {
            Log.e("IdUsageDatabase", "get type=" + valueType.name(), e);
            return Collections.emptyList();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static final class IdUsage {
        private String id;
        private long timestamp;
        private ValueType type;

        private String folderPath;
        private long folderSizeInByte;

        IdUsage(String id, long timestamp, ValueType type, String folderPath, long folderSizeInByte) {
            this.id = Objects.requireNonNull(id, "id can't be null");
            this.timestamp = timestamp;
            this.type = Objects.requireNonNull(type, "type can't be null");

            this.folderPath = Objects.requireNonNull(folderPath, "folderPath can't be null");
            this.folderSizeInByte = folderSizeInByte;
        }

        @NonNull
        public final String getId() {
            return this.id;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        @NonNull
        public final String getFolderPath() {
            return this.folderPath;
        }

        public final long getFolderSizeInByte() {
            return this.folderSizeInByte;
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(IdUsage.class)
                    .add("id", this.id)
                    .add("timestamp", this.timestamp)
                    .add("type", this.type.value)
                    .add("folderPath", this.folderPath)
                    .add("folderSizeInByte", this.folderSizeInByte)
                    .toString();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public enum ValueType {
        SKU("sku"),
        LOOK("look");

        final String value;

        ValueType(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case, so "SKU" and "sku" both give SKU; null or any other string, e.g.
         * "foo", throws AssertionError.
         */
        static ValueType fromValue(String value) {
            for (final ValueType type : ValueType.values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new AssertionError("Unknown type=" + value);
        }
    }

    /**
     * A singleton instance holder.
     */
    static final class SingletonHolder {
        /**
         * Created when SingletonHolder is first initialised, which happens in getInstance; JVM
         * class initialisation runs this once.
         */
        static final IdUsageDatabase INSTANCE = new IdUsageDatabase();
    }
}
