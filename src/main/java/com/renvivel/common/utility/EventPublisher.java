package com.renvivel.common.utility;

/**
 * Hands a task's events to the subscribers that want them.
 */
public final class EventPublisher {

    /**
     * Something that receives a task's events.
     */
    public interface Subscriber {
    }
}
