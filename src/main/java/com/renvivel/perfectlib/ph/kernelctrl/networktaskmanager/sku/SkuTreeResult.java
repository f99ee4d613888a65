/*
 * A Gson-filled reply of store items, each with a guid and a last change time, plus a list digest
 * read from "messagedigest". Absent keys keep their empty defaults; the item guid field is read
 * through getSkuGuid.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The store items of one type: each item's guid and last change, and the digest of the list.
 */
public final class SkuTreeResult extends GsonBaseResponse
{
    private final List<SkuTreeItem> items = Collections.emptyList();
    /**
     * The key is lower case and differs from the field name, so this annotation is needed for the
     * digest to be read.
     */
    @SerializedName("messagedigest")
    private final String messageDigest;

    public SkuTreeResult()
    {
        messageDigest = "";
    }

    public final List<SkuTreeItem> getItems()
    {
        return items;
    }

    public final String getMessageDigest()
    {
        return messageDigest;
    }

    public static final class SkuTreeItem
    {
        private final String guid;
        private final long lastModified;

        SkuTreeItem()
        {
            guid = "";
            lastModified = 0;
        }

        /**
         * Exposes the field named guid under a SKU-guid name.
         */
        public final String getSkuGuid()
        {
            return guid;
        }

        public final long getLastModified()
        {
            return lastModified;
        }
    }
}
