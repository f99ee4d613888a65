/*
 * Frees cached downloads (looks, SKUs and tutorials) by deleting their usage rows along with
 * everything in the database and on disk that points at them. cleanUp refreshes stored IdSystem
 * sizes, then adds up three size tables and deletes usage rows one by one, in the order
 * IdUsageDao.sortByTimestamp gives, until the total fits the limit. It then removes image files
 * that no download-image row refers to. deleteRows is used by every entry point: a Deleter built
 * for each row makes all database edits inside one transaction, and only after that deletes
 * folders and files. The order matters, because removeRowAndReferences fills the lists that
 * deleteFolder later uses.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.debug.NotAnError;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.hc.preferences.JewelryLookHandlerPreferences;
import com.renvivel.perfectlib.hc.preferences.LookHandlerPreferences;
import com.renvivel.perfectlib.hc.preferences.NailLookHandlerPreferences;
import com.renvivel.perfectlib.hc.preferences.SkuHandlerPreferences;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.makeupitem.MakeupItemDao;
import com.renvivel.perfectlib.ph.database.ymk.mask.MaskDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.shape.ShapeInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDbHelper;
import com.renvivel.perfectlib.ph.database.ymk.tattooMask.TattooMaskDao;
import com.renvivel.perfectlib.ph.database.ymk.tattooMask.TattooMaskInfo;
import com.renvivel.perfectlib.ph.database.ymk.texture.TextureDao;
import com.renvivel.perfectlib.ph.database.ymk.tutorial.TutorialDataDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuFeatureTypes;
import com.renvivel.perfectlib.ph.template.MaskInfo;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.perfectlib.ph.template.ReferenceElementInfo;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateEntry;
import com.renvivel.perfectlib.ph.template.TemplateRecord;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.base.Predicates;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static entry points; the private constructor keeps instances from being made.
 */
final class CacheCleaner {
  private CacheCleaner() {}

  /**
   * Resets each handler's status-modified date at most once per instance, and only when
   * resetEnabled is true. deleteRows makes one instance per call, so a batch with many rows of one
   * type still triggers one reset.
   */
  private static final class HandlerStatusResetter {
    private final boolean resetEnabled;

    /**
     * The changed flags record which types have been seen so far, and the done flags stop a reset
     * from repeating.
     */
    private boolean skuChanged;
    private boolean makeupLookChanged;
    private boolean nailLookChanged;
    private boolean jewelryLookChanged;

    private boolean skuResetDone;
    private boolean makeupLookResetDone;
    private boolean nailLookResetDone;
    private boolean jewelryLookResetDone;

    HandlerStatusResetter(boolean resetEnabled) {
      this.resetEnabled = resetEnabled;
    }

    /**
     * TUTORIAL rows, and any other type not listed, set no flag, so they never cause a reset.
     */
    final void applyRow(IdUsageDao.Row row) {
      switch (row.getType()) {
        case MAKEUP_LOOK:
          makeupLookChanged = true;
          break;

        case NAIL_LOOK:
          nailLookChanged = true;
          break;

        case JEWELRY_LOOK:
          jewelryLookChanged = true;
          break;

        case SKU:
          skuChanged = true;
          break;
      }
      // The flags build up over calls, so checking all four each time is enough. For rows SKU,
      // SKU, NAIL_LOOK, the first call resets SKU, the second does nothing, and the third resets
      // the nail look.
      if (resetEnabled) {
        if (skuChanged && !skuResetDone) {
          SkuHandlerPreferences.resetStatusModifiedDate();
          skuResetDone = true;
        }

        if (makeupLookChanged && !makeupLookResetDone) {
          LookHandlerPreferences.resetStatusModifiedDate();
          makeupLookResetDone = true;
        }

        if (nailLookChanged && !nailLookResetDone) {
          NailLookHandlerPreferences.resetStatusModifiedDate();
          nailLookResetDone = true;
        }

        if (jewelryLookChanged && !jewelryLookResetDone) {
          JewelryLookHandlerPreferences.resetStatusModifiedDate();
          jewelryLookResetDone = true;
        }
      }
    }
  }

