/*
 * Holds one pair of palette guid and shape id and turns it into the PaletteShape column values
 * that PaletteDao.insert writes.
 */
package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;

/**
 * A lip shape offered by a palette (a row of the PaletteShape table).
 */
public final class ShapeInfo {
    private final String paletteGuid;
    private final String shapeId;

    public ShapeInfo(String paletteGuid, String shapeId) {
        this.paletteGuid = paletteGuid;
        this.shapeId = shapeId;
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }

    public String getShapeId() {
        return shapeId;
    }

    /**
     * Package-private, so only code in this package, such as PaletteDao.insert, builds rows from
     * it.
     */
    ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("PaletteGUID", paletteGuid);
        values.put("ShapeID", shapeId);
        return values;
    }
}
