/*
 * React Native module that sends named events with a map body to JavaScript through the device
 * event emitter. When the bridge initializes it, the instance is stored in a static field, so
 * other code can send events without holding a reference.
 */
package com.zendeto.afterpay;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AfterpayEventHandler extends ReactContextBaseJavaModule {
    AfterpayEventHandler(ReactApplicationContext context) {
      super(context);
    }

    static public AfterpayEventHandler shared;

    @Override
    public void initialize() {
        super.initialize();
        // The static field stays null until the module has been initialized.
        shared = this;
    }

    public void sendEvent(String name, WritableMap body) {
      getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                  .emit(name, body);
    }

    @Override
    public String getName() {
        // JavaScript code looks up this module under this name.
        return "AfterpayEventHandler";
    }
}
