/*
 * Registers one native module (RenvivelManagerModule) and one view manager (RenvivelViewManager)
 * with React Native, each built from the ReactApplicationContext that the bridge passes in.
 */
package com.obdevel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class RenvivelPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new RenvivelManagerModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(
        new RenvivelViewManager(reactContext)
    );
  }

}
