package com.renvivel.common.rx;

import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;

import java.util.Objects;

/** Class of utility methods for {@link SingleObserver}s. */
public final class SingleObservers {

  private SingleObservers() {}

  /** Returns a {@link ConsumerSingleObserver} that calls the given function when receiving data. */
  public static <T> ConsumerSingleObserver<T> onSuccess(
      Consumer<? super T> onSuccessConsumer) {
    // A null consumer fails here, at creation, not later when data arrives. Errors go to
    // DefaultErrorConsumer.INSTANCE.
    return new ConsumerSingleObserver<>(Objects.requireNonNull(onSuccessConsumer, "onSuccess can't be null"),
        DefaultErrorConsumer.INSTANCE);
  }
}
