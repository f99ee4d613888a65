/*
 * Stores and reads Sku rows in the SkuOnly table. insertOrReplace writes to the table name that
 * YMKDatabase.getMutableTableName returns. Every finder builds a WHERE clause and an argument
 * array and hands them to queryList, which turns each cursor row into a Sku via SkuDao.readRow and
 * returns an immutable list. Finders compare isDeleted against the strings "0" or "1", and
 * findDeleted serves SkuDbHelper2.removeMarkDeletedContent. Each method asserts a worker thread,
 * and database errors are logged and rethrown unchecked.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class SkuFallbackDao
{
    private static final String TABLE_NAME = "SkuOnly";

    public static Sku insertOrReplace(SQLiteDatabase db, @NonNull Sku sku)
    {
        Threads.assertWorkerThread();
        final ContentValues values = sku.toContentValues();
        try
        {
            // SQLiteDatabase.replace deletes any row that clashes on a unique key and inserts the
            // new one. It returns -1 on failure, which yields null here rather than an exception;
            // a thrown error is logged and rethrown.
            final long id = db.replace(YMKDatabase.getMutableTableName(db, TABLE_NAME), null, values);
            if (id < 0)
            {
                Log.w("SkuOnlyDao", "[insertOrReplace] failed. id: " + id);
                return null;
            }
            return sku;
        }
        catch (Throwable t)
        {
            Log.e("SkuOnlyDao", "[insertOrReplace] error", t);
            throw Unchecked.of(t);
        }
    }

    @NonNull
    public static Optional<Sku> findByGuid(SQLiteDatabase db, String guid)
    {
        return findFirstByGuid(db, guid, false);
    }

    @NonNull
    private static Optional<Sku> findFirstByGuid(SQLiteDatabase db, String guid, boolean includeDeleted)
    {
        Threads.assertWorkerThread();

        // The condition always requires isDeleted=0, and limit "1" reads at most one row. No match
        // yields Optional.absent().
        final String queryCondition = "skuGuid=? AND isDeleted=?";
        final String[] queryArgs = {guid, "0"};

        final List<Sku> skuList = queryList(db, queryCondition, queryArgs, "1");

        return MoreCollections.isEmpty(skuList) ? Optional.<Sku>absent() : Optional.of(skuList.get(0));
    }

    @NonNull
    static List<Sku> findDeleted(SQLiteDatabase db)
    {
        Threads.assertWorkerThread();

        final String queryCondition = "isDeleted=?";
        final String[] queryArgs = {"1"};

        // There is no limit, so every SkuOnly row with isDeleted=1 is returned. No match gives an
        // empty list, never null.
        return queryList(db, queryCondition, queryArgs, null);
    }


    @NonNull
    public static List<Sku> findByFeatureType(SQLiteDatabase db, String featureType, boolean isIncludeDeleted, ItemSubType itemSubTypes)
    {
        Threads.assertWorkerThread();
        Objects.requireNonNull(itemSubTypes, "itemSubTypes can not be null");

        if (itemSubTypes == ItemSubType.NONE)
        {
            // Example: featureType "A" with isIncludeDeleted false gives "featureType=? AND
            // isDeleted=?" with args {"A", "0"}. With true, only featureType is bound.
            final String queryCondition = isIncludeDeleted ? "featureType=?" : "featureType=? AND isDeleted=?";
            final String[] queryArgs = isIncludeDeleted ? new String[]{featureType} : new String[]{featureType, "0"};

            return queryList(db, queryCondition, queryArgs, null);
        }
        else
        {
            final String[] subTypeKeys = itemSubTypes.getQueryKeys().toArray(new String[0]);

            // The arguments bind only featureType and, unless deleted rows are included, "0". The
            // subtype keys reach SQL only through the text DBUtility.getInClause returns for
            // featureSubtype.
            final String queryCondition = "featureType=?" + (isIncludeDeleted ? "" : " AND isDeleted=?") + " AND featureSubtype" + DBUtility.getInClause(subTypeKeys);
            final String[] queryArgs = isIncludeDeleted ? new String[]{featureType} : new String[]{featureType, "0"};

            return queryList(db, queryCondition, queryArgs, null);
        }
    }

    @NonNull
    private static List<Sku> queryList(SQLiteDatabase db, String queryCriteria, String[] queryArgs, @Nullable String queryLimit)
    {
        Threads.assertWorkerThread();
        Cursor cursor = null;
        try
        {
            cursor = db.query(TABLE_NAME, Contract.SkuOnly.ALL_COLUMNS, queryCriteria, queryArgs, null, null, null, queryLimit);
            // A cursor that DBUtility.isValid rejects gives an empty list. The do-while below
            // reads the current row before moving, so it relies on isValid leaving the cursor on
            // its first row.
            if (!DBUtility.isValid(cursor))
            {
                return Collections.emptyList();
            }

            final ImmutableList.Builder<Sku> builder = ImmutableList.builder();
            do
            {
                // Every name that SkuDao.readRow reads must be in Contract.SkuOnly.ALL_COLUMNS. getColumnIndex
                // gives -1 for a column missing from the projection.
                builder.add(SkuDao.readRow(cursor));
            }
            while (cursor.moveToNext());

            return builder.build();
        }
        catch (Throwable t)
        {
            Log.e("SkuOnlyDao", "[get] error", t);
            throw Unchecked.of(t);
        }
        finally
        {
            // The finally block closes the cursor on every path, including the early empty return
            // and a rethrown error.
            IO.closeNoThrow(cursor);
        }
    }
}
