/*
 * Forwards a future's result or failure to a SingleEmitter.
 */
package com.renvivel.common.rx;

import com.renvivel.common.guava.AbstractFutureCallback;
import com.renvivel.thirdparty.io.reactivex.SingleEmitter;

final class EmitterCallback extends AbstractFutureCallback {

    private SingleEmitter emitter;

    EmitterCallback(SingleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void onFailure(Throwable throwable) {
        // tryOnError drops the error quietly when the Single is already disposed, instead of
        // sending it to the global error handler.
        this.emitter.tryOnError(throwable);
    }

    @Override
    public final void onSuccess(Object obj) {
        this.emitter.onSuccess(obj);
    }
}
