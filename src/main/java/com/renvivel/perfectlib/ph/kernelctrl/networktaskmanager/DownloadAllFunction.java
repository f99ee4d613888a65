/*
 * Downloads a list of looks together and records them in the database once all finish. apply
 * validates every look, starts one MakeupDownloadHandle per look, registers the handles with the
 * task's cancelable, and zips their Singles. The zip callback then inserts the looks in one
 * transaction and returns a report. The task object supplies priority, cache strategy, image
 * source, progress consumer and the exclusive-look settings, and gets beforeDownload and
 * afterDownload around the batch.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.util.Pair;

import com.renvivel.common.network.DownloadKey;
import com.renvivel.common.network.DownloadReport;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.ApplyEffectUtility;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.download.DownloadStateMonitors;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class DownloadAllFunction
    implements Function<List<LookMetadata>, Single<DownloadReport.CompleteReport>> {

  private DownloadTasks.MakeupDownloadTask task;
  private NetworkTaskManager manager;

  DownloadAllFunction(DownloadTasks.MakeupDownloadTask downloadTask, NetworkTaskManager manager) {
    this.task = downloadTask;
    this.manager = manager;
  }

  @Override
  public final Single<DownloadReport.CompleteReport> apply(
      final List<LookMetadata> lookMetadataList) throws Exception {
    // Every look is validated before any download starts, so one invalid look throws before
    // beforeDownload runs.
    for (final LookMetadata metadata : lookMetadataList) {
      ApplyEffectUtility.validateLook(metadata);
    }
    task.beforeDownload();
    List<DownloadTasks.MakeupDownloadHandle> handles = new ArrayList<>();
    List<Single<DownloadReport.CompleteReport>> singles = new ArrayList<>();
    for (final LookMetadata metadata : lookMetadataList) {
      // Saving to the database is disabled on each download; insertLookToDb is called for the
      // looks in the zip step below.
      DownloadTasks.MakeupDownloadHandle handle =
          new DownloadTasks.MakeupDownloadHandle(
              DownloadTasks.DefaultDownloadTasks.forMetadata(metadata)
                  .setPriority(task.priority)
                  .setKey(DownloadKey.Guid.make(metadata.guid()))
                  .setMonitor(DownloadStateMonitors.DEFAULT)
                  .setForceDownload(false)
                  .setCacheStrategy(task.cacheStrategy)
                  .setImageSource(task.imageSource)
                  .setCancelable(task.cancelable)
                  .disableSaveToDb(true));
      // Each handle starts here, before the zip below subscribes to the Singles.
      handle.start(manager);
      handles.add(handle);
      singles.add(handle.toSingle(task.progressConsumer, Schedulers.io()));
    }
    final Pair<List<DownloadTasks.MakeupDownloadHandle>, List<Single<DownloadReport.CompleteReport>>> pair
        = Pair.create(handles, singles);
    // Registering one disposable per handle lets task.cancelable reach the whole batch;
    // Lists.transform gives a lazy view over the handle list.
    task.cancelable.addDisposables(
        Lists.transform(pair.first, handle -> DownloadTaskCancelable.toDisposable(handle)));
    // zip emits only after every Single succeeds; if any fails, the zip fails and the database
    // step below is skipped.
    return Single.zip(pair.second, new Function<Object[], DownloadReport.CompleteReport>() {

      @Override
      public final DownloadReport.CompleteReport apply(Object[] results) {
        task.afterDownload();
        DBUtility.runInTransaction(
            YMKDatabase.getWritableDatabase(),
            () -> {
              for (DownloadTasks.MakeupDownloadHandle handle : pair.first) {
                final LookMetadata look = handle.metadata;
                // The exclusive look is inserted only when saveExclusive is set, and its content
                // and content version are also overwritten when exclusive is set; every other look
                // is always inserted.
                if (look.getGuid().equals(task.exclusiveGuid)) {
                  if (task.saveExclusive) {
                    handle.insertLookToDb();
                    if (task.exclusive) {
                      LookDao.updateContent(
                          YMKDatabase.getWritableDatabase(),
                          look.getGuid(),
                          look.getContent().toString());
                      LookDao.updateContentVersion(
                          YMKDatabase.getWritableDatabase(), look.getGuid(), look.getContentVersion());
                    }
                  }
                } else {
                  handle.insertLookToDb();
                }
              }
            });

        // Only the first look's report is returned; the others are dropped.
        return (DownloadReport.CompleteReport) results[0];
      }
    });
  }
}
