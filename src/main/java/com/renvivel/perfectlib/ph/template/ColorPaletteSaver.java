/*
 * Replaces the colors of one effect's color set in a SQLite database and records a palette entry
 * for them, packaged as a Runnable. The constructor only stores the database, effect, colors and
 * extras. run() deletes the existing set by the effect's color-set ID, inserts each color, then
 * inserts one ColorSetRecord that links the palette ID from the extras to that color-set ID.
 */
package com.renvivel.perfectlib.ph.template;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.ColorInfo;
import com.renvivel.perfectlib.makeupcam.template.EffectInfo;
import com.renvivel.perfectlib.makeupcam.template.LocalizedString;
import com.renvivel.perfectlib.ph.database.ymk.color.ColorTable;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDao;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;

import java.util.Collection;
import java.util.Collections;

final class ColorPaletteSaver implements Runnable {
  private SQLiteDatabase database;
  private EffectInfo effectInfo;
  private Collection colors;
  private EffectInfo.Extras extras;

  ColorPaletteSaver(SQLiteDatabase database, EffectInfo effectInfo, Collection colors, EffectInfo.Extras extras) {
    this.database = database;
    this.effectInfo = effectInfo;
    this.colors = colors;
    this.extras = extras;
  }

  @Override
  public void run() {
    // The old set is removed before the inserts, so the rows for this set ID come from this run's
    // colors.
    ColorTable.deleteColorSet(this.database, this.effectInfo.getColorSetID());
    // The raw Collection is cast per element, so an element that is not a ColorInfo fails here
    // with ClassCastException.
    for (ColorInfo color : (Collection<ColorInfo>) this.colors) {
      ColorTable.insertColor(this.database, color);
    }
    // The record's count is the number of colors just inserted. Its name is an empty
    // LocalizedString's JSON, its source is DEFAULT, its version comes from the extras, and its
    // finish is the Gson form of a default Finish.
    ColorSetRecord colorSetRecord = new ColorSetRecord(
        extras.getPaletteID(),
        effectInfo.getColorSetID(),
        colors.size(),
        new LocalizedString().toJSON().toString(),
        "",
        YMKPrimitiveData.SourceType.DEFAULT.name(),
        extras.getVersion(),
        false,
        "",
        effectInfo.getEffectType(),
        "",
        "",
        GsonHelper.GSON_NO_EMPTY_STRING.toJson(new PaletteParser.Finish.FinishBuilder().build()));

    // No extra items are attached to the record; an empty list is passed with it.
    PaletteDao.insert(this.database, colorSetRecord, Collections.emptyList());
  }
}
