/*
 * Gson model with one string list per locale code plus a default list, and a converter to a JSON
 * object keyed by TemplateConsts.LocaleEnum names. MultiLangTextDeserializer first reduces each
 * known locale key to a one-element array holding that key's first string, then lets Gson fill the
 * fields from the rebuilt object. A key is dropped when it is absent, is not an array, is empty,
 * or has a non-string first element. toLocalizedJson then picks a list for each enum constant by
 * ordinal, trims its first element, and writes only non-empty names.
 */
package com.renvivel.perfectlib.ph.template.attribute;

import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.gson.JsonArray;
import com.renvivel.thirdparty.com.google.gson.JsonDeserializationContext;
import com.renvivel.thirdparty.com.google.gson.JsonDeserializer;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.JsonParseException;
import com.renvivel.thirdparty.com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A set of fields for supporting multiple languages.
 */
@SuppressWarnings("unused")
public final class MultiLangText {
  /**
   * Visits every LocaleEnum constant and writes at most one entry for each. For example, with enu
   * = [" Rose "] and every other list empty, only the constant at ordinal 0 is written, with the
   * value "Rose".
   */
  public static JSONObject toLocalizedJson(MultiLangText multiLangText) {
    final TemplateConsts.LocaleEnum[] localeEnums = TemplateConsts.LocaleEnum.values();
    JSONObject localizedJson = new TemplateCodec.JsonObjectBuilder().build();
    for(TemplateConsts.LocaleEnum localeEnum : localeEnums) {
      try {
        String lookName = "";
        // Cases follow the declaration order of TemplateConsts.LocaleEnum.
        switch(localeEnum.ordinal()) {
          case 0:
            if (!MoreCollections.isEmpty(multiLangText.enu)) {
              lookName = multiLangText.enu.get(0).trim();
            }
            break;
          case 1:
            if (!MoreCollections.isEmpty(multiLangText.cht)) {
              lookName = multiLangText.cht.get(0).trim();
            }
            break;
          case 2:
            if (!MoreCollections.isEmpty(multiLangText.chs)) {
              lookName = multiLangText.chs.get(0).trim();
            }
            break;
          case 3:
            if (!MoreCollections.isEmpty(multiLangText.jpn)) {
              lookName = multiLangText.jpn.get(0).trim();
            }
            break;
          case 4:
            if (!MoreCollections.isEmpty(multiLangText.kor)) {
              lookName = multiLangText.kor.get(0).trim();
            }
            break;
          case 5:
            if (!MoreCollections.isEmpty(multiLangText.deu)) {
              lookName = multiLangText.deu.get(0).trim();
            }
            break;
          case 6:
            if (!MoreCollections.isEmpty(multiLangText.esp)) {
              lookName = multiLangText.esp.get(0).trim();
            }
            break;
          case 7:
            if (!MoreCollections.isEmpty(multiLangText.fra)) {
              lookName = multiLangText.fra.get(0).trim();
            }
            break;
          case 8:
            if (!MoreCollections.isEmpty(multiLangText.ita)) {
              lookName = multiLangText.ita.get(0).trim();
            }
            break;
          case 9:
            if (!MoreCollections.isEmpty(multiLangText.plk)) {
              lookName = multiLangText.plk.get(0).trim();
            }
            break;
          case 10:
            if (!MoreCollections.isEmpty(multiLangText.ptb)) {
              lookName = multiLangText.ptb.get(0).trim();
            }
            break;
          case 11:
            if (!MoreCollections.isEmpty(multiLangText.ptg)) {
              lookName = multiLangText.ptg.get(0).trim();
            }
            break;
          case 12:
            if (!MoreCollections.isEmpty(multiLangText.prt)) {
              lookName = multiLangText.prt.get(0).trim();
            }
            break;
          case 13:
            if (!MoreCollections.isEmpty(multiLangText.rus)) {
              lookName = multiLangText.rus.get(0).trim();
            }
            break;
          case 14:
            if (!MoreCollections.isEmpty(multiLangText.nld)) {
              lookName = multiLangText.nld.get(0).trim();
            }
            break;
          case 15:
            if (!MoreCollections.isEmpty(multiLangText.idn)) {
              lookName = multiLangText.idn.get(0).trim();
            }
            break;

          case 16:
            if (!MoreCollections.isEmpty(multiLangText.mys)) {
              lookName = multiLangText.mys.get(0).trim();
            }
            break;

          case 17:
            if (!MoreCollections.isEmpty(multiLangText.tha)) {
              lookName = multiLangText.tha.get(0).trim();
            }
            break;

          case 18:
            if (!MoreCollections.isEmpty(multiLangText.tur)) {
              lookName = multiLangText.tur.get(0).trim();
            }
            break;

          case 19:
            if (!MoreCollections.isEmpty(multiLangText.fas)) {
              lookName = multiLangText.fas.get(0).trim();
            }
            break;
          // Any constant past ordinal 19 reads the def list, so each such constant gets the same
          // default name.
          default:
            if (!MoreCollections.isEmpty(multiLangText.def)) {
              lookName = multiLangText.def.get(0).trim();
            }
            break;
        }

        // A name that is empty or only whitespace trims to "" and is skipped rather than written
        // as an empty string.
        if (!TextUtils.isEmpty(lookName)) {
          localizedJson.put(localeEnum.name(), lookName);
        }
      } catch (Throwable error) {
        final String TAG_LOCALE_JSON = "IDC-MultiLangText";
        Log.e(TAG_LOCALE_JSON,
            "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " +
                localeEnum.name() +
                ", exception: " +
                error.getMessage(), error
        );
  		}
    }
    // Holds only the locales whose names passed the checks above.
    return localizedJson;
  }

