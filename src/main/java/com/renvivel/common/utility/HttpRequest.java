package com.renvivel.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A GET request: a URL and the query parameters to add to it.
 */
public final class HttpRequest {
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = Objects.requireNonNull(url, "url can't be null");
    }

    /**
     * Adds a query parameter; a second value for the same key replaces the first.
     */
    public HttpRequest addPara(String key, Object value) {
        params.put(key, value == null ? null : String.valueOf(value));
        return this;
    }

    /**
     * The URL with the parameters, URL-encoded, in the order they were added.
     */
    public String toUrl() {
        final StringBuilder result = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            result.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return result.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return toUrl();
    }
}
