/*
 * Subclasses Gson's TypeToken so MappingTable stays visible at runtime for Gson deserialization;
 * the constructor just keeps the builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sdk.MappingTable;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SdkTypeToken extends TypeToken<MappingTable> {
    private NetworkCacheRequests.ProductMappingBuilder target;

    SdkTypeToken(NetworkCacheRequests.ProductMappingBuilder target) {
        super();
        this.target = target;
    }
}
