package com.renvivel.common.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factories that name their threads.
 */
public final class NamedThreadFactory {
    private NamedThreadFactory() {
    }

    /**
     * Every thread gets the same name.
     */
    public static ThreadFactory withName(String name) {
        return new ThreadFactoryBuilder().withName(name).build();
    }

    /**
     * Threads are named name-1, name-2 and so on, in the order they are made.
     */
    public static ThreadFactory withNameAndCounter(String name) {
        return new ThreadFactoryBuilder().withName(name).withCounter().build();
    }
}
