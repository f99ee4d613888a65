/*
 * Holds one immutable PatternInfo row and turns it back into ContentValues with the table's column
 * names. Its settings live in Extra, a JSON object that comes either from parseExtra on stored
 * text or from Extra.Builder, which sets one key per setter. PatternInfoBuilder makes a copy of an
 * entry that differs only in its thumbnail list, and toContentValues writes the Extra's JSON back
 * as ExtraData text.
 */
package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;
import android.text.TextUtils;

import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.JsonParser;

import java.util.List;

/**
 * A pattern of a template (PatternInfo table): its GUID, type (category), name, thumbnails,
 * source type name, supported mode, version, SKU, settings (Extra, kept as JSON), default color,
 * texture mode, room visibility and positions (TemplateConsts.PatternPosition bits).
 */
public final class PatternEntry {
  private final String guid;
  private final String type;
  private final String name;
  private final List<String> thumbPaths;
  private final String source;
  private final String supportedMode;
  private final float version;
  private final boolean isNew;
  private final String skuGuid;
  private final Extra extra;
  private final String defaultColor;
  private final String defaultColorGuid;
  private final String textureSupportedMode;
  private final String hiddenInRoom;
  private final int position;

  /**
   * Stores every argument as given, with no checks. toContentValues later dereferences extra, so
   * extra must not be null, and getThumbnailPath calls isEmpty on thumbPaths, so that list must
   * not be null either.
   */
  public PatternEntry(String guid, String type, String name, List<String> thumbPaths, String source,
      String supportedMode, float version, boolean isNew, String skuGuid, Extra extra,
      String defaultColor, String defaultColorGuid, String textureSupportedMode,
      String hiddenInRoom, int position) {
    this.guid = guid;
    this.type = type;
    this.name = name;
    this.thumbPaths = thumbPaths;
    this.source = source;
    this.supportedMode = supportedMode;
    this.version = version;
    this.isNew = isNew;
    this.skuGuid = skuGuid;
    this.extra = extra;
    this.defaultColor = defaultColor;
    this.defaultColorGuid = defaultColorGuid;
    this.textureSupportedMode = textureSupportedMode;
    this.hiddenInRoom = hiddenInRoom;
    this.position = position;
  }

  /**
   * Any RuntimeException yields an Extra with no keys, so every getString on it returns "". That
   * covers text that does not parse and JSON that is not an object, such as "[1]", where
   * getAsJsonObject throws.
   */
  public static Extra parseExtra(String json) {
    try {
      return new Extra(JsonParser.parseString(json).getAsJsonObject());
    } catch (RuntimeException e) {
      return new Extra(new JsonObject());
    }
  }

  public String getGuid() {
    return guid;
  }

  /**
   * Returns the same value as getGuid.
   */
  public String getId() {
    return guid;
  }

  public String getType() {
    return type;
  }

  public String getSkuGuid() {
    return skuGuid;
  }

  /** The pattern's name: its localized JSON as stored. */
  public String getName() {
    return name;
  }

  public List<String> getThumbPaths() {
    return thumbPaths;
  }

  /**
   * The first thumbnail; "" when there is none or it is the "-_-" that stands for no thumbnail.
   */
  public String getThumbnailPath() {
    // Only the first element is checked. With ["-_-", "b.png"] the result is "", not "b.png".
    final String path = thumbPaths.isEmpty() ? "" : thumbPaths.get(0);
    return "-_-".equals(path) ? "" : path;
  }

  /** The pattern's own file (its thumbnail). */
  public String getOriginalPath() {
    return getThumbnailPath();
  }

  /** Patterns have no preview image (looks have); always "". */
  public String getPreviewImage() {
    return "";
  }

  public String getSource() {
    return source;
  }

  public String getSupportedMode() {
    return supportedMode;
  }

  public String getTextureSupportedMode() {
    return textureSupportedMode;
  }

  public int getPosition() {
    return position;
  }

  public Extra getExtra() {
    return extra;
  }

