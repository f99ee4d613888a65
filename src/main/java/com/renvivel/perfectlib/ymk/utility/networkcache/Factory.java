/*
 * Subclasses of Builder implement build() by filling a RequestTask.Builder and passing it to one
 * of the two protected helpers, which turn the network task manager's future into a Single. The
 * priority from setPriority is read only when that Single is subscribed, so it must be set before
 * then.
 */
package com.renvivel.perfectlib.ymk.utility.networkcache;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.RequestTask;
import com.renvivel.common.rx.Singles;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.thirdparty.io.reactivex.Single;

/**
 * Request builders that run their request through the SDK's network task manager.
 */
public final class Factory {
    private Factory() {
    }

    public abstract static class Builder<T> {
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

        public final Builder<T> setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public abstract Single<T> build();

        /**
         * The parsed reply.
         */
        protected final <R> Single<R> buildNetworkSingle(RequestTask.Builder<R> builder) {
            return buildNetworkSingleWithResponseWrapper(builder).map(RequestTask.Response::getResult);
        }

        /**
         * The reply with its HTTP response code, as a 304 has no parsed body.
         */
        protected final <R> Single<RequestTask.Response<R>> buildNetworkSingleWithResponseWrapper(RequestTask.Builder<R> builder) {
            // Single.defer builds a new request task and submits it on each subscription. Nothing
            // is sent before a subscription, and subscribing again sends the request again.
            return Single.defer(() -> Singles.fromListenableFuture(
                    NetworkTaskManagerHolder.get().requestFuture(builder.build(), priority), CallingThread.ANY));
        }
    }
}
