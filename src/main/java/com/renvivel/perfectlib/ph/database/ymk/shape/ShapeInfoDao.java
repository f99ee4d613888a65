/*
 * Stores and reads looks in the ShapeInfo table, keyed by GUID. insertShapeInfo first calls
 * loadPage, so an existing row wins and is returned instead of a second copy being inserted. Only
 * when no row is found does it write the record's content values. loadPage reads at most one row
 * and rebuilds a LookRecord from its ExtraData and Thumbnail columns, while deleteByGuids removes
 * many rows in one statement.
 */
package com.renvivel.perfectlib.ph.database.ymk.shape;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.template.LookRecord;

import java.util.List;

public final class ShapeInfoDao {
    public static LookRecord insertShapeInfo(SQLiteDatabase db, LookRecord shape) {
        // record existed
        LookRecord page = loadPage(db, shape.getGuid());
        // The caller gets the record already in the table, not the argument, when the GUID exists.
        if (page != null) return page;

        ContentValues cv = shape.toContentValues();
        long id;
        try {
            Log.v("ShapeInfoDao", "db.insert to ShapeInfo: " + cv);
            id = db.insert(YMKDatabase.getMutableTableName(db, "ShapeInfo"), null, cv);
        } catch (Throwable e) {
            Log.e("ShapeInfoDao", "db.insert exception: " + e.getMessage());
            // Insert exceptions are logged and rethrown unchecked, while a negative id from
            // insert, SQLite's failure result, returns null instead.
            throw Unchecked.of(e);
        }

        if (id < 0) {
            Log.e("ShapeInfoDao", "db.insert failed. id: " + id);
            return null;
        }

        return shape;
    }

    public static LookRecord loadPage(SQLiteDatabase db, String shapeGuid) {
        Cursor cursor = null;
        try {
            // The limit of "1" keeps only the first match when several rows share a GUID.
            cursor = db.query("ShapeInfo", Contract.ShapeInfo.getAllColumns(),
                    "GUID=?", new String[]{shapeGuid}, null, null, null, "1");

            if (DBUtility.isValid(cursor)) {
                int extraDataColumn = cursor.getColumnIndex("ExtraData");
                int thumbnailColumn = cursor.getColumnIndex("Thumbnail");

                final String extraData = cursor.getString(extraDataColumn);
                final String thumbnail = cursor.getString(thumbnailColumn);
                return new LookRecord(shapeGuid, thumbnail, extraData);
            }
        } catch (Throwable e) {
            // Query errors are logged and swallowed, so the caller sees null just as for a missing
            // GUID.
            Log.e("ShapeInfoDao", e.getMessage(), e);
        } finally {
            IO.closeNoThrow(cursor);
        }

        return null;
    }

    public static boolean deleteByGuids(SQLiteDatabase db, List<String> shapeGuids) {
        try {
            // The whole list goes into one IN clause, and a failure of any kind yields false
            // rather than an exception.
            final String sql = "DELETE FROM " + YMKDatabase.getMutableTableName(db, "ShapeInfo") + " WHERE GUID IN (" + DBUtility.joinIdsWithQuote(shapeGuids) + ")";
            db.execSQL(DBUtility.getSqlCommand(sql));
            return true;
        } catch (Throwable e) {
            Log.e("ShapeInfoDao", "delete by ids", e);
            return false;
        }
    }
}
