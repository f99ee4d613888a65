/*
 * Stores and reads tattoo mask rows in the TattooMask table, keyed by pattern guid and mask guid.
 * insert writes one TattooMaskInfo with replace semantics, so a row that clashes on a unique key
 * is replaced rather than duplicated. getByPatternId reads every row of one pattern back into
 * TattooMaskInfo objects, in _id order. delete and deleteByPatternIds remove all rows of a list of
 * patterns. The thumbnail list is kept as one JSON text, written with TemplatePaths.toJsonString
 * and read with jsonStringToStringList, so these two must stay paired.
 */
package com.renvivel.perfectlib.ph.database.ymk.tattooMask;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * The TattooMask table: the tattoo masks of each pattern, one row per pattern and mask guid.
 */
public final class TattooMaskDao {

    private TattooMaskDao() {
    }

    /**
     * Writes the mask over the stored one of its pattern and guid.
     */
    public static void insert(SQLiteDatabase db, TattooMaskInfo mask) {
        // Column names here must match the ones getByPatternId reads back; the thumbnail list is
        // flattened into a single JSON text column.
        final ContentValues values = new ContentValues();
        values.put("PatternGUID", mask.patternGuid);
        values.put("GUID", mask.guid);
        values.put("Thumbnails", TemplatePaths.toJsonString(mask.thumbnails));
        values.put("Extra", mask.extra);
        values.put("ExtStr1", mask.extStr1);
        values.put("ExtStr2", mask.extStr2);
        // replaceOrThrow raises an SQLException on failure instead of returning -1, so a failed
        // write reaches the caller.
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "TattooMask"), null, values);
    }

    /**
     * Returns the pattern's masks, oldest row first (_id ascending), and an empty list rather than
     * null when no row matches.
     */
    public static List<TattooMaskInfo> getByPatternId(SQLiteDatabase db, String patternGuid) {
        final List<TattooMaskInfo> masks = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("TattooMask", null, "PatternGUID=?", new String[]{patternGuid}, null, null, "_id ASC");
            // The do-while reads the current row before it first calls moveToNext, so it needs the
            // cursor to be on a row once isValid passes.
            if (DBUtility.isValid(c)) {
                do {
                    masks.add(new TattooMaskInfo(
                            c.getString(c.getColumnIndex("PatternGUID")),
                            c.getString(c.getColumnIndex("GUID")),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("Thumbnails"))),
                            c.getString(c.getColumnIndex("Extra")),
                            c.getString(c.getColumnIndex("ExtStr1")),
                            c.getString(c.getColumnIndex("ExtStr2"))));
                } while (c.moveToNext());
            }
            return masks;
        } finally {
            // Runs on both the return path and the exception path, so a column read that throws
            // still releases the cursor.
            IO.closeNoThrow(c);
        }
    }

    /**
     * Deletes the tattoo masks of the patterns.
     */
    public static void delete(SQLiteDatabase db, List<String> patternGuids) {
        deleteByPatternIds(db, patternGuids);
    }

    /**
     * The argument array and its IN placeholders are built from the same list, which keeps the
     * count of ? equal to the count of guids; with three guids, rows matching any of the three are
     * deleted.
     */
    public static void deleteByPatternIds(SQLiteDatabase db, List<String> patternGuids) {
        final String[] args = DBUtility.toArgs(patternGuids);
        db.delete(YMKDatabase.getMutableTableName(db, "TattooMask"), "PatternGUID" + DBUtility.getInPlaceholders(args), args);
    }
}
