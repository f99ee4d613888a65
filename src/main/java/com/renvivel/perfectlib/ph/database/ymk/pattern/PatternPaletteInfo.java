/*
 * Value object for one link between a pattern and a palette, as written through toContentValues
 * and as PatternInfoDao hands it to PatternDao.insertPaletteInfo. The palette color indices and
 * the color intensities are kept as comma-separated text and parsed into Integer lists on each
 * request. Any malformed entry or null text yields an empty list. PatternPaletteExtra wraps a
 * non-null JsonObject whose typed getters each pass their own fallback: -1, 0, -1000, -1000.0F or
 * "", depending on the key. Callers must therefore compare against the fallback of the particular
 * getter.
 */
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

public final class PatternPaletteInfo
{
  /**
   * Public and shared by every instance whose extra text is null or empty. Its JSON is reachable
   * only through getters and deep copies.
   */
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

  public PatternPaletteInfo(String patternGuid, String paletteGuid, String source, int colorCount, String colorIntensities, String radius, String hiddenIntensity, PatternPaletteExtra extra)
  {
    // Stores "" as the palette color index. "".split(",") gives [""], and Integer.parseInt("")
    // throws, so getPaletteColorIndices returns an empty list.
    this(patternGuid, paletteGuid, "", source, colorCount, colorIntensities, radius, hiddenIntensity, extra);
  }

  public PatternPaletteInfo(String patternGuid, String paletteGuid, String paletteColorIndex, String source, int colorCount, String colorIntensities, String radius, String hiddenIntensity, PatternPaletteExtra extra)
  {
    this.patternGuid = patternGuid;
    this.paletteGuid = paletteGuid;
    this.paletteColorIndex = paletteColorIndex;
    this.source = source;
    this.colorCount = colorCount;
    this.colorIntensities = colorIntensities;
    this.radius = radius;
    this.hiddenIntensity = hiddenIntensity;
    this.extra = extra;
  }

  public static List<Integer> parsePaletteColorIndices(String indices)
  {
    try
    {
      // For example "0, 2,5" gives [0, 2, 5] after trim. "1,2," gives [1, 2] because split drops
      // trailing empty strings. "1,,2" gives an empty list because the middle "" fails to parse.
      FluentIterable<String> entries = FluentIterable.from(Arrays.asList(indices.split(",")));
      // toList runs every parse while still inside the try, so one bad entry discards the whole
      // list instead of failing later during iteration.
      return entries.transform(s -> Integer.parseInt(Objects.requireNonNull(s).trim())).toList();
    }
    catch (Throwable t)
    {
    }
    return Collections.emptyList();
  }

  public static PatternPaletteExtra parseExtra(String json)
  {
    // Same empty check as TextureInfo.parseExtraData: null or "" returns EMPTY, and malformed JSON
    // throws from Gson.
    if (TextUtils.isEmpty(json))
      return EMPTY;
    return new PatternPaletteExtra(GsonHelper.GSON.fromJson(json, JsonObject.class), false);
  }

  /**
   * A null string or a non-numeric entry returns empty here, since every entry is parsed at once.
   */
  private static List<Integer> parseColorIntensities(String intensities)
  {
    try
    {
      // Values are parsed here, before returning
      return FluentIterable.from(Arrays.asList(intensities.split(","))).transform(s -> Integer.parseInt(Objects.requireNonNull(s).trim())).toList();
    }
    catch (Throwable t)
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
    // The index text is parsed again on every call; the result is not cached.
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
    // Example: " 40, 60" gives [40, 60], while "40,x" gives an empty list.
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
    ContentValues values = new ContentValues();
    values.put("PatternGUID", this.patternGuid);
    values.put("PaletteGUID", this.paletteGuid);
    values.put("PaletteColorIndex", this.paletteColorIndex);
    values.put("Source", this.source);
    values.put("ColorCount", Integer.valueOf(this.colorCount));
    values.put("ColorIntensities", this.colorIntensities);
    values.put("Radius", this.radius);
    values.put("HiddenIntensity", this.hiddenIntensity);
    // A null extra writes a NULL value to the column named "extra", which parseExtra reads back as
    // EMPTY.
    String extraJson = this.extra != null ? GsonHelper.GSON_NO_EMPTY_STRING.toJson(this.extra.getJson(), JsonObject.class) : null;
    values.put("extra", extraJson);
    return values;
  }

  public static enum Side
  {
    TOP("top"),
    BOTTOM("bottom");

    private String label;

    private Side(String label)
    {
      this.label = label;
    }

    /**
     * Returns the lower-case text given to the constant, "top" or "bottom", not the enum name.
     */
    public final String getLabel()
    {
      return this.label;
    }
  }

  public static final class PatternPaletteExtra
  {
    private final JsonObject json;

    public PatternPaletteExtra(JsonObject json, boolean unused)
    {
      // The boolean argument is ignored. A null json throws immediately instead of failing inside
      // a later getter.
      this.json = Objects.requireNonNull(json);
    }

    final JsonObject getJson()
    {
      // Hands out a deep copy so that serializing or editing the result cannot change this shared
      // object.
      return this.json.deepCopy();
    }

    public final int getShimmerColor()
    {
      try
      {
        // Unlike TextureExtra.getShimmerColor, a missing key passes "" straight to parseColor. Any
        // Throwable from that call is turned into -1.
        return TemplateUtils.parseColor(GsonHelper.getString(this.json, "shimmer_color", ""));
      }
      catch (Throwable t)
      {
      }
      return -1;
    }

    public final int getGloss()
    {
      // Gloss and the shimmer values fall back to -1, while transparency, fullness and wrinkles
      // fall back to 0.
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

    public final int getBrowCurvature()
    {
      // Curvature, thickness, the X and Y positions and the head and tail locations of the brow
      // use a -1000 fallback. Brow definition uses -1.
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
      // The float ombre values fall back to -1000.0F, the float counterpart of the brow fallbacks.
      return GsonHelper.getFloat(this.json, "ombre_range", -1000.0F);
    }

    public final float getOmbreLineOffset()
    {
      return GsonHelper.getFloat(this.json, "ombre_line_offset", -1000.0F);
    }

    public final String getColoringSection()
    {
      // A missing coloring_section gives "" rather than null, so callers can compare the text
      // without a null check.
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
