/*
 * Turns a SKU set into groups of SkuSetItemInfo, each group paired with the string key the
 * repository gives it, and holds one set's effect, guid, name and items. The loaders branch on the
 * set's beauty mode: makeup reads palette color references, lipstick wearing-style references, and
 * accessory pattern references; the stackable loaders differ only by passing true to the
 * repository instead of false. Every loader collects the distinct SKU guids first, fetches their
 * ProductInfo in a single SkuHandler call, then matches each set item to its product and SKU
 * through getInfoPair. If any item cannot be matched, the whole result is an empty list. The
 * public loaders assert that they run on a worker thread.
 */
package com.renvivel.perfectlib;

import android.util.Pair;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItem;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPattern;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyle;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Constructed only with ready-made item infos; the loaders below produce the grouped lists such
 * instances are built from.
 */
public final class SkuSetInfo {
  private final PerfectEffect effect;
  private final String guid;
  private final String name;
  private final List<SkuSetItemInfo> items;

  /**
   * The effect is derived from the set's category alone, with ItemSubType.NONE; the item list is
   * stored as passed, without copying.
   */
  SkuSetInfo(SkuSet skuInfo, String guid, List<SkuSetItemInfo> skuSetItemInfos) {
    this.effect = PerfectEffect.of(TemplateConsts.convertCategoryToBeautyMode(skuInfo.getType()),
        ItemSubType.NONE);
    this.guid = Nulls.toEmpty(guid);
    this.name = Nulls.toEmpty(skuInfo.getMetadata().name);
    this.items = skuSetItemInfos;
  }

  /**
   * Matches the item guid against each SkuInfo.guid, the item guid, not the mapped id; returns
   * null and logs when the product is absent from the map or has no SKU with that item guid.
   */
  private static Pair<ProductInfo, SkuInfo> getInfoPair(
      Map<String, ProductInfo> productInfoMap, SkuSetItem item) {
    final ProductInfo productInfo = productInfoMap.get(item.getSkuGuid());
    SkuInfo skuInfo = null;
    if (productInfo != null) {
      for (SkuInfo s : productInfo.getSkus()) {
        if (item.getItemGuid().equals(s.guid)) {
          skuInfo = s;
          break;
        }
      }
      if (skuInfo != null) {
        return Pair.create(productInfo, skuInfo);
      } else {
        Log.e("SkuSetInfo", "[getInfoPair] sku guid=" + productInfo.guid
            + " without skuItem guid=" + item.getItemGuid());
        return null;
      }
    } else {
      Log.e("SkuSetInfo", "[getInfoPair] sku guid=" + item.getSkuGuid()
          + " doesn't exist in DB or masked.");
      return null;
    }
  }


  /**
   * Makeup, lipstick and accessory are tested in that order; any other type throws
   * UnsupportedOperationException naming the raw type.
   */
  static List<Pair<String, List<SkuSetItemInfo>>> loadSkuSets(
      SkuSet skuInfo, boolean isThirdPartyAsyncTry) {
    // Required because the loaders read the repository and block on blockingGet.
    Threads.assertWorkerThread();

    final String skuSetId = skuInfo.getSkuSetId();
    final BeautyMode skuSetType = BeautyMode.valueOfSkuFeatureType(skuInfo.getType());

    if (SkuSetUnit.isMakeupMode(skuSetType)) {
      final List<Pair<String, List<Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>>>>
          rawDataList = TemplateCodec.SkuSetRepository
          .getPaletteColorItems(skuSetId, false);

      // Gathers the distinct SKU guids over all groups so products are fetched once; for groups
      // [(A,x),(A,y)] and [(B,z)] the set is {A,B}.
      final Collection<String> rawSkuGuids = Observable.fromIterable(rawDataList)
          .map(dataPair -> dataPair.second)
          .flatMapIterable(Functions.identity())
          .map(data -> data.first.getSkuGuid())
          .collectInto(new HashSet<String>(), (set, v) -> set.add(v))
          .blockingGet();
      // Throws NullPointerException when SkuHandler.getInstance returns null, before any group is
      // built.
      final Map<String, ProductInfo> productInfoMap = Objects.requireNonNull(SkuHandler.getInstance())
          .getProductInfoMap(rawSkuGuids, isThirdPartyAsyncTry);

      final ImmutableList.Builder<Pair<String, List<SkuSetItemInfo>>> skuSetPairListBuilder =
          ImmutableList.builder();
      // Groups keep the repository's order, and items keep their order within each group.
      for (Pair<String, List<Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>>>
          rawDataListLevel1 : rawDataList) {
        final ImmutableList.Builder<SkuSetItemInfo> skuSetItemInfoListBuilder =
            ImmutableList.builder();
        for (Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>
            rawDataListLevel2 : rawDataListLevel1.second) {
          final Pair<ProductInfo, SkuInfo> infoPair = getInfoPair(productInfoMap,
              rawDataListLevel2.first);
          if (infoPair != null) {
            skuSetItemInfoListBuilder.add(new SkuSetItemInfo(infoPair.first, infoPair.second,
                rawDataListLevel2.second));
          } else {
            // All or nothing: one unmatched item discards every group already built, not only its
            // own.
            return Collections.emptyList();
          }
        }
        skuSetPairListBuilder.add(Pair.create(rawDataListLevel1.first,
            skuSetItemInfoListBuilder.build()));
      }
      return skuSetPairListBuilder.build();
    } else if (SkuSetUnit.isLipstickMode(skuSetType)) {
      // Lipstick sets carry wearing-style references instead of palette color references.
      return loadWearingStyleSkuSets(isThirdPartyAsyncTry, skuSetId);
    } else if (SkuSetUnit.isAccessoryType(skuSetType)) {
      // Accessory sets carry pattern references.
      return loadPatternSkuSets(isThirdPartyAsyncTry, skuSetId);
    } else {
      throw new UnsupportedOperationException("unsupported SKU set type " + skuInfo.getType());
    }
  }

