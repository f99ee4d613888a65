package com.renvivel.common.debug;

import android.os.SystemClock;

import com.renvivel.common.utility.Log;

import java.io.Closeable;

/**
 * Measures how long a piece of work takes and logs it under the counter's name. A counter made
 * disabled measures nothing.
 */
public final class PerformanceCounter {
    private final boolean enabled;
    private final String name;

    private PerformanceCounter(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static PerformanceCounter createIf(boolean enabled, String name) {
        return new PerformanceCounter(enabled, name);
    }

    public Tracer startTracing() {
        return new Tracer();
    }

    /**
     * One measured span, from startTracing to the first stopTracing or close.
     */
    public final class Tracer implements Closeable {
        private final long startNanos = enabled ? SystemClock.elapsedRealtimeNanos() : 0;
        private boolean stopped;

        public void stopTracing() {
            if (!enabled || stopped) {
                return;
            }
            stopped = true;
            Log.d("PerformanceCounter", name + " " + (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0 + " ms");
        }

        @Override
        public void close() {
            stopTracing();
        }
    }
}
