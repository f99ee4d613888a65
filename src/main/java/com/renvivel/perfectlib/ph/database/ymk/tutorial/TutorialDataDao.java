/*
 * Maps tutorial records to and from the TutorialInfo table. getByGuids queries rows by guid and
 * turns each row into a TutorialData through makeItem. toContentValues flattens a TutorialData
 * into column values for writes, and setDownloaded rewrites the isDownloaded flag for a set of
 * guids. The payload object is stored as JSON text: GsonHelper.GSON serializes it on write and
 * parses it back on read. The private constructor leaves INSTANCE as the only object.
 */
package com.renvivel.perfectlib.ph.database.ymk.tutorial;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.GetTutorialByGuidResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class TutorialDataDao extends BaseDao {

  public static final TutorialDataDao INSTANCE = new TutorialDataDao();

  private TutorialDataDao() {
    super("TutorialInfoDao", "TutorialInfo", Contract.TutorialInfo.ALL_COLUMNS);
  }

  public final List<GetTutorialByGuidResponse.TutorialData> getByGuids(
      final SQLiteDatabase readableDatabase, final List<String> guids) {
    // Declared before the try so the finally block can reach it; it is still null if query throws.
    Cursor cursor = null;
    try {
      // The guids are written into the IN clause text by joinIdsWithQuote instead of being bound
      // as selection arguments.
      cursor =
          readableDatabase.query(
              "TutorialInfo",
              Contract.TutorialInfo.ALL_COLUMNS,
              "guid IN (" + DBUtility.joinIdsWithQuote(guids) + ")",
              null,
              null,
              null,
              null,
              null);
      return makeItems(cursor);
    } catch (final Throwable error) {
      Log.e("TutorialInfoDao", "getByGuids", error);
      throw Unchecked.of(error);
    } finally {
      IO.closeNoThrow(cursor);
    }
  }

  @Override
  protected final Object makeItem(final Cursor cursor) {
    final String guid = getString(cursor, "guid");
    final String type = getString(cursor, "type");
    final String payloadStr = getString(cursor, "payload");
    final String expiredDate = getString(cursor, "expiredDate");
    final long lastModified = getLong(cursor, "lastModified");
    // isDownloaded is stored as an integer, and any nonzero value reads as true.
    final boolean isDownloaded = getInt(cursor, "isDownloaded") != 0;
    // The payload comes back from its JSON column; Gson returns null for a null string, so a row
    // with no payload yields a null payload.
    final GetTutorialByGuidResponse.Payload payload =
        GsonHelper.GSON.fromJson(payloadStr, GetTutorialByGuidResponse.Payload.class);
    return new GetTutorialByGuidResponse.TutorialData.Builder()
        .guid(guid)
        .type(type)
        .payload(payload)
        .expiredDate(expiredDate)
        .lastModified(lastModified)
        .isDownloaded(isDownloaded)
        .build();
  }

  public final boolean setDownloaded(
      final SQLiteDatabase writableDatabase,
      final Collection<String> guids,
      final boolean isDownloaded) {
    Threads.assertWorkerThread();
    // requireNonNull runs before the try, so a null collection throws instead of returning false;
    // the HashSet also drops duplicate guids.
    final HashSet<String> guidSet = new HashSet<>(Objects.requireNonNull(guids));

    try {
      final String name = YMKDatabase.getMutableTableName(writableDatabase, tableName);
      // The table name comes from getMutableTableName, not the TutorialInfo literal used by
      // getByGuids, and the flag is written as 1 or 0.
      writableDatabase.execSQL(
          "UPDATE "
              + name
              + " SET "
              + "isDownloaded"
              + "="
              + (isDownloaded ? 1 : 0)
              + " WHERE "
              + "guid"
              + DBUtility.getInClause(guidSet));
      return true;
    } catch (final Throwable error) {
      // Any SQL failure is logged with the guid set and reported as false instead of being thrown.
      Log.e("TutorialInfoDao", "[setDeleted] failed. guids=" + guidSet, error);
      return false;
    }
  }

  @Override
  protected final ContentValues toContentValues(final Object item) {
    // Any item that is not a TutorialData throws ClassCastException here.
    final GetTutorialByGuidResponse.TutorialData tutorial =
        (GetTutorialByGuidResponse.TutorialData) item;
    final ContentValues contentValues = new ContentValues();
    contentValues.put("guid", tutorial.guid);
    contentValues.put("payload", GsonHelper.GSON.toJson(tutorial.payload));
    contentValues.put("type", tutorial.type);
    contentValues.put("expiredDate", tutorial.expiredDate);
    contentValues.put("lastModified", tutorial.lastModified);
    contentValues.put("isDownloaded", tutorial.isDownloaded);
    return contentValues;
  }
}
