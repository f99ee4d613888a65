/*
 * Turns a list of IdSystemParser.Response into a Single of DownloadContext.IdSystemResult. It
 * flattens four kinds of version-tagged components out of every response: item templates, pattern
 * attributes, palettes and lip items. It drops each one whose local database record already has
 * the same version, then downloads images for the rest through ComponentDownloader. The
 * constructor fields only tag log lines and are passed to every download call. The result fails
 * when no components exist at all, and is EMPTY2 when everything is already up to date.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.util.Pair;

import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.IdSystemDataNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.template.IdSystemParser;
import com.renvivel.perfectlib.ph.template.TemplateRecord;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.LipItem;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ph.template.attribute.PatternAttributeBuilder;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.Collections2;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a List of IdSystemParser.Response to a Single of DownloadContext.IdSystemResult. Only
 * components whose version differs from the local database are downloaded.
 */
final class IdSystemResponseHandler implements Function
{
    /**
     * Used only as the "[#n]" tag in log lines and in the error message, so that one request can
     * be traced.
     */
    private int requestId;
    /**
     * Requested ids, which are cast to Collection<String> for the missing-guid check and printed
     * in messages.
     */
    private List ids;
    /**
     * Passed unchanged to every ComponentDownloader call, together with cancelable.
     */
    private NetworkTaskManager.TaskPriority priority;
    private DownloadTaskCancelable cancelable;

    IdSystemResponseHandler(int requestId, List ids, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable cancelable)
    {
        this.requestId = requestId;
        this.ids = ids;
        this.priority = priority;
        this.cancelable = cancelable;
    }

    /**
     * Keeps a pair when its guid has no local record or the local version differs. For example,
     * local version 3 with response 3 is dropped, and response 4 or an unknown guid is kept. Each
     * pair makes one synchronous query on the readable database, and empty input returns an empty
     * list.
     */
    private static ArrayList<Pair<ItemTemplateParser, Long>> filterStalePatterns(List<Pair<ItemTemplateParser, Long>> patterns)
    {
        ArrayList<Pair<ItemTemplateParser, Long>> filteredPatterns = new ArrayList<>();
        for (Pair<ItemTemplateParser, Long> subsystem_item_version : patterns) {
            Optional<TemplateRecord> optional = IdSystemDao.queryByGuid(YMKDatabase.getReadableDatabase(), subsystem_item_version.first.attr_guid);
            if (optional.isPresent() && optional.get().getVersion() == subsystem_item_version.second) {
                // skip if version equal to local db
                continue;
            }
            // otherwise, it needs to be updated
            filteredPatterns.add(subsystem_item_version);
        }
        return filteredPatterns;
    }

    /**
     * Same version rule as filterStalePatterns, applied to pattern-attribute pairs whose survivors
     * feed downloadTextureImages.
     */
    private static ArrayList<Pair<PatternAttributeBuilder, Long>> filterStaleFrames(List<Pair<PatternAttributeBuilder, Long>> frames)
    {
        ArrayList<Pair<PatternAttributeBuilder, Long>> filteredFrames = new ArrayList<>();
        for (Pair<PatternAttributeBuilder, Long> subsystem_frame_version : frames) {
            Optional<TemplateRecord> optional = IdSystemDao.queryByGuid(YMKDatabase.getReadableDatabase(), subsystem_frame_version.first.attr_guid);
            if (optional.isPresent() && optional.get().getVersion() == subsystem_frame_version.second) {
                // skip if version equal to local db
                continue;
            }
            // otherwise, it needs to be updated
            filteredFrames.add(subsystem_frame_version);
        }
        return filteredFrames;
    }

    /**
     * Same version rule, applied to lip-item pairs whose survivors feed downloadShapeImages.
     */
    private static ArrayList<Pair<LipItem, Long>> filterStaleStickers(List<Pair<LipItem, Long>> stickers)
    {
        ArrayList<Pair<LipItem, Long>> filteredStickers = new ArrayList<>();
        for (Pair<LipItem, Long> subsystem_sticker_version : stickers) {
            Optional<TemplateRecord> optional = IdSystemDao.queryByGuid(YMKDatabase.getReadableDatabase(), subsystem_sticker_version.first.attr_guid);
            if (optional.isPresent() && optional.get().getVersion() == subsystem_sticker_version.second) {
                // skip if version equal to local db
                continue;
            }
            // otherwise, it needs to be updated
            filteredStickers.add(subsystem_sticker_version);
        }
        return filteredStickers;
    }

    /**
     * Same version rule, applied to palette pairs whose survivors feed downloadPaletteImages.
     */
    private static ArrayList<Pair<PaletteParser, Long>> filterStaleBackgrounds(List<Pair<PaletteParser, Long>> backgrounds)
    {
        ArrayList<Pair<PaletteParser, Long>> filteredBackgrounds = new ArrayList<>();
        for (Pair<PaletteParser, Long> subsystem_palette_item_version : backgrounds) {
            Optional<TemplateRecord> optional = IdSystemDao.queryByGuid(YMKDatabase.getReadableDatabase(), subsystem_palette_item_version.first.attr_guid);
            if (optional.isPresent() && optional.get().getVersion() == subsystem_palette_item_version.second) {
                // skip if version equal to local db
                continue;
            }
            // otherwise, it needs to be updated
            filteredBackgrounds.add(subsystem_palette_item_version);
        }
        return filteredBackgrounds;
    }

