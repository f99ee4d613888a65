/*
 * Removes one handle from the holder under its key once the watched future ends, by success,
 * failure or cancellation, since Guava reports cancellation to onFailure.
 */
package com.renvivel.common.network;

import com.renvivel.thirdparty.com.google.common.util.concurrent.FutureCallback;

/**
 * Takes a handle out of its holder once the handle's future is done, whichever way.
 */
final class HandleRemovalCallback implements FutureCallback<Object> {
    private final DownloadUnitHolder holder;
    private final DownloadTask.Key key;
    private final DownloadHandle handle;

    HandleRemovalCallback(DownloadUnitHolder holder, DownloadTask.Key key, DownloadHandle handle) {
        this.holder = holder;
        this.key = key;
        this.handle = handle;
    }

    @Override
    public void onSuccess(Object result) {
        remove();
    }

    @Override
    public void onFailure(Throwable t) {
        remove();
    }

    private void remove() {
        // Locks the holder, so the removal can't interleave with other code that synchronizes on
        // the same holder.
        synchronized (holder) {
            holder.removeHandle(key, handle);
        }
    }
}
