package com.renvivel.perfectlib.makeupcam.template;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File path lists of the templates, kept in the database as JSON arrays of strings.
 */
public final class TemplatePaths {

  private TemplatePaths() {
  }

  /**
   * A one-path array, or an empty one for an empty path.
   */
  public static JSONArray toJSONArray(String path) {
    final JSONArray array = new JSONArray();
    if (!TextUtils.isEmpty(path)) {
      array.put(path);
    }
    return array;
  }

  public static String toJsonString(List<String> paths) {
    return new JSONArray(paths).toString();
  }

  /**
   * The strings of array; empty for null.
   */
  public static List<String> toStringList(JSONArray array) {
    if (array == null) {
      return Collections.emptyList();
    }
    final List<String> paths = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); ++i) {
      paths.add(array.optString(i));
    }
    return paths;
  }

  /**
   * The strings of a JSON array; empty for an empty or malformed string.
   */
  public static List<String> jsonStringToStringList(String json) {
    if (TextUtils.isEmpty(json)) {
      return Collections.emptyList();
    }
    try {
      return toStringList(new JSONArray(json));
    } catch (JSONException e) {
      return Collections.emptyList();
    }
  }
}
