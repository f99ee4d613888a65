/*
 * Gson type token giving LookListResponse as the type LookListBuilder's Gson converter parses
 * into; the subclass's superclass carries that type argument.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookListResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class LookListToken extends TypeToken<LookListResponse>
{
    private NetworkCacheRequests.LookListBuilder builder;

    LookListToken(NetworkCacheRequests.LookListBuilder builder)
    {
        this.builder = builder;
    }
}
