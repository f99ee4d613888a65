package com.renvivel.perfectlib.makeupcam.template;

/**
 * One color of a color set, as a template gives it: the color as hex text, its intensity as text,
 * the source type's name and extra data as a JSON string.
 */
public final class ColorInfo {
  private final String setGUID;
  private final String category;
  private final String color;
  private final String intensity;
  private final String source;
  private final String extraData;
  private final String skuItemGUID;
  private final String extraInfo;

  public ColorInfo(String setGUID, String category, String color, String intensity, String source,
      String extraData, String skuItemGUID, String extraInfo) {
    this.setGUID = setGUID;
    this.category = category;
    this.color = color;
    this.intensity = intensity;
    this.source = source;
    this.extraData = extraData;
    this.skuItemGUID = skuItemGUID;
    this.extraInfo = extraInfo;
  }

  public String getSetGUID() {
    return setGUID;
  }

  public String getCategory() {
    return category;
  }

  public String getColor() {
    return color;
  }

  public String getIntensity() {
    return intensity;
  }

  public String getSource() {
    return source;
  }

  public String getExtraData() {
    return extraData;
  }

  public String getSkuItemGUID() {
    return skuItemGUID;
  }

  public String getExtraInfo() {
    return extraInfo;
  }
}
