/*
 * Gson type token that names JewelryLookResponse as the parse target for JewelryLookBuilder's
 * converter; TypeToken reads the type argument from this subclass's superclass.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.jewelryLook.JewelryLookResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class JewelryLookToken extends TypeToken<JewelryLookResponse>
{
    private NetworkCacheRequests.JewelryLookBuilder builder;

    JewelryLookToken(NetworkCacheRequests.JewelryLookBuilder builder)
    {
        this.builder = builder;
    }
}
