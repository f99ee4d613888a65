/*
 * Holds one mask's guids, its file path lists, its extra JSON, its color guids and a hair warping
 * strength, as an immutable value filled by the constructor. MaskInfoBuilder derives a changed
 * copy: it starts from a base MaskInfo, lets five fields be replaced, and build carries
 * patternGuid, guid, colorGuids and hairWarpingStrength over from the base unchanged.
 */
package com.renvivel.perfectlib.ph.template;

import java.util.List;

/**
 * One mask of a pattern: its files (mask image, thumbnail, and the two files that some masks add:
 * a 3D model or warping file, and an occluder), extra settings as JSON, the colors it takes and
 * the hair warping strength.
 */
public final class MaskInfo {
  private final String patternGuid;
  private final String guid;
  private final List<String> maskLutPaths;
  private final String extra;
  private final List<String> thumbnails;
  private final String colorGuids;
  private final List<String> shadeLutPaths;
  private final List<String> patternThumbnails;
  private final int hairWarpingStrength;

  /**
   * Stores each argument as given; the lists are kept by reference, not copied, so a caller
   * changing a passed list in place also changes what this MaskInfo returns.
   */
  public MaskInfo(String patternGuid, String guid, List<String> maskLutPaths, String extra,
      List<String> thumbnails, String colorGuids, List<String> shadeLutPaths,
      List<String> patternThumbnails, int hairWarpingStrength) {
    this.patternGuid = patternGuid;
    this.guid = guid;
    this.maskLutPaths = maskLutPaths;
    this.extra = extra;
    this.thumbnails = thumbnails;
    this.colorGuids = colorGuids;
    this.shadeLutPaths = shadeLutPaths;
    this.patternThumbnails = patternThumbnails;
    this.hairWarpingStrength = hairWarpingStrength;
  }

  public String getPatternGuid() {
    return patternGuid;
  }

  public String getGuid() {
    return guid;
  }

  /** The mask images. */
  public List<String> getMaskLutPaths() {
    return maskLutPaths;
  }

  public String getExtra() {
    return extra;
  }

  public List<String> getThumbnails() {
    return thumbnails;
  }

  public String getColorGuids() {
    return colorGuids;
  }

  /** The 3D model or warping files. */
  public List<String> getShadeLutPaths() {
    return shadeLutPaths;
  }

  /** The occluders. */
  public List<String> getPatternThumbnails() {
    return patternThumbnails;
  }

  public int getHairWarpingStrength() {
    return hairWarpingStrength;
  }

  public static final class MaskInfoBuilder {
    private final MaskInfo base;
    private List<String> maskLutPaths;
    private String extra;
    private List<String> thumbnails;
    private List<String> shadeLutPaths;
    private List<String> patternThumbnails;

    /**
     * Starts every replaceable field at the base's value, so a builder used without setters builds
     * a copy equal to base. The base must be non-null, because its fields are read right here.
     */
    public MaskInfoBuilder(MaskInfo base) {
      // Kept so build can take patternGuid, guid, colorGuids and hairWarpingStrength from it;
      // those four cannot be changed through the builder.
      this.base = base;
      maskLutPaths = base.maskLutPaths;
      extra = base.extra;
      thumbnails = base.thumbnails;
      shadeLutPaths = base.shadeLutPaths;
      patternThumbnails = base.patternThumbnails;
    }

    /**
     * Replaces the reference only; passing null gives the built MaskInfo a null list.
     */
    public MaskInfoBuilder setMaskLutPaths(List<String> maskLutPaths) {
      this.maskLutPaths = maskLutPaths;
      return this;
    }

    public MaskInfoBuilder setExtra(String extra) {
      this.extra = extra;
      return this;
    }

    public MaskInfoBuilder setThumbnails(List<String> thumbnails) {
      this.thumbnails = thumbnails;
      return this;
    }

    public MaskInfoBuilder setShadeLutPaths(List<String> shadeLutPaths) {
      this.shadeLutPaths = shadeLutPaths;
      return this;
    }

    public MaskInfoBuilder setPatternThumbnails(List<String> patternThumbnails) {
      this.patternThumbnails = patternThumbnails;
      return this;
    }

    /**
     * Builds a new MaskInfo each call and never changes base. Lists are shared by reference
     * between base, builder and result, so changing one in place shows in all of them.
     */
    public MaskInfo build() {
      return new MaskInfo(base.patternGuid, base.guid, maskLutPaths, extra, thumbnails,
          base.colorGuids, shadeLutPaths, patternThumbnails, base.hairWarpingStrength);
    }
  }
}
