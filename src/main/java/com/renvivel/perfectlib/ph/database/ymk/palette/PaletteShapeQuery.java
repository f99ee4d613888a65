/*
 * Reads the shape ids of one palette from its PaletteShape rows, ordered by _id, and list wraps
 * each id with the requested palette guid into a ShapeInfo.
 */
package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.database.DBUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the shapes of a palette from the PaletteShape table (PaletteDao.insert writes them).
 */
public final class PaletteShapeQuery {

    private PaletteShapeQuery() {
    }

    public static List<ShapeInfo> list(SQLiteDatabase db, String paletteGuid) {
        final List<ShapeInfo> shapes = new ArrayList<>();
        // Each ShapeInfo gets the paletteGuid argument, not a value read from the row; these match
        // because the query filters on that guid.
        for (final String shapeId : getShapeIds(db, paletteGuid)) {
            shapes.add(new ShapeInfo(paletteGuid, shapeId));
        }
        return shapes;
    }

    public static List<String> getShapeIds(SQLiteDatabase db, String paletteGuid) {
        final List<String> shapeIds = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("PaletteShape", new String[]{"ShapeID"}, "PaletteGUID=?", new String[]{paletteGuid}, null, null, "_id ASC");
            if (DBUtility.isValid(c)) {
                do {
                    // Only ShapeID is projected, so column 0 is the shape id.
                    shapeIds.add(c.getString(0));
                } while (c.moveToNext());
            }
            return shapeIds;
        } finally {
            IO.closeNoThrow(c);
        }
    }
}
