/*
 * A Gson-filled reply listing products; each NetworkSku holds the product guid, its last change
 * time and a SkuInfo that lists SKU guids. Fields are private and read through getters, and every
 * absent key keeps its empty default.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The masks of products by guid: each product with the SKUs its mask is for.
 */
public final class NetworkSkuResponse extends GsonBaseResponse
{
    private final List<NetworkSku> skus = Collections.emptyList();

    public final List<NetworkSku> getSkus()
    {
        return skus;
    }

    public static final class NetworkSku
    {
        private final String productGUID;
        private final long lastModified;
        /**
         * Starts as a fresh SkuInfo, so a product without SKU info still gives an empty guid list
         * through getSkuInfo().getSkuGuids() instead of a null SkuInfo.
         */
        private final SkuInfo skuInfo = new SkuInfo();

        NetworkSku()
        {
            productGUID = "";
            lastModified = 0;
        }

        public final String getProductGuid()
        {
            return productGUID;
        }

        public final long getLastModified()
        {
            return lastModified;
        }

        public final SkuInfo getSkuInfo()
        {
            return skuInfo;
        }
    }

    public static final class SkuInfo
    {
        private final List<String> skuGUIDs = Collections.emptyList();

        public final List<String> getSkuGuids()
        {
            return skuGUIDs;
        }
    }
}
