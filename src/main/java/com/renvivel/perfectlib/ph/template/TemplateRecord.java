package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;

import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * An ID-system component on disk: its GUID, the GUIDs of the SKUs and looks that use it, its size
 * in bytes and extra data (JSON, holding the component's "version").
 */
public final class TemplateRecord {
  private final String id;
  private final List<String> referencedIds;
  private final long size;
  private final String extra;

  public TemplateRecord(String id) {
    this(id, Collections.emptyList(), 0L, "");
  }

  /** A component of version version used by referencedId. */
  public TemplateRecord(String id, String referencedId, long version) {
    this(id, Collections.singletonList(referencedId), version);
  }

  public TemplateRecord(String id, List<String> referencedIds, long version) {
    this(id, referencedIds, 0L, versionExtra(version));
  }

  public TemplateRecord(String id, List<String> referencedIds, long size, String extra) {
    this.id = id;
    this.referencedIds = referencedIds;
    this.size = size;
    this.extra = extra;
  }

  private static String versionExtra(long version) {
    try {
      return new JSONObject().put("version", version).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getId() {
    return id;
  }

  public List<String> getReferencedIds() {
    return referencedIds;
  }

  public long getSize() {
    return size;
  }

  public String getExtra() {
    return extra;
  }

  /** The "version" of the extra data; 0 when it has none. */
  public long getVersion() {
    try {
      return new JSONObject(extra).optLong("version");
    } catch (JSONException e) {
      return 0L;
    }
  }

  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues();
    values.put("GUID", id);
    values.put("ReferencedIds", TemplatePaths.toJsonString(referencedIds));
    values.put("Size", size);
    values.put("ExtraData", extra);
    return values;
  }
}
