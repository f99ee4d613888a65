package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook.NailLookResult;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The same list type token, used where no handler instance is available.
 */
class NailLookHandler$2 extends TypeToken<List<NailLookResult.LookEntry>>
{

    NailLookHandler$2()
    {
    }
}
