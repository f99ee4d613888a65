package com.renvivel.common.rx;

import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.internal.observers.LambdaObserver;

/** Class of utils for {@link Observer}s. */
public final class Observers {

  /** Returns an {@link Observer} that does nothing. */
  public static <T> LambdaObserver<T> nop() {
    // Drops items and completion. Errors go to DefaultErrorConsumer.INSTANCE instead of being
    // lost.
    return new LambdaObserver<>(
        Functions.emptyConsumer(),
        DefaultErrorConsumer.INSTANCE,
        Functions.EMPTY_ACTION,
        Functions.emptyConsumer());
  }

  private Observers() {
  }
}
