package com.renvivel.perfectlib.ymk.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A usage event: a name and its parameters, handed to CLFlurryAgentHelper by send.
 */
public class BaseEvent {
    private final String name;
    protected Map<String, String> mParams;

    protected BaseEvent(String name) {
        this.name = name;
    }

    protected final void setParams(Map<String, String> params) {
        mParams = params;
    }

    public void send() {
        CLFlurryAgentHelper.logEvent(name, mParams != null ? mParams : new HashMap<>());
    }
}
