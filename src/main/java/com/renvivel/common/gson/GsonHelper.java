package com.renvivel.common.gson;

import com.renvivel.thirdparty.com.google.gson.Gson;
import com.renvivel.thirdparty.com.google.gson.GsonBuilder;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.TypeAdapter;
import com.renvivel.thirdparty.com.google.gson.stream.JsonReader;
import com.renvivel.thirdparty.com.google.gson.stream.JsonToken;
import com.renvivel.thirdparty.com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Shared Gson instances and lenient readers of JSON fields.
 */
public final class GsonHelper {

    public static final Gson GSON = new Gson();

    /**
     * Treats an empty string as no value: "" is read as null, and an empty string field is left
     * out when writing.
     */
    public static final Gson GSON_NO_EMPTY_STRING = new GsonBuilder()
            .registerTypeAdapter(String.class, new NoEmptyStringAdapter())
            .create();

    private GsonHelper() {
    }

    /**
     * The field as an int, or the default when it is missing, null or not a number.
     */
    public static int getInt(JsonObject json, String key, int defaultValue) {
        try {
            final JsonElement element = primitive(json, key);
            return element == null ? defaultValue : element.getAsInt();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * The field as a float, or the default when it is missing, null or not a number.
     */
    public static float getFloat(JsonObject json, String key, float defaultValue) {
        try {
            final JsonElement element = primitive(json, key);
            return element == null ? defaultValue : element.getAsFloat();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * The field as a string, or the default when it is missing or null.
     */
    public static String getString(JsonObject json, String key, String defaultValue) {
        final JsonElement element = primitive(json, key);
        return element == null ? defaultValue : element.getAsString();
    }

    private static JsonElement primitive(JsonObject json, String key) {
        final JsonElement element = json == null ? null : json.get(key);
        return element != null && element.isJsonPrimitive() ? element : null;
    }

    private static final class NoEmptyStringAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            if (value == null || value.isEmpty()) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public String read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            final String value = in.nextString();
            return value.isEmpty() ? null : value;
        }
    }
}
