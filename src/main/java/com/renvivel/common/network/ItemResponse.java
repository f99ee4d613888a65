package com.renvivel.common.network;

import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;

/**
 * Gets the init response of the content server, making its requests through the given handler.
 */
public interface ItemResponse<T> {
    ListenableFuture<T> requestInit(NetworkTaskManager.InitRequestHandler handler);
}
