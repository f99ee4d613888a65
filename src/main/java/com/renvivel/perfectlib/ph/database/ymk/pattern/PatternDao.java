/*
 * Keeps rows that link patterns to palettes at palette color indexes, each row with source, color
 * count, intensities, radius, hidden intensity and a parsed extra. Every read goes through the
 * private query, which orders by _id, applies an optional limit and returns an immutable list.
 * Most lookups add isDeleted=0, so rows flagged by markAsDeletedByItemGuids stay hidden, and the
 * includeDeleted variants can drop that filter. Many public methods only forward to one
 * implementation, and the deletes go through one helper that removes rows whose palette or pattern
 * guid is in a list.
 */
package com.renvivel.perfectlib.ph.database.ymk.pattern;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The PatternPalette table: which palettes (SKU items) a pattern is used with, at which palette
 * color indexes. Rows of an SKU item are soft-deleted with it and removed by the id deletes.
 */
public final class PatternDao {

    private static final String TAG = "PatternDao";
    /**
     * Reads use this name directly, while writes pass it through YMKDatabase.getMutableTableName.
     */
    private static final String TABLE = "PatternPalette";

    private PatternDao() {
    }

    public static void insertPaletteInfo(SQLiteDatabase db, PatternPaletteInfo info) {
        // Uses insert rather than replace, so a conflicting row is not removed first.
        db.insert(YMKDatabase.getMutableTableName(db, TABLE), null, info.toContentValues());
    }

    public static List<PatternPaletteInfo> getByPaletteGuid(SQLiteDatabase db, String paletteGuid, String limit) {
        // The limit is passed to SQL LIMIT as text; null returns every row.
        return query(db, "PaletteGUID=? AND isDeleted=0", new String[]{paletteGuid}, limit);
    }

    public static List<PatternPaletteInfo> queryByPalette(SQLiteDatabase db, String paletteGuid, String limit) {
        return getByPaletteGuid(db, paletteGuid, limit);
    }

    public static List<PatternPaletteInfo> getPatternPaletteInfos(SQLiteDatabase db, String paletteGuid, String limit) {
        return getByPaletteGuid(db, paletteGuid, limit);
    }

    public static List<PatternPaletteInfo> queryPatterns(SQLiteDatabase db, String paletteGuid, String limit) {
        return getByPaletteGuid(db, paletteGuid, limit);
    }

    /**
     * Rows of the palette at the given color indexes, in the stored form, e.g. "0, 2".
     */
    public static List<PatternPaletteInfo> getByPaletteGuidAndIndexes(SQLiteDatabase db, String paletteGuid, String indexes, String limit) {
        // indexes is compared as a whole string, so "0, 2" matches neither "0,2" nor "2, 0".
        return query(db, "PaletteGUID=? AND PaletteColorIndex=? AND isDeleted=0", new String[]{paletteGuid, indexes}, limit);
    }

    public static PatternPaletteInfo getByIndexes(SQLiteDatabase db, String paletteGuid, String patternGuid, String indexes) {
        // Limit "1" fetches at most one row, the one with the lowest _id; no match gives null.
        final List<PatternPaletteInfo> infos = query(db, "PaletteGUID=? AND PatternGUID=? AND PaletteColorIndex=? AND isDeleted=0", new String[]{paletteGuid, patternGuid, indexes}, "1");
        return infos.isEmpty() ? null : infos.get(0);
    }

    public static Optional<PatternPaletteInfo> findPatternPaletteInfo(SQLiteDatabase db, String paletteGuid, String patternGuid) {
        final List<PatternPaletteInfo> infos = query(db, "PaletteGUID=? AND PatternGUID=? AND isDeleted=0", new String[]{paletteGuid, patternGuid}, "1");
        // Returns absent, not null, when no live row matches; any color index is accepted.
        return infos.isEmpty() ? Optional.absent() : Optional.of(infos.get(0));
    }

    public static PatternPaletteInfo.PatternPaletteExtra getExtra(SQLiteDatabase db, String patternGuid, String paletteGuid) {
        final Optional<PatternPaletteInfo> info = findPatternPaletteInfo(db, paletteGuid, patternGuid);
        // Takes patternGuid before paletteGuid, the reverse of findPatternPaletteInfo, and swaps
        // them back in the call above. A missing row and a null extra both give
        // PatternPaletteInfo.EMPTY.
        return info.isPresent() && info.get().getExtra() != null ? info.get().getExtra() : PatternPaletteInfo.EMPTY;
    }

    /**
     * Pattern guids used with the palette, at the given color indexes when they are not empty.
     */
    public static List<String> getIdsByType(SQLiteDatabase db, String paletteGuid, String indexes, boolean includeDeleted) {
        final boolean anyIndex = TextUtils.isEmpty(indexes);
        final List<String> patternGuids = new ArrayList<>();
        // The selection and the args are built from the same two conditions, so placeholders and
        // values line up. With indexes "0, 2" and includeDeleted false the selection is
        // "PaletteGUID=? AND PaletteColorIndex=? AND isDeleted=0", bound to {paletteGuid, "0, 2"}.
        // Empty or null indexes give "PaletteGUID=? AND isDeleted=0", bound to {paletteGuid}.
        for (final PatternPaletteInfo info : query(db, "PaletteGUID=?" + (anyIndex ? "" : " AND PaletteColorIndex=?") + (includeDeleted ? "" : " AND isDeleted=0"),
                anyIndex ? new String[]{paletteGuid} : new String[]{paletteGuid, indexes}, null)) {
            // A pattern used at several indexes appears once, at the place of its first row by
            // _id.
            if (!patternGuids.contains(info.getPatternGuid())) {
                patternGuids.add(info.getPatternGuid());
            }
        }
        return patternGuids;
    }

