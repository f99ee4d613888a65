package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.FileUtils;

import com.renvivel.perfectlib.PerfectEffect;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.camera.FunStickerTemplate;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItem;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItemDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetListDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetListItemDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetListSupportedPatternDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetListWearingStyleDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPattern;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPatternDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyle;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyleDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.base.Function;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The value types of the templates and the reading of template objects.
 */
public final class TemplateCodec {
    private TemplateCodec() {
    }

    /**
     * How a pattern or look may be edited: EDIT, or ALL for looks that users make.
     */
    public enum EditMode {
        EDIT,
        ALL;

        /** The mode named by a template attribute, in any case; EDIT when empty or unknown. */
        public static EditMode of(String name) {
            for (EditMode mode : values()) {
                if (mode.name().equalsIgnoreCase(TextUtils.isEmpty(name) ? "" : name.trim())) {
                    return mode;
                }
            }
            return EDIT;
        }
    }

    /**
     * The type of a look: USERMADE for looks that users make, DEFAULT for the others.
     */
    public enum LookType {
        DEFAULT,
        USERMADE;

        public static LookType of(String name) {
            return USERMADE.name().equalsIgnoreCase(TextUtils.isEmpty(name) ? "" : name.trim().toUpperCase(Locale.US))
                    ? USERMADE : DEFAULT;
        }
    }

    /** Starts the localized JSON of a name. */
    public static final class JsonObjectBuilder {
        public JSONObject build() {
            return new JSONObject();
        }
    }

    /** Starts the localized JSON of a description. */
    public static final class DescriptionJsonBuilder {
        public JSONObject build() {
            return new JSONObject();
        }
    }

    /** The palette's colors; none for a missing palette. */
    public static List<YMKPrimitiveData.MakeupColor> getColors(YMKPrimitiveData.Palette palette) {
        return palette == null ? Collections.emptyList() : palette.getColors();
    }

    public static YMKPrimitiveData.Palette getPalette(String paletteGuid) {
        return TemplateUtils.getPalette(paletteGuid);
    }

    /** The template file at path: its folder, its name, packaged ("assets://...") or downloaded. */
    public static TemplateUtils.Source readSource(String path) {
        final int slash = path.lastIndexOf('/') + 1;
        return new TemplateUtils.Source(path.substring(0, slash), path.substring(slash),
                path.startsWith("assets://") ? YMKPrimitiveData.SourceType.DEFAULT : YMKPrimitiveData.SourceType.DOWNLOAD);
    }

    /** Parses a template file into records (see TemplateUtils.parseTemplate). */
    public static TemplateUtils.TemplateResult decode(TemplateUtils.Source source) {
        return TemplateUtils.parseTemplate(source.basePath, source.fileName, source.sourceType);
    }