  /**
   * Returns the bytes counted as freed. The Deleters are built before the transaction so that each
   * one carries what it collects in the database phase into the file phase. An unsupported row
   * type throws in Deleter.create before any database change is made.
   */
  private static long deleteRows(final Iterable<IdUsageDao.Row> rows, boolean resetEnabled) {
    final Collection<Deleter> deleters = new ArrayList<>();
    for (IdUsageDao.Row row : rows) {
      deleters.add(Deleter.create(row));
    }

    // All database removals for the batch run in one transaction. The handler resets and
    // LookHandler notifications are also made from inside it.
    DBUtility.runInTransaction(getDatabase(), () -> {
      // Read once for the whole batch and passed to each Deleter; ids in this list are excluded
      // from PatternDao deletion for SKU rows.
      final List<String> avoidableSkuIds = PaletteDao.getAllIds(getDatabase());
      final HandlerStatusResetter resetter = new HandlerStatusResetter(resetEnabled);

      for (Deleter deleter : deleters) {
        Log.d("CacheCleaner", "delete row record=" + deleter.row);
        deleter.removeRowAndReferences(getDatabase(), avoidableSkuIds);
        resetter.applyRow(deleter.row);
      }
    });

    // Files are touched only after the transaction has run. The sum uses the sizes stored in the
    // records, not sizes measured on disk.
    long freedBytes = 0;
    for (Deleter deleter : deleters) {
      Log.d("CacheCleaner", "delete row folder=" + deleter.row);
      deleter.deleteFolder();
      freedBytes += deleter.freedBytes;
    }

    return freedBytes;
  }

  /**
   * Every call asks the live helper again for a writable database, rather than holding a
   * reference.
   */
  private static SQLiteDatabase getDatabase() {
    return DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();
  }

  /**
   * Throwing inside Completable.fromRunnable ends the returned Completable with this exception, so
   * the work stops and any later andThen stage is skipped.
   */
  private static void checkNotCanceled(Future<Object> cancelable) {
    if (cancelable.isCancelled()) {
      Log.d("CacheCleaner", "cleanUp::canceled");
      throw new SkipCallbackException("Cancelable had been canceled.");
    }
  }

  /**
   * Returns a cold Completable; nothing is searched or deleted until it is subscribed, and the
   * work then runs on the io scheduler.
   */
  static Completable cleanUp(final int maxMegaBytes, final Future<Object> cancelable) {
    // Created once at call time, so every log line in the deferred work carries the same instance
    // from the caller.
    final NotAnError notAnError = new NotAnError();
    Log.d("CacheCleaner", "cleanUp", notAnError);
    return Completable.fromRunnable(
        () -> {
          checkNotCanceled(cancelable);
          Log.d("CacheCleaner", "cleanUp::start search", notAnError);
          // The cast happens before the shift, so the shift is done in long. For 100 MB this gives
          // 104,857,600 bytes, while 2048 MB would overflow int (2^31) without the cast.
          final long maxCacheSize = (long) maxMegaBytes << 20;
          // Each IdSystem record is saved again with its size measured by ComponentDownloader,
          // keeping its id, referenced ids and extra. This makes the summation below use current
          // sizes.
          DBUtility.runInTransaction(
              getDatabase(),
              () -> {
                final Collection<TemplateRecord> infos = IdSystemDao.getAll(getDatabase());
                for (TemplateRecord info : infos) {
                  final long size = ComponentDownloader.getIdSystemDataSize(info.getId());
                  IdSystemDao.save(getDatabase(),
                      new TemplateRecord(info.getId(), info.getReferencedIds(), size, info.getExtra()));
                }
              });

          checkNotCanceled(cancelable);

          long totalSize = 0;
          {
            // Calculate the total cache size.
            final long idUsageSize = IdUsageDao.getSizeSummation(getDatabase());
            final long idSystemSize = IdSystemDao.getSizeSummation(getDatabase());
            final long downloadImageSize = DownloadImageDao
                .getSizeSummation(getDatabase(), DownloadImageDao.Type.SKU, DownloadImageDao.Type.LOOK);
            // Only SKU and LOOK download images count toward the total.
            totalSize = idUsageSize + idSystemSize + downloadImageSize;
            Log.d("CacheCleaner", "getTotalSize" +
                " total=" + totalSize +
                ", idUsageSize=" + idUsageSize +
                ", idSystemSize=" + idSystemSize +
                ", downloadImageSize=" + downloadImageSize
            );
          }
          checkNotCanceled(cancelable);

          // Nothing is deleted when the total is already at or under the limit.
          if (totalSize > maxCacheSize) {
            Log.d("CacheCleaner", "cleanUp::start delete rows", notAnError);
            final Collection<IdUsageDao.Row> rows = IdUsageDao.sortByTimestamp(getDatabase());
            for (final IdUsageDao.Row row : rows) {
              // Once the total falls to the limit, the remaining rows are only logged. For a 100
              // MB limit and a 130 MB total, freeing 20 MB leaves 110, freeing 15 MB more leaves
              // 95, and every later row is kept.
              if (totalSize <= maxCacheSize) {
                Log.d("CacheCleaner", "Keep row=" + row);
                continue;
              }

              // Each row gets its own deleteRows call, and so its own transaction and resetter.
              // This lets cancellation be checked between rows.
              final Collection<IdUsageDao.Row> removeRows = Collections.singleton(row);
              // Subtracts the freed bytes counted from stored record sizes, so totalSize is an
              // estimate and not a fresh summation.
              totalSize -= deleteRows(removeRows, true);
              Log.d("CacheCleaner", "remaining totalSize=" + totalSize);
              checkNotCanceled(cancelable);
            }
          }

          Log.d("CacheCleaner", "cleanUp" +
              "::max cache size=" + maxCacheSize +
              " bytes, kept size=" + totalSize + " bytes.");

          Log.d("CacheCleaner", "cleanUp::end", notAnError);
        }
    ).andThen(Completable.fromRunnable(() -> {
      Threads.assertWorkerThread();

      // Paths stored for every download-image row, of all types. Any file in the image folder
      // whose absolute path is not in this set is deleted.
      final Set<String> referredImagePaths = DownloadImageDao.INSTANCE.getAllPaths(getDatabase());
      checkNotCanceled(cancelable);

      final File directory = new File(DownloadFolderHelper.getImagePath());
      // The filter checks for cancellation on each directory entry, and it compares absolute
      // paths, so only stored paths in that exact form protect a file.
      final File[] files = directory.listFiles(f -> {
        checkNotCanceled(cancelable);
        return !referredImagePaths.contains(f.getAbsolutePath());});

      // listFiles gives null when the folder is missing, is not a directory, or cannot be read;
      // then there is nothing to delete.
      if (files == null) {
        return;
      }

      for (final File file : files) {
        checkNotCanceled(cancelable);
        Log.d("CacheCleaner", "[deleteNotReferredImages] Delete file path=" + file.getAbsolutePath());
        FileUtils.deleteRecursive(file);
      }
    }))
    .subscribeOn(Schedulers.io());
  }

