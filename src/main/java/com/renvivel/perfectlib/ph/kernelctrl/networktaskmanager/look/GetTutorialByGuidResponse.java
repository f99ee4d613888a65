/*
 * Response type for tutorials looked up by guid. TutorialData is the immutable record of one
 * tutorial and can be created only through its nested Builder, because its constructor is private.
 * The Builder setters chain, and build() copies the current values into a new TutorialData.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

/**
 * Tutorials by guid.
 */
public final class GetTutorialByGuidResponse extends GsonBaseResponse
{
    /**
     * A tutorial's content, stored as JSON.
     */
    public static final class Payload
    {
    }

    /**
     * The timestamps use different forms: expiredDate is text, while lastModified is a long.
     */
    public static final class TutorialData
    {
        public final String guid;
        public final String type;
        public final Payload payload;
        public final String expiredDate;
        public final long lastModified;
        public final boolean isDownloaded;

        /**
         * Fields never set on the builder arrive here as null, 0 or false.
         */
        private TutorialData(Builder builder)
        {
            guid = builder.guid;
            type = builder.type;
            payload = builder.payload;
            expiredDate = builder.expiredDate;
            lastModified = builder.lastModified;
            isDownloaded = builder.isDownloaded;
        }

        public static final class Builder
        {
            private String guid;
            private String type;
            private Payload payload;
            private String expiredDate;
            private long lastModified;
            private boolean isDownloaded;

            public Builder guid(String guid)
            {
                this.guid = guid;
                return this;
            }

            public Builder type(String type)
            {
                this.type = type;
                return this;
            }

            public Builder payload(Payload payload)
            {
                this.payload = payload;
                return this;
            }

            public Builder expiredDate(String expiredDate)
            {
                this.expiredDate = expiredDate;
                return this;
            }

            public Builder lastModified(long lastModified)
            {
                this.lastModified = lastModified;
                return this;
            }

            public Builder isDownloaded(boolean isDownloaded)
            {
                this.isDownloaded = isDownloaded;
                return this;
            }

            /**
             * Each call makes a fresh TutorialData from the builder's current values, so one
             * builder can produce several records that differ only in what was set between the
             * calls.
             */
            public TutorialData build()
            {
                return new TutorialData(this);
            }
        }
    }
}
