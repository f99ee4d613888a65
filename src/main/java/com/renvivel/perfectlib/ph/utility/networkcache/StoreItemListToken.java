/*
 * Gson type token telling StoreItemListBuilder's converter to parse responses as SkuTreeResult,
 * the type argument of this subclass's superclass.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuTreeResult;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class StoreItemListToken extends TypeToken<SkuTreeResult>
{
    private NetworkCacheRequests.StoreItemListBuilder builder;

    StoreItemListToken(NetworkCacheRequests.StoreItemListBuilder builder)
    {
        this.builder = builder;
    }
}