  /**
   * Runs synchronously and must be called off the main thread. A null id throws at once, and an id
   * with no usage row only logs. The freed byte count is not returned.
   */
  static void deleteById(String id, boolean resetEnabled) {
    Threads.assertWorkerThread();
    Objects.requireNonNull(id);
    Log.d("CacheCleaner", "[deleteById] id=" + id, new NotAnError());
    final Optional<IdUsageDao.Row> row = IdUsageDao.getById(getDatabase(), id);
    if (row.isPresent()) {
      Log.d("CacheCleaner", "[deleteById] start::id=" + id);
      deleteRows(Collections.singletonList(row.get()), resetEnabled);
      Log.d("CacheCleaner", "[deleteById] end::id=" + id);
    } else {
      Log.d("CacheCleaner", "[deleteById] no record::id=" + id);
    }

  }

  /**
   * Deletes every usage row of one type in a single deleteRows batch with resets enabled. An empty
   * result still runs an empty transaction.
   */
  static Completable deleteByType(final IdUsageDao.Type type) {
    return Completable.fromRunnable(() -> {
      final Collection<IdUsageDao.Row> rows = IdUsageDao.getByType(getDatabase(), type);
      Log.d("CacheCleaner", "[deleteByType] type=" + type + ", size=" + rows.size());
      deleteRows(rows, true);
      Log.d("CacheCleaner", "[deleteByType] end");
    })
    .subscribeOn(Schedulers.io());
  }

