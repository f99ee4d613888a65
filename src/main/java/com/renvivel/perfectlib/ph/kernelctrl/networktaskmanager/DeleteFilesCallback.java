/*
 * Callback that removes a handle's downloaded files. It always does this on failure, and on
 * success only when the handle's deleteFilesOnSuccess flag is set.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import com.renvivel.common.guava.DefaultFutureCallback;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;

import java.io.File;

final class DeleteFilesCallback extends DefaultFutureCallback {
  private DownloadTasks.MakeupDownloadHandle task;
  private File file;

  DeleteFilesCallback(DownloadTasks.MakeupDownloadHandle task, File file) {
    this.task = task;
    this.file = file;
  }

  @Override
  public final void onFailure(Throwable error) {
    deleteFiles();
  }

  @Override
  public final void onSuccess(Object obj) {
    if (((DownloadTasks.MakeupDownloadHandle) task).deleteFilesOnSuccess) deleteFiles();
  }

  private void deleteFiles() {
    if (task.task != null)
      try {
        // get() waits on the inner task's future and deletes the File it yields; a failure here is
        // logged, so the second deletion still runs.
        FileUtils.deleteRecursive((File) task.task.getFuture().get());
      } catch (Throwable tr) {
        Log.d("DownloadMakeupHandle", "delete zip file failed", tr);
      }
    // The extra file passed to the constructor is deleted whether or not the task result could be
    // deleted.
    if (file != null)
      try {
        FileUtils.deleteRecursive(file);
      } catch (Throwable tr) {
        Log.d("DownloadMakeupHandle", "delete zip file failed", tr);
      }
  }
}
