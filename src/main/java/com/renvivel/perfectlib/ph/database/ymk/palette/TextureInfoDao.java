/*
 * Static helpers that insert, read and delete PaletteTextureInfo rows for TextureInfo. Insert and
 * delete use the table name from YMKDatabase.getMutableTableName, while getByPaletteId queries the
 * plain "PaletteTextureInfo" name. Every failure is logged and reported as null, an empty list or
 * false instead of being thrown.
 */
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

public final class TextureInfoDao
{
  public static TextureInfo insertInfo(SQLiteDatabase db, TextureInfo info)
  {
    ContentValues values = info.toContentValues();
    try
    {
      long rowId = db.insert(YMKDatabase.getMutableTableName(db, "PaletteTextureInfo"), null, values);
      // db.insert reports errors by returning -1 rather than throwing. Both that case and an
      // exception end in null, so callers only need a null check.
      if (rowId < 0L)
      {
        Log.w("TextureInfoDao", "db.insert failed. id: " + rowId);
        return null;
      }
      return info;
    }
    catch (Throwable t)
    {
    	Log.e("TextureInfoDao", "insert", t);
    }
    return null;
  }

  private static List<TextureInfo> readInfos(Cursor cursor)
  {
    // The do-while below reads a row before its first moveToNext. It therefore relies on the
    // cursor already standing on a row once DBUtility.isValid returns true.
    boolean valid = DBUtility.isValid(cursor);
    Log.d("TextureInfoDao", "[makeInfos] cursor is valid=" + valid);
    if (!valid)
      return Collections.emptyList();
    ArrayList<TextureInfo> infos = new ArrayList<>();
    // Each row's ExtraData is parsed as JSON here. One malformed value throws out of the loop, and
    // getByPaletteId then returns an empty list for all rows.
    do
      infos.add(new TextureInfo(cursor.getString(cursor.getColumnIndex("PaletteID")), cursor.getString(cursor.getColumnIndex("TextureID")), TextureInfo.parseExtraData(cursor.getString(cursor.getColumnIndex("ExtraData")))));
    while (cursor.moveToNext());
    return infos;
  }

  public static List<TextureInfo> getByPaletteId(SQLiteDatabase db, String paletteId)
  {
	Log.d("TextureInfoDao", "[getByPaletteID] id=" + paletteId);
    Cursor cursor = null;
    try
    {
      // paletteId is bound as a selection argument instead of being concatenated into the SQL
      // text.
      cursor = db.query("PaletteTextureInfo", Contract.PaletteTextureInfo.getAllColumns(), "PaletteID=?", new String[] {
        paletteId
      }, null, null, null, null);
      return readInfos(cursor);
    }
    catch (Throwable e)
    {
      Log.e("TextureInfoDao", "get, id: " + paletteId, e);
      return Collections.emptyList();
    }
    finally
    {
      // Runs on the success path and on the error path. The cursor is still null if db.query
      // itself threw.
      IO.closeNoThrow(cursor);
    }
  }

  public static boolean deleteByPaletteIds(SQLiteDatabase db, List<String> paletteIds)
  {
    try
    {
      // The IDs are joined into the SQL text by DBUtility.joinIdsWithQuote instead of being bound
      // as arguments. Any exception turns into a false result.
      db.execSQL(DBUtility.getSqlCommand("DELETE FROM " + YMKDatabase.getMutableTableName(db, "PaletteTextureInfo") + " WHERE PaletteID" + " IN (" + DBUtility.joinIdsWithQuote(paletteIds) + ")"));
      return true;
    }
    catch (Throwable t)
    {
    	Log.e("TextureInfoDao", "delete ids", t);
    }
    return false;
  }
}
