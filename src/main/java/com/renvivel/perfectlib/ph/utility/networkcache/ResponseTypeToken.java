package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetIdListResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

/**
 * Subclassing TypeToken keeps SkuSetIdListResponse visible at runtime, so Gson can deserialize JSON into
 * it.
 */
class ResponseTypeToken extends TypeToken<SkuSetIdListResponse> {
    private NetworkCacheRequests.SkuSetListBuilder target;

    ResponseTypeToken(NetworkCacheRequests.SkuSetListBuilder target) {
        super();
        this.target = target;
    }
}