    /**
     * The fun sticker template guid, unzipped in its ID-system folder, with the version of its
     * template.json: what the callers read. withStickers would ask for the sticker lists too, which
     * no caller does, so none are read.
     */
    public static FunStickerTemplate parseFunStickerTemplate(String guid, boolean withStickers) throws IOException {
        final File folder = ComponentDownloader.getIdSystemDataFile(guid);
        final JsonObject json;
        try (InputStream input = new FileInputStream(new File(folder, "template.json"))) {
            json = GsonHelper.GSON.fromJson(FileUtils.readText(input), JsonObject.class);
        }
        return new FunStickerTemplate(guid, folder.getAbsolutePath(), json.has("version") ? json.get("version").getAsInt() : 0,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    /** The masks of a pattern (a template of a SKU item), in mask order. */
    public static List<YMKPrimitiveData.Mask> getMasks(String patternGuid) {
        return TemplateUtils.getMasks(patternGuid);
    }

    public static List<YMKPrimitiveData.Mask> getMaskList(String patternGuid) {
        return getMasks(patternGuid);
    }

    public static List<YMKPrimitiveData.Mask> getMaskTemplates(String patternGuid) {
        return getMasks(patternGuid);
    }

    public static List<YMKPrimitiveData.Mask> getPatternMasks(String patternGuid) {
        return getMasks(patternGuid);
    }

    public static List<YMKPrimitiveData.Mask> parseTemplates(String patternGuid) {
        return getMasks(patternGuid);
    }

    /** The effects of a look, in look order. */
    public static List<YMKPrimitiveData.Effect> getEffects(YMKPrimitiveData.Look look) {
        return look.getCachedEffects();
    }

    /**
     * A look's ring, from the first mask of its pattern; a look names no product ("N/A") and wears
     * the ring on the ring finger.
     */
    public static HandParameter toRingParameter(YMKPrimitiveData.Effect effect, String patternGuid, String lookId) {
        final YMKPrimitiveData.Mask mask = getMasks(patternGuid).get(0);
        return HandParameter.builder(PerfectEffect.RING, "N/A", effect.getItemGuid())
                .setObbPath(mask.getObbPath())
                .setObjectDistanceRatioBack(TemplateUtils.parseFloatOrDefault(mask.getObjectDistanceRatioBack(), 0))
                .setObjectDistanceRatioPalm(TemplateUtils.parseFloatOrDefault(mask.getObjectDistanceRatioPalm(), 0))
                .setAdaptiveRotate(mask.getAdaptiveRotate())
                .setLookId(lookId)
                .build();
    }

    /** A look's watch or bracelet, from the first mask of its pattern. */
    public static HandParameter toWristParameter(YMKPrimitiveData.Effect effect, String patternGuid, String lookId) {
        final YMKPrimitiveData.Mask mask = getMasks(patternGuid).get(0);
        return HandParameter.builder(PerfectEffect.of(effect.getEffectType(), ItemSubType.NONE), "N/A", effect.getItemGuid())
                .setObbPath(mask.getObbPath())
                .setObjectDistanceRatio(TemplateUtils.parseFloat(mask.getObjectDistanceRatio(), 0f))
                .setRigidBody(mask.isRigidBody())
                .setLookId(lookId)
                .build();
    }

    /** Colors of hex texts ("FF8800"), at the default intensity. */
    public static List<YMKPrimitiveData.MakeupColor> toMakeupColors(List<String> colors) {
        final List<YMKPrimitiveData.MakeupColor> makeupColors = new ArrayList<>();
        if (colors != null) {
            for (String color : colors) {
                makeupColors.add(new YMKPrimitiveData.MakeupColor(TemplateUtils.parseColor(color)));
            }
        }
        return makeupColors;
    }

    /** The colors of hex texts, as toMakeupColors gives them. */
    public static List<YMKPrimitiveData.MakeupColor> getMakeupColors(List<String> colors) {
        return toMakeupColors(colors);
    }

    /** The palette's colors, as getColors gives them. */
    public static List<YMKPrimitiveData.MakeupColor> getMakeupColors(YMKPrimitiveData.Palette palette) {
        return getColors(palette);
    }

    /** The SKU sets in the content database: a row per set and a row per set item. */
    public static final class SkuSetRepository {
        private SkuSetRepository() {
        }

        /** Writes the sets and their items; with removeNonExistingRows the other stored sets go. */
        public static Completable insertSkuSets(List<SkuSetResponse.SkuSetInfo> skuSetInfos, boolean removeNonExistingRows) {
            return Completable.fromRunnable(() -> {
                final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
                DBUtility.runInTransaction(db, () -> {
                    final java.util.Set<String> ids = new HashSet<>();
                    for (SkuSetResponse.SkuSetInfo info : skuSetInfos) {
                        ids.add(info.skuSetId);
                        deleteSkuSet(db, info.skuSetId);
                        writeSkuSet(db, info, info.payload, false);
                    }
                    if (removeNonExistingRows) {
                        for (String id : SkuSetDao.getSkuSetIdToUpdateInfoMap(db).keySet()) {
                            if (!ids.contains(id)) {
                                deleteSkuSet(db, id);
                            }
                        }
                    }
                });
            });
        }

        /** Stores the sets of a sync, as insertSkuSets does. */
        public static Completable syncToDatabase(List<SkuSetResponse.SkuSetInfo> skuSetInfos, boolean removeNonExistingRows) {
            return insertSkuSets(skuSetInfos, removeNonExistingRows);
        }

        /**
         * Writes one set from the server's JSON of it (as SkuSetResponse.SkuSetInfo.payload holds it):
         * the set row, its items, supported patterns and wearing styles; into the SkuSetList tables
         * with fromSkuSetList.
         */
        public static void insertSkuSet(SQLiteDatabase db, JsonObject payload, boolean fromSkuSetList) {
            writeSkuSet(db, GsonHelper.GSON.fromJson(payload, SkuSetResponse.SkuSetInfo.class), payload, fromSkuSetList);
        }

        private static void writeSkuSet(SQLiteDatabase db, SkuSetResponse.SkuSetInfo info, JsonObject payload,
                                        boolean fromSkuSetList) {
            final SkuSet.SkuSetBuilder builder = new SkuSet.SkuSetBuilder(info.skuSetId).setType(info.type)
                    .setMakeupVersion(info.makeupVersion).setLastModified(info.lastModified);
            if (payload != null) {
                builder.setMetadataJson(payload.toString());
            }
            if (fromSkuSetList) {
                SkuSetListDao.insertOrReplace(db, builder.build());
            } else {
                SkuSetDao.insertOrReplace(db, builder.build());
            }
            for (SkuSetResponse.SkuSetItemEntry item : info.getItems()) {
                final SkuSetItem skuSetItem = new SkuSetItem.SkuSetItemBuilder(info.skuSetId)
                        .setSkuGuid(item.skuGuid).setItemGuid(item.itemGuid).build();
                if (fromSkuSetList) {
                    SkuSetListItemDao.insert(db, skuSetItem);
                } else {
                    SkuSetItemDao.insert(db, skuSetItem);
                }
            }
            final String prefix = fromSkuSetList ? "SkuSetList" : "SkuSet";
            insertSubRows(db, prefix + "SupportedPattern", "SupportedPatternGuid", info.skuSetId, payload, "supported_patterns");
            insertSubRows(db, prefix + "WearingStyle", "WearingStyleGuid", info.skuSetId, payload, "wearing_styles");
        }

        /** A row per entry of the payload's array key: the entry's "guid" and the entry as Metadata. */
        private static void insertSubRows(SQLiteDatabase db, String table, String guidColumn, String skuSetId,
                                          JsonObject payload, String key) {
            if (payload == null || !payload.has(key) || !payload.get(key).isJsonArray()) {
                return;
            }
            for (JsonElement element : payload.getAsJsonArray(key)) {
                final JsonObject entry = element.getAsJsonObject();
                final ContentValues cv = new ContentValues();
                cv.put("SkuSetId", skuSetId);
                cv.put(guidColumn, entry.has("guid") ? entry.get("guid").getAsString() : "");
                cv.put("Metadata", entry.toString());
                db.insert(YMKDatabase.getMutableTableName(db, table), null, cv);
            }
        }

        /** Deletes a stored set with its items, supported patterns and wearing styles. */
        public static void deleteSkuSet(SQLiteDatabase db, String skuSetId) {
            SkuSetItemDao.delete(db, skuSetId);
            SkuSetSupportedPatternDao.deleteBySkuSetId(db, skuSetId);
            SkuSetWearingStyleDao.deleteBySkuSetId(db, skuSetId);
            SkuSetDao.delete(db, skuSetId);
        }

        /** Stores the sets once their downloads are done, as insertSkuSets does. */
        public static Completable syncSkuSets(List<SkuSetResponse.SkuSetInfo> skuSetInfos, boolean removeNonExistingRows) {
            return insertSkuSets(skuSetInfos, removeNonExistingRows);
        }

        public static Optional<SkuSet> findSkuSetById(String skuSetId) {
            return SkuSetDao.getSkuSet(YMKDatabase.getReadableDatabase(), skuSetId);
        }

        /** The stored sets among skuSetIds, read when subscribed. */
        public static Single<List<SkuSet>> getSkuSets(List<String> skuSetIds) {
            return Single.fromCallable(() -> SkuSetDao.getSkuSets(YMKDatabase.getReadableDatabase(), skuSetIds));
        }

        /** The items of a stored set, empty when it has none. */
        public static List<SkuSetItem> getItems(String skuSetId) {
            return new ArrayList<>(SkuSetItemDao.getSkuSetItems(YMKDatabase.getReadableDatabase(), skuSetId));
        }

        public static List<SkuSetWearingStyle> getWearingStyles(String skuSetId) {
            return SkuSetWearingStyleDao.getBySkuSetId(YMKDatabase.getReadableDatabase(), skuSetId);
        }

        public static List<SkuSetSupportedPattern> getSupportedPatterns(String skuSetId) {
            return SkuSetSupportedPatternDao.getBySkuSetId(YMKDatabase.getReadableDatabase(), skuSetId);
        }

        /**
         * The sets of a type as the SKU set list holds them, read on the io scheduler;
         * fetchSkuSetsByType fills that list.
         */
        public static Single<List<String>> getSkuSetsByType(String type) {
            return Single.fromCallable(() -> SkuSetListDao.getSkuSetIdsByType(YMKDatabase.getReadableDatabase(), type))
                    .subscribeOn(Schedulers.io());
        }

        /**
         * Asks the server for every set, keeps those of the type in the SkuSetList tables (replacing
         * what they held for it) and gives their ids.
         */
        public static Single<List<String>> fetchSkuSetsByType(String type) {
            return SkuSetUnit.getSkuSetIdListFromServer()
                    .flatMap(ids -> SkuSetUnit.fetchSkuSetResponses(ids).concatMapIterable(SkuSetResponse::getSkuSetInfos).toList())
                    .map(infos -> {
                        final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
                        final List<String> ids = new ArrayList<>();
                        DBUtility.runInTransaction(db, () -> {
                            for (String id : SkuSetListDao.getSkuSetIdsByType(db, type)) {
                                deleteSkuSetListEntry(db, id);
                            }
                            for (SkuSetResponse.SkuSetInfo info : infos) {
                                if (type.equalsIgnoreCase(info.type)) {
                                    ids.add(info.skuSetId);
                                    deleteSkuSetListEntry(db, info.skuSetId);
                                    writeSkuSet(db, info, info.payload, true);
                                }
                            }
                        });
                        return ids;
                    });
        }

        private static void deleteSkuSetListEntry(SQLiteDatabase db, String skuSetId) {
            SkuSetListItemDao.delete(db, skuSetId);
            SkuSetListSupportedPatternDao.deleteBySkuSetId(db, skuSetId);
            SkuSetListWearingStyleDao.deleteBySkuSetId(db, skuSetId);
            SkuSetListDao.delete(db, skuSetId);
        }

        /** The sets among skuSetIds that the SKU set list holds, read on the io scheduler. */
        public static Single<List<SkuSet>> getSkuSetsByIds(List<String> skuSetIds) {
            return Single.fromCallable(() -> SkuSetListDao.getSkuSets(YMKDatabase.getReadableDatabase(), skuSetIds))
                    .subscribeOn(Schedulers.io());
        }

        /** Fetches the sets from the server and stores them (no downloads); gives the stored sets. */
        public static Single<List<SkuSet>> fetchSkuSetsByIds(List<String> skuSetIds) {
            return SkuSetUnit.fetchSkuSetResponses(skuSetIds)
                    .concatMapIterable(SkuSetResponse::getSkuSetInfos)
                    .toList()
                    .flatMap(infos -> insertSkuSets(infos, false).andThen(getSkuSets(skuSetIds)));
        }

        /**
         * Per supported pattern of the set (the key is its guid, "set_sp_01"), the set items whose
         * item is a palette of the pattern's color references, paired with the reference, in
         * reference order. From the SkuSetList tables with fromSkuSetList.
         */
        public static List<Pair<String, List<Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>>>> getPaletteColorItems(
                String skuSetId, boolean fromSkuSetList) {
            final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
            final Map<String, SkuSetItem> items = itemsByItemGuid(db, skuSetId, fromSkuSetList);
            final List<Pair<String, List<Pair<SkuSetItem, SkuSetSupportedPattern.PaletteColorReference>>>> groups = new ArrayList<>();
            for (SkuSetSupportedPattern pattern : fromSkuSetList ? SkuSetListSupportedPatternDao.getBySkuSetId(db, skuSetId)
                    : SkuSetSupportedPatternDao.getBySkuSetId(db, skuSetId)) {
                groups.add(Pair.create(pattern.supportedPatternGuid, pair(items, pattern.colorReferences, ref -> ref.paletteGuid)));
            }
            return groups;
        }

        /** Per wearing style of the set (key "set_ws_01"), its color references with their set items. */
        public static List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>>>> getWearingStyleItems(
                String skuSetId, boolean fromSkuSetList) {
            final Map<String, SkuSetItem> items = itemsByItemGuid(YMKDatabase.getReadableDatabase(), skuSetId, fromSkuSetList);
            final List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.WearingStyleColorReference>>>> groups = new ArrayList<>();
            for (SkuSetWearingStyle style : getWearingStyles(skuSetId, fromSkuSetList)) {
                groups.add(Pair.create(style.wearingStyleGuid, pair(items, style.colorReferences, ref -> ref.itemGuid)));
            }
            return groups;
        }

        /** Per wearing style of an accessory set, its pattern references with their set items. */
        public static List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>>>> getPatternItems(
                String skuSetId, boolean fromSkuSetList) {
            final Map<String, SkuSetItem> items = itemsByItemGuid(YMKDatabase.getReadableDatabase(), skuSetId, fromSkuSetList);
            final List<Pair<String, List<Pair<SkuSetItem, SkuSetWearingStyle.PatternReference>>>> groups = new ArrayList<>();
            for (SkuSetWearingStyle style : getWearingStyles(skuSetId, fromSkuSetList)) {
                groups.add(Pair.create(style.wearingStyleGuid, pair(items, style.patterns, ref -> ref.itemGuid)));
            }
            return groups;
        }

        private static List<SkuSetWearingStyle> getWearingStyles(String skuSetId, boolean fromSkuSetList) {
            final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
            return fromSkuSetList ? SkuSetListWearingStyleDao.getBySkuSetId(db, skuSetId) : SkuSetWearingStyleDao.getBySkuSetId(db, skuSetId);
        }

        private static Map<String, SkuSetItem> itemsByItemGuid(SQLiteDatabase db, String skuSetId, boolean fromSkuSetList) {
            final Map<String, SkuSetItem> items = new HashMap<>();
            for (SkuSetItem item : fromSkuSetList
                    ? SkuSetListItemDao.querySkuSetListItems(db, "SkuSetId=?", new String[]{skuSetId}, null)
                    : SkuSetItemDao.getSkuSetItems(db, skuSetId)) {
                items.put(item.getItemGuid(), item);
            }
            return items;
        }

        /** Each reference with the set item that itemGuidOf names; references to no item of the set are left out. */
        private static <R> List<Pair<SkuSetItem, R>> pair(Map<String, SkuSetItem> items, List<R> references,
                                                          Function<R, String> itemGuidOf) {
            final List<Pair<SkuSetItem, R>> pairs = new ArrayList<>();
            for (R reference : references) {
                final SkuSetItem item = items.get(itemGuidOf.apply(reference));
                if (item != null) {
                    pairs.add(Pair.create(item, reference));
                }
            }
            return pairs;
        }
    }
}
