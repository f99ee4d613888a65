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
    // Sets the progress of the entry whose guid key matches the report, then recomputes the
    // weighted mean over all entries. For example, 0.5 at weight 2 and 1.0 at weight 1 gives 2/3.
    // A total weight of 0 gives 0.
    double totalProgress = 0;
    int totalWeight = 0;
    int i = 0;
    while (i < task.progressList.size()) {
      if (DownloadKey.Guid.make(task.progressList.get(i).getGuid()).equals(progressReport.getKey())) {
        task.progressList.get(i).setProgress(progressReport.getValue().doubleValue());
      }
      double proc =
          task.progressList.get(i).getProgress() * task.progressList.get(i).getWeight();
      totalProgress += proc;
      totalWeight += task.progressList.get(i).getWeight();
      i++;
    }
    task.progress = totalWeight > 0 ? totalProgress / totalWeight : 0;
    task.publishProgress(task.progress);
  }
}
