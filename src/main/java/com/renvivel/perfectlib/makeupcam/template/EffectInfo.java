/*
 * EffectInfo holds one look effect as plain strings. It is made through its Builder, which
 * requires the four identity values and starts every other field as empty text. Two nested helpers
 * build JSON objects. Intensities uses org.json for the intensity and eyebrow shape numbers.
 * Extras uses Gson for the other settings and can be rebuilt from text through fromJSON, then read
 * with typed getters. The getters read the same key names the Extras setters write, so a round
 * trip through toJSON().toString() and fromJSON keeps those values.
 */
package com.renvivel.perfectlib.makeupcam.template;

import com.renvivel.thirdparty.com.google.gson.Gson;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.JsonParser;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One effect of a look, as a template gives it: the effect's pattern and color set, and its
 * intensities and extra settings as JSON strings.
 */
public final class EffectInfo {
  private final String id;
  private final String lookGUID;
  private final String patternID;
  private final String effectType;
  private final String colorSetID;
  /**
   * The color count and the order are kept as text, not numbers; no field here is parsed.
   */
  private final String colorCount;
  private final String intensitiesJSON;
  private final String order;
  private final String extrasJSON;
  private final String styleID;

  /**
   * Each field is copied out of the builder, so later setter calls on the builder don't change
   * this instance.
   */
  private EffectInfo(Builder builder) {
    id = builder.id;
    lookGUID = builder.lookGUID;
    patternID = builder.patternID;
    effectType = builder.effectType;
    colorSetID = builder.colorSetID;
    colorCount = builder.colorCount;
    intensitiesJSON = builder.intensitiesJSON;
    order = builder.order;
    extrasJSON = builder.extrasJSON;
    styleID = builder.styleID;
  }

  public String getId() {
    return id;
  }

  public String getLookGUID() {
    return lookGUID;
  }

  public String getPatternID() {
    return patternID;
  }

  public String getEffectType() {
    return effectType;
  }

  public String getColorSetID() {
    return colorSetID;
  }

  public String getColorCount() {
    return colorCount;
  }

  public String getIntensitiesJSON() {
    return intensitiesJSON;
  }

  public String getOrder() {
    return order;
  }

  public String getExtrasJSON() {
    return extrasJSON;
  }

  public String getStyleID() {
    return styleID;
  }

  /**
   * Only the four constructor values are required. The optional fields start as "", so a built
   * EffectInfo has no null field unless a caller passes null to a setter.
   */
  public static final class Builder {
    private final String id;
    private final String lookGUID;
    private final String patternID;
    private final String effectType;
    private String colorSetID = "";
    private String colorCount = "";
    private String intensitiesJSON = "";
    private String order = "";
    private String extrasJSON = "";
    private String styleID = "";

    public Builder(String id, String lookGUID, String patternID, String effectType) {
      this.id = id;
      this.lookGUID = lookGUID;
      this.patternID = patternID;
      this.effectType = effectType;
    }

    /**
     * The color set and its count are set together; a second call overwrites both.
     */
    public Builder setColors(String colorSetID, String colorCount) {
      this.colorSetID = colorSetID;
      this.colorCount = colorCount;
      return this;
    }

    public Builder setIntensitiesJSON(String intensitiesJSON) {
      this.intensitiesJSON = intensitiesJSON;
      return this;
    }

    public Builder setOrder(String order) {
      this.order = order;
      return this;
    }

    public Builder setExtrasJSON(String extrasJSON) {
      this.extrasJSON = extrasJSON;
      return this;
    }

    public Builder setStyleID(String styleID) {
      this.styleID = styleID;
      return this;
    }

    /**
     * Each call makes a new EffectInfo from the builder's current values, so one builder can
     * produce several.
     */
    public EffectInfo build() {
      return new EffectInfo(this);
    }
  }

  /**
   * The intensities of an effect, and the eyebrow's shape values.
   */
  public static final class Intensities {
    private final JSONObject json;

    private Intensities(JSONObject json) {
      this.json = json;
    }

    /**
     * The held object itself is returned, so changes made through it show in this Intensities.
     */
    public JSONObject toJSON() {
      return json;
    }

    public static final class Builder {
      private final JSONObject json = new JSONObject();

      /**
       * org.json declares a checked JSONException on put. It is rethrown as IllegalStateException
       * so the setters can chain without try blocks. Putting a key twice keeps the last value.
       */
      private Builder put(String key, int value) {
        try {
          json.put(key, value);
        } catch (JSONException e) {
          throw new IllegalStateException(e);
        }
        return this;
      }

      public Builder setIntensity(int intensity) {
        return put("intensity", intensity);
      }

      public Builder setHiddenIntensity(int hiddenIntensity) {
        return put("hidden_intensity", hiddenIntensity);
      }

      public Builder setRadius(int radius) {
        return put("radius", radius);
      }

