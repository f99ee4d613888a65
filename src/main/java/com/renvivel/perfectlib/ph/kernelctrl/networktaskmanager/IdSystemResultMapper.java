/*
 * Turns one parsed ID system response into template data plus the records that mark each requested
 * id as stored. apply feeds the patterns, textures, palettes and shapes through their parsers into
 * a new TemplateResult. It then downloads any zip files the patterns point to before it builds the
 * record list. The constructor captures the request's parameters, which every step reads as
 * fields.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.SkuDataForProtocol;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadContext.IdSystemResult;
import com.renvivel.perfectlib.ph.template.TemplateRecord;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.LipItem;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ph.template.attribute.PatternAttributeBuilder;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.functions.BiConsumer;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

final class IdSystemResultMapper implements Function<IdSystemResult, SingleSource<Pair<List<TemplateRecord>, TemplateUtils.TemplateResult>>>
{
    private DownloadTaskCancelable cancelable;
    private int requestId;
    /**
     * Holds every requested id, including ids filtered out earlier as already stored; addRecords
     * emits one record for each of them.
     */
    private List ids;
    private String sku;
    private BeautyMode beautyMode;
    private YMKPrimitiveData.SourceType sourceType;
    private String categoryCode;
    private float intensity;

    IdSystemResultMapper(DownloadTaskCancelable cancelable, int requestId, List ids, String sku,
            BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, String categoryCode, float intensity)
    {
        this.cancelable = cancelable;
        this.requestId = requestId;
        this.ids = ids;
        this.sku = sku;
        this.beautyMode = beautyMode;
        this.sourceType = sourceType;
        this.categoryCode = categoryCode;
        this.intensity = intensity;
    }

    /**
     * Parsing runs patterns, textures, palettes, then shapes, each writing into the same builder.
     * processPatterns is where this class queues zip components, so the emptiness check has to
     * come after it. With no zips queued, the records are returned at once.
     */
    @Override
    public SingleSource<Pair<List<TemplateRecord>, TemplateUtils.TemplateResult>> apply(final IdSystemResult idSystemResult)
            throws Exception
    {
        cancelable.throwIfCanceled();

        final TemplateUtils.TemplateResult result = new TemplateUtils.TemplateResult();
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #makeData(); begin");

        TemplateUtils.TemplateBuilder data = result.getData();
        processPatterns(data, idSystemResult);
        addPatternAttributes(data, idSystemResult);
        processPalettes(data, idSystemResult);
        addLipTemplates(data, idSystemResult);

        Log.d("IdSystemDataHelper", "[#" + requestId + "] #makeData(); end");

        if (result.getData().idcZipDownloadComponents.isEmpty())
        {
            Log.d("IdSystemDataHelper", "no idcZipDownloadComponents");

            ImmutableList.Builder<TemplateRecord> downloadedIdSystemInfos = ImmutableList.builder();
            addRecords(idSystemResult, downloadedIdSystemInfos);

            return Single.just(new Pair<>(downloadedIdSystemInfos.build(), result));
        }

        Log.d("IdSystemDataHelper", "has idcZipDownloadComponents, total: " + result.getData().idcZipDownloadComponents.size());

        // Zip downloads run concurrently, with an empty sku and LOW priority. toSingleDefault
        // emits a component's id once its download completes. The first failure errors the whole
        // Single, so records are built only after every zip has arrived.
        return Observable.fromIterable(result.getData().idcZipDownloadComponents.values()).flatMapSingle(new Function<SkuDataForProtocol.DownloadComponent, SingleSource<String>>()
        {
            @Override
            public SingleSource<String> apply(SkuDataForProtocol.DownloadComponent downloadComponent)
            {
                return downloadComponent.download("", NetworkTaskManager.TaskPriority.LOW, cancelable).toSingleDefault(downloadComponent.getId());
            }
        }).collectInto(new AtomicInteger(0), new BiConsumer<AtomicInteger, String>()
        {
            @Override
            public void accept(AtomicInteger atomicInteger, String s)
            {
                // The counter only numbers these log lines; the map step ignores its final value.
                Log.d("IdSystemDataHelper", "[#" + requestId + "] download id system zip file #" + atomicInteger.getAndIncrement());
            }
        }).map(new Function<AtomicInteger, Pair<List<TemplateRecord>, TemplateUtils.TemplateResult>>()
        {
            @Override
            public Pair<List<TemplateRecord>, TemplateUtils.TemplateResult> apply(AtomicInteger atomicInteger)
            {
                ImmutableList.Builder<TemplateRecord> downloadedIdSystemInfos = ImmutableList.builder();
                addRecords(idSystemResult, downloadedIdSystemInfos);

                return new Pair<>(downloadedIdSystemInfos.build(), result);
            }
        });
    }

    /**
     * Adds one record per pattern, texture and palette, using that item's Long, then a record with
     * 0 for each requested id left over. Shapes are not iterated, so a shape's id is recorded with
     * 0, and remove drops only the first match. For example, ids [p, t, x] with pattern p paired
     * with 5 and texture t with 7 give (p, 5), (t, 7), (x, 0). With an empty sku, each record
     * takes an empty list in place of the sku.
     */
    private void addRecords(IdSystemResult idSystemResult, ImmutableList.Builder<TemplateRecord> downloadedIdSystemInfos)
    {
        List<String> remainingIds = new ArrayList<>(ids);
        for (Pair<ItemTemplateParser, Long> p : idSystemResult.patterns)
        {
            downloadedIdSystemInfos.add(!TextUtils.isEmpty(sku) ? new TemplateRecord(p.first.attr_guid, sku, p.second) : new TemplateRecord(p.first.attr_guid, Collections.<String>emptyList(), p.second));
            remainingIds.remove(p.first.attr_guid);
        }
        for (Pair<PatternAttributeBuilder, Long> p : idSystemResult.textures)
        {
            downloadedIdSystemInfos.add(!TextUtils.isEmpty(sku) ? new TemplateRecord(p.first.attr_guid, sku, p.second) : new TemplateRecord(p.first.attr_guid, Collections.<String>emptyList(), p.second));
            remainingIds.remove(p.first.attr_guid);
        }
        for (Pair<PaletteParser, Long> p : idSystemResult.palettes)
        {
            downloadedIdSystemInfos.add(!TextUtils.isEmpty(sku) ? new TemplateRecord(p.first.attr_guid, sku, p.second) : new TemplateRecord(p.first.attr_guid, Collections.<String>emptyList(), p.second));
            remainingIds.remove(p.first.attr_guid);
        }

        // ids not matched by a pattern, texture or palette above are recorded with 0
        for (String s : remainingIds)
        {
            downloadedIdSystemInfos.add(!TextUtils.isEmpty(sku) ? new TemplateRecord(s, sku, 0) : new TemplateRecord(s, Collections.<String>emptyList(), 0));
        }
    }

    private static void addLipTemplates(TemplateUtils.TemplateBuilder result, IdSystemResult downloadResult)
    {
        for (Pair<LipItem, Long> p : downloadResult.shapes)
        {
            p.first.toTemplate(result, downloadResult);
        }
    }

    private static void addPatternAttributes(TemplateUtils.TemplateBuilder result, IdSystemResult downloadResult)
    {
        for (Pair<PatternAttributeBuilder, Long> p : downloadResult.textures)
        {
            p.first.appendSkuAttribute(result, downloadResult);
        }
    }


    /**
     * A pattern that names a zip only gets a zip download queued and is not parsed here. Every
     * other pattern is parsed straight into the builder with the request's category, source type
     * and intensity.
     */
    private void processPatterns(TemplateUtils.TemplateBuilder result, IdSystemResult networkQueryResult) throws JSONException
    {
        for (Pair<ItemTemplateParser, Long> p : networkQueryResult.patterns)
        {
            if (!TextUtils.isEmpty(p.first.attr_itemZIP))
            {
                Log.d("IdSystemDataHelper", "has zip" + ", pattern id: " + p.first.attr_guid + ", zip: " + p.first.attr_itemZIP);
                // The category derived from beautyMode is passed where a sku guid is expected, and
                // addIdcZipComponent uses it for the excluded-mode check.
                ComponentDownloader.addIdcZipComponent(result, p.first.attr_guid, TemplateConsts.convertBeautyModeToCategory(beautyMode));
                continue;
            }
            Log.d("IdSystemDataHelper", "no zip, pattern id: " + p.first.attr_guid);
            p.first.parse(result, sourceType, categoryCode, intensity, networkQueryResult);
        }
    }

    private void processPalettes(TemplateUtils.TemplateBuilder result, IdSystemResult downloadResult)
    {
        for (Pair<PaletteParser, Long> p : downloadResult.palettes)
        {
            p.first.toProcessData(result, categoryCode, sourceType, downloadResult);
        }
    }
}
