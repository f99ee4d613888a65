package com.renvivel.perfectlib.ph.database.ymk.pattern;

import android.content.ContentValues;
import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Links a pattern to a palette, with per-palette settings kept as strings and an extra JSON
 * object.
 */
public final class PatternPaletteInfo
{
  public static final PatternPaletteExtra EMPTY = new PatternPaletteExtra(new JsonObject(), false);
  private final String patternGuid;
  private final String paletteGuid;
  private final String paletteColorIndex;
  private final String source;
  private final int colorCount;
  private final String colorIntensities;
  private final String radius;
  private final String hiddenIntensity;
  private final PatternPaletteExtra extra;

  /**
   * This constructor stores an empty palette color index.
   */
  public PatternPaletteInfo(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4, String paramString5, String paramString6, PatternPaletteExtra paramPatternPaletteExtra)
  {
    this(paramString1, paramString2, "", paramString3, paramInt, paramString4, paramString5, paramString6, paramPatternPaletteExtra);
  }

  public PatternPaletteInfo(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, String paramString5, String paramString6, String paramString7, PatternPaletteExtra paramPatternPaletteExtra)
  {
    this.patternGuid = paramString1;
    this.paletteGuid = paramString2;
    this.paletteColorIndex = paramString3;
    this.source = paramString4;
    this.colorCount = paramInt;
    this.colorIntensities = paramString5;
    this.radius = paramString6;
    this.hiddenIntensity = paramString7;
    this.extra = paramPatternPaletteExtra;
  }

  /**
   * "0, 2,5" parses to [0, 2, 5]. toList parses eagerly, so one bad entry or a null string yields
   * an empty list.
   */
  public static List<Integer> parsePaletteColorIndices(String paramString)
  {
    try
    {
      FluentIterable<String> localFluentIterable = FluentIterable.from(Arrays.asList(paramString.split(",")));
      List<Integer> localList = localFluentIterable.transform(s -> Integer.parseInt(Objects.requireNonNull(s).trim())).toList();
      return localList;
    }
    catch (Throwable localThrowable)
    {
    }
    return Collections.emptyList();
  }

  public static PatternPaletteExtra parseExtra(String paramString)
  {
    if (TextUtils.isEmpty(paramString))
      return EMPTY;
    return new PatternPaletteExtra(GsonHelper.GSON.fromJson(paramString, JsonObject.class), false);
  }

  /**
   * A null string or a non-numeric entry returns empty here, since every entry is parsed at once.
   */
  private static List<Integer> parseColorIntensities(String paramString)
  {
    try
    {
      // Values are parsed here, before returning
      List<Integer> localList = FluentIterable.from(Arrays.asList(paramString.split(","))).transform(s -> Integer.parseInt(Objects.requireNonNull(s).trim())).toList();
      return localList;
    }
    catch (Throwable localThrowable)
    {
    }
    return Collections.emptyList();
  }

  public final String getPatternGuid()
  {
    return this.patternGuid;
  }

  public final String getPaletteGuid()
  {
    return this.paletteGuid;
  }

  public final String getPaletteColorIndex()
  {
    return this.paletteColorIndex;
  }

  public final List<Integer> getPaletteColorIndices()
  {
    return parsePaletteColorIndices(this.paletteColorIndex);
  }

  public final String getSource()
  {
    return this.source;
  }

  public final int getColorCount()
  {
    return this.colorCount;
  }

  public final String getColorIntensities()
  {
    return this.colorIntensities;
  }

  public final List<Integer> getColorIntensityList()
  {
    return parseColorIntensities(this.colorIntensities);
  }

  public final String getRadius()
  {
    return this.radius;
  }

  public final String getHiddenIntensity()
  {
    return this.hiddenIntensity;
  }

  public final PatternPaletteExtra getExtra()
  {
    return this.extra;
  }

