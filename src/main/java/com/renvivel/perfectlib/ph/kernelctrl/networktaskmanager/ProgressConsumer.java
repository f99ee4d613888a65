/*
 * Turns per-look progress reports into one overall figure. The matching sub-task's progress is
 * updated, then all sub-tasks are averaged, weighted by size, and the result is published.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import com.renvivel.common.network.DownloadKey;
import com.renvivel.common.network.DownloadReport;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

final class ProgressConsumer implements Consumer<DownloadReport.ProgressReport> {

  private DownloadTasks.MakeupDownloadTask task;

  ProgressConsumer(DownloadTasks.MakeupDownloadTask task) {
    this.task = task;
  }

  @Override
  public final void accept(DownloadReport.ProgressReport progressReport) throws Exception {
    double totalProgress = 0;
    int totalWeight = 0;
    int i = 0;
    while (i < task.subTasks.size()) {
      if (DownloadKey.Guid.make(task.subTasks.get(i).getId()).equals(progressReport.getKey())) {
        task.subTasks.get(i).setProgress(progressReport.getValue().doubleValue());
      }
      double proc =
          task.subTasks.get(i).getProgress() * task.subTasks.get(i).getSize();
      totalProgress += proc;
      totalWeight += task.subTasks.get(i).getSize();
      i++;
    }
    // Example: sizes 100 and 300 at progress 1.0 and 0.0 give 100 / 400 = 0.25; a zero total
    // weight yields 0 instead of dividing by zero.
    task.currentProgress = totalWeight > 0 ? totalProgress / totalWeight : 0;
    task.publishProgress(task.currentProgress);
  }
}