    @Override
    public final Object apply(Object raw) throws Exception
    {
        // The cast is unchecked, so a wrong element type only fails later, when the method
        // references read the elements.
        List<IdSystemParser.Response> response = (List<IdSystemParser.Response>) raw;

        Log.d("IdSystemDataHelper", "[#" + requestId + "] get valid components from IdSystemParser.Response");
        // Concatenates the item-template pairs of all responses in response order. The other three
        // lines do the same for their kinds.
        List<Pair<ItemTemplateParser, Long>> itemFeatureSubItems = FluentIterable.from(response).transformAndConcat(IdSystemParser.Response::getItemTemplates).toList();
        List<Pair<PatternAttributeBuilder, Long>> frameSubItems = FluentIterable.from(response).transformAndConcat(IdSystemParser.Response::getPatternAttributes).toList();
        List<Pair<PaletteParser, Long>> backgroundSubItems = FluentIterable.from(response).transformAndConcat(IdSystemParser.Response::getPalettes).toList();
        List<Pair<LipItem, Long>> stickerSubItems = FluentIterable.from(response).transformAndConcat(IdSystemParser.Response::getLipItems).toList();
        // The failure is returned as a Single error rather than thrown, so it reaches subscribers
        // of the returned chain.
        if (itemFeatureSubItems.isEmpty() && frameSubItems.isEmpty() && backgroundSubItems.isEmpty() && stickerSubItems.isEmpty()) {
            return Single.error(new IdSystemDataNotFoundException("[#" + requestId + "] All components are invalid . ids=" + ids));
        }
        // for debug
        {
            // Only logs. For example, requested {a, b} with response guids {a} logs once, and the
            // result is unchanged.
            Collection<String> requestIds = (Collection<String>) ids;
            Collection<String> responseGuids = new HashSet<>();
            responseGuids.addAll(Collections2.transform(itemFeatureSubItems, p -> p.first.attr_guid));
            responseGuids.addAll(Collections2.transform(frameSubItems, p -> p.first.attr_guid));
            responseGuids.addAll(Collections2.transform(backgroundSubItems, p -> p.first.attr_guid));
            responseGuids.addAll(Collections2.transform(stickerSubItems, p -> p.first.attr_guid));
            if (!responseGuids.containsAll(requestIds)) {
                Log.d("IdSystemDataHelper", "[#" + requestId + "] One or more components are invalid. ids=" + ids);
            }
        }

        // All four filters run synchronously inside apply, one database query per component,
        // before any download starts.
        ArrayList<Pair<ItemTemplateParser, Long>> patternToUpdate = filterStalePatterns(itemFeatureSubItems);
        ArrayList<Pair<PatternAttributeBuilder, Long>> frameToUpdate = filterStaleFrames(frameSubItems);
        ArrayList<Pair<PaletteParser, Long>> backgroundToUpdate = filterStaleBackgrounds(backgroundSubItems);
        ArrayList<Pair<LipItem, Long>> stickerToUpdate = filterStaleStickers(stickerSubItems);

        // Only the pattern count is logged, not the counts of the other three kinds.
        Log.d("IdSystemDataHelper", "[#" + requestId + "] filteredPatterns.size()=" + patternToUpdate.size());

        // Everything matched its local version, so nothing is downloaded.
        if (patternToUpdate.isEmpty() && frameToUpdate.isEmpty() && backgroundToUpdate.isEmpty() && stickerToUpdate.isEmpty()) {
            return Single.just(DownloadContext.IdSystemResult.EMPTY2);
        }

        Log.d("IdSystemDataHelper", "[#" + requestId + "] trigger #downloadPatternImages(); start");
        // concat subscribes to the four sources in turn: frames, patterns, palettes, then
        // stickers. Inside each source, flatMap lets downloads overlap. Every emitted map is
        // merged with putAll, so a later duplicate key overwrites an earlier one, and any failed
        // download fails the whole Single.
        Single<ConcurrentHashMap> single = Observable.concat(
                Observable.fromIterable(frameToUpdate).flatMap(p -> ComponentDownloader.downloadTextureImages(p.first, priority, cancelable)),
                Observable.fromIterable(patternToUpdate).flatMap(p -> ComponentDownloader.downloadPatternImages(p.first, priority, cancelable)),
                Observable.fromIterable(backgroundToUpdate).flatMap(p -> ComponentDownloader.downloadPaletteImages(p.first, priority, cancelable)),
                Observable.fromIterable(stickerToUpdate).flatMap(p -> ComponentDownloader.downloadShapeImages(p.first, priority, cancelable))
                  ).collectInto(new ConcurrentHashMap<>(), (ConcurrentHashMap a, Map b) -> a.putAll(b));
        // Copies requestId into a final local for the lambda below.
        final int id = this.requestId;
        // The result carries the four filtered lists plus the merged map of every download.
        return single.map(map -> {
            Log.d("IdSystemDataHelper", "[#" + id + "] trigger #downloadPatternImages(); done");
            return new DownloadContext.IdSystemResult(patternToUpdate, frameToUpdate, backgroundToUpdate, stickerToUpdate, map);
        });
    }
}
