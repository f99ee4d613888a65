package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;
import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.util.Objects;

/**
 * One row of the PaletteTextureInfo table: palette ID, texture ID, and the ExtraData JSON wrapped
 * in TextureExtra.
 */
public final class TextureInfo
{
  /**
   * Shared result for a null or empty ExtraData column, so parseExtraData never returns null.
   */
  private static TextureExtra EMPTY = new TextureExtra(new JsonObject(), false);
  private final String paletteId;
  private final String textureId;
  private final TextureExtra extraData;

  public TextureInfo(String paramString1, String paramString2, TextureExtra paramTextureExtra)
  {
    this.paletteId = paramString1;
    this.textureId = paramString2;
    this.extraData = paramTextureExtra;
  }

  /**
   * Null or empty text gives EMPTY. Anything else is parsed as a JSON object, and a parse error
   * reaches the caller.
   */
  public static TextureExtra parseExtraData(String paramString)
  {
    if (TextUtils.isEmpty(paramString))
      return EMPTY;
    return new TextureExtra(GsonHelper.GSON.fromJson(paramString, JsonObject.class), false);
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
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("PaletteID", this.paletteId);
    localContentValues.put("TextureID", this.textureId);
    // A null extra is stored as SQL NULL, not as a JSON string.
    String str = this.extraData != null ? GsonHelper.GSON_NO_EMPTY_STRING.toJson(this.extraData.getJson(), JsonObject.class) : null;
    localContentValues.put("ExtraData", str);
    return localContentValues;
  }

  public static final class TextureExtra
  {
    private final JsonObject json;

    public TextureExtra(JsonObject paramJsonObject, boolean paramBoolean)
    {
      // Null json is rejected here, so the getters never check for it. The boolean is not kept.
      this.json = Objects.requireNonNull(paramJsonObject);
    }

    final JsonObject getJson()
    {
      // Returns a copy, so serialising or editing it cannot change this extra.
      return this.json.deepCopy();
    }

    public final int getGlowStrength()
    {
      return GsonHelper.getInt(this.json, "glow_strength", 0);
    }

    public final int getShimmerColor()
    {
      String str = GsonHelper.getString(this.json, "shimmer_color", "");
      // A missing or empty shimmer_color gives -1 without calling parseColor.
      if (Objects.equals(str, ""))
        return -1;
      return TemplateUtils.parseColor(str);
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
      // The text getters return the raw value as a string, or null when the key is absent. Unlike
      // the int getters, they have no default.
      JsonElement localJsonElement = this.json.get("glow_strength");
      if (localJsonElement != null)
        return localJsonElement.getAsString();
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
      JsonElement localJsonElement = this.json.get("shimmer_color");
      if (localJsonElement != null)
        return localJsonElement.getAsString();
      return null;
    }

    public final String getShimmerDensityText()
    {
      JsonElement localJsonElement = this.json.get("shimmer_density");
      if (localJsonElement != null)
        return localJsonElement.getAsString();
      return null;
    }
  }
}
