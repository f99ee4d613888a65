package com.renvivel.common.network;

import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.common.utility.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One HTTP GET of the content server, whose body is converted to a result. Run it through
 * {@link NetworkTaskManager}.
 */
public final class RequestTask<T> {
    private final RequestProvider provider;
    private final ResponseConverter<T> converter;
    private final Map<String, String> requestProperties;

    private RequestTask(Builder<T> builder) {
        this.provider = builder.provider;
        this.converter = builder.converter;
        this.requestProperties = new LinkedHashMap<>(builder.requestProperties);
    }

    /**
     * Makes the request when the task runs.
     */
    public interface RequestProvider {
        HttpRequest get();
    }

    /**
     * Sends the request and waits for the answer. A body comes with codes below 300 only: then
     * the result is the converted body; for other codes it is null.
     */
    Response<T> run() throws IOException {
        final String url = provider.get().toUrl();
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            final int code = connection.getResponseCode();
            Log.d("RequestTask", "GET " + url + " " + code);
            if (code >= 300) {
                return new Response<>(code, null);
            }
            return new Response<>(code, converter.convert(FileUtils.readText(connection.getInputStream())));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The HTTP response code and the converted body.
     */
    public static final class Response<T> {
        private final int responseCode;
        private final T result;

        Response(int responseCode, T result) {
            this.responseCode = responseCode;
            this.result = result;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public T getResult() {
            return result;
        }
    }

    public static final class Builder<T> {
        private final RequestProvider provider;
        private final ResponseConverter<T> converter;
        private final Map<String, String> requestProperties = new LinkedHashMap<>();

        public Builder(RequestProvider provider, ResponseConverter<T> converter) {
            this.provider = Objects.requireNonNull(provider, "provider can't be null");
            this.converter = Objects.requireNonNull(converter, "converter can't be null");
        }

        /**
         * Sets a request header.
         */
        public Builder<T> addRequestProperty(String key, String value) {
            requestProperties.put(key, value);
            return this;
        }

        public RequestTask<T> build() {
            return new RequestTask<>(this);
        }
    }
}
