/*
 * Response carrying a list of background items, each with its identity, usage type as text,
 * thumbnail, three timestamps, and download URL, checksum and size.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.background;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * Templates by guid: what each one is and where its archive is.
 */
public final class BackgroundMetadataResponse extends GsonBaseResponse
{
    /**
     * Starts as an immutable empty list; a response whose list is never filled returns it, and
     * callers can iterate it but not add to it.
     */
    private final List<Item> items = Collections.emptyList();

    public final List<Item> getItems()
    {
        return items;
    }

    public static final class Item
    {
        public final String guid;
        public final String name;
        public final String usageType;
        public final String thumbnail;
        public final long expiredDate;
        public final long lastModified;
        public final long publishDate;
        public final String downloadURL;
        public final String downloadCheckSum;
        public final long downloadFileSize;

        /**
         * Every text field starts as "" and every long as 0, so an item with no value for a field
         * reads as empty rather than null.
         */
        Item()
        {
            guid = "";
            name = "";
            usageType = "";
            thumbnail = "";
            expiredDate = 0;
            lastModified = 0;
            publishDate = 0;
            downloadURL = "";
            downloadCheckSum = "";
            downloadFileSize = 0;
        }
    }
}
