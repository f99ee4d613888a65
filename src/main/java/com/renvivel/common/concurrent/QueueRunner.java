package com.renvivel.common.concurrent;

import java.util.Queue;

/**
 * Runs queued work.
 */
public final class QueueRunner {
    private QueueRunner() {
    }

    /**
     * Takes the runnables out of the queue one by one, in queue order, and runs each on the
     * calling thread, until the queue is empty.
     */
    public static void run(Queue<? extends Runnable> queue) {
        Runnable runnable;
        while ((runnable = queue.poll()) != null) {
            runnable.run();
        }
    }
}
