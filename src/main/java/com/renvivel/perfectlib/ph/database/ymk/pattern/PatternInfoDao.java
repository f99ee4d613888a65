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

/**
 * Reads, writes and deletes PatternInfo rows. A delete also removes the mask and tattoo mask rows
 * of the same pattern IDs.
 */
public final class PatternInfoDao
{
  /**
   * The cursor must be on a row. ThumbPath holds a JSON list that is turned into a list of
   * strings.
   */
  private static PatternEntry readPattern(Cursor paramCursor)
  {
    String str1 = paramCursor.getString(paramCursor.getColumnIndex("GUID"));
    String str2 = paramCursor.getString(paramCursor.getColumnIndex("PatternType"));
    String str3 = paramCursor.getString(paramCursor.getColumnIndex("Name"));
    String str4 = paramCursor.getString(paramCursor.getColumnIndex("ThumbPath"));
    String str5 = paramCursor.getString(paramCursor.getColumnIndex("Source"));
    String str6 = paramCursor.getString(paramCursor.getColumnIndex("SupportMode"));
    float f = paramCursor.getFloat(paramCursor.getColumnIndex("Version"));
    PatternEntry.Extra localExtra = PatternEntry.parseExtra(paramCursor.getString(paramCursor.getColumnIndex("ExtraData")));
    boolean bool = false;
    // Any positive IsNew value counts as new.
    if (paramCursor.getInt(paramCursor.getColumnIndex("IsNew")) > 0)
      bool = true;
    String str7 = paramCursor.getString(paramCursor.getColumnIndex("SkuGUID"));
    String str8 = paramCursor.getString(paramCursor.getColumnIndex("ExtStr1"));
    String str9 = paramCursor.getString(paramCursor.getColumnIndex("ExtStr2"));
    String str10 = paramCursor.getString(paramCursor.getColumnIndex("TextureSupportedMode"));
    String str11 = paramCursor.getString(paramCursor.getColumnIndex("HiddenInRoom"));
    int i = paramCursor.getInt(paramCursor.getColumnIndex("Positions"));
    return new PatternEntry(str1, str2, str3, TemplatePaths.jsonStringToStringList(str4), str5, str6, f, bool, str7, localExtra, str8, str9, str10, str11, i);
  }

  /**
   * Matches the row by GUID. Unlike the insert in TextureInfoDao, exceptions are rethrown
   * unchecked after logging.
   */
  public static PatternEntry updatePattern(SQLiteDatabase paramSQLiteDatabase, PatternEntry paramPatternEntry)
  {
    ContentValues localContentValues = paramPatternEntry.toContentValues();
    try
    {
      long l = paramSQLiteDatabase.update(YMKDatabase.getMutableTableName(paramSQLiteDatabase, "PatternInfo"), localContentValues, "GUID=?", new String[] {
        paramPatternEntry.getGuid()
      });
      // update returns the affected row count, so a GUID with no row gives 0. That passes this
      // check and the entry is returned.
      if (l < 0L)
      {
    	Log.w("PatternInfoDao", "db.update failed. id: " + l);
        return null;
      }
      return paramPatternEntry;
    }
    catch (Throwable localThrowable)
    {
      Log.e("PatternInfoDao", "db.update exception: ", localThrowable);
      throw Unchecked.of(localThrowable);
    }
  }

  /**
   * Returns the entry on success and null if insert reports -1. Exceptions are rethrown unchecked.
   * Palette infos are written only after the pattern row is in.
   */
  public static PatternEntry insertPattern(SQLiteDatabase paramSQLiteDatabase, PatternEntry paramPatternEntry, List<PatternPaletteInfo> paramList)
  {
    // Replace an existing row with the same GUID, keeping its palette infos
    if (hasPattern(paramSQLiteDatabase, paramPatternEntry.getGuid(), true))
      deleteByIds(paramSQLiteDatabase, Collections.singletonList(paramPatternEntry.getGuid()), true);
    // The old row, masks and tattoo masks are already gone at this point.
    ContentValues localContentValues = paramPatternEntry.toContentValues();
    long l;
    try
    {
      l = paramSQLiteDatabase.insert(YMKDatabase.getMutableTableName(paramSQLiteDatabase, "PatternInfo"), null, localContentValues);
      if (l < 0L)
      {
        Log.w("PatternInfoDao", "db.insert failed. id: " + l);
        return null;
      }
      // For SKU patterns with a non-empty list, existing palette infos for this GUID are dropped
      // first, so the list replaces them. For other sources the list is added to what is there.
      if ((YMKPrimitiveData.SourceType.SKU.name().equals(paramPatternEntry.getSource())) && (!MoreCollections.isEmpty(paramList)))
        PatternDao.removePaletteInfos(paramSQLiteDatabase, Collections.singletonList(paramPatternEntry.getGuid()));
      // The loop needs a non-null list.
      for (PatternPaletteInfo localPatternPaletteInfo : paramList)
        PatternDao.insertPaletteInfo(paramSQLiteDatabase, localPatternPaletteInfo);
      return paramPatternEntry;
    }
    catch (Throwable e)
    {
    	Log.e("PatternInfoDao", "db.insert exception: " + e.getMessage());
      throw Unchecked.of(e);
    }
  }

