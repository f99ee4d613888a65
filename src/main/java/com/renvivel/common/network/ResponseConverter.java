package com.renvivel.common.network;

import com.renvivel.thirdparty.com.google.gson.Gson;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.Objects;

/**
 * Turns a response body into its result.
 */
public interface ResponseConverter<T> {
    T convert(String body);

    /**
     * Reads the body as JSON of the token's type.
     */
    final class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> typeToken;

        public GsonConverter(Gson gson, TypeToken<T> typeToken) {
            this.gson = Objects.requireNonNull(gson);
            this.typeToken = Objects.requireNonNull(typeToken);
        }

        @Override
        public T convert(String body) {
            return gson.fromJson(body, typeToken.getType());
        }
    }
}