      /**
       * Seven brow_ keys are written in argument order; for example, definition 50 and curvature
       * 20 give "brow_definition":50 and "brow_curvature":20.
       */
      public Builder setEyebrowValue(int definition, int curvature, int thickness, int positionX,
          int positionY, int headLocation, int tailLocation) {
        return put("brow_definition", definition).put("brow_curvature", curvature)
            .put("brow_thickness", thickness).put("brow_position_x", positionX)
            .put("brow_position_y", positionY).put("brow_head_location", headLocation)
            .put("brow_tail_location", tailLocation);
      }

      /**
       * The Intensities gets the builder's own JSONObject, not a copy.
       */
      public Intensities build() {
        return new Intensities(json);
      }
    }
  }

  /**
   * The other settings of an effect, keyed by their template names; a setting never set, or set
   * to null, is left out.
   */
  public static final class Extras {
    /**
     * One Gson instance, shared by all Extras builders, turns setter values into JSON trees.
     */
    private static final Gson GSON = new Gson();
    private final JsonObject json;

    private Extras(JsonObject json) {
      this.json = json;
    }

    /**
     * Extras kept as JSON (toJSON().toString()); empty for an empty or malformed string.
     */
    public static Extras fromJSON(String json) {
      try {
        // parseString throws for malformed text, and for null through its StringReader.
        // getAsJsonObject throws IllegalStateException when the top level isn't an object, as with
        // "[1]". All of these are RuntimeExceptions, caught below.
        return new Extras(JsonParser.parseString(json).getAsJsonObject());
      } catch (RuntimeException e) {
        return new Extras(new JsonObject());
      }
    }

    /**
     * A missing key gives "". A number is read back as its text, so a stored 12 reads "12".
     */
    private String getString(String key) {
      return json.has(key) ? json.get(key).getAsString() : "";
    }

    /**
     * A missing key gives 0. Gson's getAsInt also parses a stored string of digits, so "40" reads
     * 40.
     */
    private int getInt(String key) {
      return json.has(key) ? json.get(key).getAsInt() : 0;
    }

    public String getPaletteID() {
      return getString("palette_id");
    }

    public String getSkuGuid() {
      return getString("sku_guid");
    }

    public String getSkuSetId() {
      return getString("sku_set_id");
    }

    public String getStyleGuid() {
      return getString("style_guid");
    }

    public String getShapeGuid() {
      return getString("shape_guid");
    }

    public String getNailPosition() {
      return getString("nail_position");
    }

    public String getColoringSection() {
      return getString("coloring_section");
    }

    public String getTransparency() {
      return getString("transparency");
    }

    public String getContrast() {
      return getString("contrast");
    }

    public String getReflection() {
      return getString("reflection");
    }

    public String getRoughness() {
      return getString("roughness");
    }

    public String getFinishType() {
      return getString("finish_type");
    }

    public String getShimmerOpacity() {
      return getString("shimmer_opacity");
    }

    public String getTexturedGranularity() {
      return getString("textured_granularity");
    }

    public String getShimmerGranularity() {
      return getString("shimmer_granularity");
    }

    /**
     * setVersion stores a float, read back as is; a missing key gives 0.
     */
    public float getVersion() {
      return json.has("version") ? json.get("version").getAsFloat() : 0.0F;
    }

    public int getInnerRatio() {
      return getInt("inner_ratio");
    }

    /**
     * This reads "feather_strength", the key setFeatherStrength writes.
     */
    public int getFeatherStength() {
      return getInt("feather_strength");
    }

    public int getThickness() {
      return getInt("thickness");
    }

    public int getSmoothness() {
      return getInt("smoothness");
    }

    /**
     * A new list is built on each call, with each array element read through getAsString. A
     * missing key gives an empty list, never null.
     */
    public List<String> getTextureIDs() {
      final List<String> ids = new ArrayList<>();
      if (json.has("texture_ids")) {
        for (JsonElement id : json.getAsJsonArray("texture_ids")) {
          ids.add(id.getAsString());
        }
      }
      return ids;
    }

    /**
     * -1000 when unset or no number.
     */
    public float getOmbreRange() {
      // The stored text is passed with the -1000 fallback to TemplateConsts.atof. setOmbreRange
      // stores a String, so the value is parsed again on every read.
      return TemplateConsts.atof(getString("ombre_range"), -1000.0F);
    }

    /**
     * -1000 when unset or no number.
     */
    public float getOmbreLineOffset() {
      return TemplateConsts.atof(getString("ombre_line_offset"), -1000.0F);
    }

    /**
     * The live object is returned, not a copy, so edits through it change this Extras.
     */
    public JsonObject toJSON() {
      return json;
    }

    /**
     * The color references of a look effect (JSON template): the patterns that its colors come
     * from.
     */
    public static final class ColorReferences {
      /**
       * This is a Gson target whose field name is the JSON key itself. It starts as an empty list,
       * so it stays empty when the key is absent.
       */
      public final List<ColorReference> color_reference = Collections.emptyList();

