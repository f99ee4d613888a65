package com.obdevel;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The try-on package's native module. The SDK is brought up by the view's create command
 * (RenvivelLibWrapper.initSdk), so the module only names the package to JS.
 */
public class RenvivelManagerModule extends ReactContextBaseJavaModule {
  public RenvivelManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RenvivelManager";
  }
}
