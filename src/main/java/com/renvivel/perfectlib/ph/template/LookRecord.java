/*
 * Immutable row of a GUID, a thumbnail path and an extra-data string, converted to ContentValues
 * under the GUID, Thumbnail and ExtraData columns. A fixed static table maps eight known GUIDs to
 * readable lip-shape names for getDisplayName.
 */
package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class LookRecord {

  /**
   * Filled once in the static block below and only read afterwards.
   */
  private static final Map<String, String> lipShapeNames = new HashMap<>();
  static {
    lipShapeNames.put("shape_lipstick_original", "Original Lips");
    lipShapeNames.put("pattern_lipshape_01", "Plump Lips");
    lipShapeNames.put("pattern_lipshape_02", "Smile Lips");
    lipShapeNames.put("pattern_lipshape_03", "Petal Lips");
    lipShapeNames.put("pattern_lipshape_04", "Vintage Lips");
    lipShapeNames.put("pattern_lipshape_05", "M-shaped Lips");
    lipShapeNames.put("pattern_lipshape_06", "Pouty Lips");
    lipShapeNames.put("pattern_lipshape_07", "Heart-shaped Lips");
  }

  private final String guid;
  private final String thumbnail;
  private final String extraData;

  public LookRecord(String guid, String thumbnail, String extraData) {
    this.guid = guid;
    this.thumbnail = thumbnail;
    this.extraData = extraData;
  }

  public String getGuid() {
    return guid;
  }
  public String getThumbnail() {
    return thumbnail;
  }
  public String getExtraData() {
    return extraData;
  }

  /**
   * Looks the GUID up in the table. For example, "pattern_lipshape_03" gives "Petal Lips", while a
   * null, empty or unknown GUID gives an empty string.
   */
  public String getDisplayName() {
    if (TextUtils.isEmpty(guid)) {
      return "";
    }
    String value = lipShapeNames.get(guid);
    return value != null ? value : "";
  }

  /**
   * All three fields are put exactly as stored, so a null field becomes a null column value.
   */
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("GUID", guid);
    values.put("Thumbnail", thumbnail);
    values.put("ExtraData", extraData);
    return values;
  }
}
