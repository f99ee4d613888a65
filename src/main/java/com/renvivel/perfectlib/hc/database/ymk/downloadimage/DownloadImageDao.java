/*
 * Maps DownloadImageInfo records to and from the DownloadImage table and offers lookups, deletes
 * and updates keyed on url, referenceId, type or path. The single INSTANCE hands the table name
 * and column list to BaseDao, whose text-column helpers run the queries. makeItem and
 * toContentValues are the hooks that convert between cursor rows and records. getSizeSummation is
 * static and queries the database directly.
 */
package com.renvivel.perfectlib.hc.database.ymk.downloadimage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DownloadImageDao extends BaseDao {

    /**
     * Image categories, where value is the text stored in the type column and fromValue maps that
     * text back without regard to case.
     */
    public enum Type {
        SKU("sku"),
        LOOK("look"),
        HAIR_CARE("hair_care"),
        TAG_SKU("tag_sku"),
        TAG_LOOK("tag_look"),
        SKIN_CARE("skin_care"),
        SKIN_CARE_3("skin_care_3");
        final String value;

        Type(String value) {
            this.value = value;
        }

        static Type fromValue(String value) {
            for (Type item : values()) {
                if (item.value.equalsIgnoreCase(value)) {
                    return item;
                }
            }
            // A stored type string that matches no constant ends in AssertionError, so makeItem
            // fails on such a row.
            throw new AssertionError("Unknown type=" + value);
        }
    }

    private static final String TAG = "DownloadImageDao";

    public static final DownloadImageDao INSTANCE = new DownloadImageDao();

    private DownloadImageDao() {
        super(TAG, "DownloadImage", Contract.DownloadImage.ALL_COLUMNS);
    }

    public void deleteByReferenceId(SQLiteDatabase db, String referenceId) {
        deleteByTextColumn(db, "referenceId", referenceId);
    }

    public void deleteByType(SQLiteDatabase db, Type type) {
        deleteByTextColumn(db, "type", type.value);
    }

    public Set<String> getAllPaths(SQLiteDatabase db) {
        // Copying the result into a HashSet drops duplicates, for example when several rows point
        // at the same file.
        return Sets.newHashSet(getTextColumnByTextColumn(db, "path", "path IS NOT NULL AND path !", ""));
    }

    public List<DownloadImageInfo> getByReferenceId(SQLiteDatabase db, String referenceId) {
        return getByTextColumn(db, "referenceId", referenceId);
    }

    public List<DownloadImageInfo> getByUrl(SQLiteDatabase db, String url) {
        return getByTextColumn(db, "url", url);
    }

    public List<String> getNotDownloadedUrls(SQLiteDatabase db, Type type) {
        // A row whose path is still null has not been downloaded yet, and the returned url list
        // can repeat a url held by several rows.
        return getTextColumnByTextColumn(db, "url", "path IS NULL AND type", type.value);
    }

    public Set<String> getPathsByType(SQLiteDatabase db, Type type) {
        return Sets.newHashSet(getTextColumnByTextColumn(db, "path", "type", type.value));
    }

    @Override
    protected Object makeItem(Cursor cursor) {
        final String url = getString(cursor, "url");
        final String path = getString(cursor, "path");
        final String referenceId = getString(cursor, "referenceId");
        final String type = getString(cursor, "type");
        final long size = getLong(cursor, "size");
        // Columns are read by name, and Type.fromValue throws if the stored type text is
        // unrecognised.
        return DownloadImageInfo.builder().setUrl(url).setPath(path).setReferenceId(referenceId).setType(Type.fromValue(type)).setSize(size).build();
    }

    @Override
    protected ContentValues toContentValues(Object item) {
        return createContentValues((DownloadImageInfo) item);
    }

    /**
     * Sets path and size on every row whose url column equals uri, so all rows sharing that url
     * get the same file.
     */
    public void updateByUrl(SQLiteDatabase db, String uri, String path, long size) {
        final ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("size", size);
        updateByTextColumn(db, cv, "url", uri);
    }

    protected static ContentValues createContentValues(DownloadImageInfo info) {
        final ContentValues cv = new ContentValues();
        cv.put("url", info.getUrl());
        cv.put("path", info.getPath());
        cv.put("referenceId", info.getReferenceId());
        // Stores the enum's text value rather than its name, which is the form fromValue reads
        // back.
        cv.put("type", info.getType().value);
        cv.put("size", info.getSize());
        return cv;
    }

    public static long getSizeSummation(SQLiteDatabase db, Type... types) {
        Cursor cursor = null;

        try {
            final String[] outColumns = {"SUM(size)"};

            final String selection;
            if (types == null || types.length <= 0) {
                selection = "";
            } else {
                // Example: types SKU and LOOK give " WHERE type = 'sku' OR type = 'look'". A null
                // element throws NullPointerException, which the catch logs and rethrows, and a
                // null or empty array leaves the sum unfiltered.
                selection = " WHERE "
                        + FluentIterable.from(types)
                                        .transform(type -> "type = '" + Objects.requireNonNull(type).value + "'")
                                        .join(Joiner.on(" OR "));
            }

            // GROUP BY url collapses rows that share a url into one, so an image referenced
            // several times is summed once. The derived table is passed in place of a table name.
            final String table = "(SELECT size FROM DownloadImage" + selection + " GROUP BY url)";
            cursor = db.query(table, outColumns, null, null, null, null, null, null);
            // When DBUtility.isValid rejects the cursor, control falls through to the final return
            // of 0.
            if (DBUtility.isValid(cursor)) {
                final int idx = cursor.getColumnIndex(outColumns[0]);
                return cursor.getLong(idx);
            }
        } catch (Throwable e) {
            Log.e(TAG, "[getSizeSummation] failed.", e);
            // A failure is logged and rethrown unchecked, and the finally block still closes the
            // cursor.
            throw Unchecked.of(e);
        } finally {
            IO.closeNoThrow(cursor);
        }
        return 0L;
    }

}
