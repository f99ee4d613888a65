package com.renvivel.common.concurrent;

import java.util.concurrent.Executor;

/**
 * Executors that run each command on the thread that hands it over.
 */
public enum CallingThread implements Executor {
    /**
     * Runs the command at once, on whichever thread calls execute.
     */
    ANY;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
