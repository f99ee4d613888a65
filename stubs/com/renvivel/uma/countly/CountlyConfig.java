// Stand-in for the analytics SDK's settings (another SDK, not served): the event queue size.
package com.renvivel.uma.countly;

/** Stand-in for the analytics SDK's settings (another SDK, not served): the event queue size. */
public final class CountlyConfig {
    /** How many events are queued before they are sent; -1 for the SDK's default. */
    public static volatile int eventQueueSize = -1;

    private CountlyConfig() {
    }
}