  /**
   * Holds the state for one usage row across both phases. removeRowAndReferences must run first,
   * inside the transaction; it fills the lists that deleteFolder and deleteLinkedFiles then use to
   * remove files and add up freedBytes.
   */
  private static abstract class Deleter {
    final IdUsageDao.Row row;
    long freedBytes;
    private List<PatternEntry> pendingPatterns = new ArrayList<>();
    /**
     * Keyed by pattern id, so a later scan with another prefix starts from the copy already edited
     * rather than from the stored record.
     */
    private Map<String, PatternEntry> updatedPatterns = new HashMap<>();
    private List<TemplateEntry> updatedTextures = new ArrayList<>();
    final List<Sku> skus = new ArrayList<>();
    /**
     * IdSystem records whose referenced-id list became empty. Their data folders are deleted later
     * and also serve as extra prefixes in the pattern scan.
     */
    private List<TemplateRecord> emptiedIdSystemInfos = new ArrayList<>();
    /**
     * Download images that no row refers to after this row's rows are deleted; their files are
     * removed in deleteLinkedFiles.
     */
    private List<DownloadImageInfo> unreferencedImages = new ArrayList<>();

    private Deleter(IdUsageDao.Row row) {
      this.row = row;
    }

    abstract void deleteFolder();

    abstract void removeRecords(SQLiteDatabase db);

    /**
     * All three look types share LookDeleter. Types outside the listed cases throw.
     */
    static Deleter create(IdUsageDao.Row row) {
      final IdUsageDao.Type type = row.getType();
      switch (type) {
        case MAKEUP_LOOK:
        case NAIL_LOOK:
        case JEWELRY_LOOK:
          return new LookDeleter(row);

        case SKU:
          return new SkuDeleter(row);

        case TUTORIAL:
          return new TutorialDeleter(row);

        default:
          throw new UnsupportedOperationException("Unsupported type=" + type);
      }
    }

    /**
     * Works on a copy of the list and removes every occurrence of the id; the size and extra stay
     * unchanged.
     */
    private static TemplateRecord removeReferencedIdFromIdSystemInfo(
        TemplateRecord info,
        String idToRemove
    ) {
      Log.d("CacheCleaner", "removeReferencedIdFromInfo::idSystemInfoId=" + info.getId() +
          ", referencedId=" + idToRemove);
      final List<String> referencedIds = new ArrayList<>(info.getReferencedIds());
      for (Iterator<String> it = referencedIds.iterator(); it.hasNext();) {
        final String referencedId = it.next();
        if (referencedId.equals(idToRemove)) {
          it.remove();
        }
      }
      return new TemplateRecord(
          info.getId(),
          referencedIds,
          info.getSize(),
          info.getExtra());
    }

    /**
     * Drops every thumb path that starts with the given prefix and rebuilds the entry through its
     * builder; the other fields come from the source entry.
     */
    private static PatternEntry removePathFromPatternInfo(PatternEntry patternEntry, String pathToRemove) {
      Log.d("CacheCleaner", "removePathFromPatternInfo::patternId=" + patternEntry.getId() +
          ", folderPath=" + pathToRemove);
      final List<String> thumbsSrc = new ArrayList<>(patternEntry.getThumbPaths());
      for (final Iterator<String> it = thumbsSrc.iterator(); it.hasNext();) {
        final String thumbPath = it.next();
        if (thumbPath.startsWith(pathToRemove)) {
          it.remove();
          Log.d("CacheCleaner", "removePathFromPatternInfo::patternId=" + patternEntry.getId()
              + ", deleted thumb path=" + thumbPath);
        }
      }
      return new PatternEntry.PatternInfoBuilder(patternEntry).setThumbPaths(thumbsSrc).build();
    }

    private static ReferenceElementInfo removeReferencedIdFromReferenceElementInfo(
        ReferenceElementInfo referenceElementInfo,
        String referencedId
    ) {
      Log.d("CacheCleaner", "removeReferencedIdFromInfo::referenceElementInfoId=" + referenceElementInfo.getId() +
          ", referencedId=" + referencedId);
      final List<String> referencedIds = new ArrayList<>(referenceElementInfo.getReferencedIds());
      for (Iterator<String> it = referencedIds.iterator(); it.hasNext();) {
        final String id = it.next();
        if (id.equals(referencedId)) {
          it.remove();
        }
      }
      return new ReferenceElementInfo(referenceElementInfo.getId(), referencedIds);
    }

    private static TemplateEntry removePathFromTextureInfo(TemplateEntry templateEntry,
        String pathToRemove) {
      Log.d("CacheCleaner", "removePathFromTextureInfo" +
          "::textureId=" + templateEntry.getGuid() +
          ", folderPath=" + pathToRemove);

      final List<String> thumbnails = new ArrayList<>(templateEntry.getThumbnails());
      for (final Iterator<String> it = thumbnails.iterator(); it.hasNext();) {
        final String thumbPath = it.next();
        if (thumbPath.startsWith(pathToRemove)) {
          it.remove();
          Log.d("CacheCleaner", "removePathFromTextureInfo" +
              "::textureId=" + templateEntry.getGuid() +
              ", deleted thumb path=" + thumbPath);
        }
      }

      return new TemplateEntry.TemplateEntryBuilder(templateEntry).setThumbnails(thumbnails).build();
    }

