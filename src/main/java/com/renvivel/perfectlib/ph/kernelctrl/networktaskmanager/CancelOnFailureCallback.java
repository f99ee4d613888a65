/*
 * Future callback that cancels a download handle when the watched future fails because it was
 * cancelled.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import com.renvivel.common.network.DownloadHandle;
import com.renvivel.thirdparty.com.google.common.util.concurrent.FutureCallback;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;

final class CancelOnFailureCallback implements FutureCallback<Object> {
  private ListenableFuture future;
  private DownloadHandle handle;

  CancelOnFailureCallback(ListenableFuture future, DownloadHandle handle) {
    this.future = future;
    this.handle = handle;
  }

  @Override
  public final void onSuccess(Object obj) {}

  @Override
  public final void onFailure(Throwable tr) {
    // Other failures and every success leave the handle alone; only a cancelled future forwards
    // cancel to the download.
    if (future.isCancelled()) handle.cancel();
  }
}