  /**
   * Returns distinct GUIDs of one pattern type in _id order and skips rows whose ExtStr3 is
   * 'true'. A null source matches every source. The flag also leaves out rows marked HiddenInRoom
   * YES.
   */
  public static Collection<String> getIdsByType(SQLiteDatabase paramSQLiteDatabase, String paramString1, String paramString2, boolean paramBoolean)
  {
    Cursor localCursor = null;
    try
    {
      Collection<String> localCollection = new ArrayList<>();
      String[] arrayOfString = new String[] { "GUID" };
      String str = paramString2 != null ? "PatternType=? AND Source=? AND ExtStr3!='true'" : "PatternType=? AND ExtStr3!='true'";
      String selection = str + (paramBoolean ? " AND HiddenInRoom!=" + YMKPrimitiveData.HiddenInRoom.YES.getName() : "");
      // The argument count must match the ? marks in the chosen selection: two with a source, one
      // without.
      String[] selectionArgs = paramString2 != null ? new String[] { paramString1, paramString2 } : new String[] { paramString1 };
      localCursor = paramSQLiteDatabase.query(true, "PatternInfo", arrayOfString, selection, selectionArgs, null, null, "_id ASC", null);
      if (DBUtility.isValid(localCursor))
      {
        do
          localCollection.add(localCursor.getString(localCursor.getColumnIndex("GUID")));
        while (localCursor.moveToNext());
      }
      return localCollection;
    }
    catch (Throwable localThrowable)
    {
      Log.e("PatternInfoDao", "getIDsByType patternType: " + paramString1 + ", sourceType: " + paramString2, localThrowable);
      return Collections.emptyList();
    }
    finally
    {
      IO.closeNoThrow(localCursor);
    }
  }

  /**
   * Matches rows whose ThumbPath contains the text anywhere. % and _ in the text act as LIKE
   * wildcards. A null database gives an empty list.
   */
  public static List<PatternEntry> getByThumbPathPrefix(SQLiteDatabase paramSQLiteDatabase, String paramString)
  {
    if (paramSQLiteDatabase == null)
      return Collections.emptyList();
    Cursor localCursor = null;
    try
    {
      localCursor = paramSQLiteDatabase.query("PatternInfo", Contract.PatternInfo.getAllColumns(), "ThumbPath LIKE ?", new String[] {
        "%" + paramString + "%"
      }, null, null, null, null);
      boolean bool = DBUtility.isValid(localCursor);
      if (!bool)
      {
        List<PatternEntry> localObject2 = Collections.emptyList();
        return localObject2;
      }
      ImmutableList.Builder<PatternEntry> localBuilder = ImmutableList.builder();
      do
        localBuilder.add(readPattern(localCursor));
      while (localCursor.moveToNext());
      ImmutableList<PatternEntry> localImmutableList = localBuilder.build();
      return localImmutableList;
    }
    catch (Throwable e)
    {
      Log.e("PatternInfoDao", "getByPossiblePath thumbnailPathPrefix=" + paramString, e);
      return Collections.emptyList();
    }
    finally
    {
      IO.closeNoThrow(localCursor);
    }
  }

  /**
   * True only if a row with this GUID exists. A query error counts as absent.
   */
  private static boolean hasPattern(SQLiteDatabase paramSQLiteDatabase, String paramString, boolean paramBoolean)
  {
    Cursor localCursor = null;
    try
    {
      localCursor = paramSQLiteDatabase.query("PatternInfo", new String[] { "GUID" }, "GUID=?", new String[] { paramString }, null, null, null, null);
      return (localCursor != null) && (localCursor.moveToFirst());
    }
    catch (Throwable localThrowable)
    {
    	Log.e("PatternInfoDao", localThrowable.getMessage(), localThrowable);
      return false;
    }
    finally
    {
      IO.closeNoThrow(localCursor);
    }
  }

  /**
   * With the flag set, palette infos are kept, while masks and tattoo masks are still deleted. The
   * first error returns false and skips the later steps.
   */
  public static boolean deleteByIds(SQLiteDatabase paramSQLiteDatabase, List<String> paramList, boolean paramBoolean)
  {
    try
    {
      paramSQLiteDatabase.execSQL(DBUtility.getSqlCommand("DELETE FROM " + YMKDatabase.getMutableTableName(paramSQLiteDatabase, "PatternInfo") + " WHERE GUID" + " IN (" + DBUtility.joinIdsWithQuote(paramList) + ")"));
      MaskDao.deleteByPatternIds(paramSQLiteDatabase, paramList);
      TattooMaskDao.deleteByPatternIds(paramSQLiteDatabase, paramList);
      if (!paramBoolean)
        PatternDao.deletePaletteInfos(paramSQLiteDatabase, paramList);
      return true;
    }
    catch (Throwable localThrowable)
    {
    	Log.e("PatternInfoDao", "delete ids", localThrowable);
    }
    return false;
  }

  /**
   * The limit "1" reads at most one row. Returns null when there is no row or on error.
   */
  public static PatternEntry getById(SQLiteDatabase paramSQLiteDatabase, String paramString)
  {
    Cursor localCursor = null;
    try
    {
      localCursor = paramSQLiteDatabase.query("PatternInfo", Contract.PatternInfo.getAllColumns(), "GUID=?", new String[] {
        paramString
      }, null, null, null, "1");
      boolean bool = DBUtility.isValid(localCursor);
      if (!bool)
      {
        PatternEntry localPatternEntry2 = null;
        return localPatternEntry2;
      }
      PatternEntry localPatternEntry1 = readPattern(localCursor);
      return localPatternEntry1;
    }
    catch (Throwable e)
    {
      Log.e("PatternInfoDao", "getByID id: " + paramString, e);
      return null;
    }
    finally
    {
      IO.closeNoThrow(localCursor);
    }
  }
}