    /**
     * Filters the shapesrc3d, imagesrc and secondsrc arrays in the mask's JSON extra. On success
     * all three keys are written back. Any failure, such as an extra that is not valid JSON, is
     * logged and the original string is returned unchanged.
     */
    private static String removePathsFromMaskInfo(MaskInfo maskInfo,
                                                 String pathToRemove) {
      final String originalExtra = maskInfo.getExtra();
      try {
        final JSONObject extra = new JSONObject(originalExtra);

        final List<String> shapePaths = new ArrayList<>(TemplatePaths.toStringList(extra.optJSONArray("shapesrc3d")));
        removePathsWithPrefix(shapePaths, pathToRemove);
        extra.put("shapesrc3d", new JSONArray(shapePaths));

        final List<String> imagePaths = new ArrayList<>(TemplatePaths.toStringList(extra.optJSONArray("imagesrc")));
        removePathsWithPrefix(imagePaths, pathToRemove);
        extra.put("imagesrc", new JSONArray(imagePaths));

        final List<String> secondPaths = new ArrayList<>(TemplatePaths.toStringList(extra.optJSONArray("secondsrc")));
        removePathsWithPrefix(secondPaths, pathToRemove);
        extra.put("secondsrc", new JSONArray(secondPaths));

        return extra.toString();
      } catch (Throwable e) {
        Log.e("CacheCleaner", "getUpdatedMaskInfoExtra failed", e);
      }
      return originalExtra;
    }

    /**
     * Writes each edited texture entry back with TextureDao.save; no record is removed here.
     */
    private static void deleteTextureInfos(SQLiteDatabase db, Iterable<TemplateEntry> textureInfos) {
      for (final TemplateEntry textureInfo : textureInfos) {
        TextureDao.save(db, textureInfo);
      }
    }

    /**
     * Finds patterns that have a thumb path under the prefix. A pattern left with no thumbs goes
     * to pendingPatterns for deletion, and any other goes to updatedPatterns. Example: with thumbs
     * [F/a, G/b] and row folder F, the first scan stores [G/b]; if G is an emptied IdSystem
     * folder, the second scan starts from [G/b] and ends empty.
     */
    private void scanPatternsAndUpdate(SQLiteDatabase db, String pathToRemove) {
      final List<PatternEntry> patterns =
          PatternInfoDao.getByThumbPathPrefix(db, pathToRemove);

      for (final PatternEntry pattern : patterns) {
        final PatternEntry updatedPattern = updatedPatterns.get(pattern.getId());
        final PatternEntry newPattern;
        if (updatedPattern != null) {
          Log.d("CacheCleaner", "scanPatternsAndUpdate" +
              " updatedPatternInfo=" + updatedPattern.toContentValues());
          newPattern = removePathFromPatternInfo(updatedPattern, pathToRemove);
        } else {
          Log.d("CacheCleaner", "scanPatternsAndUpdate" +
              " patternInfo=" + pattern.toContentValues());
          newPattern = removePathFromPatternInfo(pattern, pathToRemove);
        }

        if (newPattern.getThumbPaths().isEmpty()) {
          pendingPatterns.add(newPattern);
        } else {
          updatedPatterns.put(newPattern.getId(), newPattern);
        }

      }
    }

    /**
     * Replaces every tattoo mask of the pattern: it deletes them by guid, then inserts copies
     * whose thumbnails under the prefix are dropped.
     */
    private static void updateTattooMasks(SQLiteDatabase db, String patternId, String pathToRemove) {
      Collection<TattooMaskInfo> modifiedTattooMaskInfos = new ArrayList<>();
      final List<TattooMaskInfo> tattooMaskInfos = TattooMaskDao.getByPatternId(db, patternId);
      for (final TattooMaskInfo tattooMaskInfo : tattooMaskInfos) {
        final List<String> thumbnails = new ArrayList<>(tattooMaskInfo.getThumbnails());
        removePathsWithPrefix(thumbnails, pathToRemove);
        modifiedTattooMaskInfos.add(
            new TattooMaskInfo.TattooMaskInfoBuilder(tattooMaskInfo)
                .setThumbnails(thumbnails)
                .build());
      }
      // The set removes duplicate guids before the delete.
      final ImmutableSet<String> maskGuids = ImmutableSet.copyOf(Lists.transform(
          tattooMaskInfos,
          info -> Objects.requireNonNull(info).getGuid()));
      TattooMaskDao.delete(db, maskGuids.asList());
      for (final TattooMaskInfo info : modifiedTattooMaskInfos) {
        TattooMaskDao.insert(db, info);
      }
    }

