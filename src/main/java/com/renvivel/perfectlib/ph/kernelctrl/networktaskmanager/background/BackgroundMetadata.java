/*
 * Immutable description of one downloadable background: identity, usage type, thumbnail, three
 * timestamps, and the archive's URL, checksum and size. Values are gathered through the chained
 * setters of BackgroundMetadataBuilder. The constructor then copies them into final fields, so
 * changing the builder afterwards does not affect an object already built. Builder fields never
 * set stay null for the text fields and the usage type, and 0 for the long values.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.background;

import com.renvivel.perfectlib.ph.database.ymk.background.UsageTypeMapper;

/**
 * A background template to download: what it is and where its archive is.
 */
public final class BackgroundMetadata
{
    public final String guid;
    public final String name;
    public final UsageTypeMapper usageType;
    public final String thumbnail;
    public final long expiredDate;
    public final long lastModified;
    public final long publishDate;
    public final String downloadUrl;
    public final String downloadChecksum;
    public final long downloadFileSize;

    /**
     * Reads the builder once, at this call; an instance is made as new BackgroundMetadata(builder)
     * after the setters have run.
     */
    public BackgroundMetadata(BackgroundMetadataBuilder builder)
    {
        guid = builder.guid;
        name = builder.name;
        usageType = builder.usageType;
        thumbnail = builder.thumbnail;
        expiredDate = builder.expiredDate;
        lastModified = builder.lastModified;
        publishDate = builder.publishDate;
        downloadUrl = builder.downloadUrl;
        downloadChecksum = builder.downloadChecksum;
        downloadFileSize = builder.downloadFileSize;
    }

    /**
     * Each setter returns the builder so calls chain, as in new
     * BackgroundMetadataBuilder().setGuid(g).setDownloadUrl(u). One builder can be passed to the
     * constructor several times, and each call snapshots its current values.
     */
    public static final class BackgroundMetadataBuilder
    {
        private String guid;
        private String name;
        private UsageTypeMapper usageType;
        private String thumbnail;
        private long expiredDate;
        private long lastModified;
        private long publishDate;
        private String downloadUrl;
        private String downloadChecksum;
        /**
         * Stays 0 when setDownloadFileSize is never called, so an unset size reads the same as a
         * size of zero.
         */
        private long downloadFileSize;

        public final BackgroundMetadataBuilder setGuid(String guid)
        {
            this.guid = guid;
            return this;
        }

        public final BackgroundMetadataBuilder setName(String name)
        {
            this.name = name;
            return this;
        }

        public final BackgroundMetadataBuilder setUsageType(UsageTypeMapper usageType)
        {
            this.usageType = usageType;
            return this;
        }

        public final BackgroundMetadataBuilder setThumbnail(String thumbnail)
        {
            this.thumbnail = thumbnail;
            return this;
        }

        public final BackgroundMetadataBuilder setExpiredDate(long expiredDate)
        {
            this.expiredDate = expiredDate;
            return this;
        }

        public final BackgroundMetadataBuilder setLastModified(long lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }

        public final BackgroundMetadataBuilder setPublishDate(long publishDate)
        {
            this.publishDate = publishDate;
            return this;
        }

        public final BackgroundMetadataBuilder setDownloadUrl(String downloadUrl)
        {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public final BackgroundMetadataBuilder setDownloadChecksum(String downloadChecksum)
        {
            this.downloadChecksum = downloadChecksum;
            return this;
        }

        public final BackgroundMetadataBuilder setDownloadFileSize(long downloadFileSize)
        {
            this.downloadFileSize = downloadFileSize;
            return this;
        }
    }
}
