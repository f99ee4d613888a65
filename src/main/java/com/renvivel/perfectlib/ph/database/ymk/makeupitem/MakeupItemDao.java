/*
 * Stores makeup items with the look guids that refer to each, and caches look metadata per item in
 * a second table. Items travel as ReferenceElementInfo, whose referenced ids are kept as one JSON
 * string column and parsed back by TemplatePaths. prepare reads the stored row and merges its ids
 * into the new ones, and save or insertOrUpdate then writes the result with a replace. Metadata is
 * written and read by guid through insertOrReplace and the two-argument query, and deleteAll
 * empties only the metadata table. Metadata read failures are logged and rethrown unchecked.
 */
package com.renvivel.perfectlib.ph.database.ymk.makeupitem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.template.ReferenceElementInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The makeup items that looks refer to: the MakeupItem table holds each item with the guids of
 * the looks using it, the MakeupItemMetadata table caches the metadata of items.
 */
public final class MakeupItemDao {

    private static final String TAG = "MakeupItemDao";

    private MakeupItemDao() {
    }

    /**
     * The item with the looks of its stored row added to its own.
     */
    public static ReferenceElementInfo prepare(ReferenceElementInfo info) {
        // Looks up the stored row with the readable database from YMKDatabase rather than with a
        // handle passed in by the caller.
        final ReferenceElementInfo stored = getById(YMKDatabase.getReadableDatabase(), info.getId());
        if (stored == null) {
            return info;
        }
        // The LinkedHashSet keeps the stored ids first and drops duplicates: stored [A, B] merged
        // with new [B, C] gives [A, B, C]. Saving this result instead of info keeps the stored
        // looks when save replaces the row.
        final Set<String> referencedIds = new LinkedHashSet<>(stored.getReferencedIds());
        referencedIds.addAll(info.getReferencedIds());
        return new ReferenceElementInfo(info.getId(), new ArrayList<>(referencedIds));
    }

    public static void insertOrUpdate(SQLiteDatabase db, ReferenceElementInfo info) {
        save(db, info);
    }

    public static void save(SQLiteDatabase db, ReferenceElementInfo info) {
        // replaceOrThrow replaces a conflicting row and throws on a failed write instead of
        // returning -1.
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "MakeupItem"), null, info.toContentValues());
    }

    public static ReferenceElementInfo getById(SQLiteDatabase db, String id) {
        // Takes the first matching row; an id with no row gives an empty list and so null.
        final List<ReferenceElementInfo> infos = query(db, "GUID=?", new String[]{id});
        return infos.isEmpty() ? null : infos.get(0);
    }

    /**
     * The items that the look of the guid uses.
     */
    public static List<ReferenceElementInfo> getByReferencedId(SQLiteDatabase db, String referencedId) {
        final List<ReferenceElementInfo> infos = new ArrayList<>();
        // Every row is read and matched in memory on the parsed list, so an id only matches a
        // whole entry, never part of one.
        for (final ReferenceElementInfo info : query(db, null, null)) {
            if (info.getReferencedIds().contains(referencedId)) {
                infos.add(info);
            }
        }
        return infos;
    }

    private static List<ReferenceElementInfo> query(SQLiteDatabase db, String selection, String[] selectionArgs) {
        final List<ReferenceElementInfo> infos = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("MakeupItem", null, selection, selectionArgs, null, null, null);
            if (DBUtility.isValid(c)) {
                // Reads the row the cursor is on before each moveToNext, so the first row is read
                // without a move.
                do {
                    infos.add(new ReferenceElementInfo(c.getString(c.getColumnIndex("GUID")),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("ReferencedIds")))));
                } while (c.moveToNext());
            }
            return infos;
        } finally {
            IO.closeNoThrow(c);
        }
    }

    public static void insertOrReplace(SQLiteDatabase db, String key, LookMetadata metadata) {
        final ContentValues values = new ContentValues();
        values.put("GUID", key);
        values.put("Metadata", metadata.getRawData().toString());
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "MakeupItemMetadata"), null, values);
    }

    /**
     * The cached metadata of the item, or null.
     */
    public static LookMetadata query(SQLiteDatabase db, String key) {
        Cursor c = null;
        try {
            c = db.query("MakeupItemMetadata", new String[]{"Metadata"}, "GUID=?", new String[]{key}, null, null, null);
            // Only the Metadata column is projected, so index 0 is that column. Only the first
            // matching row is read, and a JSON parse error lands in the catch below like any
            // database error.
            return DBUtility.isValid(c) ? new LookMetadata(new JSONObject(c.getString(0))) : null;
        } catch (Throwable t) {
            Log.e(TAG, "[query] failed, key=" + key, t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }

    /**
     * Forgets the cached metadata of all items.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete(YMKDatabase.getMutableTableName(db, "MakeupItemMetadata"), null, null);
    }
}