    /**
     * Needs an iterator that supports remove; every caller passes an ArrayList copy.
     */
    private static void removePathsWithPrefix(Iterable<String> paths, String prefix) {
      for (final Iterator<String> it = paths.iterator(); it.hasNext();) {
        final String path = it.next();
        if (path.startsWith(prefix)) {
          it.remove();
        }
      }
    }

    /**
     * Must run after the IdSystem loop in removeRowAndReferences, because the scan prefixes come
     * from emptiedIdSystemInfos. Mask and tattoo paths are filtered only against the row's own
     * folder.
     */
    private void updateMaskDatabase(SQLiteDatabase db) {
      final String folderPath = row.getFolderPath();
      scanPatternsAndUpdate(db, folderPath);

      for (TemplateRecord emptiedIdSystemInfo : emptiedIdSystemInfos) {
        final String idSystemDataFolderPath = ComponentDownloader
            .getIdSystemDataFile(emptiedIdSystemInfo.getId())
            .getAbsolutePath();
        scanPatternsAndUpdate(db, idSystemDataFolderPath);
      }

      // Lists.transform gives a lazy view over pendingPatterns, read by the four delete calls.
      final List<String> pendingPatternGuids = Lists.transform(pendingPatterns,
            entry -> Objects.requireNonNull(entry).getId());
      // Patterns left with no thumbs are deleted by id from the pattern info, mask, tattoo mask
      // and pattern tables.
      PatternInfoDao.deleteByIds(db, pendingPatternGuids, false);
      MaskDao.delete(db, pendingPatternGuids);
      TattooMaskDao.delete(db, pendingPatternGuids);
      PatternDao.deleteByPatternIds(db, pendingPatternGuids);

      for (final PatternEntry pattern : updatedPatterns.values()) {
        PatternInfoDao.updatePattern(db, pattern);
        final String patternId = pattern.getId();
        Log.d("CacheCleaner", "updateMaskInfoDb" +
            "::patternId=" + patternId +
            ", folderPath=" + folderPath);
        // Masks are rewritten by deleting them all by guid and then inserting the filtered copies.
        // The copies are built first, so the delete does not lose their data.
        final Collection<MaskInfo> modifiedMaskInfos = new ArrayList<>();
        final List<MaskInfo> maskInfos = MaskDao.getByPatternId(db, patternId);
        for (final MaskInfo maskInfo : maskInfos) {
          final List<String> maskLutPaths = new ArrayList<>(maskInfo.getMaskLutPaths());
          removePathsWithPrefix(maskLutPaths, folderPath);
          final List<String> shadeLutPaths = new ArrayList<>(maskInfo.getShadeLutPaths());
          removePathsWithPrefix(shadeLutPaths, folderPath);
          final List<String> thumbnails = new ArrayList<>(maskInfo.getThumbnails());
          removePathsWithPrefix(thumbnails, folderPath);
          final List<String> patternThumbnails = new ArrayList<>(maskInfo.getPatternThumbnails());
          removePathsWithPrefix(patternThumbnails, folderPath);
          modifiedMaskInfos.add(new MaskInfo.MaskInfoBuilder(maskInfo)
              .setMaskLutPaths(maskLutPaths)
              .setExtra(removePathsFromMaskInfo(maskInfo, folderPath))
              .setShadeLutPaths(shadeLutPaths)
              .setThumbnails(thumbnails)
              .setPatternThumbnails(patternThumbnails)
              .build());
        }
        final ImmutableSet<String> maskGuids = ImmutableSet.copyOf(Lists.transform(
            maskInfos,
            info -> Objects.requireNonNull(info).getGuid()));
        MaskDao.delete(db, maskGuids.asList());
        for (final MaskInfo info : modifiedMaskInfos) {
          MaskDao.insert(db, info);
        }

        updateTattooMasks(db, patternId, folderPath);
      }
    }

