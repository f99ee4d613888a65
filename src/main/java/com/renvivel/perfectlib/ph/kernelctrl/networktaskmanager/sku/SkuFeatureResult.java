/*
 * A Gson-filled reply of SKU entries, each with a guid and a last change time, plus a digest of
 * the whole list read from the key "messagedigest". Absent keys keep an empty list, an empty
 * string or 0, and getItems exposes the list held in the field skus.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The SKUs of one feature type: each SKU's guid and last change, and the digest of the list.
 */
public final class SkuFeatureResult extends GsonBaseResponse
{
    private final List<SkuTreeEntry> skus = Collections.emptyList();
    /**
     * The JSON key is lower case, which differs from the field name, so the annotation is what
     * links them.
     */
    @SerializedName("messagedigest")
    private final String messageDigest;

    public SkuFeatureResult()
    {
        messageDigest = "";
    }

    /**
     * Returns the field named skus; the accessor name differs from the field name.
     */
    public final List<SkuTreeEntry> getItems()
    {
        return skus;
    }

    public final String getMessageDigest()
    {
        return messageDigest;
    }

    public static final class SkuTreeEntry
    {
        private final String skuGUID;
        private final long lastModified;

        SkuTreeEntry()
        {
            skuGUID = "";
            lastModified = 0;
        }

        public final String getSkuGuid()
        {
            return skuGUID;
        }

        public final long getLastModified()
        {
            return lastModified;
        }
    }
}
