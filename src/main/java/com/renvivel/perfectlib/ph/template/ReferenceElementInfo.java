package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;

import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;

import java.util.Collections;
import java.util.List;

/**
 * An element that looks refer to (a makeup item of a look's reference list), with the GUIDs of
 * the looks that refer to it.
 */
public final class ReferenceElementInfo {
  private final String id;
  private final List<String> referencedIds;

  public ReferenceElementInfo(String id, String referencedId) {
    this(id, Collections.singletonList(referencedId));
  }

  public ReferenceElementInfo(String id, List<String> referencedIds) {
    this.id = id;
    this.referencedIds = referencedIds;
  }

  public String getId() {
    return id;
  }

  public List<String> getReferencedIds() {
    return referencedIds;
  }

  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues();
    values.put("GUID", id);
    values.put("ReferencedIds", TemplatePaths.toJsonString(referencedIds));
    return values;
  }
}
