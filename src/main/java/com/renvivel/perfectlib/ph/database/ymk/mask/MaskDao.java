/*
 * Writes and reads the masks of patterns, one row per pattern guid and mask guid. The list fields
 * of MaskInfo (LUT paths, thumbnails, shade LUT paths, pattern thumbnails) are stored as JSON
 * strings with TemplatePaths.toJsonString and parsed back with jsonStringToStringList, while the
 * other fields are stored as they are. insert replaces a row, getByPatternId rebuilds MaskInfo
 * objects in _id order, and delete and deleteByPatternIds remove all masks of a list of patterns.
 */
package com.renvivel.perfectlib.ph.database.ymk.mask;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.template.MaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The MaskInfo table: the masks of each pattern, one row per pattern and mask guid.
 */
public final class MaskDao {

    private MaskDao() {
    }

    /**
     * Writes the mask over the stored one of its pattern and guid.
     */
    public static void insert(SQLiteDatabase db, MaskInfo mask) {
        final ContentValues values = new ContentValues();
        values.put("PatternGUID", mask.getPatternGuid());
        values.put("GUID", mask.getGuid());
        // Each list column written as JSON here must be parsed with jsonStringToStringList in
        // getByPatternId. A column written as JSON but read as a plain string, or the reverse,
        // would not round-trip.
        values.put("MaskLutPaths", TemplatePaths.toJsonString(mask.getMaskLutPaths()));
        values.put("Extra", mask.getExtra());
        values.put("Thumbnails", TemplatePaths.toJsonString(mask.getThumbnails()));
        values.put("ColorGUIDs", mask.getColorGuids());
        values.put("ShadeLutPaths", TemplatePaths.toJsonString(mask.getShadeLutPaths()));
        values.put("PatternThumbnails", TemplatePaths.toJsonString(mask.getPatternThumbnails()));
        values.put("HairWarpingStrength", mask.getHairWarpingStrength());
        // replaceOrThrow throws on a failed write rather than returning -1.
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "MaskInfo"), null, values);
    }

    public static List<MaskInfo> getByPatternId(SQLiteDatabase db, String patternGuid) {
        final List<MaskInfo> masks = new ArrayList<>();
        Cursor c = null;
        try {
            // Sorting by _id returns the masks of a pattern in row order, not in whatever order
            // the database finds them.
            c = db.query("MaskInfo", null, "PatternGUID=?", new String[]{patternGuid}, null, null, "_id ASC");
            if (DBUtility.isValid(c)) {
                do {
                    // The arguments follow the MaskInfo constructor's order; reordering them would
                    // silently swap same-typed fields such as the path lists.
                    masks.add(new MaskInfo(
                            c.getString(c.getColumnIndex("PatternGUID")),
                            c.getString(c.getColumnIndex("GUID")),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("MaskLutPaths"))),
                            c.getString(c.getColumnIndex("Extra")),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("Thumbnails"))),
                            c.getString(c.getColumnIndex("ColorGUIDs")),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("ShadeLutPaths"))),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("PatternThumbnails"))),
                            c.getInt(c.getColumnIndex("HairWarpingStrength"))));
                } while (c.moveToNext());
            }
            return masks;
        } finally {
            IO.closeNoThrow(c);
        }
    }

    /**
     * Deletes the masks of the patterns.
     */
    public static void delete(SQLiteDatabase db, List<String> patternGuids) {
        deleteByPatternIds(db, patternGuids);
    }

    public static void deleteByPatternIds(SQLiteDatabase db, List<String> patternGuids) {
        final String[] args = DBUtility.toArgs(patternGuids);
        // The placeholders and the bound values both come from the same args array, so their
        // counts match.
        db.delete(YMKDatabase.getMutableTableName(db, "MaskInfo"), "PatternGUID" + DBUtility.getInPlaceholders(args), args);
    }
}
