package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * SKU sets by guid: each set with its SKUs and their items.
 */
public final class SkuSetResponse extends GsonBaseResponse
{
    private final List<SkuSetInfo> items = Collections.emptyList();

    public final List<SkuSetInfo> getSkuSetInfos()
    {
        return items;
    }

    public static final class SkuSetInfo
    {
        public final String guid;
        public final String skuSetId;
        public final String type;
        public final String makeupVersion;
        public final long lastModified;
        /**
         * The set as the server sent it.
         */
        public final JsonObject payload = null;
        private final List<SkuSetItemEntry> items = Collections.emptyList();

        SkuSetInfo()
        {
            guid = "";
            skuSetId = "";
            type = "";
            makeupVersion = "";
            lastModified = 0;
        }

        public final String getGuid()
        {
            return guid;
        }

        public final List<SkuSetItemEntry> getItems()
        {
            return items;
        }

        /**
         * The guids of the set's SKU items, which the ID system serves.
         */
        public final List<String> getGuids()
        {
            return Lists.transform(items, item -> item.itemGuid);
        }

        /**
         * The set's entries with their item guids too.
         */
        public final List<SkuSetItemEntry> getExtraGuids()
        {
            return items;
        }
    }

    public static final class SkuSetItemEntry
    {
        public final String skuGuid;
        public final String itemGuid;

        SkuSetItemEntry()
        {
            skuGuid = "";
            itemGuid = "";
        }
    }
}
