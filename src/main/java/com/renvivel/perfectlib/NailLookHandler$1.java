package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook.NailLookResult;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type token for List<NailLookResult.LookEntry>. It is needed because the element type is
 * erased at run time.
 */
class NailLookHandler$1 extends TypeToken<List<NailLookResult.LookEntry>>
{

    private NailLookHandler nailLookHandler;

    NailLookHandler$1(NailLookHandler nailLookHandler)
    {
        this.nailLookHandler = nailLookHandler;
    }
}
