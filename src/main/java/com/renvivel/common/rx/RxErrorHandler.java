package com.renvivel.common.rx;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.io.reactivex.exceptions.UndeliverableException;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

import java.io.IOException;

/**
 * RxJava's global error handler: gets the errors that RxJava can't deliver, such as one from a
 * network call whose subscriber was already disposed. Such I/O errors and interruptions are
 * expected and only logged; programming errors go on to the thread's uncaught exception handler.
 */
public final class RxErrorHandler implements Consumer<Throwable> {

    @Override
    public void accept(Throwable throwable) {
        final Throwable error = throwable instanceof UndeliverableException && throwable.getCause() != null
                ? throwable.getCause() : throwable;
        if (error instanceof NullPointerException || error instanceof IllegalArgumentException
                || error instanceof IllegalStateException) {
            Threads.dispatchUncaughtException(error);
            return;
        }
        if (error instanceof IOException || error instanceof InterruptedException) {
            Log.d("RxErrorHandler", "Undeliverable error", error);
        } else {
            Log.w("RxErrorHandler", "Undeliverable error", error);
        }
    }
}
