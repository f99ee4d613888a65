package com.renvivel.common.network;

import java.util.Objects;

/**
 * Keys of download tasks.
 */
public final class DownloadKey {

    /**
     * The key of a task that no one looks up.
     */
    public static final DownloadTask.Key NULL = new DownloadTask.Key() {
        @Override
        public String toString() {
            return "DownloadKey.NULL";
        }
    };

    private DownloadKey() {
    }

    /**
     * The key of the download of one content GUID; keys of the same GUID are equal.
     */
    public static final class Guid implements DownloadTask.Key {
        private final String guid;

        private Guid(String guid) {
            this.guid = Objects.requireNonNull(guid, "guid can't be null");
        }

        public static DownloadTask.Key make(String guid) {
            return new Guid(guid);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Guid && guid.equals(((Guid) o).guid);
        }

        @Override
        public int hashCode() {
            return guid.hashCode();
        }

        @Override
        public String toString() {
            return "DownloadKey.Guid{" + guid + "}";
        }
    }
}
