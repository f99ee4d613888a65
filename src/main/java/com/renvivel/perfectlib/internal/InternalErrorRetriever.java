package com.renvivel.perfectlib.internal;

import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

/**
 * Gets the error that a task really met out of the wrappers that futures and reflection put
 * around it, and tells the app when that error means the server could not be reached.
 */
public final class InternalErrorRetriever {

    private InternalErrorRetriever() {
    }

    /**
     * The unwrapped error, or a NoNetworkException around it when it is a failure to reach the
     * server.
     */
    public static Throwable wrapNoNetworkExceptionIfNecessary(Throwable throwable) {
        final Throwable error = retrieve(throwable);
        if (error instanceof UnknownHostException || error instanceof ConnectException
                || error instanceof NoRouteToHostException || error instanceof SocketTimeoutException) {
            return new NoNetworkException(error);
        }
        return error;
    }

    /**
     * For onErrorResumeNext: goes on with the unwrapped error.
     */
    public static <T> SingleSource<T> onErrorResumeSingle(Throwable throwable) {
        return Single.error(wrapNoNetworkExceptionIfNecessary(throwable));
    }

    private static Throwable retrieve(Throwable throwable) {
        Throwable error = throwable;
        while ((error instanceof ExecutionException || error instanceof InvocationTargetException
                || error instanceof UndeclaredThrowableException) && error.getCause() != null) {
            error = error.getCause();
        }
        return error;
    }

    /**
     * The server could not be reached.
     */
    public static final class NoNetworkException extends IOException {
        NoNetworkException(Throwable cause) {
            super("No network.", cause);
        }
    }
}
