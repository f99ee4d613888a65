/*
 * Holds one link between a palette and a texture, plus a JSON object of extra attributes.
 * toContentValues turns it into a row with PaletteID, TextureID and ExtraData columns for
 * TextureInfoDao to write. TextureInfoDao builds instances back from rows, using parseExtraData
 * for the ExtraData text. The nested TextureExtra wraps a non-null JsonObject and offers typed
 * getters for glow, shimmer and metallic keys, plus string getters that return null when a key is
 * absent.
 */
package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;
import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.util.Objects;

public final class TextureInfo
{
  /**
   * One instance is shared by every TextureInfo whose ExtraData text is null or empty. getJson
   * only hands out deep copies, so callers never receive this object itself.
   */
  private static TextureExtra EMPTY = new TextureExtra(new JsonObject(), false);
  private final String paletteId;
  private final String textureId;
  private final TextureExtra extraData;

  public TextureInfo(String paletteId, String textureId, TextureExtra extraData)
  {
    this.paletteId = paletteId;
    this.textureId = textureId;
    this.extraData = extraData;
  }

  public static TextureExtra parseExtraData(String json)
  {
    // TextUtils.isEmpty is true for both null and "", so a NULL column and an empty one both give
    // EMPTY without calling Gson.
    if (TextUtils.isEmpty(json))
      return EMPTY;
    // Malformed JSON makes Gson throw here. Inside TextureInfoDao.getByPaletteId that exception is
    // caught, and the whole query returns an empty list.
    return new TextureExtra(GsonHelper.GSON.fromJson(json, JsonObject.class), false);
  }

  public final String getPaletteId()
  {
    return this.paletteId;
  }

  public final String getTextureId()
  {
    return this.textureId;
  }

  public final TextureExtra getExtraData()
  {
    return this.extraData;
  }

  public final ContentValues toContentValues()
  {
    ContentValues values = new ContentValues();
    values.put("PaletteID", this.paletteId);
    values.put("TextureID", this.textureId);
    // A null extraData stores a NULL ExtraData column, which parseExtraData later reads back as
    // EMPTY.
    String extraJson = this.extraData != null ? GsonHelper.GSON_NO_EMPTY_STRING.toJson(this.extraData.getJson(), JsonObject.class) : null;
    values.put("ExtraData", extraJson);
    return values;
  }

  public static final class TextureExtra
  {
    private final JsonObject json;

    /**
     * The boolean argument is ignored. A null json throws NullPointerException at construction
     * rather than on a later getter call.
     */
    public TextureExtra(JsonObject json, boolean unused)
    {
      this.json = Objects.requireNonNull(json);
    }

    final JsonObject getJson()
    {
      return this.json.deepCopy();
    }

    public final int getGlowStrength()
    {
      return GsonHelper.getInt(this.json, "glow_strength", 0);
    }

    public final int getShimmerColor()
    {
      String shimmerColor = GsonHelper.getString(this.json, "shimmer_color", "");
      // A missing key and an empty value both give -1 before parseColor is reached. Any exception
      // that parseColor throws for other text is not caught here.
      if (Objects.equals(shimmerColor, ""))
        return -1;
      return TemplateUtils.parseColor(shimmerColor);
    }

    public final int getShimmerDensity()
    {
      return GsonHelper.getInt(this.json, "shimmer_density", 0);
    }

    public final int getShimmerGranularity()
    {
      return GsonHelper.getInt(this.json, "shimmer_granularity", 0);
    }

    public final String getGlowStrengthText()
    {
      // For a numeric value, getAsString gives its text, for example 35 gives "35". null means
      // only that the key is absent.
      JsonElement value = this.json.get("glow_strength");
      if (value != null)
        return value.getAsString();
      return null;
    }

    public final int getMetallicIntensity()
    {
      return GsonHelper.getInt(this.json, "metallic_intensity", 0);
    }

    public final int getShimmerIntensity()
    {
      return GsonHelper.getInt(this.json, "shimmer_intensity", 0);
    }

    public final String getShimmerColorText()
    {
      JsonElement value = this.json.get("shimmer_color");
      if (value != null)
        return value.getAsString();
      return null;
    }

    public final String getShimmerDensityText()
    {
      JsonElement value = this.json.get("shimmer_density");
      if (value != null)
        return value.getAsString();
      return null;
    }
  }
}
