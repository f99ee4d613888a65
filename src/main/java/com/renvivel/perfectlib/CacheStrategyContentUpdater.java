/*
 * Re-runs the update for every cache-strategy row in the DOWNLOADED state, choosing the SKU, look
 * or SKU-set updater by row type, then clears the table. The returned Completable does the work
 * only when subscribed, and it never signals an error.
 */
package com.renvivel.perfectlib;

import androidx.annotation.NonNull;

import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ph.database.ymk.cachestrategy.CacheStrategyDao;
import com.renvivel.thirdparty.io.reactivex.Completable;

import java.util.List;

final class CacheStrategyContentUpdater {

  private static final String TAG = "CacheStrategyContentUpdater";

  static Completable updateCacheFirstThenUpdateContent(@NonNull final Configuration.ImageSource imageSource) {
    return Completable
      .fromAction(() -> {
        final List<CacheStrategyDao.Row> rows = CacheStrategyDao.getAll();

        Log.d(TAG, "[updateCacheFirstThenUpdateContent] start update rows.size=" + rows.size());

        // Each row has its own try/catch, so one failing row is logged and the rest are still
        // processed; an unknown type throws into the same catch.
        for (CacheStrategyDao.Row row : rows) {
          try {
            // Rows not yet downloaded are skipped here but still removed by the clear below.
            if (row.state != CacheStrategyDao.State.DOWNLOADED) {
              continue;
            }
            switch (row.type) {
              case SKU:
                SkuCacheStrategyHelper.updateSkuOnSdkInit(row, imageSource);
                break;
              case LOOK:
                ApplyEffectUtility.LookCacheFirstThenUpdateStrategy.updateDownloadedLook(row, imageSource);
                break;
              case SKU_SET:
                SkuCacheStrategyHelper.updateSkuSetOnSdkInit(row);
                break;
              default:
                throw new UnsupportedOperationException("type '" + row.type + "' is not supported");
            }
          } catch (Throwable th) {
            Log.e(TAG, "[updateCacheFirstThenUpdateContent] Error occurred while updating data. row=" + row, th);
          }
        }

        Log.d(TAG, "[updateCacheFirstThenUpdateContent] update finished");

        // The clear runs after the loop whatever the outcome of each row, so rows that failed are
        // not retried on a later run.
        CacheStrategyDao.clear();
        Log.d(TAG, "[updateCacheFirstThenUpdateContent] CacheStrategyForCacheFirstThenUpdateDao.clear() done");
      })
      .onErrorResumeNext(ex -> {
        Log.e(TAG, "[updateCacheFirstThenUpdateContent] failed.", ex);
        return Completable.complete();
      });
  }
}
