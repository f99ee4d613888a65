package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.ResponseResult;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

/**
 * Subclassing TypeToken keeps ResponseResult visible at runtime, so Gson can deserialize JSON into
 * it.
 */
class ResponseTypeToken extends TypeToken<ResponseResult> {
    private NetworkCacheRequests.SkuSetListBuilder target;

    ResponseTypeToken(NetworkCacheRequests.SkuSetListBuilder target) {
        super();
        this.target = target;
    }
}
