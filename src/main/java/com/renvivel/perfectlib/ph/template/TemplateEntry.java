/*
 * Immutable template row of a GUID, a list of thumbnail paths and an extra-data string. It comes
 * with a builder that copies an existing entry so that only the thumbnails change. The paths are
 * copied into an ImmutableList, so later changes to the caller's collection do not reach the
 * entry.
 */
package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;

import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public final class TemplateEntry {
  private final String guid;
  private final List<String> thumbnails;
  private final String extraData;

  public TemplateEntry(String guid, Collection<String> paths, String extraData) {
    this.guid = guid;
    // ImmutableList.copyOf throws NullPointerException for a null collection or a null element.
    this.thumbnails = ImmutableList.copyOf(paths);
    this.extraData = extraData;
  }

  public String getGuid() {
    return this.guid;
  }

  public List<String> getThumbnails() {
    return this.thumbnails;
  }

  public String getExtraData() {
    return this.extraData;
  }

  /**
   * Only the GUID and the thumbnails are written, with the thumbnails encoded as one JSON string
   * by TemplatePaths; extraData is left out.
   */
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("GUID", guid);
    values.put("Thumbnail", TemplatePaths.toJsonString(thumbnails));
    return values;
  }

  public static final class TemplateEntryBuilder {
    private String guid;
    private List<String> thumbnails;
    private String extraData;

    /**
     * Starts from every field of the given entry.
     */
    public TemplateEntryBuilder(TemplateEntry copyBase) {
      this.guid = copyBase.guid;
      this.thumbnails = copyBase.thumbnails;
      this.extraData = copyBase.extraData;
    }

    /**
     * build() copies this list again, so the caller may change it afterwards without affecting the
     * built entry.
     */
    public TemplateEntryBuilder setThumbnails(List<String> thumbnails) {
      this.thumbnails = thumbnails;
      return this;
    }

    public TemplateEntry build() {
      return new TemplateEntry(guid, thumbnails, extraData);
    }
  }
}
