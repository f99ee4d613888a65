package com.renvivel.common.network;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.java7.Objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the {@link DownloadHandle} of every download task with the key ({@link DownloadTask.Key}) identifying each task.
 * <p/>
 * A callback is attached to each handle's future when it is put into the holder.
 */
public enum DownloadUnitHolder {
    /**
     * The enum singleton gives the whole process one shared handle map.
     */
    INSTANCE;

    private final Map<DownloadTask.Key, DownloadHandle> handles = new HashMap<DownloadTask.Key, DownloadHandle>();

    public synchronized void putDownloadUnit(final DownloadTask.Key key, final BaseDownloadHandle unit) {
        validateKey(key);
        Objects.requireNonNull(unit);

        // A key equal to one already present replaces the earlier handle.
        handles.put(key, unit);

        // The callback is attached after the put. That way, a future that has already completed
        // removes an entry that exists instead of running before it is stored. It removes only
        // this handle, not a later one put under an equal key.
        MoreFutures.addCallback(
                unit.getFuture(),
                new HandleRemovalCallback(this, key, unit),
                CallingThread.ANY
        );
    }

    synchronized DownloadHandle getHandle(DownloadTask.Key key) {
        Objects.requireNonNull(key);
        return this.handles.get(key);
    }

    final void removeHandle(final DownloadTask.Key key, final DownloadHandle handle) {
        this.handles.remove(key, handle);
    }

    private void validateKey(DownloadTask.Key key) {
        Objects.requireNonNull(key);
        // The NULL sentinel key is checked by identity, and it is never stored.
        if (key == DownloadKey.NULL) {
            throw new IllegalArgumentException("Don't use NULL key in holder");
        }
    }
}