  public final ContentValues toContentValues()
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("PatternGUID", this.patternGuid);
    localContentValues.put("PaletteGUID", this.paletteGuid);
    localContentValues.put("PaletteColorIndex", this.paletteColorIndex);
    localContentValues.put("Source", this.source);
    localContentValues.put("ColorCount", Integer.valueOf(this.colorCount));
    localContentValues.put("ColorIntensities", this.colorIntensities);
    localContentValues.put("Radius", this.radius);
    localContentValues.put("HiddenIntensity", this.hiddenIntensity);
    // A null extra is stored as SQL NULL in the lowercase "extra" column.
    String str = this.extra != null ? GsonHelper.GSON_NO_EMPTY_STRING.toJson(this.extra.getJson(), JsonObject.class) : null;
    localContentValues.put("extra", str);
    return localContentValues;
  }

  public static enum Side
  {
    TOP("top"),
    BOTTOM("bottom");

    private String label;

    private Side(String paramString)
    {
      this.label = paramString;
    }

    public final String getLabel()
    {
      return this.label;
    }
  }

  public static final class PatternPaletteExtra
  {
    private final JsonObject json;

    /**
     * Null json is rejected here, so the getters never check for it. The boolean is not kept.
     */
    public PatternPaletteExtra(JsonObject paramJsonObject, boolean paramBoolean)
    {
      this.json = Objects.requireNonNull(paramJsonObject);
    }

    /**
     * Returns a copy, so serialising or editing it cannot change this extra.
     */
    final JsonObject getJson()
    {
      return this.json.deepCopy();
    }

    /**
     * A missing key passes "" to parseColor. Any failure there gives -1.
     */
    public final int getShimmerColor()
    {
      try
      {
        int i = TemplateUtils.parseColor(GsonHelper.getString(this.json, "shimmer_color", ""));
        return i;
      }
      catch (Throwable localThrowable)
      {
      }
      return -1;
    }

    /**
     * Defaults differ by getter: -1 for most, 0 for transparency, fullness and wrinkles, and -1000
     * for the brow and ombre values.
     */
    public final int getGloss()
    {
      return GsonHelper.getInt(this.json, "gloss", -1);
    }

    public final int getTransparency()
    {
      return GsonHelper.getInt(this.json, "transparency", 0);
    }

    public final int getFullness()
    {
      return GsonHelper.getInt(this.json, "fullness", 0);
    }

    public final int getWrinkles()
    {
      return GsonHelper.getInt(this.json, "wrinkless", 0);
    }

    public final int getShimmerIntensity()
    {
      return GsonHelper.getInt(this.json, "shimmer_intensity", -1);
    }

    public final int getShimmerDensity()
    {
      return GsonHelper.getInt(this.json, "shimmer_density", -1);
    }

    public final int getShimmerGranularity()
    {
      return GsonHelper.getInt(this.json, "shimmer_granularity", -1);
    }

    /**
     * The -1000 default differs from -1, so a stored -1 can be told apart from an absent key.
     */
    public final int getBrowCurvature()
    {
      return GsonHelper.getInt(this.json, "browcurvature", -1000);
    }

    public final int getBrowThickness()
    {
      return GsonHelper.getInt(this.json, "browthickness", -1000);
    }

    public final int getBrowPositionX()
    {
      return GsonHelper.getInt(this.json, "browpositionx", -1000);
    }

    public final int getBrowPositionY()
    {
      return GsonHelper.getInt(this.json, "browpositiony", -1000);
    }

    public final int getBrowDefinition()
    {
      return GsonHelper.getInt(this.json, "browdefinition", -1);
    }

    public final int getBrowHeadLocation()
    {
      return GsonHelper.getInt(this.json, "browheadlocation", -1000);
    }

    public final int getBrowTailLocation()
    {
      return GsonHelper.getInt(this.json, "browtaillocation", -1000);
    }

    public final int getThickness()
    {
      return GsonHelper.getInt(this.json, "thickness", -1);
    }

    public final int getSmoothness()
    {
      return GsonHelper.getInt(this.json, "smoothness", -1);
    }

    public final float getOmbreRange()
    {
      return GsonHelper.getFloat(this.json, "ombre_range", -1000.0F);
    }

    public final float getOmbreLineOffset()
    {
      return GsonHelper.getFloat(this.json, "ombre_line_offset", -1000.0F);
    }

    public final String getColoringSection()
    {
      return GsonHelper.getString(this.json, "coloring_section", "");
    }

    public final int getColorUnderEyeIntensity()
    {
      return GsonHelper.getInt(this.json, "color_under_eye_intensity", -1);
    }

    public final int getCoverageLevel()
    {
      return GsonHelper.getInt(this.json, "coverage_level", -1);
    }
  }
}