  /**
   * Same flow as the makeup branch of loadSkuSets, but over wearing-style color references read
   * with false; called only from there, after the thread check.
   */
  private static List<Pair<String, List<SkuSetItemInfo>>> loadWearingStyleSkuSets(boolean isThirdPartyAsyncTry,
                                                                                  String skuSetId) {
    final List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>>>>
        rawDataList = TemplateCodec.SkuSetRepository
        .getWearingStyleItems(skuSetId, false);

    // Duplicate SKU guids across groups collapse here, so each product is requested once.
    final Collection<String> rawSkuGuids = Observable.fromIterable(rawDataList)
        .map(dataPair -> dataPair.second)
        .flatMapIterable(Functions.identity())
        .map(data -> data.first.getSkuGuid())
        .collectInto(new HashSet<String>(), (set, v) -> set.add(v))
        .blockingGet();
    final Map<String, ProductInfo> productInfoMap = Objects.requireNonNull(SkuHandler.getInstance())
        .getProductInfoMap(rawSkuGuids, isThirdPartyAsyncTry);

    final ImmutableList.Builder<Pair<String, List<SkuSetItemInfo>>> skuSetPairListBuilder =
        ImmutableList.builder();
    for (Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>>>
        rawDataListLevel1 : rawDataList) {
      final ImmutableList.Builder<SkuSetItemInfo> skuSetItemInfoListBuilder =
          ImmutableList.builder();
      for (Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>
          rawDataListLevel2 : rawDataListLevel1.second) {
        final Pair<ProductInfo, SkuInfo> infoPair = getInfoPair(productInfoMap,
            rawDataListLevel2.first);
        if (infoPair != null) {
          skuSetItemInfoListBuilder.add(new SkuSetItemInfo(infoPair.first, infoPair.second,
              rawDataListLevel2.second));
        } else {
          // Returns an empty list as soon as one item has no matching product or SKU.
          return Collections.emptyList();
        }
      }
      skuSetPairListBuilder.add(Pair.create(rawDataListLevel1.first,
          skuSetItemInfoListBuilder.build()));
    }
    return skuSetPairListBuilder.build();
  }

