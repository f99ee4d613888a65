package com.renvivel.perfectlib.ph.database.ymk.look;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType.LookCategory;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Look table: the metadata of looks. A downloaded look has its category; metadata that is only
 * cached (updateMetadata) has none. The template content and its version are kept apart from the
 * metadata and put back into it when it is read.
 */
public final class LookDao {

    private static final String TAG = "LookDao";

    private LookDao() {
    }

    /**
     * Stores a downloaded look over any row of its guid.
     */
    public static void insert(SQLiteDatabase db, LookCategory category, LookMetadata metadata) {
        final ContentValues values = new ContentValues();
        values.put("GUID", metadata.getGuid());
        values.put("Category", category.value);
        values.put("FunStickerGuid", metadata.getFunStickerGuid());
        values.put("Metadata", metadata.toJsonObject().toString());
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "Look"), null, values);
    }

    /**
     * Replaces the metadata of the look's row, found by row id or by guid.
     */
    public static void update(SQLiteDatabase db, long rowId, LookMetadata metadata) {
        final ContentValues values = new ContentValues();
        values.put("FunStickerGuid", metadata.getFunStickerGuid());
        values.put("Metadata", metadata.toJsonObject().toString());
        db.update(YMKDatabase.getMutableTableName(db, "Look"), values, "_id=? OR GUID=?", new String[]{String.valueOf(rowId), metadata.getGuid()});
    }

    /**
     * Caches the metadata of a look, downloaded or not.
     */
    public static void updateMetadata(SQLiteDatabase db, String guid, String metadataJson) {
        final ContentValues values = new ContentValues();
        values.put("Metadata", metadataJson);
        if (db.update(YMKDatabase.getMutableTableName(db, "Look"), values, "GUID=?", new String[]{guid}) == 0) {
            values.put("GUID", guid);
            db.insertOrThrow(YMKDatabase.getMutableTableName(db, "Look"), null, values);
        }
    }

    /**
     * Marks the look's row as downloaded: its category and fun sticker, from the look type of its
     * template. A look with no row is left alone.
     */
    public static void updateLookType(SQLiteDatabase db, LookType lookType) {
        final ContentValues values = new ContentValues();
        values.put("Category", lookType.getCategory());
        values.put("FunStickerGuid", lookType.getFunStickerGuid() == null ? "" : lookType.getFunStickerGuid());
        db.update(YMKDatabase.getMutableTableName(db, "Look"), values, "GUID=?", new String[]{lookType.getGuid()});
    }

    public static void updateContent(SQLiteDatabase db, String guid, String content) {
        update(db, guid, "Content", content);
    }

    public static void updateContentVersion(SQLiteDatabase db, String guid, String contentVersion) {
        update(db, guid, "ContentVersion", contentVersion);
    }

    private static void update(SQLiteDatabase db, String guid, String column, String value) {
        final ContentValues values = new ContentValues();
        values.put(column, value);
        db.update(YMKDatabase.getMutableTableName(db, "Look"), values, "GUID=?", new String[]{guid});
    }

    /**
     * The metadata of the look, or null.
     */
    public static LookMetadata query(SQLiteDatabase db, String guid) {
        Cursor c = null;
        try {
            c = db.query("Look", null, "GUID=?", new String[]{guid}, null, null, null);
            if (!DBUtility.isValid(c) || c.isNull(c.getColumnIndex("Metadata"))) {
                return null;
            }
            final JSONObject json = new JSONObject(c.getString(c.getColumnIndex("Metadata")));
            if (!c.isNull(c.getColumnIndex("Content"))) {
                json.put("content", new JSONObject(c.getString(c.getColumnIndex("Content"))));
            }
            if (!c.isNull(c.getColumnIndex("ContentVersion"))) {
                json.put("contentVer", c.getString(c.getColumnIndex("ContentVersion")));
            }
            return new LookMetadata(json, c.getLong(c.getColumnIndex("_id")));
        } catch (Throwable t) {
            Log.e(TAG, "[query] failed, guid=" + guid, t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }

    public static LookMetadata queryMetadata(SQLiteDatabase db, String guid) {
        return query(db, guid);
    }

    /**
     * The guids of the downloaded looks of the categories (LookCategory values).
     */
    public static List<String> queryGuidsByType(SQLiteDatabase db, String category, String[] moreCategories) {
        final List<String> categories = new ArrayList<>(Arrays.asList(moreCategories));
        categories.add(category);
        final List<String> guids = new ArrayList<>();
        Cursor c = null;
        try {
            final String[] args = DBUtility.toArgs(categories);
            c = db.query("Look", new String[]{"GUID"}, "Category" + DBUtility.getInPlaceholders(args), args, null, null, "_id ASC");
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

    public static void delete(SQLiteDatabase db, String guid) {
        db.delete(YMKDatabase.getMutableTableName(db, "Look"), "GUID=?", new String[]{guid});
    }

    public static void deleteById(SQLiteDatabase db, String guid) {
        delete(db, guid);
    }
}
