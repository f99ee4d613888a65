package com.renvivel.common.rx;

import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

/**
 * The error consumer of observers that are given none: it logs the error.
 */
enum DefaultErrorConsumer implements Consumer<Throwable> {
    INSTANCE;

    @Override
    public void accept(Throwable throwable) {
        Log.e("DefaultErrorConsumer", "Unhandled error", throwable);
    }
}
