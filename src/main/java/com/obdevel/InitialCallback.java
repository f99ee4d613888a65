package com.obdevel;

/**
 * Told once whether RenvivelLibWrapper.initSdk brought the try-on SDK up.
 */
public interface InitialCallback {
  void onInitialized();

  void onFailure(Throwable throwable);
}
