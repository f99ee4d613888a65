/*
 * Collects the name, counter and priority through chainable setters; build copies them into a
 * ThreadFactory lambda. Each built factory has its own AtomicInteger, so its numbering starts at 1
 * and stays unique across threads. Changing the builder later does not affect factories already
 * built.
 */
package com.renvivel.common.concurrent;

import android.os.Process;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a thread factory with a thread name and an Android thread priority
 * ({@link Process#setThreadPriority(int)}), which each thread sets when it starts.
 */
public final class ThreadFactoryBuilder {
    private String name = "Thread";
    private boolean counter;
    private Integer priority;

    public ThreadFactoryBuilder withName(String name) {
        this.name = Objects.requireNonNull(name);
        return this;
    }

    ThreadFactoryBuilder withCounter() {
        this.counter = true;
        return this;
    }

    public ThreadFactoryBuilder withPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ThreadFactory build() {
        final String name = this.name;
        final boolean counter = this.counter;
        final Integer priority = this.priority;
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            // With a null priority the runnable is not wrapped, so no priority call is made.
            final Runnable body = priority == null ? runnable : () -> {
                Process.setThreadPriority(priority);
                runnable.run();
            };
            // With a counter and the name pool, the first thread is pool-1 and the next pool-2.
            return new Thread(body, counter ? name + "-" + count.incrementAndGet() : name);
        };
    }
}
