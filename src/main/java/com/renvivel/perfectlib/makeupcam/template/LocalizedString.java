package com.renvivel.perfectlib.makeupcam.template;

import org.json.JSONObject;

/**
 * A text in several languages, stored as a JSON object keyed by language (TemplateConsts.LocaleEnum
 * names). A new one holds no text.
 */
public final class LocalizedString {

  private final JSONObject texts;

  public LocalizedString() {
    this(new JSONObject());
  }

  public LocalizedString(JSONObject texts) {
    this.texts = texts;
  }

  public JSONObject toJSON() {
    return texts;
  }

  /**
   * The text without a language (def); the English text when a template gives none.
   */
  public String getLocaleText() {
    final String text = texts.optString(TemplateConsts.LocaleEnum.def.name());
    return text.isEmpty() ? texts.optString(TemplateConsts.LocaleEnum.enu.name()) : text;
  }
}
