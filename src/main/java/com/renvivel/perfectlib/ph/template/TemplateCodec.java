package com.renvivel.perfectlib.ph.template;

import android.text.TextUtils;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItem;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItemDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPattern;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetSupportedPatternDao;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyle;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetWearingStyleDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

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

    /** The SKU sets in the content database: a row per set and a row per set item. */
    public static final class SkuSetRepository {
        private SkuSetRepository() {
        }

        /** Writes the sets and their items; with removeNonExistingRows the other stored sets go. */
        public static Completable insertSkuSets(List<SkuSetResponse.SkuSetInfo> skuSetInfos, boolean removeNonExistingRows) {
            return Completable.fromRunnable(() -> {
                final android.database.sqlite.SQLiteDatabase db = YMKDatabase.getWritableDatabase();
                DBUtility.runInTransaction(db, () -> {
                    final java.util.Set<String> ids = new HashSet<>();
                    for (SkuSetResponse.SkuSetInfo info : skuSetInfos) {
                        ids.add(info.skuSetId);
                        SkuSetItemDao.delete(db, info.skuSetId);
                        final SkuSet.SkuSetBuilder builder = new SkuSet.SkuSetBuilder(info.skuSetId).setType(info.type)
                                .setMakeupVersion(info.makeupVersion).setLastModified(info.lastModified);
                        if (info.payload != null) {
                            builder.setMetadataJson(info.payload.toString());
                        }
                        SkuSetDao.insertOrReplace(db, builder.build());
                        for (SkuSetResponse.SkuSetItemEntry item : info.getItems()) {
                            SkuSetItemDao.insert(db, new SkuSetItem.SkuSetItemBuilder(info.skuSetId)
                                    .setSkuGuid(item.skuGuid).setItemGuid(item.itemGuid).build());
                        }
                    }
                    if (removeNonExistingRows) {
                        for (String id : SkuSetDao.getSkuSetIdToUpdateInfoMap(db).keySet()) {
                            if (!ids.contains(id)) {
                                SkuSetItemDao.delete(db, id);
                                SkuSetDao.delete(db, id);
                            }
                        }
                    }
                });
            });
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
    }
}