    public static List<String> queryPatternIds(SQLiteDatabase db, String paletteGuid, String indexes, boolean includeDeleted) {
        return getIdsByType(db, paletteGuid, indexes, includeDeleted);
    }

    public static List<String> getPatternGuids(SQLiteDatabase db, String paletteGuid, String indexes, boolean includeDeleted) {
        return getIdsByType(db, paletteGuid, indexes, includeDeleted);
    }

    public static List<String> queryPalettePatternIds(SQLiteDatabase db, String paletteGuid, boolean includeDeleted) {
        // Passing null indexes selects rows at any color index.
        return getIdsByType(db, paletteGuid, null, includeDeleted);
    }

    public static List<PatternPaletteInfo> getPatternPalettes(SQLiteDatabase db, String patternGuid, boolean includeDeleted) {
        return query(db, "PatternGUID=?" + (includeDeleted ? "" : " AND isDeleted=0"), new String[]{patternGuid}, null);
    }

    public static List<String> getPaletteGuids(SQLiteDatabase db, Iterable<String> patternGuids, boolean includeDeleted) {
        // The LinkedHashSet drops palettes shared by several patterns and keeps the order in which
        // each first appears in the _id-ordered rows.
        final Collection<String> paletteGuids = new LinkedHashSet<>();
        final String[] args = DBUtility.toArgs(patternGuids);
        for (final PatternPaletteInfo info : query(db, "PatternGUID" + DBUtility.getInPlaceholders(args) + (includeDeleted ? "" : " AND isDeleted=0"), args, null)) {
            paletteGuids.add(info.getPaletteGuid());
        }
        return new ArrayList<>(paletteGuids);
    }

    public static List<String> getPaletteGuidsByPatterns(SQLiteDatabase db, Iterable<String> patternGuids, boolean includeDeleted) {
        return getPaletteGuids(db, patternGuids, includeDeleted);
    }

    public static List<String> getPaletteGuidsByPattern(SQLiteDatabase db, String patternGuid, boolean includeDeleted) {
        return getPaletteGuids(db, Collections.singletonList(patternGuid), includeDeleted);
    }

    public static void markAsDeletedByItemGuids(SQLiteDatabase db, Iterable<String> itemGuids) {
        final String[] args = DBUtility.toArgs(itemGuids);
        // Only sets isDeleted=1 and keeps the rows; lookups here that filter on isDeleted=0 skip
        // them until a delete by palette guid removes them.
        db.execSQL("UPDATE " + YMKDatabase.getMutableTableName(db, TABLE) + " SET isDeleted=1 WHERE PaletteGUID" + DBUtility.getInPlaceholders(args), args);
    }

    public static void deleteByItemGuids(SQLiteDatabase db, Iterable<String> itemGuids) {
        // Same delete as deleteByIds: both remove the rows whose PaletteGUID is in the list.
        delete(db, "PaletteGUID", itemGuids);
    }

    public static void deleteByIds(SQLiteDatabase db, Iterable<String> paletteGuids) {
        delete(db, "PaletteGUID", paletteGuids);
    }

    public static void deleteByPatternIds(SQLiteDatabase db, Iterable<String> patternGuids) {
        delete(db, "PatternGUID", patternGuids);
    }

    public static void deletePaletteInfos(SQLiteDatabase db, Iterable<String> patternGuids) {
        delete(db, "PatternGUID", patternGuids);
    }

    public static void removePaletteInfos(SQLiteDatabase db, Iterable<String> patternGuids) {
        delete(db, "PatternGUID", patternGuids);
    }

    private static void delete(SQLiteDatabase db, String column, Iterable<String> ids) {
        final String[] args = DBUtility.toArgs(ids);
        // column is one of the two guid column names passed by the methods above, and the
        // placeholders come from the same args that are bound.
        db.delete(YMKDatabase.getMutableTableName(db, TABLE), column + DBUtility.getInPlaceholders(args), args);
    }

    private static List<PatternPaletteInfo> query(SQLiteDatabase db, String selection, String[] selectionArgs, String limit) {
        Cursor c = null;
        try {
            // Ordering by _id makes a limit of "1" pick the earliest stored row.
            c = db.query(TABLE, null, selection, selectionArgs, null, null, "_id ASC", limit);
            if (!DBUtility.isValid(c)) {
                // No row gives an immutable empty list, and the builder below also gives an
                // immutable list, so callers can't add to either result.
                return Collections.emptyList();
            }
            final ImmutableList.Builder<PatternPaletteInfo> infos = ImmutableList.builder();
            do {
                // The arguments follow the PatternPaletteInfo constructor's order. The extra
                // column is parsed by PatternPaletteInfo.parseExtra, and anything it throws is
                // logged and rethrown like a database error.
                infos.add(new PatternPaletteInfo(
                        c.getString(c.getColumnIndex("PatternGUID")),
                        c.getString(c.getColumnIndex("PaletteGUID")),
                        c.getString(c.getColumnIndex("PaletteColorIndex")),
                        c.getString(c.getColumnIndex("Source")),
                        c.getInt(c.getColumnIndex("ColorCount")),
                        c.getString(c.getColumnIndex("ColorIntensities")),
                        c.getString(c.getColumnIndex("Radius")),
                        c.getString(c.getColumnIndex("HiddenIntensity")),
                        PatternPaletteInfo.parseExtra(c.getString(c.getColumnIndex("extra")))));
            } while (c.moveToNext());
            return infos.build();
        } catch (Throwable t) {
            Log.e(TAG, "[query] failed", t);
            throw Unchecked.of(t);
        } finally {
            IO.closeNoThrow(c);
        }
    }
}