  /**
   * Every list starts as an empty immutable list, and Gson replaces the ones present in the
   * rebuilt JSON.
   */
  private MultiLangText() {
  }

  /**
   * toLocalizedJson reads only element 0 of each list, and the deserializer leaves at most one
   * element in each.
   */
  public final List<String> def = Collections.emptyList();
  public final List<String> enu = Collections.emptyList();
  public final List<String> cht = Collections.emptyList();
  public final List<String> chs = Collections.emptyList();
  public final List<String> jpn = Collections.emptyList();
  public final List<String> kor = Collections.emptyList();
  public final List<String> deu = Collections.emptyList();
  public final List<String> esp = Collections.emptyList();
  public final List<String> fra = Collections.emptyList();
  public final List<String> ita = Collections.emptyList();
  public final List<String> plk = Collections.emptyList();
  public final List<String> ptb = Collections.emptyList();
  public final List<String> ptg = Collections.emptyList();
  public final List<String> prt = Collections.emptyList();
  public final List<String> rus = Collections.emptyList();
  public final List<String> nld = Collections.emptyList();
  public final List<String> idn = Collections.emptyList();
  public final List<String> tha = Collections.emptyList();
  public final List<String> mys = Collections.emptyList();
  public final List<String> tur = Collections.emptyList();
  public final List<String> fas = Collections.emptyList();

  public static final class MultiLangTextDeserializer implements JsonDeserializer {
    /**
     * These keys match the field names, so Gson maps the rebuilt object back onto the fields. A
     * field whose key is missing from this list is never filled by this deserializer.
     */
    private final List<String> localeKeys = ImmutableList.of("def", "enu", "cht", "chs", "jpn", "kor", "deu", "esp", "fra", "ita", "plk", "ptb", "ptg", "prt", "rus", "nld", "idn", "mys", "tha", "tur", "fas");

    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      // Input that is not an object, such as a string or an array, gives an instance with all
      // lists empty instead of an error.
      if (!jsonElement.isJsonObject()) {
        return new MultiLangText();
      }

      JsonObject rootJson = jsonElement.getAsJsonObject();

      // Keep only the first string of each locale array.
      JsonObject targetMultiLangJson = new JsonObject();
      for (String localeKey : this.localeKeys) {
        JsonElement keyElement = rootJson.get(localeKey);
        if (keyElement == null || !keyElement.isJsonArray()) {
          continue;
        }

        JsonArray keyArray = keyElement.getAsJsonArray();
        if (keyArray.size() == 0) {
          continue;
        }

        // Only the first element is checked. For example, {"enu":[3,"Rose"]} drops enu entirely,
        // because 3 is not a string.
        JsonElement element = keyArray.get(0);
        if (!element.isJsonPrimitive()) {
          continue;
        }

        JsonPrimitive multiLangText = element.getAsJsonPrimitive();
        if (!multiLangText.isString()) {
          continue;
        }

        // Copying just this one string into a new array discards any further elements of the
        // source array.
        JsonArray localeArray = new JsonArray();
        localeArray.add(multiLangText.getAsString());
        targetMultiLangJson.add(localeKey, localeArray);
      }

      // Gson fills the fields from the rebuilt object, and keys left out keep their empty-list
      // defaults.
      return GsonHelper.GSON.fromJson(targetMultiLangJson, MultiLangText.class);
    }
  }
}
