package com.renvivel.perfectlib.ph.database.ymk.look;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType.LookCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The guids of the downloaded looks (rows of the Look table with a category).
 */
public final class LookIdDao {

    private LookIdDao() {
    }

    /**
     * The looks of a look type ("Look", "NailLook", ...).
     */
    public static List<String> getGuids(SQLiteDatabase db, String typeName) {
        return LookDao.queryGuidsByType(db, LookCategory.fromType(typeName).value, new String[0]);
    }

    /**
     * The looks that use a fun sticker.
     */
    public static List<String> getFunStickerLookIds(SQLiteDatabase db) {
        final List<String> guids = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("Look", new String[]{"GUID"}, "Category IS NOT NULL AND FunStickerGuid != ''", null, null, null, "_id ASC");
            if (DBUtility.isValid(c)) {
                do {
                    guids.add(c.getString(0));
                } while (c.moveToNext());
            }
            return guids;
        } finally {
            IO.closeNoThrow(c);
        }
    }
}
