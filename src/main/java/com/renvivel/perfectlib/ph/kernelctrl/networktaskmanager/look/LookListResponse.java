/*
 * Gson fills this reply by reflection through the no-argument constructor. The looks list and the
 * digest, read from the key "messagedigest", each keep their empty default when the reply lacks
 * that key, and the getters hand back whatever was parsed.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The makeup look list: each look's guid and last change, and the digest of the whole list.
 */
public final class LookListResponse extends GsonBaseResponse
{
    /**
     * Starts as the immutable empty list, so getLooks gives an empty list rather than null when
     * the reply has no looks.
     */
    private final List<LookListItem> looks = Collections.emptyList();
    @SerializedName("messagedigest")
    private final String messageDigest;

    public LookListResponse()
    {
        messageDigest = "";
    }

    public final List<LookListItem> getLooks()
    {
        return looks;
    }

    public final String getMessageDigest()
    {
        return messageDigest;
    }

    public static final class LookListItem
    {
        public final String guid;
        public final long lastModified;

        /**
         * Gson calls this package-private constructor by reflection and then overwrites any field
         * present in the JSON.
         */
        LookListItem()
        {
            guid = "";
            lastModified = 0;
        }
    }
}