  /**
   * Same dispatch, thread check and failure rules as loadSkuSets; the only difference is that
   * every repository read passes true.
   */
  static List<Pair<String, List<SkuSetItemInfo>>> loadStackableSkuSets(
      SkuSet skuInfo, boolean isThirdPartyAsyncTry) {
    Threads.assertWorkerThread();

    final String skuSetId = skuInfo.getSkuSetId();
    final BeautyMode skuSetType = BeautyMode.valueOfSkuFeatureType(skuInfo.getType());

    if (SkuSetUnit.isMakeupMode(skuSetType)) {
      final List<Pair<String, List<Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>>>>
          rawDataList = TemplateCodec.SkuSetRepository
          .getPaletteColorItems(skuSetId, true);

      // Same guid collection as in loadSkuSets, over the references read with true.
      final Collection<String> rawSkuGuids = Observable.fromIterable(rawDataList)
          .map(dataPair -> dataPair.second)
          .flatMapIterable(Functions.identity())
          .map(data -> data.first.getSkuGuid())
          .collectInto(new HashSet<String>(), (set, v) -> set.add(v))
          .blockingGet();
      final Map<String, ProductInfo> productInfoMap = Objects.requireNonNull(SkuHandler.getInstance())
          .getProductInfoMap(rawSkuGuids, isThirdPartyAsyncTry);

      final ImmutableList.Builder<Pair<String, List<SkuSetItemInfo>>> skuSetPairListBuilder =
          ImmutableList.builder();
      for (Pair<String, List<Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>>>
          rawDataListLevel1 : rawDataList) {
        final ImmutableList.Builder<SkuSetItemInfo> skuSetItemInfoListBuilder =
            ImmutableList.builder();
        for (Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>
            rawDataListLevel2 : rawDataListLevel1.second) {
          final Pair<ProductInfo, SkuInfo> infoPair = getInfoPair(productInfoMap,
              rawDataListLevel2.first);
          if (infoPair != null) {
            skuSetItemInfoListBuilder.add(new SkuSetItemInfo(infoPair.first, infoPair.second,
                rawDataListLevel2.second));
          } else {
            // As in loadSkuSets, one missing product or SKU empties the whole result.
            return Collections.emptyList();
          }
        }
        skuSetPairListBuilder.add(Pair.create(rawDataListLevel1.first,
            skuSetItemInfoListBuilder.build()));
      }
      return skuSetPairListBuilder.build();
    } else if (SkuSetUnit.isLipstickMode(skuSetType)) {
      return loadStackableWearingStyleSkuSets(isThirdPartyAsyncTry, skuSetId);
    } else if (SkuSetUnit.isAccessoryType(skuSetType)) {
      return loadStackablePatternSkuSets(isThirdPartyAsyncTry, skuSetId);
    } else {
      throw new UnsupportedOperationException("unsupported SKU set type " + skuInfo.getType());
    }
  }

  /**
   * The set's variants as the SKU set list of its type holds them (the repository's SkuSetList
   * tables, read with true); none when the list doesn't hold the set.
   */
  static List<Pair<String, List<SkuSetItemInfo>>> loadDisplaySkuSets(
      SkuSet skuInfo, boolean isThirdPartyAsyncTry) {
    // Gives exactly what loadStackableSkuSets gives, including its worker-thread assertion and its
    // exception for unsupported types.
    return loadStackableSkuSets(skuInfo, isThirdPartyAsyncTry);
  }

  /**
   * Pattern-reference loader for accessory sets, read with false; called only from loadSkuSets
   * after the thread check.
   */
  private static List<Pair<String, List<SkuSetItemInfo>>> loadPatternSkuSets(boolean isThirdPartyAsyncTry,
                                                                             String skuSetId) {
    final List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>>>>
        rawDataList = TemplateCodec.SkuSetRepository
        .getPatternItems(skuSetId, false);

    final Collection<String> rawSkuGuids = Observable.fromIterable(rawDataList)
        .map(dataPair -> dataPair.second)
        .flatMapIterable(Functions.identity())
        .map(data -> data.first.getSkuGuid())
        .collectInto(new HashSet<String>(), (set, v) -> set.add(v))
        .blockingGet();
    // Fetches every product of the set in one call; a guid missing from the returned map later
    // makes getInfoPair return null.
    final Map<String, ProductInfo> productInfoMap = Objects.requireNonNull(SkuHandler.getInstance())
        .getProductInfoMap(rawSkuGuids, isThirdPartyAsyncTry);

    final ImmutableList.Builder<Pair<String, List<SkuSetItemInfo>>> skuSetPairListBuilder =
        ImmutableList.builder();
    for (Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>>>
        rawDataListLevel1 : rawDataList) {
      final ImmutableList.Builder<SkuSetItemInfo> skuSetItemInfoListBuilder =
          ImmutableList.builder();
      for (Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>
          rawDataListLevel2 : rawDataListLevel1.second) {
        final Pair<ProductInfo, SkuInfo> infoPair = getInfoPair(productInfoMap,
            rawDataListLevel2.first);
        if (infoPair != null) {
          skuSetItemInfoListBuilder.add(new SkuSetItemInfo(infoPair.first, infoPair.second,
              rawDataListLevel2.second));
        } else {
          // Any unresolved pattern item empties the whole result.
          return Collections.emptyList();
        }
      }
      skuSetPairListBuilder.add(Pair.create(rawDataListLevel1.first,
          skuSetItemInfoListBuilder.build()));
    }
    return skuSetPairListBuilder.build();
  }

