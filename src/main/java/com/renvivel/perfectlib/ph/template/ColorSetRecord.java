/*
 * An immutable value object for one palette, filled through a single constructor and read through
 * getters. getId and getGuid both return the same id field, and no value is checked or converted
 * on the way in or out.
 */
package com.renvivel.perfectlib.ph.template;

/**
 * A palette of a template: its color set (the ColorInfos sharing setGuid), name (localized JSON),
 * thumbnail, source type name, version, SKU and category, and its finish as JSON.
 */
public final class ColorSetRecord {
  private final String id;
  private final String setGuid;
  private final int colorCount;
  private final String name;
  private final String thumbnail;
  private final String source;
  private final float version;
  private final boolean isDownloaded;
  private final String skuGuid;
  private final String category;
  private final String colorNumber;
  private final String subtype;
  private final String finish;

  /**
   * Stores every argument as given without checks; null strings stay null and are returned as null
   * by the getters.
   */
  public ColorSetRecord(String id, String setGuid, int colorCount, String name, String thumbnail,
      String source, float version, boolean isDownloaded, String skuGuid, String category,
      String colorNumber, String subtype, String finish) {
    this.id = id;
    this.setGuid = setGuid;
    this.colorCount = colorCount;
    this.name = name;
    this.thumbnail = thumbnail;
    this.source = source;
    this.version = version;
    this.isDownloaded = isDownloaded;
    this.skuGuid = skuGuid;
    this.category = category;
    this.colorNumber = colorNumber;
    this.subtype = subtype;
    this.finish = finish;
  }

  /** The palette's GUID. */
  public String getId() {
    return id;
  }

  /** The palette's GUID, as getId(). */
  public String getGuid() {
    // Returns the same field as getId, so both names always agree.
    return id;
  }

  public String getSetGuid() {
    return setGuid;
  }

  /**
   * The count as passed in; nothing here checks it against the number of colors actually in the
   * set.
   */
  public int getColorCount() {
    return colorCount;
  }

  public String getName() {
    return name;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getSource() {
    return source;
  }

  /**
   * Kept as a float exactly as passed; nothing here rounds or compares it.
   */
  public float getVersion() {
    return version;
  }

  public boolean isDownloaded() {
    return isDownloaded;
  }

  public String getSkuGuid() {
    return skuGuid;
  }

  public String getCategory() {
    return category;
  }

  public String getColorNumber() {
    return colorNumber;
  }

  public String getSubtype() {
    return subtype;
  }

  public String getFinish() {
    return finish;
  }
}
