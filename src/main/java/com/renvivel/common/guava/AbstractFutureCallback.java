package com.renvivel.common.guava;

import com.renvivel.thirdparty.com.google.common.util.concurrent.FutureCallback;

/**
 * A {@link FutureCallback} for subclasses to fill in.
 */
public abstract class AbstractFutureCallback<V> implements FutureCallback<V> {
}
