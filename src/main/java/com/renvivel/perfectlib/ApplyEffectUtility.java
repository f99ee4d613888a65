/*
 * Decides which palette, pattern, colors and intensities a try-on setting applies, and downloads
 * and caches looks, SKUs and SKU sets under three cache strategies. generateApplySkuInfo reads
 * local database rows to fill any missing item, pattern or palette id and returns an ApplySkuInfo.
 * The fill*Parameters methods then copy palette, intensity and mask values into a payload builder.
 * The download paths return RxJava Singles or Observables, and background refresh tasks are handed
 * to LookHandler or SkuHandler, which hold their disposables. Many methods read SQLite
 * synchronously, so several of them assert that they run on a worker thread.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.guava.predicate.StringPredicates;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.exceptions.LookNotFoundException;
import com.renvivel.perfectlib.exceptions.LookNotSupportedException;
import com.renvivel.perfectlib.exceptions.SkuNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.makeupcam.camera.ApplyEffectCtrl;
import com.renvivel.perfectlib.makeupcam.camera.BlushPayload;
import com.renvivel.perfectlib.makeupcam.camera.EyeShadowLinerPayload;
import com.renvivel.perfectlib.makeupcam.camera.FaceContourPayload;
import com.renvivel.perfectlib.makeupcam.camera.FaceContourSettingHelper;
import com.renvivel.perfectlib.makeupcam.camera.LipLinerPayload;
import com.renvivel.perfectlib.makeupcam.camera.LiveSettingCtrl;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.makeupcam.template.TemplateWorkarounds;
import com.renvivel.perfectlib.ph.camera.panel.PanelDownloadTask;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfo;
import com.renvivel.perfectlib.ph.database.ymk.cachestrategy.CacheStrategyDao;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteShapeQuery;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfo;
import com.renvivel.perfectlib.ph.database.ymk.palette.TextureInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItem;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPattern;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyle;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.BackgroundResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuResult;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuFeatureTypes;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuResponses;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetRequest;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.thirdparty.com.google.common.base.Joiner;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.base.Predicates;
import com.renvivel.thirdparty.com.google.common.collect.Collections2;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.collect.Iterables;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.Maps;
import com.renvivel.thirdparty.com.google.common.collect.Sets;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static-only utility; the private constructor below keeps it from being instantiated.
 */
public final class ApplyEffectUtility {
  private static final String LOG_TAG = "ApplyEffectUtility";

  private ApplyEffectUtility() {
  }

  /**
   * Returns a callback whose progress updates are re-posted through PfCommons.post. A null
   * callback becomes the shared no-op. The no-op and any callback that is already a wrapper are
   * returned as they are, so passing a wrapped callback in again does not post each update twice.
   */
  @NonNull
  static ProgressCallback toMainThreadCallback(@Nullable final ProgressCallback callback) {
    if (callback != null) {
      if (callback == ProgressCallbackMainThreadWrapper.noOpCallback ||
          callback instanceof ProgressCallbackMainThreadWrapper) {
        return callback;
      }
      return new ProgressCallbackMainThreadWrapper(callback);
    }
    return ProgressCallbackMainThreadWrapper.noOpCallback;
  }

  /**
   * Turns a VtoSetting into the positional ids that generateApplySkuInfoInternal expects. For a
   * mode that is pattern based or in palette mode, the setting's patternGuid becomes the sub item;
   * otherwise the paletteId does. The sub-sub item is the paletteId only when the mode is in
   * palette mode but not pattern based, and is empty in every other case. For example, a
   * palette-mode, non-pattern mode gets subItem=patternGuid and subSubItem=paletteId.
   */
  @NonNull
  static ApplySkuInfo generateApplySkuInfo(@NonNull final VtoSetting setting,
                                           @NonNull final Sku product) {
    final String skuSetGuid = setting.skuSetGuid;
    final String productGuid = setting.productGuid;
    final String skuItemGuid = setting.skuGuid;
    final BeautyMode beautyMode = BeautyMode.valueOfSkuFeatureType(product.getType());
    final String subItemGuid;
    if (SkuTemplateUtils.isPatternBased(beautyMode) || SubItemInfo.isPaletteMode(beautyMode)) {
      subItemGuid = setting.patternGuid;
    } else {
      subItemGuid = setting.paletteId;
    }
    final BeautyMode needSubSubItemMode = BeautyMode.valueOfSkuFeatureType(product.getType());
    final String subSubItemGuid;
    if (!SkuTemplateUtils.isPatternBased(needSubSubItemMode) && SubItemInfo.isPaletteMode(needSubSubItemMode)) {
      subSubItemGuid = setting.paletteId;
    } else {
      subSubItemGuid = "";
    }
    // No caller intensities are passed here, so the colors are built only from sku set, database
    // and template values plus the mode's default intensity.
    final List<Integer> intensities = Collections.emptyList();
    return generateApplySkuInfoInternal(
        product, skuSetGuid, productGuid, skuItemGuid, subItemGuid, subSubItemGuid, intensities);
  }

