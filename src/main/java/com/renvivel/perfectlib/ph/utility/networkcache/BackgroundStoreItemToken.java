package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.BackgroundResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

/**
 * A named TypeToken subclass that fixes BackgroundResponse as the Gson target type for
 * BackgroundStoreItemBuilder.
 */
class BackgroundStoreItemToken extends TypeToken<BackgroundResponse>
{
    private NetworkCacheRequests.BackgroundStoreItemBuilder builder;

    BackgroundStoreItemToken(NetworkCacheRequests.BackgroundStoreItemBuilder builder)
    {
        this.builder = builder;
    }
}
