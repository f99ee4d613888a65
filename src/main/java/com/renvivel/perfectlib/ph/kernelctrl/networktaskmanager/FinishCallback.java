package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import com.renvivel.common.guava.DefaultFutureCallback;

import java.io.File;

/**
 * Counts one inner file of the handle's progress as done when DefaultFutureCallback reports completion.
 */
final class FinishCallback extends DefaultFutureCallback<File> {
  private DownloadTasks.MakeupDownloadHandle task;

  FinishCallback(DownloadTasks.MakeupDownloadHandle task) {
    this.task = task;
  }

  @Override
  public final void onFinish() {
    task.progress.onInnerFileDownloaded();
  }
}
