/*
 * Reads and writes PatternEntry rows in PatternInfo and keeps dependent tables in step.
 * deleteByIds also removes masks and tattoo masks through MaskDao and TattooMaskDao, and removes
 * palette infos through PatternDao unless told to keep them. insertPattern first calls hasPattern
 * and deleteByIds, so inserting an existing GUID replaces that row, and then stores the supplied
 * palette infos. Read methods map rows through readPattern and turn failures into null or empty
 * results, while insert and update failures are rethrown unchecked.
 */
package com.renvivel.perfectlib.ph.database.ymk.pattern;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.database.ymk.mask.MaskDao;
import com.renvivel.perfectlib.ph.database.ymk.tattooMask.TattooMaskDao;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class PatternInfoDao
{
  /**
   * Reads only the cursor's current row and never moves it. Both callers request
   * Contract.PatternInfo.getAllColumns() so that each column named below is present.
   */
  private static PatternEntry readPattern(Cursor cursor)
  {
    String guid = cursor.getString(cursor.getColumnIndex("GUID"));
    String patternType = cursor.getString(cursor.getColumnIndex("PatternType"));
    String name = cursor.getString(cursor.getColumnIndex("Name"));
    String thumbPath = cursor.getString(cursor.getColumnIndex("ThumbPath"));
    String source = cursor.getString(cursor.getColumnIndex("Source"));
    String supportMode = cursor.getString(cursor.getColumnIndex("SupportMode"));
    float version = cursor.getFloat(cursor.getColumnIndex("Version"));
    PatternEntry.Extra extra = PatternEntry.parseExtra(cursor.getString(cursor.getColumnIndex("ExtraData")));
    boolean isNew = false;
    // Any positive IsNew value counts as true. Zero, negative and NULL values (getInt gives 0 for
    // NULL) count as false.
    if (cursor.getInt(cursor.getColumnIndex("IsNew")) > 0)
      isNew = true;
    String skuGuid = cursor.getString(cursor.getColumnIndex("SkuGUID"));
    String defaultColor = cursor.getString(cursor.getColumnIndex("ExtStr1"));
    String defaultColorGuid = cursor.getString(cursor.getColumnIndex("ExtStr2"));
    String textureSupportedMode = cursor.getString(cursor.getColumnIndex("TextureSupportedMode"));
    String hiddenInRoom = cursor.getString(cursor.getColumnIndex("HiddenInRoom"));
    int positions = cursor.getInt(cursor.getColumnIndex("Positions"));
    // ThumbPath is stored as JSON text and becomes a list through
    // TemplatePaths.jsonStringToStringList.
    return new PatternEntry(guid, patternType, name, TemplatePaths.jsonStringToStringList(thumbPath), source, supportMode, version, isNew, skuGuid, extra, defaultColor, defaultColorGuid, textureSupportedMode, hiddenInRoom, positions);
  }

  public static PatternEntry updatePattern(SQLiteDatabase db, PatternEntry pattern)
  {
    ContentValues values = pattern.toContentValues();
    try
    {
      // A GUID with no matching row updates zero rows. That count still passes the check below, so
      // the pattern is returned.
      long rowsAffected = db.update(YMKDatabase.getMutableTableName(db, "PatternInfo"), values, "GUID=?", new String[] {
        pattern.getGuid()
      });
      if (rowsAffected < 0L)
      {
    	Log.w("PatternInfoDao", "db.update failed. id: " + rowsAffected);
        return null;
      }
      return pattern;
    }
    catch (Throwable t)
    {
      Log.e("PatternInfoDao", "db.update exception: ", t);
      // Unlike the read methods, which swallow errors, this one rethrows unchecked, so callers see
      // the failure.
      throw Unchecked.of(t);
    }
  }

  public static PatternEntry insertPattern(SQLiteDatabase db, PatternEntry pattern, List<PatternPaletteInfo> paletteInfos)
  {
    // Replace an existing row with the same GUID, keeping its palette infos
    if (hasPattern(db, pattern.getGuid(), true))
      deleteByIds(db, Collections.singletonList(pattern.getGuid()), true);
    // Built after any earlier row with this GUID was deleted with keepPaletteInfos=true, which
    // leaves that row's palette infos in place.
    ContentValues values = pattern.toContentValues();
    long rowId;
    try
    {
      rowId = db.insert(YMKDatabase.getMutableTableName(db, "PatternInfo"), null, values);
      // A failed insert returns here after the old row, masks and tattoo masks were already
      // deleted, and before any palette info is written.
      if (rowId < 0L)
      {
        Log.w("PatternInfoDao", "db.insert failed. id: " + rowId);
        return null;
      }
      // Only for SKU-sourced patterns with a non-empty list are the kept palette infos cleared
      // before new ones go in. For any other source, the new entries are added next to the
      // existing ones.
      if ((YMKPrimitiveData.SourceType.SKU.name().equals(pattern.getSource())) && (!MoreCollections.isEmpty(paletteInfos)))
        PatternDao.removePaletteInfos(db, Collections.singletonList(pattern.getGuid()));
      // A null paletteInfos list throws here after the pattern row has already been inserted. The
      // catch below rethrows it.
      for (PatternPaletteInfo paletteInfo : paletteInfos)
        PatternDao.insertPaletteInfo(db, paletteInfo);
      return pattern;
    }
    catch (Throwable e)
    {
    	Log.e("PatternInfoDao", "db.insert exception: " + e.getMessage());
      throw Unchecked.of(e);
    }
  }

  public static Collection<String> getIdsByType(SQLiteDatabase db, String patternType, String source, boolean excludeHiddenInRoom)
  {
    Cursor cursor = null;
    try
    {
      Collection<String> guids = new ArrayList<>();
      String[] columns = new String[] { "GUID" };
      // Under SQL NULL rules, rows whose ExtStr3 is NULL also fail ExtStr3!='true' and are left
      // out. For example, a null source with excludeHiddenInRoom false gives "PatternType=? AND
      // ExtStr3!='true'" with one argument.
      String typeSelection = source != null ? "PatternType=? AND Source=? AND ExtStr3!='true'" : "PatternType=? AND ExtStr3!='true'";
      // The HiddenInRoom value is concatenated unquoted into the SQL, and rows with a NULL
      // HiddenInRoom are also dropped by the != test.
      String selection = typeSelection + (excludeHiddenInRoom ? " AND HiddenInRoom!=" + YMKPrimitiveData.HiddenInRoom.YES.getName() : "");
      String[] selectionArgs = source != null ? new String[] { patternType, source } : new String[] { patternType };
      // distinct=true over the single GUID column returns each GUID once, ordered by ascending
      // _id.
      cursor = db.query(true, "PatternInfo", columns, selection, selectionArgs, null, null, "_id ASC", null);
      if (DBUtility.isValid(cursor))
      {
        do
          guids.add(cursor.getString(cursor.getColumnIndex("GUID")));
        while (cursor.moveToNext());
      }
      return guids;
    }
    catch (Throwable t)
    {
      Log.e("PatternInfoDao", "getIDsByType patternType: " + patternType + ", sourceType: " + source, t);
      return Collections.emptyList();
    }
    finally
    {
      IO.closeNoThrow(cursor);
    }
  }

  public static List<PatternEntry> getByThumbPathPrefix(SQLiteDatabase db, String path)
  {
    // A null database yields an empty list without logging.
    if (db == null)
      return Collections.emptyList();
    Cursor cursor = null;
    try
    {
      // The % on both sides makes this match path anywhere in the ThumbPath text, not only at its
      // start. Any % or _ inside path also acts as a LIKE wildcard.
      cursor = db.query("PatternInfo", Contract.PatternInfo.getAllColumns(), "ThumbPath LIKE ?", new String[] {
        "%" + path + "%"
      }, null, null, null, null);
      if (!DBUtility.isValid(cursor))
      {
        return Collections.emptyList();
      }
      ImmutableList.Builder<PatternEntry> builder = ImmutableList.builder();
      do
        builder.add(readPattern(cursor));
      while (cursor.moveToNext());
      return builder.build();
    }
    catch (Throwable e)
    {
      Log.e("PatternInfoDao", "getByPossiblePath thumbnailPathPrefix=" + path, e);
      return Collections.emptyList();
    }
    finally
    {
      IO.closeNoThrow(cursor);
    }
  }

  private static boolean hasPattern(SQLiteDatabase db, String guid, boolean unused)
  {
    Cursor cursor = null;
    try
    {
      cursor = db.query("PatternInfo", new String[] { "GUID" }, "GUID=?", new String[] { guid }, null, null, null, null);
      // True when at least one row has this GUID. A query error gives false, so insertPattern then
      // goes straight to the insert.
      return (cursor != null) && (cursor.moveToFirst());
    }
    catch (Throwable t)
    {
    	Log.e("PatternInfoDao", t.getMessage(), t);
      return false;
    }
    finally
    {
      IO.closeNoThrow(cursor);
    }
  }

  public static boolean deleteByIds(SQLiteDatabase db, List<String> guids, boolean keepPaletteInfos)
  {
    try
    {
      // The PatternInfo rows are deleted first, then masks, tattoo masks and palette infos. An
      // exception in any later step returns false, and this method does not undo the deletes that
      // already ran.
      db.execSQL(DBUtility.getSqlCommand("DELETE FROM " + YMKDatabase.getMutableTableName(db, "PatternInfo") + " WHERE GUID" + " IN (" + DBUtility.joinIdsWithQuote(guids) + ")"));
      MaskDao.deleteByPatternIds(db, guids);
      TattooMaskDao.deleteByPatternIds(db, guids);
      if (!keepPaletteInfos)
        PatternDao.deletePaletteInfos(db, guids);
      return true;
    }
    catch (Throwable t)
    {
    	Log.e("PatternInfoDao", "delete ids", t);
    }
    return false;
  }

  public static PatternEntry getById(SQLiteDatabase db, String guid)
  {
    Cursor cursor = null;
    try
    {
      // Limit "1" means only the first row matching the GUID is read, even if duplicates exist.
      cursor = db.query("PatternInfo", Contract.PatternInfo.getAllColumns(), "GUID=?", new String[] {
        guid
      }, null, null, null, "1");
      if (!DBUtility.isValid(cursor))
      {
        return null;
      }
      return readPattern(cursor);
    }
    catch (Throwable e)
    {
      Log.e("PatternInfoDao", "getByID id: " + guid, e);
      return null;
    }
    finally
    {
      IO.closeNoThrow(cursor);
    }
  }
}