  /**
   * Wearing-style loader read with true; called only from loadStackableSkuSets after the thread
   * check.
   */
  private static List<Pair<String, List<SkuSetItemInfo>>> loadStackableWearingStyleSkuSets(
      boolean isThirdPartyAsyncTry, String skuSetId) {
    final List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>>>>
        rawDataList = TemplateCodec.SkuSetRepository
        .getWearingStyleItems(skuSetId, true);

    final Collection<String> rawSkuGuids = Observable.fromIterable(rawDataList)
        .map(dataPair -> dataPair.second)
        .flatMapIterable(Functions.identity())
        .map(data -> data.first.getSkuGuid())
        .collectInto(new HashSet<String>(), (set, v) -> set.add(v))
        .blockingGet();
    final Map<String, ProductInfo> productInfoMap = Objects.requireNonNull(SkuHandler.getInstance())
        .getProductInfoMap(rawSkuGuids, isThirdPartyAsyncTry);

    final ImmutableList.Builder<Pair<String, List<SkuSetItemInfo>>> skuSetPairListBuilder =
        ImmutableList.builder();
    for (Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>>>
        rawDataListLevel1 : rawDataList) {
      final ImmutableList.Builder<SkuSetItemInfo> skuSetItemInfoListBuilder =
          ImmutableList.builder();
      for (Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>
          rawDataListLevel2 : rawDataListLevel1.second) {
        final Pair<ProductInfo, SkuInfo> infoPair = getInfoPair(productInfoMap,
            rawDataListLevel2.first);
        if (infoPair != null) {
          skuSetItemInfoListBuilder.add(new SkuSetItemInfo(infoPair.first, infoPair.second,
              rawDataListLevel2.second));
        } else {
          // An unresolved item here also discards the groups built so far.
          return Collections.emptyList();
        }
      }
      skuSetPairListBuilder.add(Pair.create(rawDataListLevel1.first,
          skuSetItemInfoListBuilder.build()));
    }
    return skuSetPairListBuilder.build();
  }

  /**
   * Pattern-reference loader read with true; called only from loadStackableSkuSets after the
   * thread check.
   */
  private static List<Pair<String, List<SkuSetItemInfo>>> loadStackablePatternSkuSets(
      boolean isThirdPartyAsyncTry, String skuSetId) {
    final List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>>>>
        rawDataList = TemplateCodec.SkuSetRepository
        .getPatternItems(skuSetId, true);

    final Collection<String> rawSkuGuids = Observable.fromIterable(rawDataList)
        .map(dataPair -> dataPair.second)
        .flatMapIterable(Functions.identity())
        .map(data -> data.first.getSkuGuid())
        .collectInto(new HashSet<String>(), (set, v) -> set.add(v))
        .blockingGet();
    // One batch lookup for the whole set, as in the other loaders.
    final Map<String, ProductInfo> productInfoMap = Objects.requireNonNull(SkuHandler.getInstance())
        .getProductInfoMap(rawSkuGuids, isThirdPartyAsyncTry);

    final ImmutableList.Builder<Pair<String, List<SkuSetItemInfo>>> skuSetPairListBuilder =
        ImmutableList.builder();
    for (Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>>>
        rawDataListLevel1 : rawDataList) {
      final ImmutableList.Builder<SkuSetItemInfo> skuSetItemInfoListBuilder =
          ImmutableList.builder();
      for (Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>
          rawDataListLevel2 : rawDataListLevel1.second) {
        final Pair<ProductInfo, SkuInfo> infoPair = getInfoPair(productInfoMap,
            rawDataListLevel2.first);
        if (infoPair != null) {
          skuSetItemInfoListBuilder.add(new SkuSetItemInfo(infoPair.first, infoPair.second,
              rawDataListLevel2.second));
        } else {
          // One unresolved item empties the whole result.
          return Collections.emptyList();
        }
      }
      skuSetPairListBuilder.add(Pair.create(rawDataListLevel1.first,
          skuSetItemInfoListBuilder.build()));
    }
    return skuSetPairListBuilder.build();
  }

  /**
   * The guid given to the constructor, with null turned into an empty string.
   */
  public final String getGuid() {
    return guid;
  }

  /**
   * The list given to the constructor, returned as it is.
   */
  public final List<SkuSetItemInfo> getItems() {
    return items;
  }

  public final String getName() {
    return name;
  }

  @Override
  public final String toString() {
    // Only guid and name appear; effect and items are left out.
    return MoreObjects.toStringHelper("SkuSetInfo")
        .add("guid", guid)
        .add("name", name)
        .toString();
  }
}
