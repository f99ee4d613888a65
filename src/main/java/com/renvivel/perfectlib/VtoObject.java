package com.renvivel.perfectlib;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

/**
 * Base of the items passed to VtoObject.Callback, holding a GUID, a name and a thumbnail URL, none
 * of them null.
 */
public class VtoObject {
    @NonNull
    final String guid;
    @NonNull
    private String name;
    @NonNull
    private String thumbnailUrl;

    /**
     * Throws NullPointerException on any null argument, so getName never returns null either.
     */
    VtoObject(String guid, String name, String thumbnailUrl) {
        this.guid = Objects.requireNonNull(guid);
        this.name = Objects.requireNonNull(name);
        this.thumbnailUrl = Objects.requireNonNull(thumbnailUrl);
    }

    @NonNull
    public final String getGuid() {
        return guid;
    }

    public final String getName() {
        return name;
    }

    @NonNull
    public final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * A common interface to get data asynchronously.
     *
     * @param <T> the data object type.
     */
    public interface Callback<T extends VtoObject> {

        /**
         * Returns the data when success
         *
         * @param items the list of items
         */
        void onSuccess(@NonNull final List<T> items);

        /**
         * When failed.
         *
         * @param throwable the reason of failure
         */
        void onFailure(@NonNull final Throwable throwable);
    }
}
