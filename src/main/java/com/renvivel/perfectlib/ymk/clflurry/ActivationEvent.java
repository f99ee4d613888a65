package com.renvivel.perfectlib.ymk.clflurry;

import com.renvivel.perfectlib.PerfectLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Sent at each successful init; its new-version form once per SDK version.
 */
public final class ActivationEvent extends BaseEvent {

    public ActivationEvent() {
        this("MCSDK_Activation");
    }

    private ActivationEvent(String name) {
        super(name);
        final Map<String, String> params = new HashMap<>();
        params.put("ver", PerfectLib.getVersion());
        setParams(params);
    }

    public static ActivationEvent newVersionEvent() {
        return new ActivationEvent("MCSDK_Activation_New_Version");
    }

    /**
     * Events are not queued, so this sends as send does.
     */
    public void sendNow() {
        send();
    }
}