  /**
   * Column names are the PatternInfo table's own. Several fields go into columns whose names
   * differ from their own, as the lines below show.
   */
  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues();
    values.put("GUID", guid);
    values.put("PatternType", type);
    values.put("Name", name);
    // The list is stored as JSON text via TemplatePaths, not as separate rows.
    values.put("ThumbPath", TemplatePaths.toJsonString(thumbPaths));
    values.put("Source", source);
    values.put("SupportMode", supportedMode);
    values.put("Version", version);
    // The boolean is written as the integer 1 or 0.
    values.put("IsNew", isNew ? 1 : 0);
    values.put("SkuGUID", skuGuid);
    // The settings are saved as the JSON object's text, which parseExtra can read back.
    values.put("ExtraData", extra.json.toString());
    // The two default-color fields are stored in the generic ExtStr1 and ExtStr2 columns.
    values.put("ExtStr1", defaultColor);
    values.put("ExtStr2", defaultColorGuid);
    values.put("TextureSupportedMode", textureSupportedMode);
    values.put("HiddenInRoom", hiddenInRoom);
    values.put("Positions", position);
    return values;
  }

  /**
   * Copies an existing entry and can replace only its thumbnail list. Every other field is taken
   * from base when build runs.
   */
  public static final class PatternInfoBuilder {
    private final PatternEntry base;
    private List<String> thumbPaths;

    public PatternInfoBuilder(PatternEntry base) {
      this.base = base;
      // Until setThumbPaths is called, build reuses base's list, so an unchanged build has the
      // same thumbnails.
      thumbPaths = base.thumbPaths;
    }

    public PatternInfoBuilder setThumbPaths(List<String> thumbPaths) {
      this.thumbPaths = thumbPaths;
      return this;
    }

    /**
     * Each call makes a new PatternEntry, so one builder can produce several entries.
     */
    public PatternEntry build() {
      return new PatternEntry(base.guid, base.type, base.name, thumbPaths, base.source,
          base.supportedMode, base.version, base.isNew, base.skuGuid, base.extra, base.defaultColor,
          base.defaultColorGuid, base.textureSupportedMode, base.hiddenInRoom, base.position);
    }
  }

  /**
   * The pattern's settings from its template, keyed by their template names.
   */
  public static final class Extra {
    /**
     * Only toContentValues reads this field directly, outside getString.
     */
    private final JsonObject json;

    private Extra(JsonObject json) {
      this.json = json;
    }

    public String getString(String key) {
      // Returns "" when the key is absent, which matches what Builder does with empty values, so
      // unset and empty read the same.
      return json.has(key) ? json.get(key).getAsString() : "";
    }

    public static final class Builder {
      private final JsonObject json = new JsonObject();

      /** Empty values are left out. */
      private Builder put(String key, String value) {
        // TextUtils.isEmpty is true for null and "", so neither adds a key. A later non-empty put
        // to the same key replaces the earlier value, because addProperty overwrites.
        if (!TextUtils.isEmpty(value)) {
          json.addProperty(key, value);
        }
        return this;
      }

      /**
       * setLipstickMode and setLipstickProfileType both write "lipstick_mode", so whichever is
       * called last with a non-empty value wins.
       */
      public Builder setLipstickMode(String value) {
        return put("lipstick_mode", value);
      }

      public Builder setLipstickProfileType(String value) {
        return put("lipstick_mode", value);
      }

      /**
       * setBrowMode and setEyebrowModeType share "brow_mode", and the 3d pair below shares
       * "brow_mode_3d", with the same last-call-wins rule.
       */
      public Builder setBrowMode(String value) {
        return put("brow_mode", value);
      }

      public Builder setEyebrowModeType(String value) {
        return put("brow_mode", value);
      }

      public Builder setBrowMode3d(String value) {
        return put("brow_mode_3d", value);
      }

      public Builder setEyebrowMode3dType(String value) {
        return put("brow_mode_3d", value);
      }

      public Builder setWigColoringMode(String value) {
        return put("wig_coloring_mode", value);
      }

      public Builder setFaceArtLayer2(String value) {
        return put("face_art_layer2", value);
      }

      public Builder setWigModelMode(String value) {
        return put("wig_model_mode", value);
      }

      public Builder setOmbreRange(String value) {
        return put("ombre_range", value);
      }

      public Builder setOmbreLineOffset(String value) {
        return put("ombre_line_offset", value);
      }

      public Builder setType(String value) {
        return put("type", value);
      }

      public Builder setWidthEnlarge(String value) {
        return put("width_enlarge", value);
      }

      public Builder setUpperEnlarge(String value) {
        return put("upper_enlarge", value);
      }

      public Builder setLowerEnlarge(String value) {
        return put("lower_enlarge", value);
      }

      public Builder setTransparency(String value) {
        return put("transparency", value);
      }

      public Builder setLight(String value) {
        return put("light", value);
      }

      public Builder setReflection(String value) {
        return put("reflection", value);
      }

      public Builder setContrast(String value) {
        return put("contrast", value);
      }

      public Builder setRoughness(String value) {
        return put("roughness", value);
      }

      public Builder setFinishType(String value) {
        return put("finish_type", value);
      }

      public Builder setTextureMode(String value) {
        return put("texture_mode", value);
      }

      public Builder setColor(String value) {
        return put("color", value);
      }

      public Builder setTipRatioThumb(String value) {
        return put("tip_ratio_thumb", value);
      }

      public Builder setTipRatioFore(String value) {
        return put("tip_ratio_fore", value);
      }

      public Builder setTipRatioMiddle(String value) {
        return put("tip_ratio_middle", value);
      }

      public Builder setTipRatioRing(String value) {
        return put("tip_ratio_ring", value);
      }

      public Builder setTipRatioLittle(String value) {
        return put("tip_ratio_little", value);
      }

      public Builder setShimmerOpacity(String value) {
        return put("shimmer_opacity", value);
      }

      public Builder setTexturedGranularity(String value) {
        return put("textured_granularity", value);
      }

      public Builder setShimmerGranularity(String value) {
        return put("shimmer_granularity", value);
      }

      /**
       * This key is a string setting inside the JSON and is separate from the entry's int position
       * field stored in the Positions column.
       */
      public Builder setPosition(String value) {
        return put("position", value);
      }

      public Builder setFullness(String value) {
        return put("fullness", value);
      }

      public Builder setWrinkless(String value) {
        return put("wrinkless", value);
      }

      public Extra build() {
        // deepCopy makes puts made on this builder after build leave the built Extra unchanged, so
        // a builder can be reused for further Extras.
        return new Extra(json.deepCopy());
      }
    }
  }
}
