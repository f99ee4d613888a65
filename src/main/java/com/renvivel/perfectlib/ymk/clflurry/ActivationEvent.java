package com.renvivel.perfectlib.ymk.clflurry;

/**
 * Sent at each successful init; its new-version form once per SDK version.
 */
public final class ActivationEvent extends BaseEvent {

    public ActivationEvent() {
        this("MCSDK_Activation");
    }

    private ActivationEvent(String name) {
        super(name);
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
