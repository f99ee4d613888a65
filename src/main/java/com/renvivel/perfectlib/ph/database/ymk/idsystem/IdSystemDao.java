/*
 * Keeps one row per ID-system component GUID, holding the SKU and look ids that use it, its size
 * and extra data. insert merges a record into any stored row of the same GUID, and save writes a
 * row over it. The query methods all build TemplateRecords through the private query and filter
 * them in memory. getSizeSummation totals the sizes, and deleteByIds removes rows by GUID.
 */
package com.renvivel.perfectlib.ph.database.ymk.idsystem;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.template.TemplateRecord;
import com.renvivel.thirdparty.com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The IdSystem table: the downloaded ID-system components, with the SKUs and looks that use each.
 */
public final class IdSystemDao {

    /**
     * Log tag for query failures.
     */
    private static final String TAG = "IdSystemDao";

    private IdSystemDao() {
    }

    /**
     * Adds the record, or adds its referenced ids to the stored row of its id. The stored size is
     * kept when the record has none, and the stored extra data unless the record's version is
     * newer (a record of version 0 comes from a user that doesn't know the version).
     */
    public static void insert(SQLiteDatabase db, TemplateRecord record) {
        // The stored row decides whether the record is saved as is or merged.
        final Optional<TemplateRecord> stored = queryByGuid(db, record.getId());
        if (!stored.isPresent()) {
            // No stored row means nothing to merge, so the record is written unchanged.
            save(db, record);
            return;
        }
        // A LinkedHashSet keeps the stored ids first and drops duplicates; stored [A, B] plus
        // record [B, C] gives [A, B, C].
        final Set<String> referencedIds = new LinkedHashSet<>(stored.get().getReferencedIds());
        referencedIds.addAll(record.getReferencedIds());
        // A size of 0 or less keeps the stored size. The extra data changes only when the record's
        // version is strictly greater; equal versions, or a record of version 0, keep the stored
        // extra.
        save(db, new TemplateRecord(record.getId(), new ArrayList<>(referencedIds),
                record.getSize() > 0 ? record.getSize() : stored.get().getSize(),
                record.getVersion() > stored.get().getVersion() ? record.getExtra() : stored.get().getExtra()));
    }

    /**
     * Writes the record over the stored row of its id.
     */
    public static void save(SQLiteDatabase db, TemplateRecord record) {
        // replaceOrThrow inserts, or on a constraint conflict replaces the conflicting row; a
        // failure throws SQLException.
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "IdSystem"), null, record.toContentValues());
    }

    public static Optional<TemplateRecord> queryByGuid(SQLiteDatabase db, String id) {
        // If several rows match, the one with the lowest _id is returned.
        final List<TemplateRecord> records = query(db, "GUID=?", new String[]{id});
        return records.isEmpty() ? Optional.absent() : Optional.of(records.get(0));
    }

    public static Optional<TemplateRecord> find(SQLiteDatabase db, String id) {
        return queryByGuid(db, id);
    }

    public static boolean exists(SQLiteDatabase db, String id) {
        return DBUtility.hasRecord(db, "IdSystem", "GUID", id);
    }

    public static boolean isIdSystemItem(SQLiteDatabase db, String id) {
        return exists(db, id);
    }

    /**
     * Null selection and args return every row, in _id order.
     */
    public static List<TemplateRecord> getAll(SQLiteDatabase db) {
        return query(db, null, null);
    }

    /**
     * The records that the SKU or look of the id uses.
     */
    public static List<TemplateRecord> getByReferencedId(SQLiteDatabase db, String referencedId) {
        final List<TemplateRecord> records = new ArrayList<>();
        // Scans the whole table and keeps records whose referenced-id list contains the id
        // exactly.
        for (final TemplateRecord record : getAll(db)) {
            if (record.getReferencedIds().contains(referencedId)) {
                records.add(record);
            }
        }
        return records;
    }

    public static List<String> getIdsBySkuGuid(SQLiteDatabase db, String skuGuid) {
        final List<String> ids = new ArrayList<>();
        // Ids come out in the _id order of getAll.
        for (final TemplateRecord record : getByReferencedId(db, skuGuid)) {
            ids.add(record.getId());
        }
        return ids;
    }

    public static List<String> getBySkuGuid(SQLiteDatabase db, String skuGuid) {
        return getIdsBySkuGuid(db, skuGuid);
    }

    public static List<String> getItemIdsBySkuGuid(SQLiteDatabase db, String skuGuid) {
        return getIdsBySkuGuid(db, skuGuid);
    }

    public static long getSizeSummation(SQLiteDatabase db) {
        Cursor c = null;
        try {
            // The single result row holds the total of the Size column; when isValid fails the sum
            // is taken as 0.
            c = db.rawQuery("SELECT SUM(Size) FROM IdSystem", null);
            return DBUtility.isValid(c) ? c.getLong(0) : 0L;
        } finally {
            IO.closeNoThrow(c);
        }
    }

    public static void deleteByIds(SQLiteDatabase db, List<String> ids) {
        // Each id becomes a bound argument of an IN clause built from placeholders, so the ids are
        // never spliced into the SQL text.
        final String[] args = DBUtility.toArgs(ids);
        db.delete(YMKDatabase.getMutableTableName(db, "IdSystem"), "GUID" + DBUtility.getInPlaceholders(args), args);
    }

    private static List<TemplateRecord> query(SQLiteDatabase db, String selection, String[] selectionArgs) {
        final List<TemplateRecord> records = new ArrayList<>();
        Cursor c = null;
        try {
            // Callers pass a selection with ? placeholders and its args, or null for all rows.
            c = db.query("IdSystem", null, selection, selectionArgs, null, null, "_id ASC");
            if (DBUtility.isValid(c)) {
                do {
                    records.add(new TemplateRecord(
                            c.getString(c.getColumnIndex("GUID")),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("ReferencedIds"))),
                            c.getLong(c.getColumnIndex("Size")),
                            c.getString(c.getColumnIndex("ExtraData"))));
                } while (c.moveToNext());
            }
            return records;
        } catch (Throwable t) {
            // Any failure is logged and rethrown unchecked; the finally block still closes the
            // cursor.
            Log.e(TAG, "[query] failed", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }
}