    /**
     * Every texture found under the row folder loses its thumbnails under that folder and is saved
     * again. The list also stays in updatedTextures.
     */
    private void scanTextureInfos(SQLiteDatabase db) {
      final String folderPath = row.getFolderPath();
      final List<TemplateEntry> textureInfos = TextureDao.getByFolderPath(db, folderPath);
      for (final TemplateEntry textureInfo : textureInfos) {
        Log.d("CacheCleaner", "scanTextureAndUpdate" +
            " TextureInfo=" + textureInfo.toContentValues());
        final TemplateEntry modifiedTextureInfo = removePathFromTextureInfo(textureInfo, folderPath);
        updatedTextures.add(modifiedTextureInfo);
      }
      deleteTextureInfos(db, updatedTextures);
    }

    /**
     * Removes this row's id from each makeup item that refers to it. Items are saved even when
     * their list becomes empty.
     */
    private void scanReferenceElementInfos(SQLiteDatabase db) {
      final List<ReferenceElementInfo> referenceElementInfos =
          MakeupItemDao.getByReferencedId(db, row.getId());
      for (final ReferenceElementInfo referenceElementInfo : referenceElementInfos) {
        Log.d("CacheCleaner", "scanReferenceElementInfosAndUpdateDb" +
            " referenceElementInfo=" + referenceElementInfo.toContentValues());
        final ReferenceElementInfo modifiedReferenceElementInfo = removeReferencedIdFromReferenceElementInfo(
            referenceElementInfo,
            row.getId());
        MakeupItemDao.save(db, modifiedReferenceElementInfo);
      }
    }

    /**
     * This id's download-image rows are deleted before the URL check, so getByUrl sees only the
     * references that remain. If another id still uses the same URL, the file is kept; otherwise
     * it is queued in unreferencedImages.
     */
    private void scanDownloadImages(SQLiteDatabase db) {
      final List<DownloadImageInfo> downloadImageInfos = DownloadImageDao
          .INSTANCE
          .getByReferenceId(db, row.getId());

      DownloadImageDao
          .INSTANCE
          .deleteByReferenceId(db, row.getId());

      for (final DownloadImageInfo downloadImageInfo : downloadImageInfos) {
        Log.d("CacheCleaner", "scanDownloadImagesAndUpdateDb" +
            " DownloadImageInfo=" + downloadImageInfo.getContentValues());
        final List<DownloadImageInfo> remainingRows = DownloadImageDao
            .INSTANCE
            .getByUrl(db, downloadImageInfo.getUrl());
        if (remainingRows.isEmpty()) {
          unreferencedImages.add(downloadImageInfo);
        }
      }
    }

    /**
     * Order matters: IdSystem edits first so that updateMaskDatabase has its prefixes, and the SKU
     * lookup before removeRecords, because SkuDeleter deletes the SKU record there. The usage row
     * is removed last.
     */
    final void removeRowAndReferences(SQLiteDatabase db, List<String> avoidableSkuIds) {
      for (TemplateRecord idSystemInfo : IdSystemDao.getByReferencedId(db, row.getId())) {
        Log.d("CacheCleaner", "scanIdSystemInfosAndUpdateDb IdSystemInfo=" + idSystemInfo.toContentValues());
        final TemplateRecord modified = removeReferencedIdFromIdSystemInfo(idSystemInfo, row.getId());
        // When no reference is left, the IdSystem record and the shape info with the same id are
        // deleted, and the record is kept for file removal.
        if (MoreCollections.isEmpty(modified.getReferencedIds())) {
          IdSystemDao.deleteByIds(db, Collections.singletonList(modified.getId()));
          emptiedIdSystemInfos.add(modified);
          ShapeInfoDao.deleteByGuids(db, Collections.singletonList(modified.getId()));
        } else {
          IdSystemDao.save(db, modified);
        }
      }
      updateMaskDatabase(db);
      scanTextureInfos(db);
      scanReferenceElementInfos(db);
      scanDownloadImages(db);

      // For a SKU row, pattern rows for the ids PaletteDao gives for this SKU are deleted, except
      // ids in avoidableSkuIds. Pattern-major beauty modes are skipped, and a missing SKU only
      // logs a warning.
      if (row.getType() == IdUsageDao.Type.SKU) {
        final Optional<Sku> sku = SkuDao.get(db, row.getId());
        final BeautyMode beautyMode;
        if (!sku.isPresent()) {
          Log.w("CacheCleaner", "Can't find sku.");
        } else {
          beautyMode = SkuTemplateUtils.getBeautyMode(sku.get().getType());
          if (SkuTemplateUtils.isPatternMajor(beautyMode)) {
            Log.d("CacheCleaner", "Skip pattern major sku." +
                " beautyMode=" + beautyMode);
          } else {
            final List<String> servedSkuIds = PaletteDao.getIdsBySkuIds(
                db, Collections.singletonList(row.getId()));

            final List<String> skuIdsToDelete =
                FluentIterable.from(servedSkuIds)
                .filter(Predicates.not(
                    Predicates.in(avoidableSkuIds)
                )).toList();
            PatternDao.deleteByIds(db, skuIdsToDelete);
          }
        }
      }

      BackgroundInfoDao.instance.deleteByGuids(db, Collections.singletonList(row.getId()));
      removeRecords(db);

      IdUsageDao.remove(db, row.getId());
    }

