package com.renvivel.perfectlib.makeupcam.template;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * A text in several languages, stored as a JSON object keyed by language (TemplateConsts.LocaleEnum
 * names). A new one holds no text.
 */
public final class LocalizedString {
  private final JSONObject texts;

  public LocalizedString() {
    texts = new JSONObject();
  }

  /** The texts of a stored name or description (its JSON); none when json isn't a JSON object. */
  public LocalizedString(String json) {
    JSONObject parsed;
    try {
      parsed = new JSONObject(json == null ? "" : json);
    } catch (JSONException e) {
      parsed = new JSONObject();
    }
    texts = parsed;
  }

  public LocalizedString(JSONObject texts) {
    this.texts = texts;
  }

  public JSONObject toJSON() {
    return texts;
  }

  /**
   * The text in the device's language; else the English ("enu") or default ("def") one; else any;
   * "" when there is none.
   */
  public String getLocaleText() {
    for (String key : new String[]{localeKey(Locale.getDefault()), "enu", "def"}) {
      final String text = texts.optString(key, "");
      if (!text.isEmpty()) {
        return text;
      }
    }
    final Iterator<String> keys = texts.keys();
    return keys.hasNext() ? texts.optString(keys.next(), "") : "";
  }

  /** The LocaleEnum name of a locale's language; "def" for a language the templates don't name. */
  private static String localeKey(Locale locale) {
    final String country = locale.getCountry();
    switch (locale.getLanguage()) {
      case "en": return "enu";
      case "zh": return "TW".equals(country) || "HK".equals(country) ? "cht" : "chs";
      case "ja": return "jpn";
      case "ko": return "kor";
      case "de": return "deu";
      case "es": return "esp";
      case "fr": return "fra";
      case "it": return "ita";
      case "pl": return "plk";
      case "pt": return "BR".equals(country) ? "ptb" : "ptg";
      case "ru": return "rus";
      case "nl": return "nld";
      case "in": case "id": return "idn";
      case "ms": return "mys";
      case "th": return "tha";
      case "tr": return "tur";
      case "fa": return "fas";
      default: return "def";
    }
  }
}
