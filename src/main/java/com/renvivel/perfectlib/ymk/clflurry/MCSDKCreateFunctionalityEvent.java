/*
 * Builds the create-functionality usage event, whose one parameter is the functionality's enum
 * name in lower case.
 */
package com.renvivel.perfectlib.ymk.clflurry;

import java.util.Collections;
import java.util.Locale;

/**
 * Sent when the app creates an applier of a functionality.
 */
public final class MCSDKCreateFunctionalityEvent extends BaseEvent {

    public MCSDKCreateFunctionalityEvent(Functionality functionality) {
        super("MCSDK_Create_Functionality");
        // Locale.US keeps the lower-casing the same on any device language, so NAILS is sent as
        // "nails".
        setParams(Collections.singletonMap("functionality", functionality.name().toLowerCase(Locale.US)));
    }

    public enum Functionality {
        NAILS,
        RING,
        WATCH,
        BRACELET,
        JEWELRY
    }
}