    /**
     * Deletes the queued image files and the data folders of emptied IdSystem records. Their
     * stored sizes are added to freedBytes even when the path is empty and nothing is deleted.
     */
    final void deleteLinkedFiles() {
      for (DownloadImageInfo downloadImageInfo : unreferencedImages) {
        final String path = downloadImageInfo.getPath();
        if (!TextUtils.isEmpty(path)) {
          FileUtils.deleteRecursive(new File(path));
        }
        freedBytes += downloadImageInfo.getSize();
      }

      for (TemplateRecord emptiedIdSystemInfo : emptiedIdSystemInfos) {
        final String emptiedIdSystemInfoPath = emptiedIdSystemInfo.getId();
        if (!TextUtils.isEmpty(emptiedIdSystemInfoPath)) {
          FileUtils.deleteRecursive(ComponentDownloader.getIdSystemDataFile(emptiedIdSystemInfoPath));
        }
        freedBytes += emptiedIdSystemInfo.getSize();
      }
    }

    /**
     * Handles makeup, nail and jewelry look rows.
     */
    private static final class LookDeleter extends Deleter {
      private LookDeleter(IdUsageDao.Row row) {
        super(row);
      }

      @Override
      final void deleteFolder() {
        // The whole row folder is deleted recursively, and the stored folder size is added rather
        // than a size measured on disk.
        final File folder = new File(row.getFolderPath());
        FileUtils.deleteRecursive(folder);
        freedBytes += row.getFolderSizeInByte();
        deleteLinkedFiles();
      }

      @Override
      final void removeRecords(SQLiteDatabase db) {
        LookDao.deleteById(db, row.getId());
        // Called inside deleteRows' transaction, before the row's folder is deleted.
        LookHandler.onLookDeleted(row.getId());
      }
    }

    /**
     * The skus list is filled in removeRecords and read in deleteFolder, which leaves files to
     * SkuFeatureTypes. No row folder size is added here.
     */
    private static final class SkuDeleter extends Deleter {
      private SkuDeleter(IdUsageDao.Row row) {
        super(row);
      }

      @Override
      final void deleteFolder() {
        for (Sku sku : skus) {
          SkuFeatureTypes.deleteFiles(sku);
        }
        deleteLinkedFiles();
      }

      @Override
      final void removeRecords(SQLiteDatabase db) {
        final String skuId = row.getId();
        final Optional<Sku> deletedSku = SkuDao.getSku(db, skuId, true);
        if (deletedSku.isPresent()) {
          // The SKU is kept only when it was found, so deleteFolder has the record after it has
          // been removed from the database.
          skus.add(deletedSku.get());
          SkuDbHelper.deleteSku(db, skuId);
        }
      }
    }

    /**
     * Tutorial data rows are kept and only marked as not downloaded. deleteFolder does not call
     * deleteLinkedFiles, so for tutorials the queued images and emptied IdSystem folders are
     * neither deleted nor counted.
     */
    private static final class TutorialDeleter extends Deleter {
      private TutorialDeleter(IdUsageDao.Row row) {
        super(row);
      }

      @Override
      final void deleteFolder() {
        final File folder = new File(row.getFolderPath());
        FileUtils.deleteRecursive(folder);
        freedBytes += row.getFolderSizeInByte();
      }

      @Override
      final void removeRecords(SQLiteDatabase db) {
        TutorialDataDao.INSTANCE.setDownloaded(db, ImmutableList.of(row.getId()), false);
      }
    }
  }
}
