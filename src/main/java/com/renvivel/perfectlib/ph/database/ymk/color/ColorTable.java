/*
 * Stores, deletes and reads the colors of color sets. Each color is one row keyed by its set GUID.
 * insertColor and deleteColorSet write to the table name that YMKDatabase resolves for the
 * database. query reads the rows of one set back in _id order and rebuilds ColorInfo objects from
 * them.
 */
package com.renvivel.perfectlib.ph.database.ymk.color;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The ColorInfo table: the colors of each color set, in insertion order.
 */
public final class ColorTable {

    /**
     * Only static methods are used, so no instances are made.
     */
    private ColorTable() {
    }

    public static void insertColor(SQLiteDatabase db, ColorInfo color) {
        final ContentValues values = new ContentValues();
        values.put("SetGUID", color.getSetGUID());
        values.put("Category", color.getCategory());
        values.put("Color", color.getColor());
        values.put("Intensity", color.getIntensity());
        values.put("Source", color.getSource());
        values.put("ExtraData", color.getExtraData());
        values.put("SkuItemGUID", color.getSkuItemGUID());
        values.put("ExtraInfo", color.getExtraInfo());
        // insertOrThrow raises SQLException on failure instead of returning -1, so a failed insert
        // reaches the caller.
        db.insertOrThrow(YMKDatabase.getMutableTableName(db, "ColorInfo"), null, values);
    }

    public static void deleteColorSet(SQLiteDatabase db, String setGuid) {
        // Removes every color of the set; a set with no rows deletes nothing.
        db.delete(YMKDatabase.getMutableTableName(db, "ColorInfo"), "SetGUID=?", new String[]{setGuid});
    }

    public static List<ColorInfo> query(SQLiteDatabase db, String setGuid) {
        final List<ColorInfo> colors = new ArrayList<>();
        Cursor c = null;
        try {
            // Ordering by _id ascending returns the colors in the order their rows were added.
            c = db.query("ColorInfo", null, "SetGUID=?", new String[]{setGuid}, null, null, "_id ASC");
            // The do-while reads a row before it moves, so it relies on isValid leaving the cursor
            // on the first row. An empty result skips the loop.
            if (DBUtility.isValid(c)) {
                do {
                    colors.add(new ColorInfo(
                            c.getString(c.getColumnIndex("SetGUID")),
                            c.getString(c.getColumnIndex("Category")),
                            c.getString(c.getColumnIndex("Color")),
                            c.getString(c.getColumnIndex("Intensity")),
                            c.getString(c.getColumnIndex("Source")),
                            c.getString(c.getColumnIndex("ExtraData")),
                            c.getString(c.getColumnIndex("SkuItemGUID")),
                            c.getString(c.getColumnIndex("ExtraInfo"))));
                } while (c.moveToNext());
            }
            // No match yields an empty list, never null.
            return colors;
        } finally {
            // Runs even when reading throws; c is still null if the query itself failed.
            IO.closeNoThrow(c);
        }
    }
}
