/*
 * Callback attached to the shared init future. On failure it clears the owner's cached future
 * under SdkInitHandler.LOCK, so the next requestInit starts a fresh init. On success it only logs,
 * which leaves the completed future cached for every later caller to reuse.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

import com.renvivel.common.guava.DefaultFutureCallback;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task.InitResponse;

final class InitFutureCallback extends DefaultFutureCallback<InitResponse> {
    private SdkInitHandler owner;

    InitFutureCallback(SdkInitHandler owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onFailure(Throwable t) {
        Log.e(SdkInitHandler.TAG, "[requestInit] onFailure", t);

        synchronized (SdkInitHandler.LOCK) {
            Log.d(SdkInitHandler.TAG, "[requestInit] reset future");
            owner.initFuture = null;
            Log.d(SdkInitHandler.TAG, "[requestInit] future reset");
        }

        Log.d(SdkInitHandler.TAG, "[requestInit] onFailure. exit");
    }

    @Override
    public final void onSuccess(InitResponse result) {
        Log.d(SdkInitHandler.TAG, "[requestInit] onSuccess. result=" + result.getProductionDomain());
    }
}
