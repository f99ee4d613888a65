/*
 * Stores palettes (color sets) and the shapes each palette offers. insert writes a ColorSetRecord
 * into the Palette table and replaces its PaletteShape rows. find, get and getSourceType read a
 * record back by guid, while exists and hasPalette only test whether a row is there. getAllIds and
 * getIdsBySkuIds list palette guids through one shared query helper, and read failures in find are
 * logged and rethrown unchecked.
 */
package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.template.ColorSetRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The Palette table: the palettes (color sets) of templates and SKUs, with their shapes in the
 * PaletteShape table.
 */
public final class PaletteDao {

    private static final String TAG = "PaletteDao";

    private PaletteDao() {
    }

    /**
     * Writes the palette over any row of its guid, and replaces its shapes with the given ones.
     */
    public static void insert(SQLiteDatabase db, ColorSetRecord record, List<ShapeInfo> shapes) {
        final ContentValues values = new ContentValues();
        values.put("GUID", record.getId());
        values.put("SetGUID", record.getSetGuid());
        values.put("ColorCount", record.getColorCount());
        values.put("Name", record.getName());
        values.put("Thumbnail", record.getThumbnail());
        values.put("Source", record.getSource());
        values.put("Version", record.getVersion());
        // Stored as 1 or 0; find reads any non-zero value back as true.
        values.put("IsDownloaded", record.isDownloaded() ? 1 : 0);
        values.put("SkuGUID", record.getSkuGuid());
        values.put("Category", record.getCategory());
        values.put("ColorNumber", record.getColorNumber());
        values.put("Subtype", record.getSubtype());
        values.put("Finish", record.getFinish());
        // The Palette row is written first. Then every stored shape row of this guid is deleted
        // before the given shapes are inserted, so shapes are replaced rather than appended, and
        // an empty list leaves the palette with none.
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "Palette"), null, values);
        db.delete(YMKDatabase.getMutableTableName(db, "PaletteShape"), "PaletteGUID=?", new String[]{record.getId()});
        for (final ShapeInfo shape : shapes) {
            // insertOrThrow throws on the first failed row, leaving the shapes before it written
            // unless the caller rolls back a transaction.
            db.insertOrThrow(YMKDatabase.getMutableTableName(db, "PaletteShape"), null, shape.toContentValues());
        }
    }

    public static ColorSetRecord find(SQLiteDatabase db, String guid) {
        Cursor c = null;
        try {
            // Only the first row of the cursor is read; with no row, the method returns null
            // before touching any column.
            c = db.query("Palette", null, "GUID=?", new String[]{guid}, null, null, null);
            if (!DBUtility.isValid(c)) {
                return null;
            }
            // The arguments follow the ColorSetRecord constructor's order and mirror the columns
            // written by insert; Version is read as a float.
            return new ColorSetRecord(
                    c.getString(c.getColumnIndex("GUID")),
                    c.getString(c.getColumnIndex("SetGUID")),
                    c.getInt(c.getColumnIndex("ColorCount")),
                    c.getString(c.getColumnIndex("Name")),
                    c.getString(c.getColumnIndex("Thumbnail")),
                    c.getString(c.getColumnIndex("Source")),
                    c.getFloat(c.getColumnIndex("Version")),
                    c.getInt(c.getColumnIndex("IsDownloaded")) != 0,
                    c.getString(c.getColumnIndex("SkuGUID")),
                    c.getString(c.getColumnIndex("Category")),
                    c.getString(c.getColumnIndex("ColorNumber")),
                    c.getString(c.getColumnIndex("Subtype")),
                    c.getString(c.getColumnIndex("Finish")));
        } catch (Throwable t) {
            Log.e(TAG, "[find] failed, guid=" + guid, t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }

    public static ColorSetRecord get(SQLiteDatabase db, String guid) {
        return find(db, guid);
    }

    public static boolean exists(SQLiteDatabase db, String guid) {
        return DBUtility.hasRecord(db, "Palette", "GUID", guid);
    }

    public static boolean hasPalette(SQLiteDatabase db, String guid) {
        return exists(db, guid);
    }

    /**
     * The source type name of the palette, or null when it isn't stored. Palettes are never marked
     * deleted, so includeDeleted changes nothing.
     */
    public static String getSourceType(SQLiteDatabase db, String guid, boolean includeDeleted) {
        // Reads the whole record and returns only its Source field.
        final ColorSetRecord record = find(db, guid);
        return record == null ? null : record.getSource();
    }

    public static List<String> getAllIds(SQLiteDatabase db) {
        return getIds(db, null, null);
    }

    /**
     * The guids of the palettes of the SKUs.
     */
    public static List<String> getIdsBySkuIds(SQLiteDatabase db, List<String> skuIds) {
        final String[] args = DBUtility.toArgs(skuIds);
        // The placeholders and the bound values both come from args, so their counts match.
        return getIds(db, "SkuGUID" + DBUtility.getInPlaceholders(args), args);
    }

    private static List<String> getIds(SQLiteDatabase db, String selection, String[] selectionArgs) {
        final List<String> ids = new ArrayList<>();
        Cursor c = null;
        try {
            // Projects only GUID, so column 0 is the guid. A null selection, as in getAllIds,
            // returns every palette.
            c = db.query("Palette", new String[]{"GUID"}, selection, selectionArgs, null, null, null);
            if (DBUtility.isValid(c)) {
                do {
                    ids.add(c.getString(0));
                } while (c.moveToNext());
            }
            return ids;
        } finally {
            IO.closeNoThrow(c);
        }
    }
}
