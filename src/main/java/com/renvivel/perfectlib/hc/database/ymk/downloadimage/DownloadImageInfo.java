/*
 * Carries one row of the DownloadImage table as an immutable value: Builder collects the fields,
 * build copies them into a new instance, and getContentValues passes the instance to
 * DownloadImageDao, which turns it into ContentValues for writing the row.
 */
package com.renvivel.perfectlib.hc.database.ymk.downloadimage;

import android.content.ContentValues;

/**
 * A row of the DownloadImage table: an image url, where it was saved and who uses it.
 */
public final class DownloadImageInfo {

    private final String url;
    private final String path;
    private final String referenceId;
    /**
     * Together with url and referenceId it forms the table's unique key.
     */
    private final DownloadImageDao.Type type;
    private final long size;

    private DownloadImageInfo(Builder builder) {
        url = builder.url;
        path = builder.path;
        referenceId = builder.referenceId;
        type = builder.type;
        size = builder.size;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public DownloadImageDao.Type getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public ContentValues getContentValues() {
        return DownloadImageDao.createContentValues(this);
    }

    /**
     * Checks nothing: fields left unset stay null, and size stays 0, the same default the table
     * gives size.
     */
    public static final class Builder {
        private String url;
        private String path;
        private String referenceId;
        private DownloadImageDao.Type type;
        private long size;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setReferenceId(String referenceId) {
            this.referenceId = referenceId;
            return this;
        }

        public Builder setType(DownloadImageDao.Type type) {
            this.type = type;
            return this;
        }

        public Builder setSize(long size) {
            this.size = size;
            return this;
        }

        /**
         * Copies the current fields, so the builder can be changed and built again without
         * altering instances already built.
         */
        public DownloadImageInfo build() {
            return new DownloadImageInfo(this);
        }
    }
}
