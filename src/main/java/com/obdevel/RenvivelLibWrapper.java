package com.obdevel;

import com.facebook.react.bridge.ReactApplicationContext;
import com.renvivel.perfectlib.Configuration;
import com.renvivel.perfectlib.Functionality;
import com.renvivel.perfectlib.PerfectLib;

import java.util.Map;
import java.util.Set;

/**
 * Brings the try-on SDK up for the React Native view, with the settings of the Expo module's
 * Renvivel.init.
 */
public class RenvivelLibWrapper {
  private final ReactApplicationContext context;

  public RenvivelLibWrapper(ReactApplicationContext context) {
    this.context = context;
  }

  /**
   * Locale and country are set only after a successful init; a failure reaches the callback with
   * its cause.
   */
  public void initSdk(InitialCallback callback) {
    final Configuration configuration = Configuration.builder()
      .setModelPath(PerfectLib.ModelPath.assets("model"))
      .setUserId("USER_ID_FOR_TRACKING")
      .setDeveloperMode(false)
      .setMappingMode(false)
      .setPreviewMode(true)
      .build();

    PerfectLib.init(context, configuration, new PerfectLib.InitialCallback() {
      @Override
      public void onInitialized(Set<Functionality> functionalities, Map<String, Throwable> errors) {
        PerfectLib.setLocaleCode("en_US");
        PerfectLib.setCountryCode("US");
        callback.onInitialized();
      }

      @Override
      public void onFailure(Throwable throwable, Map<String, Throwable> errors) {
        callback.onFailure(throwable);
      }
    });
  }
}