      /**
       * A private constructor means instances come only from Gson's reflection, which sets the
       * final field after construction.
       */
      private ColorReferences() {
      }
    }

    public static final class ColorReference {
      /**
       * The JSON key attr_pattern_guid maps onto this field. The "" set in the constructor remains
       * when that key is absent.
       */
      @SerializedName("attr_pattern_guid")
      public final String patternGuid;

      private ColorReference() {
        patternGuid = "";
      }
    }

    public static final class Builder {
      private final JsonObject json = new JsonObject();

      /**
       * GSON.toJsonTree turns a String into a JSON string, a boxed int or float into a number, and
       * a List into an array. A null value is skipped, so an earlier value for that key stays,
       * while a second non-null call replaces it.
       */
      private Builder put(String key, Object value) {
        if (value != null) {
          json.add(key, GSON.toJsonTree(value));
        }
        return this;
      }

      public Builder setPaletteID(String value) {
        return put("palette_id", value);
      }

      public Builder setItemGuid(String value) {
        return put("item_guid", value);
      }

      public Builder setStyleGuid(String value) {
        return put("style_guid", value);
      }

      /**
       * A primitive int can't be null, so the int setters always write their key.
       */
      public Builder setInnerRatio(int value) {
        return put("inner_ratio", value);
      }

      public Builder setFeatherStrength(int value) {
        return put("feather_strength", value);
      }

      /**
       * The float is stored as a JSON number, which getVersion reads with getAsFloat.
       */
      public Builder setVersion(float value) {
        return put("version", value);
      }

      public Builder setGlobalIntensity(int value) {
        return put("global_intensity", value);
      }

      public Builder setColoredMaskIndex(int value) {
        return put("colored_mask_index", value);
      }

      public Builder setPosition(String value) {
        return put("position", value);
      }

      public Builder setFoundationIntensityMode(String value) {
        return put("foundation_intensity_mode", value);
      }

      public Builder setColoringSection(String value) {
        return put("coloring_section", value);
      }

      public Builder setShapeGuid(String value) {
        return put("shape_guid", value);
      }

      public Builder setPatternMaskIndex(int value) {
        return put("pattern_mask_index", value);
      }

      public Builder setPaletteColorIndex(int value) {
        return put("palette_color_index", value);
      }

      public Builder setSkuGuid(String value) {
        return put("sku_guid", value);
      }

      public Builder setSkuSetId(String value) {
        return put("sku_set_id", value);
      }

      public Builder setOmbreRange(String value) {
        return put("ombre_range", value);
      }

      public Builder setOmbreLineOffset(String value) {
        return put("ombre_line_offset", value);
      }

      /**
       * The list becomes a JSON array of strings, which getTextureIDs reads back element by
       * element.
       */
      public Builder setTextureIDs(List<String> value) {
        return put("texture_ids", value);
      }

      public Builder setThickness(int value) {
        return put("thickness", value);
      }

      public Builder setSmoothness(int value) {
        return put("smoothness", value);
      }

      public Builder setNailPosition(String value) {
        return put("nail_position", value);
      }

      public Builder setTransparency(String value) {
        return put("transparency", value);
      }

      public Builder setLight(String value) {
        return put("light", value);
      }

      public Builder setDiffuse(String value) {
        return put("diffuse", value);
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
       * Each element is serialized by its runtime type. A ColorReference, for instance, is written
       * as an object with an attr_pattern_guid member.
       */
      public Builder setColorReferences(List<?> value) {
        return put("color_references", value);
      }

      public Builder setObjectDistanceRatio(String value) {
        return put("object_distance_ratio", value);
      }

      public Builder setObjectDistanceRatioBackStr(String value) {
        return put("object_distance_ratio_back", value);
      }

      public Builder setObjectDistanceRatioPalmStr(String value) {
        return put("object_distance_ratio_palm", value);
      }

      public Builder setIsRigidBodyStr(String value) {
        return put("is_rigid_body", value);
      }

      public Builder setAdaptiveRotateStr(String value) {
        return put("adaptive_rotate", value);
      }

      public Builder setFullness(String value) {
        return put("fullness", value);
      }

      public Builder setWrinkless(String value) {
        return put("wrinkless", value);
      }

      public Builder setTextureType(String value) {
        return put("texture_type", value);
      }

      /**
       * Glow takes any Object, and Gson writes it by its runtime type, so 0.5 becomes a number and
       * "0.5" a string.
       */
      public Builder setGlow(Object value) {
        return put("glow", value);
      }

      public Builder setShimmerDensity(Object value) {
        return put("shimmer_density", value);
      }

      public Builder setShimmerColor(Object value) {
        return put("shimmer_color", value);
      }

      /**
       * deepCopy keeps later setter calls on this builder from changing an Extras already built,
       * so one builder can produce several independent instances.
       */
      public Extras build() {
        return new Extras(json.deepCopy());
      }
    }
  }
}
