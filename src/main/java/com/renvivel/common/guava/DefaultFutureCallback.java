package com.renvivel.common.guava;

import com.renvivel.common.utility.Log;

/**
 * A callback whose outcomes all end in {@link #onFinish()}. By default a success does nothing
 * more, and a failure is logged.
 */
public class DefaultFutureCallback<V> extends AbstractFutureCallback<V> {

    @Override
    public void onSuccess(V result) {
        onFinish();
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e("DefaultFutureCallback", "onFailure", t);
        onFinish();
    }

    /**
     * Called once the future is done, whichever way, unless a subclass overrides the outcome it
     * reports.
     */
    public void onFinish() {
    }
}
