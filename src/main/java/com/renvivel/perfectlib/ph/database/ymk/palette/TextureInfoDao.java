package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads, inserts and deletes PaletteTextureInfo rows. Failures are logged and returned as null, an
 * empty list or false, never thrown.
 */
public final class TextureInfoDao
{
  /**
   * Returns the given info on success. Returns null when insert reports -1 or throws.
   */
  public static TextureInfo insertInfo(SQLiteDatabase paramSQLiteDatabase, TextureInfo paramTextureInfo)
  {
    ContentValues localContentValues = paramTextureInfo.toContentValues();
    try
    {
      long l = paramSQLiteDatabase.insert(YMKDatabase.getMutableTableName(paramSQLiteDatabase, "PaletteTextureInfo"), null, localContentValues);
      // SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
      if (l < 0L)
      {
        Log.w("TextureInfoDao", "db.insert failed. id: " + l);
        return null;
      }
      return paramTextureInfo;
    }
    catch (Throwable localThrowable)
    {
    	Log.e("TextureInfoDao", "insert", localThrowable);
    }
    return null;
  }

  /**
   * The do-while reads the current row before moving. The cursor must therefore already sit on the
   * first row once isValid passes.
   */
  private static List<TextureInfo> readInfos(Cursor paramCursor)
  {
    boolean bool = DBUtility.isValid(paramCursor);
    Log.d("TextureInfoDao", "[makeInfos] cursor is valid=" + bool);
    if (!bool)
      return Collections.emptyList();
    ArrayList<TextureInfo> localArrayList = new ArrayList<>();
    // A NULL ExtraData column becomes the shared empty extra, not a null field.
    do
      localArrayList.add(new TextureInfo(paramCursor.getString(paramCursor.getColumnIndex("PaletteID")), paramCursor.getString(paramCursor.getColumnIndex("TextureID")), TextureInfo.parseExtraData(paramCursor.getString(paramCursor.getColumnIndex("ExtraData")))));
    while (paramCursor.moveToNext());
    return localArrayList;
  }

  public static List<TextureInfo> getByPaletteId(SQLiteDatabase paramSQLiteDatabase, String paramString)
  {
	Log.d("TextureInfoDao", "[getByPaletteID] id=" + paramString);
    Cursor localCursor = null;
    try
    {
      localCursor = paramSQLiteDatabase.query("PaletteTextureInfo", Contract.PaletteTextureInfo.getAllColumns(), "PaletteID=?", new String[] {
        paramString
      }, null, null, null, null);
      List<TextureInfo> localObject2 = readInfos(localCursor);
      return localObject2;
    }
    catch (Throwable e)
    {
      Log.e("TextureInfoDao", "get, id: " + paramString, e);
      // Any error, including malformed ExtraData JSON in one row, yields an empty list for the
      // whole palette.
      return Collections.emptyList();
    }
    finally
    {
      // The cursor is closed on every path, including the exception path.
      IO.closeNoThrow(localCursor);
    }
  }

  public static boolean deleteByPaletteIds(SQLiteDatabase paramSQLiteDatabase, List<String> paramList)
  {
    try
    {
      // Removes the texture rows of every listed palette in one statement.
      paramSQLiteDatabase.execSQL(DBUtility.getSqlCommand("DELETE FROM " + YMKDatabase.getMutableTableName(paramSQLiteDatabase, "PaletteTextureInfo") + " WHERE PaletteID" + " IN (" + DBUtility.joinIdsWithQuote(paramList) + ")"));
      return true;
    }
    catch (Throwable localThrowable)
    {
    	Log.e("TextureInfoDao", "delete ids", localThrowable);
    }
    return false;
  }
}