  /**
   * Resolves the ids and colors to apply through three paths. A valid sku set id takes colors
   * straight from the set. Palette mode resolves an item, an index key and a pattern through
   * chains of PatternDao fallbacks. Every other mode derives a palette and pattern, repairs them
   * if invalid, reads template intensities and checks the publish list. When no usable combination
   * is found, it throws IllegalArgumentException instead of returning partial data.
   */
  @WorkerThread
  @NonNull
  private static ApplySkuInfo generateApplySkuInfoInternal(@NonNull final Sku product,
                                                           @Nullable final String skuSetId,
                                                           @NonNull final String productGuid,
                                                           @NonNull final String skuItemGuid,
                                                           @NonNull final String subItemGuid,
                                                           @NonNull final String subSubItemGuid,
                                                           @NonNull final List<Integer> intensities
  ) {
    // Every branch below queries SQLite synchronously, so it must not run on the main thread.
    Threads.assertWorkerThread();

    final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(product.getType());
    final ItemSubType itemSubType = ItemSubType.of(beautyMode, product.getSubType());
    // The sku set path ignores the item, pattern and palette ids entirely. It uses
    // getColorsForSku, which throws UnsupportedOperationException for accessory or unknown set
    // types.
    if (SkuSetUnit.isValidSkuId(skuSetId)) {
      Log.d(LOG_TAG, "[generateApplySkuInfoForSkuSetInternal] " +
          "Use sku set. beautyMode=" + beautyMode + ", skuSetGuid=" + skuSetId);
      final List<YMKPrimitiveData.MakeupColor> colors = getColorsForSku(beautyMode, skuSetId);
      TemplateWorkarounds.updateColors(colors, intensities,
                                       LiveSettingCtrl.getDefaultIntensity(beautyMode));
      return new ApplySkuInfo(product, beautyMode, skuSetId, colors);
    } else {
      final int defaultIntensity = LiveSettingCtrl.getDefaultIntensity(beautyMode);
      // In this branch finalPatternGuid ends up holding an index key built from the item guid and
      // color indexes, and finalPaletteGuid holds a pattern guid read from a PatternPaletteInfo
      // row. getPaletteColorsWithIntensities below then receives the item guid as its palette
      // guid.
      if (SubItemInfo.isPaletteMode(beautyMode)) {
        String finalSkuItemGuid = skuItemGuid;
        String finalPatternGuid = subItemGuid;
        String finalPaletteGuid = subSubItemGuid;
        @Nullable List<PatternPaletteInfo> patternPaletteInfoList = null;
        Log.d(LOG_TAG, "[generateSubPaletteApplySkuInfo] " +
            "Input sku parameters. Try to find first item." +
            " beautyMode=" + beautyMode + ", skuGuid=" + productGuid +
            ", skuItemGuid=" + skuItemGuid +
            ", subItemGuid=" + subItemGuid +
            ", subSubItemGuid=" + subSubItemGuid +
            ", patternGuid=" + subSubItemGuid + ", paletteGuid=" + skuItemGuid +
            ", intensities" + intensities
        );

        if (TextUtils.isEmpty(finalSkuItemGuid)) {
          // If skuItemGuid is empty, use the first item specified in the SKU.
          finalSkuItemGuid = getFirstItemGuid(product);
        }
        // An empty result from getFirstItemGuid skips every lookup, so the empty check at the end
        // throws.
        if (!TextUtils.isEmpty(finalSkuItemGuid)) {
          if (TextUtils.isEmpty(finalPatternGuid)) {
            if (TextUtils.isEmpty(finalPaletteGuid)) {
              // If both subItemGuid and subSubItemGuid are empty, query and use the first
              // default combination of the item.
              patternPaletteInfoList = PatternDao.getByPaletteGuid(
                  YMKDatabase.getReadableDatabase(),
                  finalSkuItemGuid,
                  "1"
              );
              if (!MoreCollections.isEmpty(patternPaletteInfoList)) {
                // The row's color index string is turned into a key. For example, item "P" with
                // index string "0,2" gives "P_0_2".
                finalPatternGuid = buildPatternPaletteKeyFromIndexes(
                    finalSkuItemGuid,
                    patternPaletteInfoList.get(0).getPaletteColorIndex()
                );
              }
            } else {
              // Query and use the combination of the item and subSubItemGuid.
              final Optional<PatternPaletteInfo> patternPaletteInfoOptional = PatternDao
                  .findPatternPaletteInfo(YMKDatabase.getReadableDatabase(), finalSkuItemGuid, finalPaletteGuid);
              if (patternPaletteInfoOptional.isPresent()) {
                finalPatternGuid = buildPatternPaletteKeyFromIndexes(
                    finalSkuItemGuid, patternPaletteInfoOptional.get().getPaletteColorIndex()
                );
              }
            }
          }
          // This step runs when there is an index key but no pattern guid. If the first query
          // above already ran, its row is reused; otherwise the rows are searched by the indexes
          // taken from the key.
          if (TextUtils.isEmpty(finalPaletteGuid) && !TextUtils.isEmpty(finalPatternGuid)) {
            // Try to find the first default combination by the item and its color indexes.
            if (patternPaletteInfoList == null) {
              // Turns the key back into a where-clause fragment. For example, item "P" and key
              // "P_0_2" give "0, 2".
              final String whereClause = joinSubPaletteIndexes(finalSkuItemGuid, finalPatternGuid);
              patternPaletteInfoList = PatternDao.getByPaletteGuidAndIndexes(
                  YMKDatabase.getReadableDatabase(),
                  finalSkuItemGuid,
                  whereClause,
                  "1"
              );
              // If the first combination can't be found, try to find first combination again
              // by only the item guid.
              if (patternPaletteInfoList.isEmpty()) {
                patternPaletteInfoList = PatternDao.getByPaletteGuid(
                    YMKDatabase.getReadableDatabase(), finalSkuItemGuid, "1"
                );
              }
            }
            // The pattern guid comes from the first returned row; an empty result leaves
            // finalPaletteGuid empty, which makes the check below throw.
            if (!MoreCollections.isEmpty(patternPaletteInfoList)) {
              finalPaletteGuid = patternPaletteInfoList.get(0).getPatternGuid();
            }
          }
        }
        // All three ids must be non-empty at this point. Otherwise the combination can't be
        // applied, and the method fails here rather than passing empty guids to the palette
        // lookup.
        if (TextUtils.isEmpty(finalSkuItemGuid) || TextUtils.isEmpty(finalPatternGuid)
            || TextUtils.isEmpty(finalPaletteGuid)) {
          throw new IllegalArgumentException("[generateSubPaletteApplySkuInfo] " +
                                                 "Fallback sku parameters. No item can be applied."
                                                 + " beautyMode=" + beautyMode +
                                                 ", skuGuid=" + productGuid +
                                                 ", skuItemGuid=" + skuItemGuid +
                                                 ", subItemGuid=" + finalPatternGuid +
                                                 ", subSubItemGuid=" + subSubItemGuid +
                                                 ", patternGuid=" + finalPaletteGuid +
                                                 ", paletteGuid=" + finalSkuItemGuid
          );
        }
        // Colors come from the palette keyed by the item guid, with per-color intensities worked
        // out from the pattern-palette row and the caller's list.
        final List<YMKPrimitiveData.MakeupColor> colors = getPaletteColorsWithIntensities(
            finalPaletteGuid,
            finalSkuItemGuid,
            finalPatternGuid,
            intensities,
            defaultIntensity
        );
        // These arguments bind by position to the ten-argument constructor, which stores an empty
        // productGuid and a radius intensity of 0.
        return new ApplySkuInfo(
            product, beautyMode, productGuid,
            finalSkuItemGuid, finalPaletteGuid, finalSkuItemGuid, finalPatternGuid,
            finalPaletteGuid, colors, 0
        );
      } else {
        // For every mode other than sku set and palette mode, the palette and pattern are first
        // derived from the item and sub item guids according to the product's feature type.
        String paletteGuid =
            SkuTemplateUtils.getPaletteGuid(product.getType(), skuItemGuid, subItemGuid);
        String patternGuid = SkuTemplateUtils.getPatternGuid(product.getType(), skuItemGuid, subItemGuid);
        final boolean usePatternMode = SkuTemplateUtils.isPatternBased(beautyMode);
        String selectedPatternGuid = null;
        // A 3D eyewear item carries its own pattern guid, which takes part in the missing check
        // and later replaces patternGuid. An empty value is turned into null so that it never
        // overrides anything. Optional.get throws if the item row is absent.
        if (itemSubType == ItemSubType.EYEWEAR_3D) {
          final SkuItem skuItem =
              SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), skuItemGuid).get();
          selectedPatternGuid = skuItem.getPatternGuid();
          if (TextUtils.isEmpty(selectedPatternGuid)) {
            selectedPatternGuid = null;
          }
        }

        // A necklace always takes the item's general pattern guid, replacing whatever
        // SkuTemplateUtils derived.
        if (beautyMode == BeautyMode.NECKLACE) {
          final SkuItem skuItem =
              SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), skuItemGuid).get();
          patternGuid = skuItem.getPatternGeneralGuid();
        }

        // If the key parameter is invalid, find the sku default key.
        if (isPaletteOrPatternMissing(
            beautyMode, selectedPatternGuid != null ? selectedPatternGuid : patternGuid,
            paletteGuid
        )) {
          Log.d(LOG_TAG, "[generateApplySkuInfo] Invalid sku parameter. Try to find first item." +
              " beautyMode=" + beautyMode +
              ", skuGuid=" + productGuid +
              ", skuItemGuid=" + skuItemGuid +
              ", subItemGuid=" + subItemGuid +
              ", subSubItemGuid=" + subSubItemGuid +
              ", patternGuid=" + patternGuid +
              ", paletteGuid=" + paletteGuid);
          // Pattern-based modes repair the pattern first and then the palette. Other modes repair
          // the palette first and then pick a pattern that supports that palette.
          if (usePatternMode) {
            String firstPatternGuid = "";
            // If patternGuid is empty, use the first item specified in the SKU.
            if (TextUtils.isEmpty(patternGuid)) {
              patternGuid = getFirstItemGuidForMode(beautyMode, product);
            }
            // Eye contact takes the first palette of the pattern from a query over a one-element
            // pattern list, unless the caller gave a sub item guid, which is used directly.
            if (beautyMode == BeautyMode.EYE_CONTACT) {
              if (TextUtils.isEmpty(subItemGuid)) {
                final List<String> patternPaletteGuidList = PatternDao
                    .getPaletteGuidsByPatterns(YMKDatabase.getReadableDatabase(),
                       Collections.singletonList(patternGuid),
                       true
                    );
                if (!patternPaletteGuidList.isEmpty()) {
                  firstPatternGuid = patternPaletteGuidList.get(0);
                }
              } else {
                firstPatternGuid = subItemGuid;
              }
              paletteGuid = firstPatternGuid;
            } else if (!beautyMode.isAccessory()) {
              if (TextUtils.isEmpty(subItemGuid)) {
                // If subItemGuid is empty use the default palette of the pattern.
                final List<String> patternPaletteGuidList = PatternDao
                    .getPaletteGuidsByPattern(YMKDatabase.getReadableDatabase(), patternGuid, true);
                if (!patternPaletteGuidList.isEmpty()) {
                  firstPatternGuid = patternPaletteGuidList.get(0);
                }
              } else {
                firstPatternGuid = subItemGuid;
              }
              paletteGuid = firstPatternGuid;
            }
          } else {
            String finalPatternGuid;
            if (TextUtils.isEmpty(paletteGuid)) {
              // If paletteGuid is empty, use the first item specified in the SKU.
              paletteGuid = getFirstItemGuid(product);
            }
            // If subItemGuid is empty, use the default pattern of the palette.
            if (!TextUtils.isEmpty(subItemGuid)) {
              finalPatternGuid = subItemGuid;
            } else {
              // getDefaultPatternGuid returns "" when no default pattern supports the mode's
              // texture mode.
              finalPatternGuid = getDefaultPatternGuid(beautyMode, paletteGuid);
            }
            // Eyebrows fall back to the first pattern-palette row of the palette; get(0) throws
            // IndexOutOfBoundsException when the palette has no rows.
            if (beautyMode == BeautyMode.EYE_BROW && TextUtils.isEmpty(finalPatternGuid)) {
              final List<PatternPaletteInfo> patternPaletteInfoList = PatternDao
                  .getByPaletteGuid(YMKDatabase.getReadableDatabase(),
                     paletteGuid,
                     "1"
                  );
              finalPatternGuid = patternPaletteInfoList.get(0).getPatternGuid();
            }
            patternGuid = finalPatternGuid;
          }
          // The repaired ids are validated again, so a SKU whose first item is also unusable fails
          // here with both resolved guids in the message.
          if (isPaletteOrPatternMissing(beautyMode, patternGuid, paletteGuid)) {
            throw new IllegalArgumentException(
                "[generateApplySkuInfo] Invalid sku parameter. No item can be applied." +
                    " beautyMode=" + beautyMode +
                    ", skuGuid=" + productGuid +
                    ", skuItemGuid=" + skuItemGuid +
                    ", subItemGuid=" + subItemGuid +
                    ", subSubItemGuid=" + subSubItemGuid +
                    ", patternGuid=" + patternGuid +
                    ", paletteGuid=" + paletteGuid
            );
          }
        }

        // The item and sub item swap roles by mode. Pattern mode reports (pattern, palette) and
        // other modes report (palette, pattern); for example, a pattern-mode earring gives
        // skuItem=patternGuid and subItem=paletteGuid.
        final String finalSkuItemGuid = usePatternMode ? patternGuid : paletteGuid;
        final String finalSubItemGuid = usePatternMode ? paletteGuid : patternGuid;

        // The eyewear override is applied after the final ids are computed, so it changes the
        // template intensity lookups and the stored patternGuid but not finalSkuItemGuid or
        // finalSubItemGuid.
        if (selectedPatternGuid != null) {
          patternGuid = selectedPatternGuid;
        }

        Log.d(LOG_TAG, "[generateApplySkuInfo] Usable IDs : "
            + "beautyMode=" + beautyMode
            + ", skuGuid=" + productGuid
            + ", skuItemGuid=" + skuItemGuid
            + ", subItemGuid=" + subItemGuid
            + ", subSubItemGuid=" + subSubItemGuid
            + ", finalSkuItemGuid=" + finalSkuItemGuid
            + ", finalSubItemGuid=" + finalSubItemGuid
        );

        // Apply
        final YMKPrimitiveData.Palette palette = TemplateUtils.getPalette(paletteGuid);
        List<YMKPrimitiveData.MakeupColor> colors = TemplateCodec
            .getColors(palette);
        // An options object holding only the default intensity as its id. Its page index and page
        // size supply the builder's defaults for the secondary and radius intensities when the
        // template has none.
        final SkuSetRequest.Options defaultOptions = new SkuSetRequest.Options.Builder()
            .addId(defaultIntensity).build();
        // The main intensity is chosen in order: the template's first intensity for this pattern
        // and palette, then the first palette color's intensity, then -1. For example, an empty
        // template list and a first palette color at 60 give 60.
        final List<Integer> skuIndex = TemplateUtils.getIntensities(patternGuid, paletteGuid);
        int selectedIntensity =
            skuIndex.isEmpty() ? -1 : skuIndex.get(0);
        final YMKPrimitiveData.Palette selectedPalette = TemplateUtils.getPalette(paletteGuid);
        if (selectedIntensity == -1) {
          final List<YMKPrimitiveData.MakeupColor> selectedColors = TemplateCodec
              .getColors(selectedPalette);
          selectedIntensity =
              !MoreCollections.isEmpty(selectedColors) ? selectedColors.get(0).getIntensity() : -1;
        }
        int productIndex = TemplateUtils.getSecondaryIntensity(patternGuid, paletteGuid);
        // -1 from the template means no value is stored, so the default from defaultOptions is
        // used.
        if (productIndex == -1) {
          productIndex = defaultOptions.getPageIndex();
        }
        int productCount = TemplateUtils.getRadiusIntensity(patternGuid, paletteGuid);
        if (productCount == -1) {
          productCount = defaultOptions.getPageSize();
        }
        // The three values are bundled so that updateColors below gets the main intensity as its
        // id list; radiusIntensity is simply the page size of this bundle.
        final SkuSetRequest.Options selectedOption =
            new SkuSetRequest.Options.Builder()
                .addId(selectedIntensity)
                .setPageIndex(productIndex)
                .setPageSize(productCount)
                .build();
        final int radiusIntensity = selectedOption.getPageSize();
        // Eye contact can have a palette with no colors, so a single color built from 0 is created
        // so that intensities have something to attach to.
        if (beautyMode == BeautyMode.EYE_CONTACT && colors.isEmpty()) {
          colors = Collections.singletonList(new YMKPrimitiveData.MakeupColor(0));
          TemplateWorkarounds.updateValidIntensitiesOnly(colors, selectedOption.getIds());
        }
        // Template intensities are written first and the caller's intensities second, so anything
        // the second call sets is not overwritten by the first.
        TemplateWorkarounds.updateColors(colors, selectedOption.getIds(), defaultIntensity);
        TemplateWorkarounds.updateValidIntensitiesOnly(colors, intensities);

        Log.d(LOG_TAG, "[generateApplySkuInfo] Start apply. beautyMode:" + beautyMode +
            ", skuSetGuid:" + skuSetId +
            ", skuGuid:" + productGuid +
            ", patternGuid:" + patternGuid +
            ", paletteGuid:" + paletteGuid +
            ", intensity:" + (MoreCollections.isEmpty(colors) ? "N/A" : colors.get(0).getIntensity()) +
            ",radiusIntensity:" + radiusIntensity
        );

        // The resolved item must appear in the product's mask set from SkuHandler; otherwise the
        // SKU is rejected even though its ids resolved.
        if (!SkuHandler.getProductMaskSet(productGuid).contains(skuItemGuid)) {
          final String errorMsg = "The SKU isn't presented in publish list." +
              " productGuid=" + productGuid + ", skuGuid=" + skuItemGuid;
          Log.e(LOG_TAG, "[generateApplySkuInfoInternal] " + errorMsg);
          throw new IllegalArgumentException(errorMsg);
        }
        // These arguments also bind by position to the ten-argument constructor, which stores an
        // empty productGuid; the sub-sub item is "" in this path.
        return new ApplySkuInfo(
            product, beautyMode, productGuid,
            paletteGuid, patternGuid, finalSkuItemGuid, finalSubItemGuid, "",
            colors, radiusIntensity
        );
      }
    }
  }

  /**
   * Returns the palette color at colorIndex and rejects any index outside 0..size-1; skuSetGuid is
   * used only in the error message. For example, index 3 on a three-color palette throws.
   */
  private static YMKPrimitiveData.MakeupColor getPaletteColorAt(
      String skuSetGuid, String paletteGuid, int colorIndex) {
    final List<YMKPrimitiveData.MakeupColor> colors =
        TemplateCodec.getColors(TemplateUtils.getPalette(paletteGuid));
    if (colorIndex < 0 || colorIndex >= colors.size()) {
      throw new IllegalArgumentException(
          "color index out of bounds"
              + ", skuSetGuid=" + skuSetGuid
              + ", paletteGuid=" + paletteGuid
              + ", colors.size()=" + colors.size()
              + ", paletteColorIndex=" + colorIndex
      );
    }
    return colors.get(colorIndex);
  }

  /**
   * Status code 1 throws LookNotFoundException, 2 throws LookNotSupportedException, and an empty
   * download URL throws LookNotFoundException. Any other look is returned unchanged so the call
   * can sit inside a map step.
   */
  public static LookMetadata validateLook(LookMetadata look) {
    if (look.getStatusCode() == 1) {
      throw new LookNotFoundException("lookGuid=" + look.getGuid());
    } else if (look.getStatusCode() == 2) {
      throw new LookNotSupportedException("lookGuid=" + look.getGuid());
    } else if (TextUtils.isEmpty(look.getDownloadUrl())) {
      throw new LookNotFoundException("Empty URI. lookGuid=" + look.getGuid() +
          ", statusCode=" + look.getStatusCode());
    }
    return look;
  }

  /**
   * Builds the index list for a pattern-palette row query from a sub item id. For palette "P" and
   * sub item "P_0_2", the prefix is removed, giving "0_2", and the result is "0, 2". A remainder
   * of "-1" means no indexes and gives an empty list. String.replace removes every occurrence of
   * the prefix, not only the leading one. A part that does not parse as an integer is logged and
   * gives null.
   */
  @Nullable
  private static PatternPaletteInfo getPatternPaletteInfo(
          @NonNull final SQLiteDatabase database,
          @NonNull final String patternGuid,
          @NonNull final String paletteGuid,
          @NonNull final String subItemGuid) {
    String intensityStr = subItemGuid.replace(paletteGuid + "_", "");
    if ("-1".equals(intensityStr.trim())) {
      intensityStr = "";
    }
    final String index;
    try {
      index = FluentIterable.from(intensityStr.split("_")).filter(StringPredicates.notEmpty())
          .transform(s -> Integer.parseInt(Objects.requireNonNull(s)))
          .join(Joiner.on(", "));
    } catch (Throwable error) {
      Log.e(LOG_TAG, "[getPatternPaletteInfo] failed.", error);
      return null;
    }
    return PatternDao.getByIndexes(database, paletteGuid, patternGuid, index);
  }

  /**
   * Runs on a worker thread. A valid stripped sku set id returns a SKU built for the set without a
   * database lookup. Otherwise productGuid must be non-empty and not "N/A" (case-insensitive) and
   * must exist in SkuDao, or SkuNotFoundException is thrown.
   */
  @NonNull
  static Sku getSkuForSetting(@NonNull VtoSetting setting) {
    Threads.assertWorkerThread();
    final String skuSetId = SkuSetUnit.stripSkuSuffix(setting.skuSetGuid);
    if (SkuSetUnit.isValidSkuId(skuSetId)) {
      return SkuSetUnit.buildSkuSetSku(skuSetId);
    }
    final String productGuid = setting.productGuid;
    if (TextUtils.isEmpty(productGuid) || "N/A".equalsIgnoreCase(productGuid)) {
      throw new SkuNotFoundException("Can't find sku=" + productGuid);
    }
    final Optional<Sku> product = SkuDao.get(
        YMKDatabase.getReadableDatabase(), productGuid);
    if (!product.isPresent()) {
      throw new SkuNotFoundException("Can't find sku=" + productGuid);
    }
    return product.get();
  }

  /**
   * Cache-first-then-update for looks: the local copy is returned at once while a single
   * background check refreshes it. A CacheStrategyDao row keyed by look guid marks a refresh as
   * started or finished, so repeated calls do not start a second refresh.
   */
  static final class LookCacheFirstThenUpdateStrategy {
    private static final String LOG_TAG = "LookCacheFirstThenUpdateStrategy";

    private LookCacheFirstThenUpdateStrategy() {
    }

    /**
     * Deferred so that every subscription re-reads the local look and the strategy row. If there
     * is no valid local look, the look is downloaded and that download's Single is returned. With
     * a local look, the result is always Single.just of the local copy; any refresh runs
     * separately and only affects later calls.
     */
    static Single<YMKPrimitiveData.Look> getLookCacheFirstThenUpdateSingle(
        @NonNull String lookGuid,
        @NonNull Configuration.ImageSource imageSource,
        @NonNull ProgressCallback progressCallback,
        @NonNull DownloadTaskCancelable taskCancelable
    ) {
      return Single.defer(() -> {
        final Optional<YMKPrimitiveData.Look> localLookOptional = getValidLook(lookGuid);
        if (localLookOptional.isPresent()) {
          Log.d(LOG_TAG, "[newSingle] Look status checking. lookGuid=" + lookGuid);
          // The check for a row and the insert of a DOWNLOADING row share one transaction, so two
          // concurrent subscribers cannot both find no row and both start a refresh. True means a
          // row already existed.
          final boolean inLock = DBUtility.runInTransaction(
              CacheStrategyDao.getWritableDatabase2(), () -> {
                final Optional<CacheStrategyDao.Row> row = CacheStrategyDao.findByGuid(lookGuid);
                if (row.isPresent()) {
                  Log.d(LOG_TAG, "Look is updating or updated." +
                      " lookGuid=" + lookGuid + ", state=" + row.get().state);
                  return true;
                } else {
                  recordLookDownloading(lookGuid, null);
                  return false;
                }
              }
          );
          // A row in any state keeps this call on the local copy. A DOWNLOADED row stays until
          // something deletes it, as updateDownloadedLook does, so no new check starts before
          // then.
          if (inLock) {
            return Single.just(localLookOptional.get());
          } else {
            // The refresh subscribes as soon as the callable runs and is held by LookHandler. If
            // LookHandler is gone, IllegalStateException is thrown here, inside defer, so the
            // returned Single fails.
            addDisposableToLookHandler(
                () -> new NetworkCacheRequests.MakeupItemByGuidsBuilder(Collections.singletonList(lookGuid), true)
                    .build()
                    .map(look -> look.get(0))
                    .flatMap(queriedLook -> {
                      // The look is refreshed only when the server's lastModified is greater than
                      // the one recorded at download. The row is rewritten with the metadata JSON
                      // so that updateDownloadedLook can parse it later.
                      if (queriedLook.getLastModified() > LookHandler.getDownloadedLastModified(queriedLook)) {
                        recordLookDownloading(lookGuid, queriedLook);
                        Log.d(LOG_TAG, "[startLookUpdateTask] Updating outdated look." +
                            " lookGuid=" + lookGuid);
                        return PanelDownloadTask.builder(queriedLook)
                            .setDownloadThumbnail(false)
                            .setDownloadIcon(false)
                            .setDownloadPreview(false)
                            .setCacheStrategy(DownloadCacheStrategy.CACHE_FIRST_THEN_UPDATE)
                            .setImageSource(imageSource)
                            .setTaskCancelable(taskCancelable)
                            .setTaskPriority(NetworkTaskManager.TaskPriority.LOW)
                            .build()
                            .toSingle()
                            .onErrorResumeNext(InternalErrorRetriever::onErrorResumeSingle);
                      } else {
                        Log.d(LOG_TAG, "Look is up-to-date. lookGuid=" + lookGuid);
                        // An up-to-date look has its row removed, so the next call checks the
                        // server again.
                        CacheStrategyDao.deleteByGuid(lookGuid);
                        return Single.just(queriedLook);
                      }
                    })
                    .subscribe(
                        look -> {
                          Log.d(LOG_TAG, "[startLookUpdateTask] Look updated." +
                              " lookGuid=" + lookGuid);
                          // DOWNLOADED is recorded only after the panel download succeeds; a
                          // failed refresh deletes the row instead, so a later call retries.
                          CacheStrategyDao.updateState(
                              lookGuid,
                              CacheStrategyDao.State.DOWNLOADED
                          );
                        },
                        throwable -> {
                          Log.e(LOG_TAG, "[startLookUpdateTask] Update look failed." +
                              " lookGuid=" + lookGuid, throwable);
                          CacheStrategyDao.deleteByGuid(lookGuid);
                        }
                    )
            );
            return Single.just(localLookOptional.get());
          }
        } else {
          Log.d(LOG_TAG, "[newSingle] Start downloading. lookGuid=" + lookGuid);
          return downloadLookByGuid(lookGuid, progressCallback,
              DownloadCacheStrategy.CACHE_FIRST_THEN_UPDATE,
              imageSource, taskCancelable);
        }
      });
    }

    /**
     * Finishes a recorded refresh: parses the row JSON, deletes the cached look, downloads it
     * again with force, then records the new lastModified and updates the LookDao row. The finally
     * block deletes the row after both success and failure. A row recorded with an empty JSON
     * string makes new JSONObject("") throw JSONException, so that row is deleted by the
     * parse-error path.
     */
    static void updateDownloadedLook(@NonNull final CacheStrategyDao.Row row,
                                     @NonNull final Configuration.ImageSource imageSource) {
      try {
        final LookMetadata look = new LookMetadata(new JSONObject(row.jsonString));
        Log.d(LOG_TAG, "[updateDownloadedLook] MakeupItemMetadata parsed.");
        try {
          // The old files are deleted before the forced download, so if the download fails the
          // look is left without a local copy until the next download.
          CacheCleaner.deleteById(row.guid, true);
          Log.d(LOG_TAG, "[updateDownloadedLook] Old look deleted.");
          // Blocks the calling thread until the download finishes, without reacting to interrupts,
          // so this must run on a thread that may block.
          Uninterruptibles.getUninterruptibly(PanelDownloadTask.builder(look)
                                                  .setForceDownload(true)
                                                  .setImageSource(imageSource)
                                                  .build().toFuture(null));
          Log.d(LOG_TAG, "[updateDownloadedLook] Look updated.");
          // Update the last modified date.
          LookHandler.updateLastModified(look);
          Log.d(LOG_TAG, "[updateDownloadedLook] Modified date updated.");
          LookDao.update(YMKDatabase.getWritableDatabase(),
                    look.getRowId(),
                    look);
          Log.d(LOG_TAG, "[updateDownloadedLook] MakeupItemMetadata updated.");
        } catch (Throwable e) {
          Log.e(LOG_TAG, "[updateDownloadedLook] updateDownloadedLook failed.", e);
        } finally {
          CacheStrategyDao.deleteByGuid(row.guid);
          Log.d(LOG_TAG, "[updateDownloadedLook] Record deleted.");
        }
      } catch (JSONException | ParseException e) {
        Log.e(
            LOG_TAG, "[updateDownloadedLook] Parse JSON failed." +
                " row=" + row, e);
        CacheStrategyDao.deleteByGuid(row.guid);
      }
    }

    /**
     * Writes or replaces the row as DOWNLOADING. With no metadata yet the JSON field is the empty
     * string, which updateDownloadedLook cannot parse.
     */
    private static void recordLookDownloading(
        @NonNull String lookGuid, @Nullable LookMetadata look) {
      CacheStrategyDao.addOrUpdate(
          new CacheStrategyDao.Row(
              lookGuid,
              CacheStrategyDao.Type.LOOK,
              look != null ? look.toJsonObject().toString() : "",
              CacheStrategyDao.State.DOWNLOADING
          )
      );
    }
  }

  /**
   * Returns the first guid whose PatternEntry exists and whose supported texture mode needs no
   * fallback for the mode; items without a row are skipped. It makes one database read per guid
   * until a match is found and returns absent if none matches.
   */
  private static Optional<String> findFirstSupportedItemGuid(
      @NonNull final BeautyMode beautyMode, @NonNull final List<String> itemGuids) {
    for (String itemGuid : itemGuids) {
      final PatternEntry patternEntry =
          PatternInfoDao.getById(YMKDatabase.getReadableDatabase(), itemGuid);
      if (patternEntry != null && !SubItemInfo.needsTextureFallback(
          beautyMode, YMKPrimitiveData.TextureSupportedMode.fromName(patternEntry.getSupportedMode()))) {
        return Optional.of(itemGuid);
      }
    }
    return Optional.absent();
  }

  /**
   * Flattens the sku set responses into the sku guid of every item, in response order. Duplicates
   * across sets are kept here and removed by the caller.
   */
  private static Observable<String> transformToRelatedSkuGuids(
      final Single<List<SkuSetResponse.SkuSetInfo>> skuSetResponseSingle) {
    Log.d(LOG_TAG, "[transformToRelatedSkuGuidObservable] start");
    return skuSetResponseSingle.flattenAsObservable(Functions.identity())
        .flatMap(skuSetInfo -> Observable.fromIterable(skuSetInfo.getItems()))
        .map(skuSetItemData -> skuSetItemData.skuGuid)
        .doFinally(() -> Log.d(LOG_TAG, "[transformToRelatedSkuGuidObservable] end"));
  }

  /**
   * An empty input returns Observable.empty with no network request. Otherwise every background
   * from the response becomes a SkuMetadata typed BACKGROUND, with the payload serialized back to
   * JSON by Gson; a null background entry throws NullPointerException.
   */
  @NonNull
  static Observable<SkuMetadata> queryBackgroundMetadata(@NonNull Collection<String> skuGuids) {
    if (MoreCollections.isEmpty(skuGuids)) {
      Log.d(LOG_TAG, "queryBackgroundMetadataObservable guids is empty");
      return Observable.empty();
    } else {
      return new NetworkCacheRequests.BackgroundStoreItemBuilder(skuGuids).build()
          .map(returnResult -> Collections2.transform(((BackgroundResponse) returnResult.getResult())
                  .getBackgrounds(), input -> {
                Objects.requireNonNull(input, "The background data should not be null");
                final SkuMetadata.SkuBuilder skuBuilder =
                    new SkuMetadata.SkuBuilder(input.guid);
                skuBuilder.type = SkuBeautyMode.FeatureType.BACKGROUND.toString();
                skuBuilder.lastModified = input.lastModified;
                return skuBuilder.setBackground(new BackgroundInfo.Builder()
                                                    .setGuid(input.guid)
                                                    .setPayload(GsonHelper.GSON
                                                                    .toJson(input.payload))
                                                    .build())
                    .build();
              })
          ).flattenAsObservable(skuMetadataList -> skuMetadataList);
    }
  }

  /**
   * Sku sets already in the repository give their item sku guids from local rows, and only the
   * missing ids are queried and synced. Both streams are merged and de-duplicated. With
   * withUpdateTask, a background refresh of the cached sets is registered with SkuHandler, and
   * this throws if SkuHandler is gone.
   */
  private static Observable<String> handleSkuSetCacheFirst(@NonNull final List<String> skuSetIds,
                                                           final boolean ignoreInvalidIds,
                                                           final boolean withUpdateTask,
                                                           @NonNull final DownloadTaskCancelable taskCancelable) {
    Log.d(LOG_TAG, "[handleSkuSetCacheFirst] start, "
        + "skuSetIds=" + skuSetIds +
        " thenUpdate=" + withUpdateTask);

    return splitSkuSetsByCache(skuSetIds).flatMapObservable(skuSetsAndLeftIds -> {
      final List<String> needDownloadSkuSetIds = skuSetsAndLeftIds.second;
      final Collection<SkuSet> skuSets = skuSetsAndLeftIds.first;

      final Single<List<SkuSetResponse.SkuSetInfo>> skuSetResponses =
          SkuSetUnit.queryAndSyncToDB(needDownloadSkuSetIds, ignoreInvalidIds, taskCancelable, false);

      final Observable<String> cachedSkuGuids =
          Observable.fromIterable(skuSets).flatMap(skuSet -> Observable
                  .fromIterable(TemplateCodec.SkuSetRepository.getItems(skuSet.getSkuSetId())))
              .map(SkuSetItem::getSkuGuid);

      if (withUpdateTask) {
        addDisposableToSkuHandler(() -> SkuCacheStrategyHelper.queryCacheFirstThenUpdate(new ArrayList<>(skuSets))
            .subscribeOn(Schedulers.io())
            .doOnDispose(() -> Log.d(LOG_TAG, "[downloadSkuSets] queryForCacheFirstThenUpdate disposed"))
            .subscribe(
                () -> Log.d(LOG_TAG, "[downloadSkuSets] queryForCacheFirstThenUpdate done"),
                throwable -> Log.e(LOG_TAG, "[downloadSkuSets] queryForCacheFirstThenUpdate failed", throwable)
            ));
      }

      // Collecting into a concurrent set removes a sku guid shared by several sets, so it is
      // downloaded once; the order that follows is the set's iteration order, not response order.
      return transformToRelatedSkuGuids(skuSetResponses)
          .mergeWith(cachedSkuGuids)
          .toList(Sets::newConcurrentHashSet)
          .flattenAsObservable(Functions.identity())
          .doFinally(() -> Log.d(LOG_TAG, "[handleSkuSetCacheFirst] end"));
    });
  }

  /**
   * Throws at once if the task is already canceled. Progress values are posted through PfCommons
   * before the callback is invoked. After a successful download the lastModified is recorded
   * before the look is read back from template storage, so that later freshness checks compare
   * against this download.
   */
  private static Single<YMKPrimitiveData.Look> downloadLookAndApply(@NonNull final LookMetadata look,
                                                                    @NonNull final ProgressCallback progressCallback,
                                                                    @NonNull final DownloadCacheStrategy cacheStrategy,
                                                                    @NonNull final Configuration.ImageSource imageSource,
                                                                    @NonNull final DownloadTaskCancelable taskCancelable) {
    taskCancelable.throwIfCanceled();
    return PanelDownloadTask.builder(look)
        .setCacheStrategy(cacheStrategy)
        .setImageSource(imageSource)
        .setTaskCancelable(taskCancelable)
        .build()
        .toSingle(
            progress -> PfCommons.post(
                () -> progressCallback.onProgressChange(progress.getProgress())
            ),
            null
        )
        .onErrorResumeNext(InternalErrorRetriever::onErrorResumeSingle)
        .doOnSuccess(progress -> LookHandler.updateLastModified(look))
        .map(progress -> TemplateUtils.getLook(look.getGuid()));
  }

  /**
   * Fetches one SKU's metadata through the map query and fails with a plain Exception when the
   * server omits that guid.
   */
  @NonNull
  static Single<SkuMetadata> getSkuMetadataFromServer(final String skuGuid) {
    return querySkuMetadataMap(Collections.singleton(skuGuid), 0)
        .map(skuMetadataMap -> {
          if (skuMetadataMap.isEmpty() || skuMetadataMap.get(skuGuid) == null) {
            throw new Exception("get metadata from server failed, guid=" + skuGuid);
          }
          return skuMetadataMap.get(skuGuid);
        });
  }

  /**
   * CACHE_FIRST returns a valid local look or downloads it. UPDATE_FIRST with a local look asks
   * the server for metadata; a failed or empty query falls back to the local look, a newer server
   * version deletes the cache and downloads, and otherwise the local look is returned. An unknown
   * strategy throws at call time, not inside the Single.
   */
  @NonNull
  static Single<YMKPrimitiveData.Look> getDownloadAndApplyLookSingle(
      @NonNull final String lookGuid,
      @NonNull final DownloadCacheStrategy cacheStrategy,
      @NonNull final Configuration.ImageSource imageSource,
      @NonNull final ProgressCallback progressCallback,
      @NonNull final DownloadTaskCancelable taskCancelable
  ) {
    Log.d(LOG_TAG, "[getDownloadAndApplyLookSingle] cacheStrategy=" + cacheStrategy);
    switch (cacheStrategy) {
      case CACHE_FIRST:
        return Single.defer(() -> {
          final Optional<YMKPrimitiveData.Look> localLookOptional = getValidLook(lookGuid);
          if (localLookOptional.isPresent()) {
            Log.d(LOG_TAG, "[newLookCacheFirstStrategySingle] Look downloaded." +
                " lookGuid=" + lookGuid);
            return Single.just(localLookOptional.get());
          } else {
            Log.d(LOG_TAG, "[newLookCacheFirstStrategySingle] Start downloading." +
                " lookGuid=" + lookGuid);
            return downloadLookByGuid(lookGuid, progressCallback,
                                      DownloadCacheStrategy.CACHE_FIRST,
                                      imageSource, taskCancelable);
          }
        });
      case UPDATE_FIRST:
        return Single.defer(() -> {
          final Optional<YMKPrimitiveData.Look> localLookOptional = getValidLook(lookGuid);
          if (localLookOptional.isPresent()) {
            Log.d(LOG_TAG, "[newLookUpdateFirstStrategySingle] Look status checking." +
                " lookGuid=" + lookGuid);
            // An empty metadata list makes get(0) throw; because onErrorReturn sits after the map,
            // that case and network errors both end up as absent.
            return LookHandler.queryLookMetadata(Collections.singletonList(lookGuid))
                .map(metadata -> Optional.of(metadata.get(0)))
                .onErrorReturn(error -> {
                  Log.e(LOG_TAG, "[newLookUpdateFirstStrategySingle] Query look metadata failed." +
                      " lookGuid=" + lookGuid, error);
                  return Optional.absent();
                })
                .flatMap(queriedLookOptional -> {
                  if (queriedLookOptional.isPresent()) {
                    final LookMetadata queriedLook = queriedLookOptional.get();
                    if (queriedLook.getLastModified() > LookHandler.getDownloadedLastModified(queriedLook)) {
                      Log.d(LOG_TAG, "[newLookUpdateFirstStrategySingle] " +
                          "Updating outdated look. lookGuid=" + lookGuid);
                      // Deleting before downloading makes downloadLookAndApply fetch a fresh copy
                      // instead of finding the outdated one.
                      CacheCleaner.deleteById(queriedLook.getGuid(), true);
                      return downloadLookAndApply(queriedLook, progressCallback,
                                                  DownloadCacheStrategy.UPDATE_FIRST,
                                                  imageSource, taskCancelable);
                    }
                  }
                  return Single.just(localLookOptional.get());
                });
          } else {
            Log.d(LOG_TAG, "[newLookUpdateFirstStrategySingle] " +
                "Start downloading. lookGuid=" + lookGuid);
            return downloadLookByGuid(lookGuid, progressCallback,
                                      DownloadCacheStrategy.UPDATE_FIRST,
                                      imageSource, taskCancelable);
          }
        });
      case CACHE_FIRST_THEN_UPDATE:
        return LookCacheFirstThenUpdateStrategy.getLookCacheFirstThenUpdateSingle(lookGuid,
                                                                                  imageSource,
                                                                                  progressCallback,
                                                                                  taskCancelable);
      default:
        throw new IllegalArgumentException(
            "[getDownloadAndApplyLookSingle] Unknown strategy=" + cacheStrategy);
    }
  }

  /**
   * Runs on a worker thread and reads the SKU synchronously. With no local row the SKU is
   * downloaded at the given priority. CACHE_FIRST returns the local SKU. CACHE_FIRST_THEN_UPDATE
   * registers a background refresh with SkuHandler and returns the local SKU at once. UPDATE_FIRST
   * refreshes the id system data, queries metadata and either keeps or replaces the local SKU.
   */
  @NonNull
  public static Single<Sku> useSkuByCacheStrategy(@NonNull final String skuGuid,
                                                  @NonNull final DownloadCacheStrategy cacheStrategy,
                                                  @NonNull final Configuration.ImageSource imageSource,
                                                  @NonNull final DownloadTaskCancelable taskCancelable,
                                                  @NonNull final NetworkTaskManager.TaskPriority taskPriority,
                                                  final boolean isShadeId,
                                                  @Nullable final ProgressCallback progressCallback) {
    Threads.assertWorkerThread();
    final Optional<Sku> findSkuOptional =
        SkuDao.get(YMKDatabase.getReadableDatabase(), skuGuid);
    if (findSkuOptional.isPresent()) {
      Log.d(LOG_TAG, "[useSkuByCacheStrategy] Check sku download state." +
          " skuGuid=" + skuGuid +
          ", shouldGetSkuByShadeId=" + isShadeId);

      final Sku sku = findSkuOptional.get();
      Log.d(LOG_TAG, "[useSkuByCacheStrategy] Sku downloaded. skuGuid=" + skuGuid);
      Log.d(LOG_TAG, "[useSkuByCacheStrategy] CacheStrategy is " + cacheStrategy);
      switch (cacheStrategy) {
        case CACHE_FIRST:
          return Single.just(sku);
        case UPDATE_FIRST: {
          Log.d(LOG_TAG, "downloadIfSkuUpdated start.");
          // The id system ids tied to this SKU are copied into a list and re-downloaded before the
          // metadata query runs.
          final ArrayList<String> idSystemIds = new ArrayList<>(IdSystemDao
                                                               .getIdsBySkuGuid(YMKDatabase.getReadableDatabase(),
                                                                  sku.getSkuGuid()));
          return ComponentDownloader.downloadIdSystemData(taskCancelable,
                                                          sku.getType(), idSystemIds)
              .flatMap(retry -> {
                // With isShadeId the stored sku guid is queried through the regular metadata
                // request and collected into a map. The call fails if the guid is missing from the
                // response.
                if (isShadeId) {
                  String guid = sku.getSkuGuid();
                  return queryBackgroundMetadataPage(Collections.singleton(guid), 0)
                      .collectInto(new ConcurrentHashMap<String, SkuMetadata>(), (map, queriedSku) -> {
                        map.put(queriedSku.skuGUID, queriedSku);
                      }).map(skuMetadataMap -> {
                        if (skuMetadataMap.isEmpty() || skuMetadataMap.get(guid) == null) {
                          throw new Exception("get metadata from server failed, guid=" + guid);
                        }
                        return skuMetadataMap.get(guid);
                      });
                } else if (sku.getType().equals(SkuBeautyMode.FeatureType.BACKGROUND.toString())) {
                  return getBackgroundMetadataFromServer(sku.getSkuGuid());
                } else {
                  return getSkuMetadataFromServer(sku.getSkuGuid());
                }
              })
              .flatMap(queriedSku -> {
                // saveNewerSkuMetadata deletes the cached SKU when the server copy is newer. The
                // lookup that follows then finds nothing, and the SKU is downloaded again at
                // NORMAL priority with isShadeId false; an equal or older server copy keeps the
                // local SKU.
                saveNewerSkuMetadata(Collections.singleton(queriedSku));
                final Optional<Sku> requestSku =
                    SkuDao.get(YMKDatabase.getReadableDatabase(), queriedSku.skuGUID);
                if (!requestSku.isPresent()) {
                  return downloadSkuWithErrorRetry(queriedSku.skuGUID,
                                                   taskCancelable,
                                                   NetworkTaskManager.TaskPriority.NORMAL,
                                                   imageSource,
                                                   false,
                                                   progressCallback
                  );
                } else {
                  return Single.just(requestSku.get());
                }
              });
        }
        case CACHE_FIRST_THEN_UPDATE: {
          addDisposableToSkuHandler(
              () -> SkuCacheStrategyHelper.downloadThenUpdate(sku, imageSource,
                                                              taskCancelable)
                  .subscribe(
                      sku1 -> Log.d(LOG_TAG, "downloadThenUpdateOnNextSdkInit task done" +
                          ", guid=" + sku.getSkuGuid()),
                      throwable -> Log.e(LOG_TAG, "downloadThenUpdateOnNextSdkInit failed" +
                          ", guid=" + sku.getSkuGuid())
                  )
          );
          return Single.just(sku);
        }
        default: {
          throw new IllegalArgumentException("Unknown strategy=" + cacheStrategy);
        }
      }
    } else {
      Log.d(LOG_TAG, "[useSkuByCacheStrategy] Start download. skuGuid=" + skuGuid);
      return downloadSkuWithErrorRetry(skuGuid, taskCancelable, taskPriority,
                                       imageSource, isShadeId, progressCallback
      );
    }
  }

  /**
   * Downloads after the empty-guid check and sends errors through
   * InternalErrorRetriever.onErrorResumeSingle.
   */
  @NonNull
  private static Single<Sku> downloadSkuWithErrorRetry(
      @NonNull final String skuGuid,
      @NonNull final DownloadTaskCancelable taskCancelable,
      @NonNull final NetworkTaskManager.TaskPriority taskPriority,
      @NonNull final Configuration.ImageSource imageSource,
      final boolean isShadeId,
      final ProgressCallback progressCallback
  ) {
    return downloadSkuIfNotEmpty(
        skuGuid, taskCancelable, taskPriority, imageSource, isShadeId, progressCallback)
        .onErrorResumeNext(InternalErrorRetriever::onErrorResumeSingle);
  }

  /**
   * Collects the query results into a map keyed by sku guid, so a duplicate guid keeps the last
   * entry. Page 0 is always requested.
   */
  static Single<Map<String, SkuMetadata>> querySkuMetadataMap(
      Collection<String> skuGuids, int pageIndex) {
    return queryBackgroundMetadataPage(skuGuids, 0)
        .collectInto(new ConcurrentHashMap<>(),
                     (map, sku) -> map.put(sku.skuGUID, sku)
        );
  }

  /**
   * Strips suffixes and looks the sets up in the repository. It returns the sets found and the
   * stripped ids missing from the repository, in input order. For example, ids [A, B] with only A
   * stored give ([set A], [B]). Work starts on the io scheduler.
   */
  @NonNull
  private static Single<Pair<Collection<SkuSet>, List<String>>> splitSkuSetsByCache(
      List<String> skuSetIds) {
    return Observable.fromIterable(skuSetIds)
        .subscribeOn(Schedulers.io())
        .map(SkuSetUnit::stripSkuSuffix)
        .toList()
        .flatMap(strippedSkuSetIds -> TemplateCodec.SkuSetRepository.getSkuSets(strippedSkuSetIds)
            .flattenAsObservable(Functions.identity())
            .collectInto(
                new ConcurrentHashMap<String, SkuSet>(),
                (map, skuSet) -> map.put(skuSet.getSkuSetId(), skuSet))
            .flatMap(skuSetsInDb -> Observable.fromIterable(strippedSkuSetIds)
                .filter(id -> !skuSetsInDb.containsKey(id))
                .toList()
                .map(needDownloadIds -> Pair.create(skuSetsInDb.values(), needDownloadIds))
            )
        );
  }

  /**
   * The strategy picks the sku guid source: cached plus queried sets, a full query, or cached sets
   * plus a background refresh. Each guid then goes through useSkuByCacheStrategy with the same
   * strategy, and all results are collected into one list. One failed SKU fails the whole list,
   * and the order follows completion, not input. An unsupported strategy throws at call time.
   */
  @NonNull
  static Single<List<Sku>> downloadSkuSets(List<String> skuSetIds,
                                           @NonNull final DownloadCacheStrategy cacheStrategy,
                                           @NonNull final Configuration.ImageSource imageSource,
                                           @NonNull final DownloadTaskCancelable taskCancelable,
                                           @NonNull NetworkTaskManager.TaskPriority taskPriority,
                                           final boolean ignoreInvalidIds) {
    Log.d(LOG_TAG, "[downloadSkuSets] start");
    final Observable<String> relatedSkuGuids;
    switch (cacheStrategy) {
      case CACHE_FIRST: {
        Log.d(LOG_TAG, "[downloadSkuSets] CACHE_FIRST");
        relatedSkuGuids = handleSkuSetCacheFirst(skuSetIds, ignoreInvalidIds, false, taskCancelable);
        break;
      }
      case UPDATE_FIRST: {
        Log.d(LOG_TAG, "[downloadSkuSets] UPDATE_FIRST");
        relatedSkuGuids =
            transformToRelatedSkuGuids(
                SkuSetUnit.queryAndSyncToDB(skuSetIds, ignoreInvalidIds, taskCancelable, false));
        break;
      }
      case CACHE_FIRST_THEN_UPDATE: {
        Log.d(LOG_TAG, "[downloadSkuSets] CACHE_FIRST_THEN_UPDATE");
        relatedSkuGuids =
            handleSkuSetCacheFirst(skuSetIds, ignoreInvalidIds, true, taskCancelable);
        break;
      }
      default: {
        throw new IllegalArgumentException("[downloadSkuSets] Unsupported strategy=" + cacheStrategy);
      }
    }

    // useSkuByCacheStrategy asserts a worker thread and reads SQLite synchronously, so it is
    // called inside fromCallable on the download scheduler. Blocking on its future holds that
    // scheduler thread until the SKU is ready.
    return relatedSkuGuids.flatMapSingle(skuId -> Single.fromCallable(() ->
        useSkuByCacheStrategy(skuId, cacheStrategy, imageSource, taskCancelable, taskPriority, false, null)
            .toFuture())
        .map(future -> MoreFutures.getUninterruptibly(future))
        .subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER)
    ).doFinally(() -> Log.d(LOG_TAG, "[downloadSkuSets] end"))
        .observeOn(Schedulers.io())
        .toList();
  }

  /**
   * The same as resolveProductGuidsOn, with the work subscribed on the io scheduler.
   */
  @NonNull
  static Single<List<VtoSetting>> resolveProductGuids(@NonNull List<VtoSetting> vtoSettings,
                                                      final boolean shouldRequest) {
    return resolveProductGuidsOn(vtoSettings, shouldRequest, Schedulers.io());
  }

  /**
   * Fills productGuid for settings that have neither a sku set nor a product but do have a sku
   * item guid. Local SkuItem rows are used first, and the rest are asked from the server when
   * shouldRequest is true. The output keeps input order and passes every other setting through
   * unchanged. A guid that stays unmapped throws IllegalArgumentException. A null scheduler runs
   * the work on the subscriber's thread.
   */
  @NonNull
  static Single<List<VtoSetting>> resolveProductGuidsOn(
      @NonNull List<VtoSetting> vtoSettings,
      final boolean shouldRequest,
      @Nullable Scheduler scheduler) {
    Log.d(LOG_TAG, "[handleNoSkuGuidSettings]" +
        " withNetworkQuery=" + shouldRequest
    );
    final Single<List<VtoSetting>> origin = Single.defer(() -> {
      Log.d(LOG_TAG, "[handleNoProductIdSettings] start");
      final ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
      // Item guids missing locally are gathered here; a guid repeated in several settings is added
      // once per setting.
      final List<String> skuItemGuidsNeedQueryServer = new ArrayList<>();
      for (VtoSetting setting : vtoSettings) {
        if (TextUtils.isEmpty(setting.skuSetGuid) && TextUtils.isEmpty(setting.productGuid)) {
          if (!TextUtils.isEmpty(setting.skuGuid)) {
            final Optional<SkuItem> skuItemOptional =
                SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), setting.skuGuid);
            if (skuItemOptional.isPresent()) {
              map.put(setting.skuGuid, skuItemOptional.get().getSkuGuid());
              continue;
            }
            skuItemGuidsNeedQueryServer.add(setting.skuGuid);
            continue;
          }
          // Builder validation guarantees one of the three ids, so a setting with all three empty
          // means that guarantee was broken.
          throw new AssertionError("Setting already validate in VtoSetting#Builder." +
                                       " vtoSetting=" + setting);
        }
      }
      Log.d(LOG_TAG, "[handleNoProductIdSettings]"
          + " skuItemGuidsNeedQueryServer=" + Iterables
          .toString(skuItemGuidsNeedQueryServer)
      );
      final Single<ConcurrentHashMap<String, String>> mapSingle;
      if (shouldRequest) {
        // Guids are sent 30 per request; for example, 65 guids make requests of 30, 30 and 5. Any
        // product entry without a product guid fails the whole Single.
        mapSingle = Observable.fromIterable(
            Lists.partition(skuItemGuidsNeedQueryServer, 30)
        ).flatMap(subSkuItemGuids -> new NetworkCacheRequests.ProductGuidBySkuGuidBuilder(subSkuItemGuids)
            .build()
            .map(response -> {
              final List<SkuResult.Entry> products = response.getProducts();
              for (SkuResult.Entry skuResponse : products) {
                if (TextUtils.isEmpty(skuResponse.getProductGuid())) {
                  throw new IllegalArgumentException(
                      "Can't find product GUID for SKU GUID=" + skuResponse.getSkuGuid());
                }
              }
              Log.d(LOG_TAG, "[handleNoProductIdSettings] products=" +
                  Iterables.toString(products));
              return products;
            })
            .flattenAsObservable(Functions.identity())
        )
            .collectInto(map, (stringStringConcurrentHashMap, skuResponse) -> {
              stringStringConcurrentHashMap.put(skuResponse.getSkuGuid(),
                                                Objects
                                                    .requireNonNull(skuResponse.getProductGuid()));
            });
      } else {
        mapSingle = Single.just(map);
      }
      return mapSingle.map(skuItemGuid2ProductGuid -> {
        final ImmutableList.Builder<VtoSetting> resultBuilder = ImmutableList.builder();
        for (final VtoSetting setting : vtoSettings) {
          final VtoSetting resultSetting;
          if (TextUtils.isEmpty(setting.skuSetGuid) && TextUtils.isEmpty(setting.productGuid)) {
            if (!TextUtils.isEmpty(setting.skuGuid)) {
              final String productGuid =
                  skuItemGuid2ProductGuid.get(setting.skuGuid);
              if (TextUtils.isEmpty(productGuid)) {
                throw new IllegalArgumentException(
                    "Can't find product GUID for SKU GUID=" + setting.skuGuid);
              } else {
                resultSetting = VtoSetting.builder(setting)
                    .setProductGuid(productGuid).build();
              }
            } else {
              throw new AssertionError("Setting already validate in VtoSetting#Builder.");
            }
          } else {
            resultSetting = setting;
          }
          resultBuilder.add(resultSetting);
        }
        final ImmutableList<VtoSetting> result = resultBuilder.build();
        Log.d(LOG_TAG, "[handleNoProductIdSettings] mappedResult=" +
            Iterables.toString(result));
        return result;
      });
    });
    return scheduler != null ? origin.subscribeOn(scheduler) : origin;
  }

  /**
   * Rejects a null or EMPTY product. It returns the item guid of the first non-null SkuItem in DAO
   * order, or "" when the SKU has no items; callers treat "" as not found.
   */
  @NonNull
  private static String getFirstItemGuid(@NonNull Sku product) {
    requireValidProduct(product);
    final ImmutableList<String> skuItemGuids =
        FluentIterable.from(
            SkuItemDao.getBySkuGuid(YMKDatabase.getReadableDatabase(), product.getSkuGuid()))
            .filter(Predicates.notNull())
            .transform(skuItem -> Objects.requireNonNull(skuItem).getItemGuid())
            .toList();
    if (!skuItemGuids.isEmpty()) {
      return skuItemGuids.get(0);
    } else {
      return "";
    }
  }

  /**
   * Like getFirstItemGuid, but it returns the first item whose pattern supports the mode's
   * texture, or "" when none does.
   */
  @NonNull
  private static String getFirstItemGuidForMode(@NonNull BeautyMode beautyMode,
                                                @NonNull Sku product) {
    requireValidProduct(product);
    final ImmutableList<String> skuItemGuids =
        FluentIterable.from(
            SkuItemDao.getBySkuGuid(YMKDatabase.getReadableDatabase(), product.getSkuGuid()))
            .filter(Predicates.notNull())
            .transform(skuItem -> Objects.requireNonNull(skuItem).getItemGuid())
            .toList();
    return findFirstSupportedItemGuid(beautyMode, skuItemGuids).or("");
  }

  /**
   * @see #buildIndexedKey(String, List)
   */
  private static String buildSingleIndexKey(@NonNull String paletteGuid, int paletteColorIndex) {
    // For example, ("P", 3) gives "P_3".
    return buildIndexedKey(paletteGuid, Collections.singletonList(paletteColorIndex));
  }

  /**
   * Build a key in combination of an item and a bunch of indexes.
   *
   * @param paletteGuid  Palette guid.
   * @param colorIndexes Palette color indexes.
   * @return A key in combination of an item and a bunch of indexes.
   */
  private static String buildIndexedKey(@NonNull String paletteGuid,
                                        List<Integer> colorIndexes) {
    // Example: ("P", [0, 2]) gives "P_0_2", and an empty index list gives "P_". The capacity is
    // only a size hint.
    final StringBuilder builder = new StringBuilder(colorIndexes.size() << 1);
    for (final Integer colorIndex : colorIndexes) {
      builder.append(colorIndex).append("_");
    }
    if (!colorIndexes.isEmpty()) {
      // Removes the trailing separator; the isEmpty guard stops setLength(-1) from throwing when
      // nothing was appended.
      builder.setLength(builder.length() - 1);
    }
    return paletteGuid + "_" + builder;
  }

  /**
   * Runs on a worker thread. The first entry is always the set's own ProductId. It then finds the
   * repository entry whose key equals the unstripped skuSetGuid and adds one ProductId per item
   * (product guid and item guid) and returns at that first match. When no key matches, only the
   * set id is returned. Set types outside makeup, lipstick and accessory throw.
   */
  static List<ProductId> getRelatedProductIds(EffectId effectId) {
    Threads.assertWorkerThread();

    ImmutableList.Builder<ProductId> result = ImmutableList.builder();
    final ProductId setId = new ProductId(
        EffectId.builder(effectId.effect).setSkuSetGuid(effectId.skuSetGuid).build());
    result.add(setId);

    if (SkuSetUnit.isMakeupMode(effectId.effect.beautyMode)) {
      // Entries are raw Pairs: the first element is the set key and the second a list of Pairs
      // whose first element is a SkuSetItem. The casts depend on that shape.
      for (Pair e1 : (Iterable<? extends Pair>) TemplateCodec.SkuSetRepository.getPaletteColorItems(
          SkuSetUnit.stripSkuSuffix(effectId.skuSetGuid), false)) {
        if (Objects.equals(effectId.skuSetGuid, e1.first)) {
          for (Pair e2 : (Iterable<Pair>) e1.second) {
            final SkuSetItem skuSetItem = (SkuSetItem) e2.first;
            result.add(new ProductId(
                EffectId.builder(effectId.effect).setProductGuid(skuSetItem.getSkuGuid())
                    .setSkuGuid(skuSetItem.getItemGuid()).build()));
          }
          return result.build();
        }
      }
    } else if (SkuSetUnit.isLipstickMode(effectId.effect.beautyMode)) {
      for (Pair e1 : (Iterable<? extends Pair>) TemplateCodec.SkuSetRepository.getWearingStyleItems(
          SkuSetUnit.stripSkuSuffix(effectId.skuSetGuid), false)) {
        if (Objects.equals(effectId.skuSetGuid, e1.first)) {
          for (Pair e2 : (Iterable<Pair>) e1.second) {
            final SkuSetItem skuSetItem = (SkuSetItem) e2.first;
            result.add(new ProductId(
                EffectId.builder(effectId.effect).setProductGuid(skuSetItem.getSkuGuid())
                    .setSkuGuid(skuSetItem.getItemGuid()).build()));
          }
          return result.build();
        }
      }
    } else if (SkuSetUnit.isAccessoryType(effectId.effect.beautyMode)) {
      for (Pair e1 : (Iterable<? extends Pair>) TemplateCodec.SkuSetRepository.getPatternItems(
          SkuSetUnit.stripSkuSuffix(effectId.skuSetGuid), false)) {
        if (Objects.equals(effectId.skuSetGuid, e1.first)) {
          for (Pair e2 : (Iterable<Pair>) e1.second) {
            final SkuSetItem skuSetItem = (SkuSetItem) e2.first;
            result.add(new ProductId(
                EffectId.builder(effectId.effect).setProductGuid(skuSetItem.getSkuGuid())
                    .setSkuGuid(skuSetItem.getItemGuid()).build()));
          }
          return result.build();
        }
      }
    } else {
      throw new UnsupportedOperationException(
          "unsupported SKU set type " + effectId.effect.beautyMode.getFeatureType().toString()
      );
    }
    return result.build();
  }

  /**
   * Builds hand accessory parameters from the matched wearing style's pattern references. Items
   * missing from SkuItemDao are skipped silently. The mask is the first pattern mask of the item's
   * general pattern. RING gets ring position and palm/back distance ratios, BRACELET and WATCH are
   * both built as BRACELET, and every other effect is skipped.
   */
  public static List<HandParameter> buildEffectEntries(
      PerfectEffect perfectEffect,
      String skuSetId) {
    final List<HandParameter> entries = new ArrayList<>();
    for (SkuSetWearingStyle.PatternReference ref : getSkuSetPatterns(skuSetId)) {
      final String skuGuid = ref.skuGuid;
      final String itemGuid = ref.itemGuid;
      final Optional<SkuItem> skuItemOptional =
          SkuItemDao.getByItemGuid(YMKDatabase.getReadableDatabase(), itemGuid);
      if (skuItemOptional.isPresent()) {
        final SkuItem skuItem = skuItemOptional.get();
        final YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask) TemplateCodec
            .getPatternMasks(skuItem.getExtraDataObject().patternGeneral.guid).get(0);

        final HandParameter.HandParameterBuilder builder;
        if (PerfectEffect.RING == perfectEffect) {
          builder = HandParameter.builder(perfectEffect, skuGuid, itemGuid)
              .setSkuSetId(skuSetId)
              .setObbPath(mask.getObbPath())
              .setObjectDistanceRatioBack(ref.objectDistanceRatioBack)
              .setObjectDistanceRatioPalm(ref.objectDistanceRatioPalm)
              .setAdaptiveRotate(mask.getAdaptiveRotate())
              .setRingPosition(RingPosition.of(ref.position));
        } else if (PerfectEffect.BRACELET == perfectEffect ||
            PerfectEffect.WATCH == perfectEffect) {
          builder = HandParameter.builder(PerfectEffect.BRACELET, skuGuid, itemGuid)
              .setSkuSetId(skuSetId)
              .setObbPath(mask.getObbPath())
              .setObjectDistanceRatio(ref.objectDistanceRatio)
              .setRigidBody(mask.isRigidBody());
        } else {
          continue;
        }

        entries.add(builder.build());
      }
    }

    return entries;
  }

  /**
   * Fill eye shadow and eye liner parameters.
   *
   * @param builder     Payload creator parameters builder.
   * @param skuSetGuid  Sku set guid.
   * @param intensities Intensities by color reference order; missing ones use the reference intensity.
   * @return Sku guids of the color references.
   */
  static List<String> fillEyeShadowLinerParameters(
      @NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
      @NonNull final String skuSetGuid,
      @NonNull final List<Integer> intensities) {
    final List<String> skuGuids = new ArrayList<>();
    final List<EyeShadowLinerPayload.Setting> settings = new ArrayList<>();
    final Map<String, YMKPrimitiveData.Palette> paletteMap = new HashMap<>();

    // Sku set items are keyed by item guid; Maps.uniqueIndex throws if two items share one. Below,
    // a palette guid is looked up in this map, and requireNonNull throws when no item matches.
    final Map<String, SkuSetItem> paletteIndex =
        Maps.uniqueIndex(
            TemplateCodec.SkuSetRepository.getItems(
                SkuSetUnit.stripSkuSuffix(skuSetGuid)
            ),
            skuSetItem -> Objects.requireNonNull(skuSetItem).getItemGuid()
        );

    final SkuSetSupportedPattern patternRef =
        getMatchedSkuSetSupportedPattern(skuSetGuid);
    final String patternGuid = patternRef.patternGuid;
    for (int i = 0; i < patternRef.colorReferences.size(); ++i) {
      final SkuSetSupportedPattern.PaletteColorReference colorRef = patternRef.colorReferences.get(i);

      final String paletteGuid = colorRef.paletteGuid;
      skuGuids.add(Objects.requireNonNull(paletteIndex.get(paletteGuid)).getSkuGuid());

      final YMKPrimitiveData.Palette palette;
      // Several color references can point to one palette, so each palette is read from template
      // storage at most once per call.
      if (paletteMap.containsKey(paletteGuid)) {
        palette = paletteMap.get(paletteGuid);
      } else {
        palette = TemplateUtils.getPalette(colorRef.paletteGuid);
        paletteMap.put(paletteGuid, palette);
      }

      final List<YMKPrimitiveData.MakeupColor> paletteColors = TemplateCodec.getColors(palette);

      final int colorIndex;
      // An out-of-range reference index falls back to the first color. For example, index 5 on a
      // three-color palette uses 0.
      if (colorRef.paletteColorIndex < 0 || colorRef.paletteColorIndex >= paletteColors.size()) {
        colorIndex = 0;
      } else {
        colorIndex = colorRef.paletteColorIndex;
      }

      // New MakeupColor objects are built from every palette color, and only these are edited.
      // Only the referenced color gets intensities: caller intensity i when given, otherwise the
      // reference's own. For example, with caller list [40] and two references, the first color
      // gets 40 and the second its colorIntensity.
      final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>(paletteColors.size());
      for (int j = 0; j < paletteColors.size(); ++j) {
        final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(paletteColors.get(j));
        if (j == colorIndex) {
          color.setIntensity(i < intensities.size() ? intensities.get(i) : colorRef.colorIntensity);
          color.setShimmerIntensity(colorRef.shimmerIntensity);
          color.setMetallicIntensity(colorRef.metallicIntensity);
        }
        colors.add(color);
      }
      // Each setting carries a single-index key such as "P_2" plus i, the reference's position.
      settings.add(
          new EyeShadowLinerPayload.Setting(
              patternGuid, paletteGuid, buildSingleIndexKey(paletteGuid, colorIndex), colorIndex, i,
              colors
          )
      );
    }
    builder.setEyeShadowLinerSettings(settings);
    return skuGuids;
  }

  /**
   * Makeup sets take colors from the matched supported pattern, and lipstick sets from the matched
   * wearing style. Accessory and other set types throw UnsupportedOperationException.
   */
  @NonNull
  public static List<YMKPrimitiveData.MakeupColor> getColorsForSku(@NonNull final BeautyMode beautyMode,
                                                                   @NonNull final String skuSetId)
      throws UnsupportedOperationException {
    final List<YMKPrimitiveData.MakeupColor> result;
    if (SkuSetUnit.isMakeupMode(beautyMode)) {
      result = getSkuSetColors(beautyMode, skuSetId);
    } else if (SkuSetUnit.isLipstickMode(beautyMode)) {
      result = getSkuSetColorsFromWearingStyle(beautyMode, skuSetId);
    } else if (SkuSetUnit.isAccessoryType(beautyMode)) {
      throw new UnsupportedOperationException(
          "no color info available for " + beautyMode.getFeatureType().toString());
    } else {
      throw new UnsupportedOperationException(
          "unsupported SKU set type " + beautyMode.getFeatureType().toString());
    }
    return result;
  }

  /**
   * Writes the mode's default intensity and the given intensities into the color objects and
   * returns the same list.
   */
  @NonNull
  private static List<YMKPrimitiveData.MakeupColor> applyDefaultIntensities(
      @NonNull final BeautyMode beautyMode,
      @NonNull final List<YMKPrimitiveData.MakeupColor> colors,
      @NonNull final List<Integer> intensities) {
    TemplateWorkarounds.updateColors(colors, intensities, LiveSettingCtrl.getDefaultIntensity(beautyMode));
    return colors;
  }

  /**
   * Runs in one transaction on the live database. Metadata for a SKU not stored locally is kept. A
   * stored SKU that is older has its cache deleted and is kept. An equal or newer stored SKU is
   * dropped. For example, stored 100 and server 120 deletes and keeps; stored 100 and server 100
   * drops. It returns the kept list.
   */
  public static List<SkuMetadata> saveNewerSkuMetadata(Iterable<SkuMetadata> skus) {
    final SQLiteDatabase database =
        DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();
    return DBUtility.runInTransaction(database, () -> {
      final List<SkuMetadata> validSkus = new ArrayList<>();
      for (SkuMetadata sku : skus) {
        final Optional<Sku> skuOptional = SkuDao.get(database, sku.skuGUID);
        if (skuOptional.isPresent()) {
          final Sku existSku = skuOptional.get();
          if (existSku.getLastModified() < sku.lastModified) {
            cacheCleanerDeleteById(existSku.getSkuGuid(), true);
          } else {
            continue;
          }
        }
        validSkus.add(sku);
      }
      return validSkus;
    });
  }

  /** A sub item's id: the guid, "_", then the color index string that extractPaletteColorIndexes reads back. */
  static String composeSubItemId(@NonNull final String guid, @NonNull final String colorIndexes) {
    return guid + "_" + colorIndexes;
  }

  /**
   * Reads a sub item id back into indexes. For example, ("P", "P_0_2") gives [0, 2]. Any part that
   * fails to parse, such as the empty remainder of "P_", gives an empty list. Unlike
   * getPatternPaletteInfo, "-1" here becomes [-1].
   */
  static List<Integer> extractPaletteColorIndexes(@NonNull final String paletteGuid,
                                                  @NonNull final String subItemGuid) {
    String intensityStr = subItemGuid.replace(paletteGuid + "_", "");
    try {
      return FluentIterable.from(intensityStr.split("_"))
          .transform(s -> Integer.parseInt(Objects.requireNonNull(s).trim()))
          .toList();
    } catch (Throwable error) {
      Log.e(LOG_TAG, "[extractPaletteColorIndexes] failed", error);
      return Collections.emptyList();
    }
  }

  /**
   * Returns one intensity per palette color, or an empty list when there is no pattern-palette
   * row. Without configured indexes, color i takes caller[i], then row[i], then the default. With
   * indexes, color j at position k in the index list takes caller[k], then row[k], then the
   * default, and unlisted colors take the default. Example: four colors, indexes [2, 0], caller
   * [70], row [50, 60], default 30 give [60, 30, 70, 30].
   */
  private static List<Integer> getSubPaletteIntensities(@NonNull final String patternGuid,
                                                        @NonNull final String paletteGuid,
                                                        @NonNull final String subItemGuid,
                                                        final int colorCount,
                                                        @NonNull final List<Integer> intensities,
                                                        final int defaultIntensity) {
    final PatternPaletteInfo info = getPatternPaletteInfo(
        YMKDatabase.getReadableDatabase(), patternGuid, paletteGuid, subItemGuid);

    if (info != null) {
      final List<Integer> finalIntensities = new ArrayList<>(colorCount);
      Log.d(LOG_TAG, "[getSubPaletteIntensities]"
          + " colorIndex=[" + info.getPaletteColorIndex() + "]"
          + " colorIntensities=[" + info.getColorIntensities() + "]"
      );

      // Color index is empty. All intensity can be customized.
      final List<Integer> colorIndexList = info.getPaletteColorIndices();
      final List<Integer> intensityList = info.getColorIntensityList();
      if (colorIndexList.isEmpty()) {
        for (int i = 0; i < colorCount; ++i) {
          finalIntensities.add(
              i < intensities.size()
                  ? intensities.get(i)
                  : (i < intensityList.size() ? intensityList.get(i) : defaultIntensity)
          );
        }
        // Only set special color index.
      } else {
        for (int j = 0; j < colorCount; ++j) {
          final int indexInConfig = colorIndexList.indexOf(j);
          int intensity = defaultIntensity;
          if (indexInConfig >= 0) {
            intensity = indexInConfig < intensities.size() ?
                intensities.get(indexInConfig) : (indexInConfig < intensityList.size() ?
                intensityList.get(indexInConfig) : defaultIntensity);
          }
          finalIntensities.add(intensity);
        }
      }

      return finalIntensities;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Get palette colors and align it's intensities from given parameters.
   *
   * @param patternGuid         Pattern guid.
   * @param paletteGuid         Palette guid.
   * @param subItemGuid         Sub palette guid, or "concatenated" index key.
   * @param intensities         Intensity list that following the order of the color list.
   * @param defaultFallbackItst Fallback intensity.
   * @return Palette colors with the intensities.
   */
  @NonNull
  static List<YMKPrimitiveData.MakeupColor> getPaletteColorsWithIntensities(
      @NonNull final String patternGuid,
      @NonNull final String paletteGuid,
      @NonNull final String subItemGuid,
      @NonNull final List<Integer> intensities,
      final int defaultFallbackItst) {
    // Reads the palette colors, then writes intensities worked out for the pattern-palette row.
    // When that row is missing the computed list is empty, so only the fallback intensity is
    // passed.
    List<YMKPrimitiveData.MakeupColor> colors = TemplateCodec.getColors(
        TemplateUtils.getPalette(paletteGuid));
    TemplateWorkarounds.updateColors(colors,
                                     getSubPaletteIntensities(patternGuid, paletteGuid,
                                                              subItemGuid, colors.size(),
                                                              intensities,
                                                              defaultFallbackItst),
                                     defaultFallbackItst
    );
    return colors;
  }

  /**
   * Each eyebrow value comes from the pattern-palette extra unless it equals -1000 (-1 for
   * definition), in which case the first mask of the pattern supplies it. get(0) throws when the
   * pattern has no masks.
   */
  static void fillBrowParameters(@NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
                                 @NonNull final String patternGuid,
                                 @NonNull final String paletteGuid) {
    final PatternPaletteInfo.PatternPaletteExtra extra =
        PatternDao.getExtra(YMKDatabase.getReadableDatabase(),
                     patternGuid,
                     paletteGuid
        );
    final YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask) TemplateUtils.getMasks(patternGuid).get(0);

    builder.setBrowPositionX(extra.getBrowPositionX() != -1000 ? extra.getBrowPositionX()
                                 : mask.getBrowPositionX())
        .setBrowPositionY(extra.getBrowPositionY() != -1000 ? extra.getBrowPositionY()
                              : mask.getBrowPositionY())
        .setBrowThickness(extra.getBrowThickness() != -1000 ? extra.getBrowThickness()
                              : mask.getBrowThickness())
        .setBrowCurvature(extra.getBrowCurvature() != -1000 ? extra.getBrowCurvature()
                              : mask.getBrowCurvature())
        .setBrowDefinition(extra.getBrowDefinition() != -1 ? extra.getBrowDefinition()
                               : mask.getBrowDefinition())
        .setBrowHeadLocation(extra.getBrowHeadLocation() != -1000
                                 ? extra.getBrowHeadLocation()
                                 : mask.getBrowHeadLocation())
        .setBrowTailLocation(extra.getBrowTailLocation() != -1000
                                 ? extra.getBrowTailLocation()
                                 : mask.getBrowTailLocation());
  }

  /**
   * Sets face contour intensities and builds highlight and contour settings. Color indexes come
   * from the pattern-palette row, or are numbered by the pattern's positions when the row has
   * none. Intensities are applied by position, and an out-of-range pair is logged, not thrown. The
   * template's default settings are taken first when the live setting is enabled and the SKU is
   * not blocked, and the SKU's settings then replace them.
   */
  static void fillFaceContourParameters(
      @NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
      @NonNull final String skuSetId,
      @NonNull final String skuGuid,
      @NonNull final String patternGuid,
      @NonNull final String paletteGuid,
      @NonNull final String subItemGuid,
      @NonNull final List<YMKPrimitiveData.MakeupColor> colors,
      @NonNull final ItemSubType itemSubType,
      final boolean isSkuBlocked,
      @NonNull final List<Integer> intensities,
      @NonNull final LiveSettingCtrl liveSettingCtrl) {
    Log.d(LOG_TAG, "[fillFaceContourParameters]"
        + " skuGuid=" + skuGuid
        + " patternGuid=" + patternGuid
        + " paletteGuid" + paletteGuid
        + " subPaletteGuid=" + subItemGuid
        + " itemSubType=" + itemSubType.getKey()
        + " colorSize=" + colors.size());
    if (MoreCollections.isEmpty(colors)) {
      throw new IllegalArgumentException("[fillFaceContourParameters] color is empty");
    }

    final SQLiteDatabase database = YMKDatabase.getReadableDatabase();

    final PatternEntry patternEntry = PatternInfoDao.getById(database, patternGuid);
    if (patternEntry == null) {
      throw new IllegalArgumentException(
          "[fillFaceContourParameters] pattern is not in database, guid=" + patternGuid);
    }

    final PatternPaletteInfo patternPaletteInfo = getPatternPaletteInfo(
        database, patternGuid, paletteGuid, subItemGuid);
    List<Integer> colorIndexList = Collections.emptyList();
    if (patternPaletteInfo != null) {
      colorIndexList = patternPaletteInfo.getPaletteColorIndices();
    }
    final boolean withHighlight =
        TemplateConsts.PatternPosition.HIGHLIGHT
            .meet(patternEntry.getPosition());
    final boolean withContour =
        TemplateConsts.PatternPosition.CONTOUR.meet(patternEntry.getPosition());

    // LinkedList replaces the immutable empty list. Adding the current size numbers the positions
    // in order: a pattern with both highlight and contour gets [0, 1], and one with only contour
    // gets [0].
    if (colorIndexList.isEmpty()) {
      Log.d(LOG_TAG, "[fillFaceContourParameters] colorIndexList is empty");
      colorIndexList = new LinkedList<>();
      if (withHighlight) {
        colorIndexList.add(colorIndexList.size());
      }
      if (withContour) {
        colorIndexList.add(colorIndexList.size());
      }
    }

    Log.d(LOG_TAG, "[fillFaceContourParameters] colors.size()=" +
        colors.size() + ", intensities.size()=" + intensities.size() +
        ", colorIndexList=" + colorIndexList);
    for (int i = 0; i < colorIndexList.size(); ++i) {
      final int colorIndex = colorIndexList.get(i);
      if (colorIndex >= 0 && colorIndex < colors.size() &&
          i < intensities.size()) {
        colors.get(colorIndex).setIntensity(intensities.get(i));
      } else {
        final String errorMsg = "[fillFaceContourParameters]"
            + " colorIndex=" + colorIndex
            + ", colors.size()=" + colors.size()
            + ", intensityIndex=" + i
            + ", intensities.size()=" + intensities.size();
        Log.e(LOG_TAG, errorMsg);
      }
    }

    Log.d(LOG_TAG, "[fillFaceContourParameters] pattern withHighlight=" +
        withHighlight + " withContour=" + withContour);
    FaceContourPayload.Setting highlightSetting = null;
    FaceContourPayload.Setting contourSetting = null;
    // Create default highlight and contour settings.
    final boolean isTemplate =
        !isSkuBlocked && liveSettingCtrl.isEnabled(BeautyMode.FACE_CONTOUR);
    if (isTemplate) {
      highlightSetting = FaceContourSettingHelper.getHighlightSetting(liveSettingCtrl);
      contourSetting = FaceContourSettingHelper.getContourSetting(liveSettingCtrl);
    }
    // Both settings need at least two indexes. A row with a single index on a pattern that has
    // both positions falls through to highlight only, and the contour keeps the template default
    // or null.
    if (colorIndexList.size() >= 2 && withHighlight && withContour) {
      highlightSetting =
          new FaceContourPayload.Setting(skuSetId, skuGuid, patternGuid, paletteGuid, subItemGuid,
                                         colors, itemSubType,
                                         0,
                                         colorIndexList.get(0)
          );
      contourSetting =
          new FaceContourPayload.Setting(skuSetId, skuGuid, patternGuid, paletteGuid, subItemGuid,
                                         colors, itemSubType,
                                         1,
                                         colorIndexList.get(1)
          );
    } else if (withHighlight) {
      highlightSetting =
          new FaceContourPayload.Setting(skuSetId, skuGuid, patternGuid, paletteGuid, subItemGuid,
                                         colors, itemSubType,
                                         0,
                                         colorIndexList.get(0)
          );
    } else if (withContour) {
      contourSetting =
          new FaceContourPayload.Setting(skuSetId, skuGuid, patternGuid, paletteGuid, subItemGuid,
                                         colors, itemSubType,
                                         0,
                                         colorIndexList.get(0)
          );
    } else {
      throw new IllegalArgumentException(
          "[fillFaceContourParameters] itemSubType=" + itemSubType.getKey() +
              " is not supported");
    }

    builder.setHighlightSetting(highlightSetting)
        .setContourSetting(contourSetting);
  }

  /**
   * Without a set (null, empty or "N/A"), it uses the first color's intensity and shine and treats
   * skuGuid as a pattern guid. Ombre values are set only for a one-color ombre pattern, using the
   * empty extra when no row exists. With a set, palettes and shine come from the matched pattern's
   * color references, intensities from the colors, and ombre values from the pattern.
   */
  static void fillHairDyeParameters(
      @NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
      @Nullable final String skuSetGuid,
      @NonNull final String skuGuid,
      @NonNull final String paletteGuid,
      @NonNull final List<YMKPrimitiveData.MakeupColor> colors) {
    if (MoreCollections.isEmpty(colors)) {
      throw new IllegalArgumentException("[fillHairDyeParameters] color is empty!");
    }
    if (TextUtils.isEmpty(skuSetGuid) || "N/A".equals(skuSetGuid)) {
      final int intensity = colors.get(0).getIntensity();
      final int shineIntensity = colors.get(0).getShineIntensity();
      final YMKPrimitiveData.Pattern pattern = TemplateUtils.getPattern(skuGuid);
      YMKPrimitiveData.HairDyePatternType currentPatternType = YMKPrimitiveData.HairDyePatternType.NONE;
      Optional<PatternPaletteInfo> patternPaletteInfoOptional = Optional.absent();
      if (pattern != null) {
        currentPatternType = pattern.getHairDyePatternType();
        builder.setHairDyePatternType(currentPatternType);
        patternPaletteInfoOptional = PatternDao.findPatternPaletteInfo(
            YMKDatabase.getReadableDatabase(), paletteGuid, skuGuid
        );
      }
      if (currentPatternType == YMKPrimitiveData.HairDyePatternType.ONE_COLOR_OMBRE) {
        PatternPaletteInfo.PatternPaletteExtra extra;
        if (patternPaletteInfoOptional.isPresent()) {
          extra = patternPaletteInfoOptional.get().getExtra();
        } else {
          extra = PatternPaletteInfo.EMPTY;
        }
        builder.setOmbreRange(extra.getOmbreRange());
        builder.setOmbreLineOffset(extra.getOmbreLineOffset());
        builder.setColoringSection(extra.getColoringSection());
      }
      builder.setPalettes(Collections.singletonList(paletteGuid))
          .setColorIntensities(Collections.singletonList(intensity))
          .setShineIntensities(Collections.singletonList(shineIntensity));
    } else {
      final SkuSetSupportedPattern supportedPattern =
          getMatchedSkuSetSupportedPattern(skuSetGuid);
      final float ombreRange = supportedPattern.ombreRange;
      final float ombreLineOffset = supportedPattern.ombreLineOffset;
      // Lists.transform returns live views, so later changes to colors or colorReferences show up
      // in what the builder holds.
      builder.setPalettes(
          Lists.transform(supportedPattern.colorReferences,
                          colorReference ->
                              Objects.requireNonNull(colorReference).paletteGuid))
          .setColorIntensities(
              Lists.transform(colors,
                              makeupColor ->
                                  Objects.requireNonNull(makeupColor).getIntensity()))
          .setShineIntensities(
              Lists.transform(supportedPattern.colorReferences,
                              colorReference ->
                                  Objects.requireNonNull(colorReference).shineIntensity))
          .setOmbreRange(ombreRange)
          .setOmbreLineOffset(ombreLineOffset);
    }
  }

  static void fillFoundationParameters(
      @NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
      @NonNull final List<YMKPrimitiveData.MakeupColor> colors) {
    if (MoreCollections.isEmpty(colors)) {
      throw new IllegalArgumentException("[fillFoundationParameters] color is empty!");
    }
    // Glow and smoothing come from the first color only; other colors are ignored.
    builder.setGlowIntensity(colors.get(0).getGlowIntensity())
        .setSmoothIntensity(colors.get(0).getSkinSmoothIntensity());
  }

  /**
   * Hands the disposable to SkuHandler; throws IllegalStateException when SkuHandler is gone.
   */
  public static void registerDisposable(@NonNull final Disposable disposable) {
    addDisposableToSkuHandler(() -> disposable);
  }

  /**
   * Maps each effect id to its palette color index key. Effects sharing one pattern and palette
   * get a combined key ordered by pattern mask index.
   *
   * @param inOutPairs  Map to be filled with effect id and key pairs.
   * @param effectPairs Effects. Could be reordered.
   */
  public static void fillEffectIdMap(Map<String, String> inOutPairs,
                                     List<YMKPrimitiveData.Effect> effectPairs) {
    // A single effect gets its own single-index key, and an empty list leaves the map unchanged.
    if (effectPairs.size() == 1) {
      final YMKPrimitiveData.Effect effect = effectPairs.get(0);
      inOutPairs.put(effect.getEffectId(),
                     buildSingleIndexKey(effect.getPaletteGUID(), effect.getPaletteColorIndex()));
    } else if (effectPairs.size() >= 2) {
      final Iterator<YMKPrimitiveData.Effect> iterator = effectPairs.iterator();
      final YMKPrimitiveData.Effect firstEffect = iterator.next();
      // If any effect differs from the first in pattern or palette, no key is written for any of
      // them.
      while (iterator.hasNext()) {
        final YMKPrimitiveData.Effect it = iterator.next();
        if (!(firstEffect.getPatternGUID().equals(it.getPatternGUID()) &&
            firstEffect.getPaletteGUID().equals(it.getPaletteGUID()))) {
          return;
        }
      }
      // After sorting by mask index, the color indexes are joined with commas and turned into one
      // key shared by every effect. For example, (mask 1, color 4) and (mask 0, color 2) on
      // palette "P" give "2,4", then "P_2_4".
      Collections.sort(effectPairs, (effectPair, it) ->
          effectPair.getPatternMaskIndex() - it.getPatternMaskIndex());
      final StringBuilder paletteColorIndexKeyBuilder = new StringBuilder();
      for (final YMKPrimitiveData.Effect effectPair : effectPairs) {
        paletteColorIndexKeyBuilder.append(effectPair.getPaletteColorIndex()).append(",");
      }
      paletteColorIndexKeyBuilder.setLength(paletteColorIndexKeyBuilder.length() - 1);
      final String paletteColorIndexKey = buildPatternPaletteKeyFromIndexes(
          firstEffect.getPaletteGUID(),
          paletteColorIndexKeyBuilder.toString()
      );
      for (final YMKPrimitiveData.Effect effectPair : effectPairs) {
        inOutPairs.put(effectPair.getEffectId(), paletteColorIndexKey);
      }
    }
  }

  /**
   * LookHandler is checked before the callable runs, so nothing subscribes when the SDK is
   * released. The callable then runs at once, so the work starts now, and checked exceptions from
   * it are rethrown unchecked. The disposable is stored on the handler.
   */
  public static void addDisposableToLookHandler(@NonNull final Callable<Disposable> disposableCallable) {
    final LookHandler lookHandler = LookHandler.getInstance();
    if (lookHandler != null) {
      final Disposable disposable;
      try {
        disposable = disposableCallable.call();
      } catch (Throwable e) {
        throw Unchecked.of(e);
      }
      lookHandler.disposables.add(disposable);
    } else {
      throw new IllegalStateException("LookHandler is null. SDK might be released.");
    }
  }

  /**
   * Eyewear, hair band, necklace and earrings need only a stored pattern. Skin toner and hair dye
   * need only a stored palette. Lipstick needs both ids plus either a palette shape or a
   * pattern-palette row. Every other mode needs both ids and a pattern-palette row.
   */
  private static boolean isPaletteOrPatternMissing(
      BeautyMode mode, String patternGuid, String paletteGuid) {
    final SQLiteDatabase database = YMKDatabase.getReadableDatabase();
    switch (mode) {
      case EYE_WEAR:
      case HAIR_BAND:
      case NECKLACE:
      case EARRINGS:
        return TextUtils.isEmpty(patternGuid) ||
            PatternInfoDao.getById(database, patternGuid) == null;

      case SKIN_TONER:
      case HAIR_DYE:
        return TextUtils.isEmpty(paletteGuid) ||
            PaletteDao.get(database, paletteGuid) == null;
      case LIP_STICK:
        if (TextUtils.isEmpty(paletteGuid) || TextUtils.isEmpty(patternGuid)) {
          return true;
        }
        return PaletteShapeQuery.list(database, paletteGuid).isEmpty() &&
            !PatternDao.findPatternPaletteInfo(database, paletteGuid, patternGuid).isPresent();
      default:
        return TextUtils.isEmpty(paletteGuid) || TextUtils.isEmpty(patternGuid) || !PatternDao
            .findPatternPaletteInfo(database, paletteGuid, patternGuid).isPresent();
    }
  }

  /**
   * Same as addDisposableToLookHandler, but the disposable is stored on SkuHandler.
   */
  public static void addDisposableToSkuHandler(@NonNull final Callable<Disposable> disposableCallable) {
    final SkuHandler skuHandler = SkuHandler.getInstance();
    if (skuHandler != null) {
      final Disposable disposable;
      try {
        disposable = disposableCallable.call();
      } catch (Throwable e) {
        throw Unchecked.of(e);
      }
      skuHandler.disposables.add(disposable);
    } else {
      throw new IllegalStateException("SkuHandler is null. SDK might be released.");
    }
  }

  /**
   * Query SKU metadata of the given guids from server.
   *
   * @param skuGuids Sku guids.
   * @return Observable of SkuMetadata.
   */
  @NonNull
  static Observable<SkuMetadata> queryBackgroundMetadataPage(
      @NonNull Collection<String> skuGuids, int pageIndex) {
    // Requests the given page at NORMAL priority and turns each response into its metadata list.
    return SkuFeatureTypes.querySkuMetadata(skuGuids,
                               pageIndex,
                               new SkuFeatureTypes.SkuFetchOptions.SkuFetchOptionsBuilder()
                                   .setTaskPriority(NetworkTaskManager.TaskPriority.NORMAL)
                                   .build()
        ).flattenAsObservable(SkuResponses::toMetadataList);
  }

  /**
   * Get background metadata of the given sku guid from server.
   *
   * @param skuGuid Sku guid.
   * @return Single of SkuMetadata.
   */
  @NonNull
  static Single<SkuMetadata> getBackgroundMetadataFromServer(final String skuGuid) {
    // Fails with a plain Exception when the background store response lacks this guid.
    return queryBackgroundMetadataMap(Collections.singleton(skuGuid))
        .map(backgroundMetadataMap -> {
          if (backgroundMetadataMap.isEmpty() || backgroundMetadataMap.get(skuGuid) == null) {
            throw new Exception("get background metadata from server failed, guid=" + skuGuid);
          }
          return backgroundMetadataMap.get(skuGuid);
        });
  }

  @NonNull
  private static Single<Sku> downloadSkuIfNotEmpty(
      @Nullable String skuGuid,
      @NonNull DownloadTaskCancelable taskCancelable,
      @NonNull NetworkTaskManager.TaskPriority taskPriority,
      @NonNull Configuration.ImageSource imageSource,
      boolean isShadeId,
      @Nullable ProgressCallback progressCallback
  ) {
    // An empty or null guid becomes an error Single rather than a thrown exception, so callers'
    // error handling sees it.
    if (TextUtils.isEmpty(skuGuid)) {
      return Single
          .error(new IllegalArgumentException("Empty sku guid."));
    } else {
      return downloadSkuByProtocol(
          skuGuid, taskCancelable, taskPriority, imageSource, isShadeId, progressCallback
      );
    }
  }

  /**
   * Keys background metadata by sku guid; an empty guid collection gives an empty map, since
   * queryBackgroundMetadata returns Observable.empty.
   */
  static Single<Map<String, SkuMetadata>> queryBackgroundMetadataMap(
      Collection<String> skuGuids) {
    return queryBackgroundMetadata(skuGuids)
        .collectInto(
            new ConcurrentHashMap<>(),
            (map, skuData) -> map.put(skuData.skuGUID, skuData)
        );
  }

  @NonNull
  private static SingleSource<YMKPrimitiveData.Look> downloadLookByGuid(
      @NonNull String guid, @NonNull ProgressCallback progressCallback,
      @NonNull DownloadCacheStrategy cacheStrategy,
      @NonNull Configuration.ImageSource imageSource,
      @NonNull DownloadTaskCancelable taskCancelable
  ) {
    // Cancellation is checked before the request, after the response and before the download. An
    // empty guid becomes an error Single. The first valid entry whose guid matches is validated;
    // if none matches, it throws LookNotFoundException.
    taskCancelable.throwIfCanceled();
    return (!TextUtils.isEmpty(guid) ?
        new NetworkCacheRequests.MakeupItemByGuidsBuilder(Collections.singletonList(guid))
            .build() :
        Single.<List<LookMetadata>>error(
            new IllegalArgumentException("Empty look guid."))
    )
        .map(makeupItemListWrapper -> {
          taskCancelable.throwIfCanceled();
          for (LookMetadata makeupItem : makeupItemListWrapper) {
            if (!LookMetadata.isInvalid(makeupItem) &&
                makeupItem.getGuid().equals(guid)) {
              return validateLook(makeupItem);
            }
          }
          throw new LookNotFoundException("No guid matched!");
        })
        .flatMap(sourceMetaData -> {
          taskCancelable.throwIfCanceled();
          return downloadLookAndApply(
              sourceMetaData, progressCallback, cacheStrategy,
              imageSource, taskCancelable
          );
        });
  }

  /**
   * Queries patterns for the palette with the given filter arguments and returns the first one
   * whose texture suits the mode, or "".
   */
  private static String getDefaultPatternGuid(BeautyMode beautyMode, String paletteGuid) {
    final List<String> patternsWithDefaultPalette =
        PatternDao.getPatternGuids(YMKDatabase.getReadableDatabase(),
                     paletteGuid,
                     "",
                     true
        );
    return findFirstSupportedItemGuid(beautyMode, patternsWithDefaultPalette).or("");
  }

  /**
   * Parses a comma list into indexes and builds an underscore key. For example, ("P", "0, 2")
   * gives "P_0_2". Lists.transform is lazy, so TemplateConsts.atoi runs while buildIndexedKey
   * iterates.
   */
  static String buildPatternPaletteKeyFromIndexes(@NonNull String paletteStr,
                                                  @NonNull String indexStr) {
    final List<Integer> indexes =
        Lists.transform(Arrays.asList(indexStr.split(",")),
                        index -> TemplateConsts
                            .atoi(Objects.requireNonNull(index).trim())
        );
    return buildIndexedKey(paletteStr, indexes);
  }

  /**
   * Fill blush parameters.
   *
   * @param builder     Payload creator parameters builder.
   * @param skuSetGuid  Sku set guid.
   * @param intensities Intensities by color reference order; missing ones use the reference intensity.
   * @return Sku guids of the color references.
   */
  static List<String> fillBlushParameters(
      @NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
      @NonNull final String skuSetGuid,
      @NonNull final List<Integer> intensities) {
    // Works like fillEyeShadowLinerParameters, but only color intensity is copied onto the
    // referenced color; shimmer and metallic are left as in the palette.
    final List<String> skuGuids = new ArrayList<>();
    final List<BlushPayload.Setting> settings = new ArrayList<>();
    final Map<String, YMKPrimitiveData.Palette> paletteMap = new HashMap<>();

    final Map<String, SkuSetItem> paletteIndex =
        Maps.uniqueIndex(
            TemplateCodec.SkuSetRepository.getItems(
                SkuSetUnit.stripSkuSuffix(skuSetGuid)
            ),
            skuSetItem -> Objects.requireNonNull(skuSetItem).getItemGuid()
        );

    final SkuSetSupportedPattern patternRef =
        getMatchedSkuSetSupportedPattern(skuSetGuid);
    final String patternGuid = patternRef.patternGuid;
    for (int i = 0; i < patternRef.colorReferences.size(); ++i) {
      final SkuSetSupportedPattern.PaletteColorReference colorRef = patternRef.colorReferences.get(i);

      final String paletteGuid = colorRef.paletteGuid;
      skuGuids.add(Objects.requireNonNull(paletteIndex.get(paletteGuid)).getSkuGuid());

      final YMKPrimitiveData.Palette palette;
      if (paletteMap.containsKey(paletteGuid)) {
        palette = paletteMap.get(paletteGuid);
      } else {
        palette = TemplateUtils.getPalette(colorRef.paletteGuid);
        paletteMap.put(paletteGuid, palette);
      }

      final List<YMKPrimitiveData.MakeupColor> paletteColors = TemplateCodec.getColors(palette);

      final int colorIndex;
      // An out-of-range reference index falls back to color 0.
      if (colorRef.paletteColorIndex < 0 || colorRef.paletteColorIndex >= paletteColors.size()) {
        colorIndex = 0;
      } else {
        colorIndex = colorRef.paletteColorIndex;
      }

      final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>(paletteColors.size());
      for (int j = 0; j < paletteColors.size(); ++j) {
        final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(paletteColors.get(j));
        if (j == colorIndex) {
          color.setIntensity(i < intensities.size() ? intensities.get(i) : colorRef.colorIntensity);
        }
        colors.add(color);
      }
      settings.add(
          new BlushPayload.Setting(
              patternGuid, paletteGuid, buildSingleIndexKey(paletteGuid, colorIndex), colorIndex, i,
              colors
          )
      );
    }
    builder.setBlushSettings(settings);
    return skuGuids;
  }

  static void fillUnderEyeParameters(
      @NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
      @NonNull final String patternGuid,
      @NonNull final String paletteGuid
  ) {
    final PatternPaletteInfo.PatternPaletteExtra extra =
        PatternDao.getExtra(YMKDatabase.getReadableDatabase(), patternGuid, paletteGuid);
    // Copies under-eye intensity and coverage level straight from the pattern-palette extra; no
    // mask fallback is applied.
    builder.setColorUnderEyeIntensity(extra.getColorUnderEyeIntensity())
        .setCoverageLevel(extra.getCoverageLevel());
  }

  /**
   * Both a PatternEntry and a pattern-palette row for the sub item are required, or
   * IllegalArgumentException is thrown. The liner color index is the row's first index, or 0 when
   * the row has none. Width and upper/lower enlarge fall back to 0 when the pattern can't be
   * loaded. Thickness and smoothness come from the pattern-palette extra.
   */
  static void fillLipLinerParameters(
      @NonNull final ApplyEffectCtrl.PayloadCreatorParameters.Builder builder,
      @NonNull final String patternGuid, @NonNull final String paletteId,
      @NonNull final String subItemGuid, @NonNull final List<YMKPrimitiveData.MakeupColor> colors
  ) {
    final List<TextureInfo> textureInfos =
        TextureInfoDao.getByPaletteId(YMKDatabase.getReadableDatabase(), paletteId);
    final PatternPaletteInfo.PatternPaletteExtra patternPaletteExtra =
        TemplateUtils.getPatternPaletteExtra(patternGuid, paletteId);
    final YMKPrimitiveData.Pattern pattern = TemplateUtils.getPattern(patternGuid);
    final SQLiteDatabase database = YMKDatabase.getReadableDatabase();
    final PatternEntry patternEntry = PatternInfoDao.getById(database, patternGuid);
    if (patternEntry == null) {
      throw new IllegalArgumentException(
          "[fillLipLinerParameters] pattern is not in database, patternGuid=" + patternGuid);
    }
    final PatternPaletteInfo patternPaletteInfo = getPatternPaletteInfo(database,
                                                                        patternGuid, paletteId, subItemGuid);
    if (patternPaletteInfo == null) {
      throw new IllegalArgumentException(
          "[fillLipLinerParameters] PatternPaletteInfo is not in database" +
              ", patternGuid=" + patternGuid +
              ", paletteGuid=" + paletteId +
              ", subPaletteGuid=" + subItemGuid);
    }
    final List<Integer> paletteColorIndexList = patternPaletteInfo.getPaletteColorIndices();
    final LipLinerPayload.Setting liplinerSetting = new LipLinerPayload.Setting(
        patternGuid, paletteId, subItemGuid,
        !paletteColorIndexList.isEmpty() ? paletteColorIndexList.get(0) : 0,
        patternEntry.getPosition(), colors
    );
    // The liner type comes from the palette's texture infos; the lambda reads the texture id of
    // the first entry of the list it is given.
    builder.setLipLinerType(
        LipLinerPayload.guidToType(textureInfos,
                                   textureInfo -> ((TextureInfo) textureInfo.get(0)).getTextureId())
    )
        .setLipLinerThickness(patternPaletteExtra.getThickness())
        .setLipLinerSmoothness(patternPaletteExtra.getSmoothness())
        .setLipLinerWidthEnlarge(pattern != null ? pattern.getWidthEnlarge() : 0)
        .setLipLinerUpperEnlarge(pattern != null ? pattern.getUpperEnlarge() : 0)
        .setLipLinerLowerEnlarge(pattern != null ? pattern.getLowerEnlarge() : 0)
        .setLipLinerSettings(Collections.singletonList(liplinerSetting));
  }

  private static void requireValidProduct(@Nullable Sku sku) {
    // Sku.EMPTY is compared by identity, so only that shared instance counts as empty.
    if (sku == null || sku == Sku.EMPTY) {
      throw new IllegalArgumentException("Invalid product");
    }
  }

  /**
   * Hands the disposable to LookHandler instead of SkuHandler; throws IllegalStateException when
   * LookHandler is gone.
   */
  public static void registerDisposableLater(@NonNull final Disposable disposable) {
    addDisposableToLookHandler(() -> disposable);
  }

  public static SkuSetWearingStyle getWearingStyle(String skuSetId) {
    return getMatchedSkuSetWearingStyle(skuSetId);
  }

  /**
   * Reads background ids first and reports progress 0. It then queries metadata by shade id,
   * through the background store when the guid is in the third element of the background info, or
   * through the regular request. The first result's guid becomes the download guid. Components
   * download on the download scheduler before the data is saved, read back and converted to a Sku;
   * shade ids also record a mapping from the input id.
   */
  @NonNull
  private static Single<Sku> downloadSkuByProtocol(
      @NonNull String skuGuid,
      @NonNull DownloadTaskCancelable taskCancelable,
      @NonNull NetworkTaskManager.TaskPriority taskPriority,
      @NonNull Configuration.ImageSource imageSource,
      boolean isShadeId,
      @Nullable ProgressCallback progressCallback
  ) {
    Log.d(LOG_TAG, "[downloadSkuByProtocolMethod] id=" + skuGuid);

    final ProgressCallback uiProgressCallback = toMainThreadCallback(progressCallback);
    return SkuHandler.getBackgroundIds()
        .flatMapObservable(backgroundInfo -> {
          uiProgressCallback.onProgressChange(0.0d);
          if (isShadeId) {
            return SkuFeatureTypes
                .querySkuMetadataByShadeIds(Collections.singleton(skuGuid),
                   0, new SkuFeatureTypes.SkuFetchOptions.SkuFetchOptionsBuilder()
                       .setTaskPriority(NetworkTaskManager.TaskPriority.NORMAL)
                       .build()
                ).flattenAsObservable(SkuResponses::toMetadataList);
          } else {
            if (((Set) backgroundInfo.third).contains(skuGuid)) {
              return queryBackgroundMetadata(Collections.singleton(skuGuid));
            } else {
              return queryBackgroundMetadataPage(Collections.singleton(skuGuid), 0);
            }
          }
        })
        .toList()
        .flatMap(skuList -> {
          String downloadSkuGuid = skuGuid;
          Log.d(LOG_TAG, "[downloadSkuByProtocolMethod] "
              + "metadataList.size=" + skuList.size());
          if (!skuList.isEmpty()) {
            downloadSkuGuid = skuList.get(0).skuGUID;
          }

          final SkuDataForProtocol skuDataForProtocol
              = SkuDataForProtocol.create(skuList, imageSource);
          // With no components to download, the save step runs at once with no progress updates
          // after 0.
          if (skuDataForProtocol.downloadComponents.isEmpty()) {
            return Single.just(Pair.create(downloadSkuGuid, skuDataForProtocol));
          }
          // A double keeps the division fractional: with four components, progress goes 0.25, 0.5,
          // 0.75, 1.0.
          final double size = skuDataForProtocol.downloadComponents.size();
          final String finalSkuId = downloadSkuGuid;
          return Observable
              .fromIterable(skuDataForProtocol.downloadComponents)
              .flatMapSingle(
                  dataForProtocol -> dataForProtocol
                      .download(finalSkuId, taskPriority, taskCancelable)
                      .toSingleDefault(dataForProtocol.getName())
                      .subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER)
              )
              .collectInto(new AtomicInteger(0), (count, unit) ->
                  uiProgressCallback.onProgressChange(count.incrementAndGet() / size)
              ).map((Function<AtomicInteger, Pair<String, SkuDataForProtocol>>)
                  integer -> Pair.create(finalSkuId, skuDataForProtocol)
              );
        })
        .map(pair -> {
          Log.d(LOG_TAG, "[downloadSkuByProtocolMethod] insertToDb id=" + pair.first);
          pair.second.saveToDatabase();
          SkuMetadata queriedSku = pair.second.getSku(pair.first);
          if (isShadeId) {
            SkuShadeIdUtility.addSkuMapping(skuGuid, queriedSku);
          }
          return queriedSku.toSku();
        });
  }

  /**
   * Turns a sub item id into a comma list without parsing it. For example, ("P", "P_0_2") gives
   * "0, 2". Unlike getPatternPaletteInfo, "-1" is kept and no value is checked to be a number.
   */
  private static String joinSubPaletteIndexes(
      @NonNull final String paletteGuid, @NonNull final String subItemGuid
  ) {
    String intensityStr = subItemGuid.replace(paletteGuid + "_", "");
    String[] split = (intensityStr.split("_"));
    StringBuilder builder = new StringBuilder(split.length * 3);
    for (String s : split) {
      builder.append(s).append(", ");
    }
    // The final ", " is removed; split always returns at least one element, so there is always one
    // to remove.
    builder.setLength(builder.length() - 2);
    return builder.toString();
  }

  /**
   * For each color reference of the matched supported pattern, takes the palette color at its
   * index, throwing when out of range. It sets shine, shimmer and metallic from the reference and
   * collects the reference intensities, then applies them with the mode's default. The list
   * returned is immutable.
   */
  @NonNull
  public static List<YMKPrimitiveData.MakeupColor> getSkuSetColors(@NonNull final BeautyMode beautyMode,
                                                                    @NonNull final String skuSetGuid) {
    final SkuSetSupportedPattern wearingStyle =
        getMatchedSkuSetSupportedPattern(skuSetGuid);
    final ImmutableList.Builder<YMKPrimitiveData.MakeupColor> colorListBuilder =
        new ImmutableList.Builder<>();
    final List<Integer> intensities = new ArrayList<>();
    for (SkuSetSupportedPattern.PaletteColorReference colorReference : wearingStyle.colorReferences) {
      final YMKPrimitiveData.MakeupColor palette =
          getPaletteColorAt(
              skuSetGuid,
              colorReference.paletteGuid,
              colorReference.paletteColorIndex
          );
      palette.setShineIntensity(colorReference.shineIntensity);
      palette.setShimmerIntensity(colorReference.shimmerIntensity);
      palette.setMetallicIntensity(colorReference.metallicIntensity);
      colorListBuilder.add(palette);
      intensities.add(colorReference.colorIntensity);
    }
    return applyDefaultIntensities(beautyMode, colorListBuilder.build(), intensities);
  }

  public static void cacheCleanerDeleteById(String skuGuid, boolean ignoreError) {
    CacheCleaner.deleteById(skuGuid, ignoreError);
  }

  /**
   * Get the wearing style matching the given sku set guid, or the first one of the sku set.
   *
   * @param skuSetGuid Sku set guid.
   * @return Matched wearing style.
   */
  static SkuSetWearingStyle getMatchedSkuSetWearingStyle(String skuSetGuid) {
    // Styles are looked up by the stripped guid, but matched against the unstripped one, so a guid
    // with a suffix can select a particular style. With no match, the first style is used. It
    // throws when there are no styles or the chosen one has neither color references nor patterns.
    final List<SkuSetWearingStyle> supportedPatterns =
        TemplateCodec.SkuSetRepository.getWearingStyles(
            SkuSetUnit.stripSkuSuffix(skuSetGuid));
    if (MoreCollections.isEmpty(supportedPatterns)) {
      throw new IllegalArgumentException(
          "[getMatchedSkuSetWearingStyle] supportedPatterns is empty!");
    }
    SkuSetWearingStyle wearingStyle = supportedPatterns.get(0);
    for (final SkuSetWearingStyle style : supportedPatterns) {
      if (Objects.equals(style.wearingStyleGuid, skuSetGuid)) {
        wearingStyle = style;
        break;
      }
    }
    if (MoreCollections.isEmpty(wearingStyle.colorReferences) &&
        MoreCollections.isEmpty(wearingStyle.patterns)) {
      throw new IllegalArgumentException(
          "[getMatchedSkuSetWearingStyle] colorReferences and patterns are empty!");
    }
    return wearingStyle;
  }

  @NonNull
  private static List<YMKPrimitiveData.MakeupColor> getSkuSetColorsFromWearingStyle(
      @NonNull final BeautyMode beautyMode, @NonNull final String skuSetGuid) {
    // Like getSkuSetColors, but the colors come from a wearing style and only color intensities
    // are collected; shine, shimmer and metallic are left as in the palette.
    final SkuSetWearingStyle wearingStyle = getMatchedSkuSetWearingStyle(skuSetGuid);
    final ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = new ImmutableList.Builder<>();
    final List<Integer> intensities = new ArrayList<>();
    for (SkuSetWearingStyle.WearingStyleColorReference colorReference : wearingStyle.colorReferences) {
      builder.add(
          getPaletteColorAt(
              skuSetGuid,
              colorReference.paletteGuid,
              colorReference.paletteColorIndex
          )
      );
      intensities.add(colorReference.colorIntensity);
    }
    return applyDefaultIntensities(beautyMode, builder.build(), intensities);
  }

  @NonNull
  private static List<SkuSetWearingStyle.PatternReference> getSkuSetPatterns(
      @NonNull final String skuSetGuid) {
    final SkuSetWearingStyle wearingStyle = getMatchedSkuSetWearingStyle(skuSetGuid);
    // A style that passed the check with color references only returns an empty pattern list here,
    // so buildEffectEntries builds nothing for it.
    return wearingStyle.patterns;
  }

  private static SkuSetSupportedPattern getMatchedSkuSetSupportedPattern(String skuSetGuid) {
    // Same matching as getMatchedSkuSetWearingStyle, against supportedPatternGuid. Here only empty
    // color references are rejected.
    List<SkuSetSupportedPattern> supportedPatterns =
        TemplateCodec.SkuSetRepository.getSupportedPatterns(SkuSetUnit.stripSkuSuffix(skuSetGuid));
    if (MoreCollections.isEmpty(supportedPatterns)) {
      throw new IllegalArgumentException(
          "[getMatchedSkuSetSupportedPattern] supportedPatterns is empty!");
    }
    SkuSetSupportedPattern wearingStyle = supportedPatterns.get(0);
    for (SkuSetSupportedPattern pattern : supportedPatterns) {
      if (Objects.equals(pattern.supportedPatternGuid, skuSetGuid)) {
        wearingStyle = pattern;
        break;
      }
    }
    if (MoreCollections.isEmpty(wearingStyle.colorReferences)) {
      throw new IllegalArgumentException(
          "[getMatchedSkuSetSupportedPattern] colorReferences is empty!");
    }
    return wearingStyle;
  }

  /**
   * Get valid look with specified look id from local database.
   *
   * @param lookId Look id.
   * @return Look with specified look id if the given id is not empty and can be found in local
   * database.
   */
  @NonNull
  static Optional<YMKPrimitiveData.Look> getValidLook(@Nullable final String lookId) {
    YMKPrimitiveData.Look look = null;
    if (!TextUtils.isEmpty(lookId)) {
      look = TemplateUtils.getLook(lookId);
      // validate look id
      if (look == null || !lookId.equals(look.getId())) {
        look = null;
      }
    }
    return Optional.fromNullable(look);
  }

  /**
   * Holds the ids and colors resolved for one apply. Its meaning depends on the constructor: the
   * sku-set constructor leaves every id "" with radius 0, and the ten-argument one leaves
   * productGuid "".
   */
  public static class ApplySkuInfo {
    /**
     * Collections.synchronizedList makes each single call atomic, but iterating over it still
     * requires holding the list's lock.
     */
    private final List<DataEditSourceRegistry.MakeupParams> editRecords =
        Collections.synchronizedList(new ArrayList<>());
    @NonNull
    private final Sku sku;
    @NonNull
    private final BeautyMode beautyMode;
    @Nullable
    private final String productGuid;
    @Nullable
    private final String skuItemGuid;
    @Nullable
    private final String subItemGuid;
    @Nullable
    private final String subSubItemGuid;
    @Nullable
    private final List<YMKPrimitiveData.MakeupColor> colors;
    @NonNull
    private final String paletteGuid;
    @NonNull
    private final String patternGuid;
    @NonNull
    private final String finalPatternGuid;
    private final int radiusIntensity;

    private ApplySkuInfo(@NonNull Sku sku, @NonNull final BeautyMode beautyMode,
                         @Nullable final String productGuid,
                         @NonNull final String paletteGuid, @NonNull final String patternGuid,
                         @Nullable final String skuItemGuid,
                         @Nullable final String subItemGuid,
                         @Nullable final String subSubItemGuid,
                         @NonNull final String finalPatternGuid,
                         @Nullable List<YMKPrimitiveData.MakeupColor> colors,
                         final int radiusIntensity) {
      this.sku = sku;
      this.beautyMode = beautyMode;
      this.productGuid = productGuid;
      this.paletteGuid = paletteGuid;
      this.patternGuid = patternGuid;
      this.skuItemGuid = skuItemGuid;
      this.subItemGuid = subItemGuid;
      this.subSubItemGuid = subSubItemGuid;
      this.finalPatternGuid = finalPatternGuid;
      this.colors = colors;
      this.radiusIntensity = radiusIntensity;
    }

    /**
     * Passes "" as productGuid and binds the rest by position; generateApplySkuInfoInternal calls
     * it with the product guid in the paletteGuid slot.
     */
    ApplySkuInfo(@NonNull final Sku sku, @NonNull final BeautyMode beautyMode,
                 @NonNull final String paletteGuid, @NonNull final String patternGuid,
                 @NonNull final String skuItemGuid, @NonNull final String subItemGuid,
                 @NonNull final String subSubItemGuid,
                 @NonNull final String finalPatternGuid,
                 List<YMKPrimitiveData.MakeupColor> colors, final int radiusIntensity) {
      this(sku, beautyMode, "", paletteGuid, patternGuid, skuItemGuid,
           subItemGuid, subSubItemGuid, finalPatternGuid, colors, radiusIntensity
      );
    }

    /**
     * Used for sku sets: colors come from the set, every id is "" and the radius intensity is 0.
     */
    ApplySkuInfo(@NonNull final Sku sku, @NonNull final BeautyMode beautyMode,
                 @Nullable final String productGuid,
                 @Nullable List<YMKPrimitiveData.MakeupColor> colors) {
      this(sku, beautyMode, productGuid, "", "",
           "", "", "", "", colors, 0
      );
    }

    @NonNull
    public final BeautyMode getBeautyMode() {
      return beautyMode;
    }

    @Nullable
    public final String getProductGuid() {
      return productGuid;
    }

    @NonNull
    public final String getPatternGuid() {
      return patternGuid;
    }

    @Nullable
    public final String getSkuItemGuid() {
      return skuItemGuid;
    }

    @Nullable
    public final String getSubItemGuid() {
      return subItemGuid;
    }

    @Nullable
    public final String getSubSubItemGuid() {
      return subSubItemGuid;
    }

    @Nullable
    public final List<YMKPrimitiveData.MakeupColor> getColors() {
      return colors;
    }

    @NonNull
    public final String getPaletteGuid() {
      return paletteGuid;
    }

    public final int getRadiusIntensity() {
      return radiusIntensity;
    }
  }

  /**
   * Posts each update through PfCommons.post, passing the delegate the progress value captured at
   * the time of the call.
   */
  static final class ProgressCallbackMainThreadWrapper implements ProgressCallback {
    /**
     * A shared sentinel that toMainThreadCallback compares by identity and never wraps.
     */
    static final ProgressCallback noOpCallback = progress -> {
    };
    private final ProgressCallback delegate;

    ProgressCallbackMainThreadWrapper(@NonNull final ProgressCallback delegate) {
      this.delegate = delegate;
    }

    @Override
    public final void onProgressChange(final double progress) {
      PfCommons.post(() -> delegate.onProgressChange(progress));
    }
  }

  /**
   * An immutable set holding the skin smoother and teeth whitener modes, built once when the class
   * loads.
   */
  static final Set<BeautyMode> skinAndTeethModes;

  static {
    skinAndTeethModes = ImmutableSet.copyOf(
        new BeautyMode[]{BeautyMode.SKIN_SMOOTHER, BeautyMode.TEETH_WHITENER});
  }
}
