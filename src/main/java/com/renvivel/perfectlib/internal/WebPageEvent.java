package com.renvivel.perfectlib.internal;

import android.util.Pair;

import com.renvivel.perfectlib.ymk.clflurry.BaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A usage event that a web page of the SDK (the survey) asks to send, as
 * {"name": ..., "params": {...}}.
 */
public final class WebPageEvent extends BaseEvent {

    private WebPageEvent(String name, Map<String, String> params) {
        super(name);
        setParams(params);
    }

    /**
     * The event's name and its parameters as text, or null when the message is not such an event.
     */
    public static Pair<String, Map<String, String>> parseJsParams(String message) {
        try {
            final JSONObject json = new JSONObject(message);
            final String name = json.getString("name");
            final Map<String, String> params = new HashMap<>();
            final JSONObject paramsJson = json.optJSONObject("params");
            if (paramsJson != null) {
                for (Iterator<String> keys = paramsJson.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    params.put(key, paramsJson.get(key).toString());
                }
            }
            return Pair.create(name, params);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static final class Builder {
        private final String name;
        private final Map<String, String> params;

        public Builder(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public void send() {
            new WebPageEvent(name, params).send();
        }
    }
}
