/*
 * Wraps an interface implementation in a dynamic proxy that forwards each call to it. When a call
 * throws, the proxy logs the throwable and hands it to Threads.dispatchUncaughtException, then
 * rethrows it to the caller.
 */
package com.renvivel.common.reflect;

import android.util.Log;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Objects;

/** Utility class for {@link Proxy}s. */
public final class Proxies {
    private Proxies() {
    }

    /**
     * Creates a proxy implementing the given interface that delegates to {@code delegate} and
     * dispatches any exception it throws as an uncaught exception before rethrowing it.
     */
    public static <T> T dispatchUncaughtException(Class<T> clz, T delegate) {
        Objects.requireNonNull(clz);
        Objects.requireNonNull(delegate);
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // Method.invoke wraps the delegate's own exception, so the cause is unwrapped to
                // report and rethrow what the delegate actually threw; the wrapper is used only if
                // the cause is null.
                Throwable t = e.getCause();
                Throwable throwable = ((t != null) ? t : e);
                Log.e("Proxies", "UncaughtException", throwable);
                Threads.dispatchUncaughtException(throwable);
                throw throwable;
            } catch (Throwable t) {
                Log.e("Proxies", "UncaughtException", t);
                Threads.dispatchUncaughtException(t);
                throw t;
            }
        };
        Preconditions.checkNotNull(handler);
        Preconditions.checkArgument(clz.isInterface(), "%s is not an interface", clz);
        return clz.cast(Proxy.newProxyInstance(clz.getClassLoader(), new Class[]{clz}, handler));
    }
}
