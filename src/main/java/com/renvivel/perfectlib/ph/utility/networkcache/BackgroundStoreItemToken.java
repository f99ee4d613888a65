package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.BackgroundStoreItemResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

/**
 * A named TypeToken subclass that fixes BackgroundStoreItemResponse as the Gson target type for
 * BackgroundStoreItemBuilder.
 */
class BackgroundStoreItemToken extends TypeToken<BackgroundStoreItemResponse>
{
    private NetworkCacheRequests.BackgroundStoreItemBuilder builder;

    BackgroundStoreItemToken(NetworkCacheRequests.BackgroundStoreItemBuilder builder)
    {
        this.builder = builder;
    }
}
