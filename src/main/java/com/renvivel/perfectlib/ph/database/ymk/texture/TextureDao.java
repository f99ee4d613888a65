/*
 * Saves and looks up textures in the TextureInfo table as TemplateEntry objects. save writes the
 * entry's own content values plus its extra data, with replace semantics. getById and
 * getByFolderPath both go through the private query method, which turns each row's GUID, JSON
 * thumbnail list and ExtraData back into an entry.
 */
package com.renvivel.perfectlib.ph.database.ymk.texture;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.template.TemplateEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The TextureInfo table: the downloaded textures (ID-system components) with their image files.
 */
public final class TextureDao {

    private TextureDao() {
    }

    /**
     * Writes the texture over the stored one of its guid.
     */
    public static void save(SQLiteDatabase db, TemplateEntry texture) {
        // ExtraData is put after toContentValues, so it overrides any value that method set for
        // the same key.
        final ContentValues values = texture.toContentValues();
        values.put("ExtraData", texture.getExtraData());
        db.replaceOrThrow(YMKDatabase.getMutableTableName(db, "TextureInfo"), null, values);
    }

    public static TemplateEntry getById(SQLiteDatabase db, String guid) {
        final List<TemplateEntry> textures = query(db, "GUID=?", new String[]{guid});
        // Returns the first match if several rows share the guid, and null rather than an
        // exception when there is none.
        return textures.isEmpty() ? null : textures.get(0);
    }

    /**
     * The textures with an image file under the folder.
     */
    public static List<TemplateEntry> getByFolderPath(SQLiteDatabase db, String folderPath) {
        // This is a substring match: a folder of /a/b also matches thumbnails under /a/bc, and any
        // % or _ in the path act as LIKE wildcards.
        return query(db, "Thumbnail LIKE ?", new String[]{"%" + folderPath + "%"});
    }

    private static List<TemplateEntry> query(SQLiteDatabase db, String selection, String[] selectionArgs) {
        final List<TemplateEntry> textures = new ArrayList<>();
        Cursor c = null;
        try {
            // No ORDER BY is given, so the order of the returned entries is whatever SQLite
            // yields.
            c = db.query("TextureInfo", null, selection, selectionArgs, null, null, null);
            if (DBUtility.isValid(c)) {
                do {
                    textures.add(new TemplateEntry(
                            c.getString(c.getColumnIndex("GUID")),
                            TemplatePaths.jsonStringToStringList(c.getString(c.getColumnIndex("Thumbnail"))),
                            c.getString(c.getColumnIndex("ExtraData"))));
                } while (c.moveToNext());
            }
            return textures;
        } finally {
            IO.closeNoThrow(c);
        }
    }
}
