// Stand-in for the GPU renderer's base filter (the real one draws with OpenGL ES and native code,
// which can't run here).
package com.cyberlink.clgpuimage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GPU renderer's base filter (the real one draws with OpenGL ES and native code,
 * which can't run here). It draws nothing: each setter keeps its arguments under its own
 * signature, so what the SDK set on a filter can be read back with {@link #getKept}.
 */
public class GPUImageFilter {
    private final Map<String, Object[]> kept = new ConcurrentHashMap<>();

    protected final void keep(String setter, Object... values) {
        kept.put(setter, values);
    }

    /** The arguments of the last call of the setter (its name and parameter types), or null. */
    public final Object[] getKept(String setter) {
        return kept.get(setter);
    }
}
