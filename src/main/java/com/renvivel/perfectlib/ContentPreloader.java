/*
 * Copies bundled content into the app's download folders and database, then records which
 * component ids are usable. preload() runs six stages in a fixed order: ID-system components, fun
 * stickers, SKUs, SKU sets, looks and per-feature mapping tables. The stages read JSON and zip
 * files from a debug folder on disk or from APK assets. The shared preloadedIds set carries ids
 * registered by earlier stages, so later SKU and look checks can tell whether the patterns and
 * components they need are present. A failed item is reported through the callback wrapper under
 * its id, and a failed stage is logged and swallowed so the next stage still runs.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.android.Apk;
import com.renvivel.common.downloader.UnzipHelper;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.network.DownloadKey;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.exceptions.ContentIssueException;
import com.renvivel.perfectlib.exceptions.FunStickerNotSupportedException;
import com.renvivel.perfectlib.exceptions.LookNotSupportedException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.camera.FunStickerTemplate;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.database.ymk.makeupitem.MakeupItemDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.shape.ShapeInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.database.ymk.texture.TextureDao;
import com.renvivel.perfectlib.ph.kernelctrl.networkmanager.task.MakeupItemListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadTasks;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sdk.MappingTable;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuMetadataParser;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuDownloadHelper;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuResult;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateRecord;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKDownloadLookEvent;
import com.renvivel.perfectlib.ymk.kernelctrl.BaseConfigHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.download.DownloadStateMonitors;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.io.ByteStreams;
import com.renvivel.thirdparty.com.google.common.io.Closeables;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance resolves one fixed set of source folders, and every stage reads from them, so the
 * folder layout cannot change after construction.
 */
final class ContentPreloader {
    private static final String TAG = "ContentPreloader";
    /**
     * Ids of components, patterns and reference elements known to be in the database. Stages fill
     * it when they install something and also when they find an item already installed. SKU checks
     * read it and the look download tasks receive it. Backing it with a ConcurrentHashMap lets
     * adds and removals come from more than one thread.
     */
    private final Set<String> preloadedIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * True when the debug preload folder exists. Every read then goes through java.io files
     * instead of the asset manager, so the folder strings below are filesystem paths in one mode
     * and asset-relative paths in the other.
     */
    private final boolean useLocalFolder;
    /**
     * Unlike the other folder fields it has no trailing slash. Callers wrap it with
     * IO.makeDirPrefix before appending a component id.
     */
    private final String builtInFolder;
    private final String funStickerFolder;
    private final String tutorialFolder;
    private final String skuFolder;
    private final String skuSetFolder;
    private final String lookFolder;
    private final String mappingFolder;
    /**
     * Collects a per-id exception for each item that could not be preloaded. None of these
     * exceptions reach the subscriber of preload().
     */
    private final PerfectLib.InitialCallbackWrapper callbackWrapper;
    /**
     * Only FILE makes the SKU stage unpack the image room zip. With any other value
     * SkuDataForProtocol.create gets a null room folder.
     */
    private final Configuration.ImageSource imageSource;

    /**
     * Resolves every folder once. The debug folder wins over the assets path whenever it is a
     * directory, and a path that is not assets is rejected with UnsupportedOperationException.
     * Only a funStickerQuality of exactly SD selects the SD subfolder; HD and null both give HD.
     * With the debug folder, for example, the fun sticker folder becomes DEBUG_ROOT_FOLDER +
     * "preload/FunSticker/HD/".
     */
    ContentPreloader(Path assetsPath, PerfectLib.InitialCallbackWrapper callbackWrapper, Configuration.ImageSource imageSource, Configuration.FunStickerQuality funStickerQuality) {
        final String testPreloadPath = BaseConfigHelper.DEBUG_ROOT_FOLDER + "preload/";
        final File testPreloadDir = new File(testPreloadPath);
        final String funStickerSubFolderName = (funStickerQuality == Configuration.FunStickerQuality.SD) ?
                "SD" :
                "HD";

        // isDirectory is false both for a missing path and for a plain file, so either case falls
        // through to the assets branch.
        if (testPreloadDir.isDirectory()) {
            Log.d(TAG, "preload test folder exist! use this folder to preload content");
            useLocalFolder = true;
            builtInFolder = testPreloadPath + "Built-in";
            funStickerFolder = testPreloadPath + "FunSticker" + "/" + funStickerSubFolderName + "/";
            skuFolder = testPreloadPath + "SKU/";
            skuSetFolder = testPreloadPath + "SKU_SET/";
            lookFolder = testPreloadPath + "LOOK/";
            mappingFolder = testPreloadPath + "MAPPING/";
            tutorialFolder = testPreloadPath + "TUTORIAL/";
        } else if (assetsPath.isAssets) {
            Log.d(TAG, "use assets folder to preload content");
            useLocalFolder = false;
            // Normalised with IO.makeDirPrefix so that each folder name can be appended straight
            // after it.
            final String absoluteAssetPath = IO.makeDirPrefix(assetsPath.path);
            builtInFolder = absoluteAssetPath + "Built-in";
            funStickerFolder = absoluteAssetPath + "FunSticker" + "/" + funStickerSubFolderName + "/";
            skuFolder = absoluteAssetPath + "SKU/";
            skuSetFolder = absoluteAssetPath + "SKU_SET/";
            lookFolder = absoluteAssetPath + "LOOK/";
            mappingFolder = absoluteAssetPath + "MAPPING/";
            tutorialFolder = absoluteAssetPath + "TUTORIAL/";
        } else {
            throw new UnsupportedOperationException("External path isn't supported.");
        }
        this.callbackWrapper = callbackWrapper;
        this.imageSource = imageSource;
    }

    /**
     * Builds the whole preload as one cold Completable: nothing is read until subscription, and
     * each subscription runs every stage again. Stages are joined with andThen, so each starts
     * only after the previous one completes. Every stage except the last ends in
     * onErrorResumeNext, which turns a stage failure into completion. The result therefore
     * completes even when files are missing, and per-item problems surface only through
     * callbackWrapper.
     */
    Completable preload() {
        // Completable.using records System.nanoTime at subscription, and its disposer logs the
        // elapsed milliseconds when the chain ends. For a run of 2,500,000,000 ns, the integer
        // division by 1,000,000 prints 2500 ms.
        return Completable.using(System::nanoTime, startTime ->
                Observable.fromCallable(() ->
                        // list ID system temp folder
                        Objects.requireNonNull(
                                useLocalFolder ?
                                        new File(builtInFolder).list() :
                                        PfCommons.getApplicationContext().getAssets().list(builtInFolder),
                                "asset folder is invalid, path=" + builtInFolder))
                        .flatMapIterable(it -> Arrays.asList(it))

                        // get ID system component id
                        .map(it -> new File(it).getName())
                        .filter(it -> !TextUtils.isEmpty(it))

                        // ignore already existed components
                        .filter(it -> {
                            // An id counts as present if the pattern, texture or shape table
                            // already has it. Such ids still go into preloadedIds so that SKUs
                            // referring to them pass their pattern checks later.
                            final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
                            if ((PatternInfoDao.getById(db, it) != null) ||
                                    (TextureDao.getById(db, it) != null) ||
                                    (ShapeInfoDao.loadPage(db, it) != null)) {
                                preloadedIds.add(it);
                                Log.d(TAG, "[preloadIdSystemContent] pass already in database component, id=" + it);
                                return false;
                            }
                            return true;
                        })

                        // preload ID system content
                        .flatMapSingle(id ->
                                Single.fromCallable(() -> preloadIdSystemContent(id, IO.makeDirPrefix(builtInFolder) + IO.makeDirPrefix(id) + "content.zip"))
                                        .onErrorResumeNext(throwable -> {
                                            // A per-id failure is reported and replaced by the id
                                            // itself. One broken content.zip therefore does not
                                            // end the flatMapSingle, and the remaining folders are
                                            // still processed.
                                            Log.e(TAG, "preload ID system content failed, id=" + id, throwable);
                                            callbackWrapper.put(id, new ContentIssueException(throwable));
                                            return Single.fromCallable(() -> id);
                                        }))
                        .toList().ignoreElement()
                        .onErrorResumeNext(t -> {
                            // Reached for errors outside the per-id handler, such as a null folder
                            // listing caught by requireNonNull. The stage is logged and skipped,
                            // and fun stickers still load.
                            Log.e(TAG, "preload ID system content error", t);
                            return Completable.complete();
                        }).doOnComplete(() ->
                        Log.d(TAG, "[preloadIdSystemContent] done")
                ).andThen(Observable.fromCallable(() -> {
                            // read metadata json
                            final String metaDataFilePath = funStickerFolder + "metadata.json";
                            Log.d(TAG, "[preloadFunStickerContent] read metadataFilePath=" + metaDataFilePath);
                            // A missing metadata.json makes this throw. That ends the whole fun
                            // sticker stage in the handler below, not just a single sticker.
                            final String idsJsonStr = readAssetText(metaDataFilePath);

                            // parse JSON
                            final List<FunStickerMetadata.Template> templates = GsonHelper.GSON.fromJson(idsJsonStr, FunStickerMetadata.class).templates;
                            Log.d(TAG, "[preloadFunStickerContent] parse templates, size=" + templates.size());
                            return templates;
                        }).flatMapIterable(Functions.<List<FunStickerMetadata.Template>>identity())
                                .filter(it -> !TextUtils.isEmpty(it.guid))

                                // ignore already existed components
                                .filter(it -> {
                                    // Stickers already recorded in the id-system table are only
                                    // registered in preloadedIds; they are not unzipped again.
                                    final String guid = it.guid;
                                    if (IdSystemDao.find(YMKDatabase.getReadableDatabase(), guid).isPresent()) {
                                        preloadedIds.add(guid);
                                        Log.d(TAG, "[preloadFunStickerContent] pass already in database component, id=" + guid);
                                        return false;
                                    }
                                    return true;
                                })

                                .flatMapSingle(it -> {
                                    final String guid = it.guid;
                                    // Resolved outside the callable so that the error handler
                                    // below can delete the same path when any later step fails.
                                    final File templateFile = ComponentDownloader.getIdSystemDataFile(guid);
                                    return Single.fromCallable(() -> {
                                                // unzip template
                                                Log.d(TAG, "[preloadFunStickerContent] copy component id=" + guid);
                                                // The zip path is funStickerFolder/guid/downloadURL.
                                                // downloadURL is used as a file name inside the
                                                // sticker's own folder and is never fetched.
                                                unzipAsset(IO.makeDirPrefix(funStickerFolder) + IO.makeDirPrefix(guid) + it.downloadURL, templateFile);

                                                Log.d(TAG, "[preloadFunStickerContent] validate version id=" + guid);
                                                // Parsing after the unzip validates the unpacked
                                                // files. A template with an unsupported version
                                                // raises FunStickerNotSupportedException before
                                                // anything reaches the database.
                                                final FunStickerTemplate template = TemplateCodec.parseFunStickerTemplate(guid, false);
                                                if (!template.isSupportedVersion()) {
                                                    throw new FunStickerNotSupportedException("SDK supports version 5 but template \"" + guid + "\" is version " + template.getVersion());
                                                }

                                                // insert component to db
                                                Log.d(TAG, "[preloadFunStickerContent] insert component id=" + guid);
                                                final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
                                                // The record insert runs in a transaction, so a
                                                // failed insert leaves no partial row. The guid is
                                                // added to preloadedIds only after the insert
                                                // returns.
                                                DBUtility.runInTransaction(db, () -> {
                                                    final TemplateRecord templateRecord = new TemplateRecord(guid);
                                                    IdSystemDao.insert(db, templateRecord);
                                                });
                                                preloadedIds.add(guid);
                                                return guid;
                                            }).onErrorResumeNext(t -> {
                                                // delete half-baked template file
                                                FileUtils.deleteRecursive(templateFile);

                                                // The unpacked folder is deleted before reporting,
                                                // so a later run finds neither a row nor stale files
                                                // for this guid and tries it again.
                                                Log.e(TAG, "preload fun sticker content failed, id=" + guid, t);
                                                // Version rejections are passed on unchanged so that
                                                // callers can tell them apart. Any other failure is
                                                // wrapped in a ContentIssueException.
                                                if (t instanceof FunStickerNotSupportedException) {
                                                    callbackWrapper.put(guid, t);
                                                } else {
                                                    callbackWrapper.put(guid, new ContentIssueException(t));
                                                }
                                                return Single.fromCallable(() -> guid);
                                            }
                                    );
                                })
                                .toList().ignoreElement()
                                .onErrorResumeNext(t -> {
                                    // A FileNotFoundException is logged by its message only; other
                                    // errors keep their stack trace. Either way the stage
                                    // completes and the SKU stage runs next.
                                    if (t instanceof FileNotFoundException) {
                                        Log.e(TAG, "preload fun sticker content error." + t);
                                    } else {
                                        Log.e(TAG, "preload fun sticker content error", t);
                                    }
                                    return Completable.complete();
                                }).doOnComplete(() ->
                                        Log.d(TAG, "[preloadFunStickerContent] done")
                                )
                        )
                        .andThen(Observable.defer(() -> {
                                    // Wrapping the body in defer moves these file reads from the
                                    // assembly of the chain to the moment andThen subscribes,
                                    // which is after fun stickers finish.
                                    final String idsFilePath = skuFolder + "SKU_info.json";
                                    Log.d(TAG, "[preloadSku] read versionFilePath=" + idsFilePath);
                                    final String jString = readAssetText(idsFilePath);

                                    // parse JSON
                                    final SkuVersions skuVersions = GsonHelper.GSON.fromJson(jString, SkuVersions.class);
                                    // SKU_info.json supplies per-SKU version requirements and
                                    // metadata.json below supplies the SKU definitions. Both files
                                    // must list the same guids.
                                    Log.d(TAG, "[preloadSku] check versions, size=" + skuVersions.skus.size());

                                    final String metaDataFilePath = skuFolder + "metadata.json";
                                    Log.d(TAG, "[preloadSku] read metadataFilePath=" + metaDataFilePath);
                                    final String metadata = readAssetText(metaDataFilePath);


                                    final SkuMetadataParser parser = new SkuMetadataParser(metadata);

                                    final Collection<SkuMetadata> loadedMetadata = parser.getSkus();
                                    // requireNonNull makes a null entry in the parsed metadata
                                    // fail the whole SKU stage instead of being skipped.
                                    List<String> skuIDs = FluentIterable.from(loadedMetadata)
                                            .transform(it -> Objects.requireNonNull(it).skuGUID).toList();

                                    // Does the sku exist in sku_info but cannot find it in metadata.
                                    Map<String, SkuVersions.SkuVersion> skuVersionMap = new HashMap<>();
                                    // A guid found only in SKU_info.json is reported but still
                                    // kept in the map. With no metadata it is simply never
                                    // preloaded. For a repeated guid the last entry wins.
                                    for (SkuVersions.SkuVersion skuVersion : skuVersions.skus) {
                                        skuVersionMap.put(skuVersion.guid, skuVersion);
                                        if (!skuIDs.contains(skuVersion.guid)) {
                                            String message = "sku id=" + skuVersion.guid + " only define in file SKU_info.json, also has to define in metadata.json!";
                                            Log.e(TAG, "[preloadSku] " + message);
                                            callbackWrapper.put(skuVersion.guid, new ContentIssueException(message));
                                        }
                                    }
                                    // Choose the sku of supported version
                                    List<SkuMetadata> supportedSkuMetadataList = new ArrayList<>();
                                    for (SkuMetadata metadata2 : loadedMetadata) {
                                        SkuVersions.SkuVersion skuVersion = skuVersionMap.get(metadata2.skuGUID);
                                        // A metadata guid without a version entry is reported and
                                        // left out.
                                        if (skuVersion == null) {
                                            String message = "sku id=" + metadata2.skuGUID + " only define in file metadata.json, also has to define in SKU_info.json correctly!";
                                            Log.e(TAG, "[preloadSku] " + message);
                                            callbackWrapper.put(metadata2.skuGUID, new ContentIssueException(message));
                                        } else if ((Float.compare(skuVersion.makeupVer, 1.0f) >= 0)
                                                && (Float.compare(SkuBeautyMode.FeatureType.getMakeupVersion(metadata2.type), skuVersion.makeupVer) >= 0)
                                                && (Float.compare(skuVersion.skuFormatVer, 1.0f) >= 0)
                                                && (Float.compare(4.0f, skuVersion.skuFormatVer) >= 0)) {
                                            // Reached only when makeupVer is at least 1, does not
                                            // exceed the makeup version this SDK supports for the
                                            // SKU's type, and skuFormatVer lies in 1 to 4
                                            // inclusive. For example, makeupVer 2.0 with a
                                            // supported version of 3.0 and skuFormatVer 4.0
                                            // passes, while skuFormatVer 4.5 would fail. SKUs that
                                            // fail this test are dropped without a callback entry.
                                            supportedSkuMetadataList.add(metadata2);
                                        }
                                    }
                                    // The first count comes from a second parser.getSkus() call,
                                    // so it is the number of SKUs before any filtering.
                                    Log.d(TAG, "[preloadSku] preload metadata size=" + parser.getSkus().size() + ", after version filter size=" + supportedSkuMetadataList.size());
                                    // saveNewerSkuMetadata decides which of the supported SKUs go
                                    // on to be installed; only the SKUs it returns are processed
                                    // below.
                                    return Observable.fromIterable(ApplyEffectUtility.saveNewerSkuMetadata(supportedSkuMetadataList));
                                }).flatMapSingle(metadata -> {
                                    Log.d(TAG, "[preloadSku] preload the new SKU, id=" + metadata.skuGUID);
                                    // Every path through this callable returns the metadata,
                                    // either directly or after a reported issue, and the error
                                    // handler below also emits it. One bad SKU therefore never
                                    // stops the others.
                                    return Single.fromCallable(() -> {
                                        Log.d(TAG, "[preloadSkuByProtocolMethod] sku id=" + metadata.skuGUID);
                                                // Stays null unless images come from files. When
                                                // set, it names an unpacked temporary folder that is
                                                // removed right after the protocol data is built.
                                                String zipFile = null;
                                                if (imageSource == Configuration.ImageSource.FILE) {
                                                    zipFile = getRoomFolder(metadata);
                                                }
                                                // Lets SkuDataForProtocol copy extra-info images out
                                                // of the SKU folder. The IOException is rethrown
                                                // through Unchecked.of so that it can leave the
                                                // lambda.
                                                SkuDataForProtocol.ExtraInfoImageProcessor copyTask = (extraInfoImageFileName, destinationPath) -> {
                                                    try {
                                                        copyContentZip(skuFolder, extraInfoImageFileName, destinationPath);
                                                    } catch (IOException e) {
                                                        throw Unchecked.of(e);
                                                    }
                                                };
                                                // Built from this single SKU. The branches below
                                                // decide whether it is saved, and some add templates
                                                // to it first.
                                                SkuDataForProtocol data = SkuDataForProtocol.create(Collections.singleton(metadata), imageSource, zipFile, copyTask);
                                                if (zipFile != null) {
                                                    FileUtils.deleteRecursive(new File(zipFile)); // delete temp folder
                                                }

                                                // Eyewear is handled entirely inside this block, and
                                                // every path here returns. Eyewear SKUs therefore
                                                // never reach the download-component check at the
                                                // end.
                                                if (SkuTemplateUtils.getFeatureType(metadata.type) == SkuBeautyMode.FeatureType.EYE_WEAR) {
                                                    // An eyewear SKU without a sub type is returned
                                                    // unsaved and gets no callback entry.
                                                    if (TextUtils.isEmpty(metadata.subType)) {
                                                        Log.e(TAG, "Skip empty sub type for eyewear SKU.");
                                                        return metadata;
                                                    } else if (ItemSubType.EYEWEAR_CUBE.getKey().equals(metadata.subType)) {
                                                        // Parse the templates of Eyewear Cube from zip files
                                                        final File zipFolder = prepareContentZip(metadata, true, false);
                                                        // Cube templates are parsed from the SKU's own
                                                        // content zip, unpacked with addToPreload true. The
                                                        // unpacked folder is removed once parsing is done.
                                                        SkuDataForProtocol.parseEyewearTemplates(metadata, data, zipFolder);
                                                        FileUtils.deleteRecursive(zipFolder);
                                                    } else if (ItemSubType.EYEWEAR_3D.getKey().equals(metadata.subType)) {
                                                        // The items in SKU will be checked if the patterns are available
                                                        for (SkuMetadata.Item item : metadata.items) {
                                                            // 3D eyewear is not unpacked here. Every pattern it
                                                            // names must already be in preloadedIds, for example
                                                            // from the ID-system stage. Otherwise the SKU is
                                                            // reported and left unsaved.
                                                            for (ItemTemplateParser parser : item.info.itemContent.patterns) {
                                                                if (TextUtils.isEmpty(parser.attr_patternGuid)) {
                                                                    String message = "No pattern GUID can be found in SKU '" + item.itemGUID + "'";
                                                                    Log.e(TAG, "[preloadSkuByProtocolMethod] " + message);
                                                                    callbackWrapper.put(metadata.skuGUID, new ContentIssueException(message));
                                                                    return metadata;
                                                                } else if (!preloadedIds.contains(parser.attr_patternGuid)) {
                                                                    String message = "preload sku failed, lack of pattern=" + parser.attr_patternGuid + ", id=" + metadata.skuGUID;
                                                                    Log.e(TAG, "[preloadSkuByProtocolMethod] " + message);
                                                                    callbackWrapper.put(metadata.skuGUID, new ContentIssueException(message));
                                                                    return metadata;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        Log.e(TAG, "Skip unknown sub type '" + metadata.subType + "' for eyewear SKU.");
                                                        return metadata;
                                                    }

                                                    // The templates of SKU are defined, and then we can save to DB.
                                                    data.saveToDatabase();
                                                    return metadata;
                                                }

                                                // Ring, bracelet, watch and necklace SKUs share one
                                                // check: every pattern must be known. A missing
                                                // pattern gets a single reload attempt from the
                                                // SKU's content zip before the SKU is reported.
                                                if (ImmutableList.of(SkuBeautyMode.FeatureType.RING, SkuBeautyMode.FeatureType.BRACELET,
                                                        SkuBeautyMode.FeatureType.WATCH, SkuBeautyMode.FeatureType.NECKLACE).contains(SkuTemplateUtils.getFeatureType(metadata.type))) {
                                                    for (SkuMetadata.Item item : metadata.items) {
                                                        for (ItemTemplateParser parser : item.info.itemContent.patterns) {
                                                            // An empty pattern guid cannot be reloaded, so it
                                                            // fails the SKU at once.
                                                            if (TextUtils.isEmpty(parser.attr_patternGuid)) {
                                                                String message = "No pattern GUID can be found in SKU '" + item.itemGUID + "'";
                                                                Log.e(TAG, "[preloadSkuByProtocolMethod] " + message);
                                                                callbackWrapper.put(metadata.skuGUID, new ContentIssueException(message));
                                                                return metadata;
                                                            } else if (!preloadedIds.contains(parser.attr_patternGuid)) {
                                                                String message = "preload sku failed, lack of pattern=" + parser.attr_patternGuid + ", id=" + metadata.skuGUID;
                                                                Log.e(TAG, "[preloadSkuByProtocolMethod] " + message);
                                                                // lastZip is used only for the log line. The reload
                                                                // below builds its path from the same two parts.
                                                                File lastZip = new File(IO.makeDirPrefix(skuFolder) + metadata.content_zip);
                                                                new File("");
                                                                Log.d(TAG, "try to reload " + lastZip.getAbsolutePath());
                                                                // reloadContentZip unpacks skuFolder + content_zip
                                                                // as an ID-system package under this pattern's id;
                                                                // on success the id is in preloadedIds and the loop
                                                                // moves on. If it throws, the exception reaches the
                                                                // SKU error handler instead of the message built
                                                                // above.
                                                                reloadContentZip(parser.attr_patternGuid, metadata.content_zip);

                                                                if (preloadedIds.contains(parser.attr_patternGuid)) {
                                                                    Log.d(TAG, "Content zip of " + parser.attr_patternGuid + "reloaded.");
                                                                    continue;
                                                                }
                                                                callbackWrapper.put(metadata.skuGUID, new ContentIssueException(message));
                                                                return metadata;
                                                            }
                                                        }
                                                    }

                                                    // The templates of SKU are defined, and then we can save to DB.
                                                    data.saveToDatabase();
                                                    return metadata;
                                                }

                                                // Earrings list their patterns as plain ids in
                                                // item.info.pattern rather than through template
                                                // parsers, but they follow the same reload-once
                                                // rule.
                                                if (SkuTemplateUtils.getFeatureType(metadata.type) == SkuBeautyMode.FeatureType.EARRINGS) {
                                                    for (SkuMetadata.Item item : metadata.items) {
                                                        for (String patternId : item.info.pattern) {
                                                            if (TextUtils.isEmpty(patternId)) {
                                                                String message = "No pattern GUID can be found in SKU '" + item.itemGUID + "'";
                                                                Log.e(TAG, "[preloadSkuByProtocolMethod] " + message);
                                                                callbackWrapper.put(metadata.skuGUID, new ContentIssueException(message));
                                                                return metadata;
                                                            } else if (!preloadedIds.contains(patternId)) {
                                                                String message = "preload sku failed, lack of pattern=" + patternId + ", id=" + metadata.skuGUID;
                                                                Log.e(TAG, "[preloadSkuByProtocolMethod] " + message);
                                                                File lastZip = new File(IO.makeDirPrefix(skuFolder) + metadata.content_zip);
                                                                Log.d(TAG, "try to reload " + lastZip.getAbsolutePath());
                                                                reloadContentZip(patternId, metadata.content_zip);
                                                                if (preloadedIds.contains(patternId)) {
                                                                    Log.d(TAG, "Content zip of " + patternId + " reloaded.");
                                                                    continue;
                                                                }
                                                                callbackWrapper.put(metadata.skuGUID, new ContentIssueException(message));
                                                                return metadata;
                                                            }
                                                        }
                                                    }

                                                    // The templates of SKU are defined, and then we can save to DB.
                                                    data.saveToDatabase();
                                                    return metadata;
                                                }

                                                // Nail and eye-contact SKUs unpack their own
                                                // templates and register the pattern ids they
                                                // contain, so those ids exist before the component
                                                // check that follows.
                                                if (SkuTemplateUtils.getFeatureType(metadata.type) == SkuBeautyMode.FeatureType.NAIL) {
                                                    preloadNailContent(metadata, data);
                                                } else if (SkuTemplateUtils.getFeatureType(metadata.type) == SkuBeautyMode.FeatureType.EYE_CONTACT) {
                                                    preloadEyeContactContent(metadata, data);
                                                }

                                                // check patterns
                                                final ImmutableList<String> downloadComponentIds = FluentIterable.from(data.downloadComponents)
                                                        .filter(f -> Objects.requireNonNull(f).getDownloadType() == SkuDataForProtocol.DownloadType.IDC || f.getDownloadType() == SkuDataForProtocol.DownloadType.IDC_FILES)
                                                        .transform(f -> Objects.requireNonNull(f).getId())
                                                        .toList();

                                                // Only IDC and IDC_FILES components are checked, and
                                                // each such id must be in preloadedIds. A SKU with
                                                // no such components passes, because the check
                                                // returns true for an empty list.
                                                if (!isDownloadComponentsIntact(downloadComponentIds)) {
                                                    String message = "preload sku failed, lack of download component, id=" + metadata.skuGUID;
                                                    Log.e(TAG, "[preloadSkuByProtocolMethod] " + message);
                                                    callbackWrapper.put(metadata.skuGUID, new ContentIssueException(message));
                                                    return metadata;
                                                }

                                                // The templates of SKU are defined, and then we can save to DB.
                                                data.saveToDatabase();
                                                return metadata;
                                            }
                                    ).onErrorResumeNext(t -> {
                                        // Any exception from the callable lands here, including
                                        // one from a reload or from prepareContentZip. The SKU is
                                        // reported and emitted anyway so that the list keeps
                                        // going.
                                        Log.e(TAG, "[preloadSku] failed, id=" + metadata.skuGUID, t);
                                        callbackWrapper.put(metadata.skuGUID, new ContentIssueException(t));
                                        return Single.<SkuMetadata>just(metadata);
                                    });
                                })
                                .toList()
                                .doOnSuccess(e -> Log.d(TAG, "[preloadSku] success, preloaded size=" + e.size())).ignoreElement()
                                .onErrorResumeNext(t -> {
                                    // Reached when building the SKU list fails, for example on a
                                    // missing file, bad JSON or a null entry. Per-SKU errors are
                                    // already handled above.
                                    if (t instanceof FileNotFoundException) {
                                        Log.e(TAG, "[preloadSku] error, please check json files format and void empty(null) item." + t);

                                    } else {
                                        Log.e(TAG, "[preloadSku] error, please check json files format and void empty(null) item", t);
                                    }
                                    return Completable.complete();
                                }).doOnComplete(() -> Log.d(TAG, "[preloadSku] complete"))
                        ).andThen(Completable.defer(() -> {
                                    // In the SKU set stage, either every set is accepted or none
                                    // is.
                                    final String idsFilePath = skuSetFolder + "SKU_SET_info.json";
                                    Log.d(TAG, "[preloadSkuSet] read versionFilePath=" + idsFilePath);
                                    final String jString = readAssetText(idsFilePath);

                                    // parse JSON
                                    final SkuSetIds skuSetIds = GsonHelper.GSON.fromJson(jString, SkuSetIds.class);

                                    boolean isSupportedVersion = true;
                                    final ArrayList<String> skuSetIdsList = new ArrayList<String>();
                                    for (final SkuSetIds.SkuSetId skuSetId : skuSetIds.skuSets) {
                                        skuSetIdsList.add(skuSetId.guid);
                                        // makeupVer must lie in 1 to 9 inclusive. The first set
                                        // outside that range stops the loop and the whole stage
                                        // installs nothing. For versions 2.0, 10.0 and 3.0, the
                                        // loop stops at 10.0 and the third set is never added to
                                        // the list.
                                        if (Float.compare(skuSetId.makeupVer, 1.0f) < 0 || Float.compare(9.0f, skuSetId.makeupVer) < 0) {
                                            Log.d(TAG, "Version of skuSetID : " + skuSetId.guid + " is not supported.");
                                            isSupportedVersion = false;
                                            break;
                                        }
                                    }

                                    // Starts as an empty completion, so an unsupported version
                                    // skips the rest of the stage without an error.
                                    Completable completable = Completable.complete();
                                    if (isSupportedVersion) {
                                        final String metaDataFilePath = skuSetFolder + "metadata.json";
                                        Log.d(TAG, "[preloadSkuSet] read metadataFilePath=" + metaDataFilePath);
                                        final String metadata = readAssetText(metaDataFilePath);
                                        // A working copy: each set found in metadata.json is
                                        // removed from it. Whatever remains is a guid that
                                        // SKU_SET_info.json lists but metadata.json lacks.
                                        final List<String> ids = new ArrayList<>(skuSetIdsList);

                                        // parse set list for responses
                                        final SkuSetResponse skuSets = GsonHelper.GSON.fromJson(metadata, SkuSetResponse.class);
                                        for (final SkuSetResponse.SkuSetInfo skuSet : skuSets.getSkuSetInfos()) {
                                            Log.d(TAG, "[queryAndSyncToDB] getSkuSetList::skuSetId=" + skuSet.skuSetId);
                                            ids.remove(skuSet.skuSetId);
                                        }
                                        // A single missing set aborts the stage. The exception is
                                        // caught by the stage's handler below, so none of the sets
                                        // are synced.
                                        if (!ids.isEmpty()) {
                                            Log.e(TAG, "[queryAndSyncToDB] Can't get these SKU sets=" + ids);
                                            throw new RuntimeException("Can't get these SKU sets=" + ids);
                                        }
                                        // save to DB
                                        completable = TemplateCodec.SkuSetRepository.syncToDatabase(skuSets.getSkuSetInfos(), true);
                                    }

                                    // The sync Completable runs inside this stage, so its errors
                                    // are also caught by the handler below.
                                    return completable;
                                }).onErrorResumeNext(t -> {
                                    if (t instanceof FileNotFoundException) {
                                        Log.e(TAG, "[preloadSkuSet] error, please check json files format and void empty(null) item." + t);
                                    } else {
                                        Log.e(TAG, "[preloadSkuSet] error, please check json files format and void empty(null) item", t);
                                    }
                                    return Completable.complete();
                                }).doOnComplete(() -> Log.d(TAG, "[preloadSkuSet] complete"))
                        ).andThen(Single.fromCallable(() -> {
                                    // Look stage: metadata is first filtered by version and type
                                    // into a map keyed by id; then reference elements and looks
                                    // are installed.
                                    final String idsFilePath = lookFolder + "LOOK_info.json";
                                    Log.d(TAG, "[preloadLook] read versionFilePath=" + idsFilePath);
                                    final String jString = readAssetText(idsFilePath);

                                    // parse JSON
                                    final LookVersions lookVersions = GsonHelper.GSON.fromJson(jString, LookVersions.class);
                                    // A LOOK_info.json without a looks array leaves looks null, so
                                    // this call throws and the whole look stage is skipped.
                                    Log.d(TAG, "[preloadLook] check versions, size=" + lookVersions.looks.size());

                                    final String metaDataFilePath = lookFolder + "metadata.json";
                                    Log.d(TAG, "[preloadLook] read metadataFilePath=" + metaDataFilePath);
                                    final String metadata = readAssetText(metaDataFilePath);
                                    final List<LookMetadata> loadedMetadata = new MakeupItemListResponse(metadata).getItems();

                                    // Maps each guid to its required makeupVer, and for a repeated
                                    // guid the later entry wins. blockingGet returns at once
                                    // because the source is an in-memory list.
                                    final Map<String, Float> lookVersionMap = Observable.fromIterable(lookVersions.looks)
                                            .collect(HashMap<String, Float>::new, (result, version) -> {
                                                result.put(version.guid, version.makeupVer);
                                            }).blockingGet();

                                    final HashMap<String, LookMetadata> supportedVersionMetadata = new HashMap<>();
                                    for (final LookMetadata metadata2 : loadedMetadata) {
                                        final String metadata2Id = metadata2.getId();
                                        final Float requiredVersion = lookVersionMap.get(metadata2.getId());
                                        if (requiredVersion == null) {
                                            String message = metadata2Id + " is only defined in metadata.json, also has to be defined in LOOK_info.json!";
                                            Log.e(TAG, "[preloadLook] " + message);
                                            callbackWrapper.put(metadata2Id, new ContentIssueException(message));
                                            continue;
                                        }

                                        final float currentSupportedVersion;
                                        // The version this SDK accepts depends on the look type.
                                        // NailLook is capped at 15.0, and Look, Earrings and
                                        // EyeWear use TemplateUtils.MAKEUP_VERSION. Any other type
                                        // is skipped without a report.
                                        if ("NailLook".equalsIgnoreCase(metadata2.getType())) {
                                            currentSupportedVersion = 15.0f;
                                        } else if ("Look".equalsIgnoreCase(metadata2.getType()) || "Earrings".equalsIgnoreCase(metadata2.getType()) || "EyeWear".equalsIgnoreCase(metadata2.getType())) {
                                            currentSupportedVersion = TemplateUtils.MAKEUP_VERSION;
                                        } else {
                                            continue;
                                        }

                                        // Only metadata that passes putValidMetadata enters the
                                        // map. Reference elements are later looked up in this map,
                                        // so an element rejected here also fails every look that
                                        // refers to it.
                                        putValidMetadata(supportedVersionMetadata, metadata2, requiredVersion, currentSupportedVersion);
                                    }
                                    return supportedVersionMetadata;
                                }).flatMapObservable(loadedMetadata -> {
                                    // Splits the accepted metadata: Look and NailLook types become
                                    // looks, and every other accepted type is treated as a
                                    // reference element.
                                    final List<LookMetadata> referenceElementList = new ArrayList<>();
                                    final List<LookMetadata> looKList = new ArrayList<>();
                                    for (final LookMetadata metadata : loadedMetadata.values()) {
                                        if ("Look".equalsIgnoreCase(metadata.getType()) || "NailLook".equalsIgnoreCase(metadata.getType())) {
                                            // A look is reported and skipped if any of its
                                            // reference elements is missing from the filtered map.
                                            if (!isReferenceElementIdIntegrity(metadata.getReferenceElements(), loadedMetadata)) {
                                                String errorMessage = "preload failed, lack of reference_element, id=" + metadata.getId();
                                                Log.e(TAG, errorMessage);
                                                callbackWrapper.put(metadata.getId(), new ContentIssueException(errorMessage));
                                            } else if (metadata.getVersion() > LookHandler.getInstalledVersion(metadata)) {
                                                // delete old LOOK cache files
                                                CacheCleaner.deleteById(metadata.getId(), true);
                                                // update old LOOK DB
                                                looKList.add(metadata);
                                            } else {
                                                Log.d(TAG, "[preloadLook] pass already in database look, id=" + metadata.getId());
                                            }
                                        } else if (MakeupItemDao.getById(YMKDatabase.getReadableDatabase(), metadata.getId()) == null) {
                                            // Reference elements are put into preloadedIds whether
                                            // they are new or already stored. A new element gets
                                            // the id before its download, and a failed download
                                            // removes it again below.
                                            preloadedIds.add(metadata.getId());
                                            referenceElementList.add(metadata);
                                        } else {
                                            preloadedIds.add(metadata.getId());
                                            Log.d(TAG, "[preloadLook] pass already in database reference_element, id=" + metadata.getId());
                                        }
                                    }

                                    //always put reference_element at first
                                    Log.d(TAG, "[preloadLook] preload referenceElementList.size()=" + referenceElementList.size() + ", lookList.size()=" + looKList.size());
                                    // Emitted in this order, reference elements first and then
                                    // looks. flatMapSingle subscribes to the inner sources in
                                    // arrival order, but completion order depends on the download
                                    // tasks.
                                    final Collection<LookMetadata> metadataList = new ArrayList<>(referenceElementList);
                                    metadataList.addAll(looKList);
                                    return Observable.fromIterable(metadataList);
                                }).flatMapSingle(it -> Single.defer(() -> {
                                    Log.d(TAG, "[preloadLook] id=" + it.getId());

                                    // copy content zip to the download folder
                                    final String zipFileName = lastPathSegment(it.getDownloadUrl());
                                    // The zip named by the last segment of the download URL is
                                    // copied from lookFolder/id/ into the look's files folder. It
                                    // is then handed to the download task as its zip file.
                                    final String destination =
                                            DownloadFolderHelper.getFilesFolderPath(it) + "/" + zipFileName;
                                    copyContentZip(lookFolder + it.getId() + "/", zipFileName, destination);
                                    File contentZip = new File(destination);
                                    // setLoadSkuSet is true only when the type is Look, ignoring
                                    // case. The shared preloadedIds set is passed in, so the task
                                    // sees ids registered by earlier stages.
                                    return DownloadTasks.DefaultDownloadTasks.forZipFile(it, contentZip)
                                            .setLoadSkuSet("Look".equalsIgnoreCase(it.getType()))
                                            .setKey(DownloadKey.Guid.make(it.getGuid()))
                                            .setMonitor(DownloadStateMonitors.createDownloadLookMonitor(MCSDKDownloadLookEvent.Source.CAM, it.getId(), it.getSize()))
                                            .setPreloadedIds(preloadedIds)
                                            .build().toSingle(null)
                                            .map(c -> {
                                                // The look row is inserted only after the download
                                                // task succeeds.
                                                LookDao.insert(YMKDatabase.getWritableDatabase(), it.getCategory(), it);
                                                return contentZip;
                                            })
                                            .doOnError(throwable -> {
                                                // On failure the id is removed from preloadedIds,
                                                // except when the id itself equals "Look" ignoring
                                                // case.
                                                if (!"Look".equalsIgnoreCase(it.getId())) {
                                                    preloadedIds.remove(it.getId());
                                                }
                                            });
                                }).map(contentZip -> {
                                    // After success the copied zip is deleted and
                                    // LookHandler.updateLook runs for the item.
                                    FileUtils.deleteRecursive(contentZip);
                                    LookHandler.updateLook(it);
                                    return it;
                                }).onErrorResumeNext(t -> {
                                    // A failed look is reported and emitted anyway, so the
                                    // remaining looks keep going.
                                    Log.e(TAG, "[preloadLook] failed, id=" + it.getId(), t);
                                    callbackWrapper.put(it.getId(), new ContentIssueException(t));
                                    return Single.<LookMetadata>just(it);
                                }))
                                .toList()
                                .doOnSuccess(e -> Log.d(TAG, "[preloadLook] success, preloaded size=" + e.size())).ignoreElement()
                                .onErrorResumeNext(t -> {
                                    if (t instanceof FileNotFoundException) {
                                        Log.e(TAG, "[preloadLook] error, please check json files format and void empty(null) item." + t);

                                    } else {
                                        Log.e(TAG, "[preloadLook] error, please check json files format and void empty(null) item", t);
                                    }
                                    return Completable.complete();
                                }).doOnComplete(() -> Log.d(TAG, "[preloadLook] complete"))
                        ).andThen(Observable.fromArray(SkuBeautyMode.FeatureType.values())
                                .filter(e -> (e != SkuBeautyMode.FeatureType.UNDEFINED))
                                .map(Object::toString)
                                .concatMap(type -> {
                                    // Mapping stage: every FeatureType except UNDEFINED is tried
                                    // under its toString name, and concatMap keeps the results in
                                    // enum order. A type with no mapping file yields nothing
                                    // rather than an error.
                                    final Callable<BufferedReader> readerProvider;

                                    if (useLocalFolder) {
                                        final File mappingFile = new File(mappingFolder, type + ".json");
                                        // Existence and file checks run up front, so an absent
                                        // path or a directory is skipped quietly instead of
                                        // failing later in the reader.
                                        if (!mappingFile.exists()) {
                                            Log.d(TAG, "Feature type \"" + type + "\" isn't existed.");
                                            return Observable.empty();
                                        } else if (!mappingFile.isFile()) {
                                            Log.d(TAG, "Mapping file isn't a file. path=" + mappingFile);
                                            return Observable.empty();
                                        }
                                        // The reader is opened lazily inside the Single. If
                                        // opening fails, the FileReader is closed before the error
                                        // is rethrown.
                                        readerProvider = () -> {
                                            FileReader fileReader = null;
                                            try {
                                                fileReader = new FileReader(mappingFile);
                                                return new BufferedReader(fileReader);
                                            } catch (Throwable t) {
                                                Closeables.closeQuietly(fileReader);
                                                throw Unchecked.of(t);
                                            }
                                        };
                                    } else {
                                        final String mappingFilePath = mappingFolder + type + ".json";
                                        boolean isFile = false;
                                        try {
                                            // Assets have no exists() test, so the file is probed
                                            // by opening it and closing it at once.
                                            InputStream inputStream = Apk.openAsset(PfCommons.getApplicationContext(), mappingFilePath);
                                            Closeables.closeQuietly(inputStream);
                                            isFile = true;
                                        } catch (Throwable t) {
                                            Log.d(TAG, "Mapping file isn't existed or isn't a file. path=" + mappingFilePath);
                                        } finally {
                                            // The return inside finally ends this type with an
                                            // empty Observable whenever the probe failed.
                                            if (!isFile) {
                                                return Observable.empty();
                                            }
                                        }

                                        // Reopens the asset for the real read, because the probe
                                        // stream above is already closed.
                                        readerProvider = () -> {
                                            InputStream inputStream = null;
                                            try {
                                                inputStream = Apk.openAsset(PfCommons.getApplicationContext(), mappingFilePath);
                                                return new BufferedReader(new InputStreamReader(inputStream));
                                            } catch (Throwable t) {
                                                Closeables.closeQuietly(inputStream);
                                                throw Unchecked.of(t);
                                            }
                                        };
                                    }

                                    return Single.fromCallable(() -> {
                                        // try-with-resources closes the reader whether parsing
                                        // succeeds or throws.
                                        try (final Reader r = readerProvider.call()) {
                                            final MappingTable mappingLoadInfo = GsonBaseResponse.GSON.fromJson(r, MappingTable.class);
                                            Log.d(TAG, "Feature type \"" + type + "\" mapping file preloaded.");
                                            // Each result pairs the type name with its mappings.
                                            // The collected list goes to
                                            // ProductMappingUtility.mappingUpdateConsumer once all
                                            // types are done.
                                            return Pair.create(type, mappingLoadInfo.getMappings());
                                        }
                                    }).toObservable().onErrorResumeNext(t -> {
                                        // A parse error drops only this type; the other feature
                                        // types still load.
                                        Log.e(TAG, "Preload mapping table failed. type=" + type, t);
                                        return Observable.empty();
                                    });
                                }).toList().doOnSuccess(ProductMappingUtility.mappingUpdateConsumer)
                                .ignoreElement()),
                startTime -> Log.d(TAG, "preload total time=" + (System.nanoTime() - startTime) / 1000000 + " ms"))
        ;
    }

    /**
     * Copies the SKU's content zip from skuFolder/skuGUID/ to the download destination of its
     * content-zip URL, installs it with ContentZipHandler and returns the unpacked folder. With
     * mayNotExist true, a FileNotFoundException from the copy returns null; otherwise it
     * propagates. An empty content_zip skips the copy, so unless the destination already exists
     * the method ends in IllegalStateException.
     */
    private File prepareContentZip(SkuMetadata metadata, boolean addToPreload, boolean mayNotExist) throws IOException {
        final String skuContentZipPath = IO.makeDirPrefix(skuFolder) + IO.makeDirPrefix(metadata.skuGUID);
        final String source = lastPathSegment(metadata.content_zip);
        final String destination = DownloadFolderHelper.getDestinationFilePath(SkuDownloadHelper.getFileUrl(metadata, SkuDownloadHelper.SkuFileType.CONTENT_ZIP));

        // copy zip file to folder
        try {
            copyContentZip(skuContentZipPath, source, destination);
        } catch (FileNotFoundException e) {
            if (mayNotExist) {
                Log.e(TAG, "content zip is not in asset folder. SKU guid=" + metadata.skuGUID);
                return null;
            }
            throw e;
        }
        if (!new File(destination).exists()) {
            throw new IllegalStateException("No content ZIP. SKU guid=" + metadata.skuGUID);
        }

        // unzip
        final SkuResult.DownloadFileHandler handler = new SkuResult.ContentZipHandler(metadata, addToPreload);
        // checkState throws IllegalStateException before install runs if the handler does not
        // report the copied file as ready.
        Preconditions.checkState(handler.isFileReady());
        handler.install(true);

        final File unzipFolder = new File(handler.getTargetFolder());
        // If the target folder is absent after install, the unzip counts as failed.
        if (!unzipFolder.exists()) {
            throw new IllegalStateException("Content ZIP file unzip failed. SKU guid=" + metadata.skuGUID);
        }

        return unzipFolder;
    }

    /**
     * Uses the same copy-and-install steps for the image room zip, but logs every failure,
     * including a missing file, and returns null, so images are optional for a SKU. It also
     * returns null when imageSource is not FILE or the copy produced no file.
     */
    private String getRoomFolder(SkuMetadata metadata) {
        if (imageSource == Configuration.ImageSource.FILE) {
            try {
                final String skuContentZipPath = IO.makeDirPrefix(skuFolder) + IO.makeDirPrefix(metadata.skuGUID);
                final String source = lastPathSegment(metadata.sku_images_room_zip);
                final String destination = DownloadFolderHelper.getDestinationFilePath(SkuDownloadHelper.getFileUrl(metadata, SkuDownloadHelper.SkuFileType.IMAGE_ZIP));

                copyContentZip(skuContentZipPath, source, destination);

                if (new File(destination).exists()) {
                    SkuResult.DownloadFileHandler handler = new SkuResult.ImageZipHandler(metadata, true);
                    Preconditions.checkState(handler.isFileReady());

                    handler.install(true);
                    return handler.getTargetFolder();
                }
            } catch (Throwable t) {
                Log.d(TAG, "[getRoomFolder] failed. id=" + metadata.skuGUID);
            }
        }
        return null;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none, because
     * lastIndexOf then gives -1. "a/b/c.zip" gives "c.zip", "c.zip" stays "c.zip", and "a/b/"
     * gives an empty string, as do null and empty input.
     */
    private static String lastPathSegment(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int index = str.lastIndexOf("/");
        return str.substring(index + 1);
    }

    /**
     * Unzips an ID-system package into getIdSystemDataPath()/componentGUID and parses
     * makeup_template.xml there as a DOWNLOAD source. The parsed template and an id-system record
     * are inserted in one transaction. The id enters preloadedIds only after the transaction
     * returns, so any exception leaves it unregistered. The id is returned unchanged for the
     * flatMapSingle caller to emit.
     */
    private String preloadIdSystemContent(String componentGUID, String filePath) throws IOException {
        Log.d(TAG, "[preloadIdSystemContent] copy component id=" + componentGUID);
        final File componentFolder = new File(DownloadFolderHelper.getIdSystemDataPath(), componentGUID);
        unzipAsset(filePath, componentFolder);
        Log.d(TAG, "[preloadIdSystemContent] unzip from " + filePath);
        Log.d(TAG, "[preloadIdSystemContent] to " + componentFolder);

        // parse and insert component to db
        Log.d(TAG, "[preloadIdSystemContent] parse and insert component id=" + componentGUID);
        final TemplateUtils.TemplateResult templateResult = TemplateUtils.parseTemplate(IO.makeDirPrefix(componentFolder.getAbsolutePath()), "makeup_template.xml", YMKPrimitiveData.SourceType.DOWNLOAD);
        DBUtility.runInTransaction(YMKDatabase.getWritableDatabase(), () -> {
            TemplateUtils.insertTemplate(templateResult);

            IdSystemDao.insert(YMKDatabase.getWritableDatabase(), new TemplateRecord(componentGUID));
        });
        preloadedIds.add(componentGUID);

        return componentGUID;
    }

    /**
     * The content zip may be absent (mayNotExist is true), and then nothing is parsed or
     * registered. Templates parsed as a SKU source are added to the protocol data, and each
     * pattern guid is registered so that the component check can pass. The unpacked folder is kept
     * when it held at least one pattern and deleted otherwise.
     */
    private void preloadNailContent(SkuMetadata metadata, SkuDataForProtocol data) throws IOException {
        boolean hasPatterns = false;
        File zipFolder = prepareContentZip(metadata, false, true);
        if (zipFolder != null) {
            final TemplateUtils.TemplateResult templateResult = TemplateUtils.parseTemplate(IO.makeDirPrefix(zipFolder.getAbsolutePath()),
                    "makeup_template.xml", YMKPrimitiveData.SourceType.SKU
            );
            SkuDataForProtocol.updateTemplates(metadata, data, templateResult);
            for (final PatternEntry pattern : templateResult.getPatterns()) {
                preloadedIds.add(pattern.getGuid());
                hasPatterns = true;
            }
            if (!hasPatterns) {
                FileUtils.deleteRecursive(zipFolder);
            }
        }
    }

    /**
     * The same string is a filesystem path in local mode and an asset path otherwise. In asset
     * mode the zip is read from a stream opened here.
     */
    private void unzipAsset(String zipFileNameWithPath, File unzipDestination) throws IOException {
        if (useLocalFolder) {
            UnzipHelper.unzip(new File(zipFileNameWithPath), unzipDestination);
        } else {
            UnzipHelper.unzip(Apk.openAsset(PfCommons.getApplicationContext(), zipFileNameWithPath), unzipDestination);
        }
    }

    /**
     * An empty source name returns without copying and without an error, leaving callers to check
     * the destination. Parent directories of the destination are created first, and a destination
     * with no parent makes requireNonNull throw. Local mode copies a file; asset mode streams the
     * asset, and failures there come back unchecked from copyAssetFile.
     */
    private void copyContentZip(String srcRootPath, String source, String destination) throws IOException {
        if (TextUtils.isEmpty(source)) {
            return;
        }

        // create directory
        Objects.requireNonNull(new File(destination).getParentFile()).mkdirs();
        if (useLocalFolder) {
            FileUtils.copy(new File(srcRootPath, source), new File(destination));
        } else {
            copyAssetFile(IO.makeDirPrefix(srcRootPath) + source, destination);
        }
    }

    /**
     * Gson target for the fun sticker metadata.json.
     */
    static final class FunStickerMetadata {
        /**
         * Starts as an empty list, so a document without a templates key parses to zero templates
         * instead of null.
         */
        final List<Template> templates = Collections.emptyList();

        static final class Template {
            final String guid;
            final String downloadURL;

            /**
             * The empty-string defaults mean an entry without a guid is dropped by the empty-guid
             * filter in preload rather than yielding a null.
             */
            Template() {
                guid = "";
                downloadURL = "";
            }
        }
    }

    /**
     * Gson target for LOOK_info.json; looks stays null when the key is absent.
     */
    static final class LookVersions {
        List<LookVersion> looks;

        static final class LookVersion {
            String guid;
            /**
             * Minimum makeup version the look needs; putValidMetadata requires it to be at least
             * 1.0.
             */
            float makeupVer;
        }
    }

    /**
     * Gson target for SKU_info.json; skus stays null when the key is absent, which fails the SKU
     * stage.
     */
    static final class SkuVersions {
        List<SkuVersion> skus;

        static final class SkuVersion {
            String guid;
            float makeupVer;
            /**
             * The SKU version filter accepts only values from 1.0 to 4.0 inclusive.
             */
            float skuFormatVer;
        }
    }

    /**
     * Gson target for SKU_SET_info.json.
     */
    static final class SkuSetIds {
        List<SkuSetId> skuSets;

        static final class SkuSetId {
            String guid;
            /**
             * Must lie in 1.0 to 9.0 inclusive, or the SKU set stage installs nothing.
             */
            float makeupVer;
        }
    }

    /**
     * Adds the look to the map only when minimumVersion is at least 1.0 and
     * currentSupportedVersion is not below it; otherwise reports a LookNotSupportedException for
     * its id. With the NailLook cap of 15.0, a required 12.0 is accepted, 16.0 is rejected, and
     * 0.5 is rejected for being below 1.0. A later entry with the same id replaces an earlier one.
     */
    private void putValidMetadata(Map<String, LookMetadata> loadedMetadata, LookMetadata lookMetadata, Float minimumVersion, Float currentSupportedVersion) {
        final String metadataGuid = lookMetadata.getId();
        if ((Float.compare(minimumVersion, 1.0f) >= 0)
                && (Float.compare(currentSupportedVersion, minimumVersion) >= 0)) {
            loadedMetadata.put(metadataGuid, lookMetadata);
        } else {
            final String errorMessage = metadataGuid + " makeupVer is " + minimumVersion + ", it's out of version, current is " + currentSupportedVersion;
            Log.e(TAG, "[putValidMetadata] " + errorMessage);
            callbackWrapper.put(metadataGuid, new LookNotSupportedException(errorMessage));
        }
    }

    /**
     * Checks every id instead of stopping at the first gap, so each missing component is logged.
     * Returns true for an empty input.
     */
    private boolean isDownloadComponentsIntact(Iterable<String> downloadComponentIds) {
        Log.d(TAG, "[isDownloadComponentsIntact] check component available");
        boolean check = true;
        for (final String downloadComponentId : downloadComponentIds) {
            if (!preloadedIds.contains(downloadComponentId)) {
                Log.e(TAG, "[isDownloadComponentsIntact] lack of component id=" + downloadComponentId);
                check = false;
            }
        }
        return check;
    }

    /**
     * Runs the same all-ids check against the keys of the version-filtered look map. An element
     * filtered out by type or version counts as missing. Returns true when the look has no
     * reference elements.
     */
    private static boolean isReferenceElementIdIntegrity(Iterable<LookMetadata.ReferenceElement> referenceElements, Map<String, LookMetadata> metadatas) {
        boolean check = true;
        for (LookMetadata.ReferenceElement referenceElement : referenceElements) {
            if (metadatas.containsKey(referenceElement.id)) {
                continue;
            }
            Log.e(TAG, "[isReferenceElementIdIntegrity] lack of element id=" + referenceElement.id);
            check = false;
        }
        return check;
    }

    /**
     * Reads the whole file as text, from disk or from assets depending on the mode. A missing
     * local file raises FileNotFoundException, which the stage handlers log without a stack trace.
     */
    private String readAssetText(String assetPath) throws IOException {
        return FileUtils.readText(useLocalFolder ?
                new FileInputStream(assetPath) :
                Apk.openAsset(PfCommons.getApplicationContext(), assetPath)
        );
    }

    /**
     * The content zip is required here (mayNotExist is false), so a missing zip throws and fails
     * the SKU. After templates are parsed into the protocol data, the attr_guid of every pattern
     * of every item is registered, and a null pattern list counts as empty. The unpacked folder is
     * deleted at the end.
     */
    private void preloadEyeContactContent(SkuMetadata metadata, SkuDataForProtocol data) throws IOException {
        final File zipFolder = prepareContentZip(metadata, true, false);
        SkuDataForProtocol.parseEyeContactTemplates(metadata, data, zipFolder);

        // Register the preloaded patterns
        for (SkuMetadata.Item item : metadata.items) {
            for (ItemTemplateParser parser : MoreCollections.nullToEmpty(item.info.itemContent.patterns)) {
                preloadedIds.add(parser.attr_guid);
            }
        }

        FileUtils.deleteRecursive(zipFolder);
    }


    /**
     * Retries a missing pattern by installing the SKU-level content zip, found directly under
     * skuFolder, as an ID-system package named after the pattern. Exceptions propagate to the
     * caller.
     */
    private void reloadContentZip(String badPatternId, String contentZip) throws IOException {
        Log.d(TAG, "reloading ");
        preloadIdSystemContent(badPatternId, IO.makeDirPrefix(skuFolder) + contentZip);
    }

    /**
     * Streams an asset into a file, with both streams closed by try-with-resources. Any failure,
     * including a missing asset, is logged and rethrown through Unchecked.of.
     */
    private static void copyAssetFile(String assetPath, String destPath) {
        try (InputStream input = Apk.openAsset(PfCommons.getApplicationContext(), assetPath);
             FileOutputStream output = new FileOutputStream(destPath)) {
            ByteStreams.copy(input, output);
        } catch (Throwable t) {
            Log.e(TAG, "Copy asset files failed, file=" + assetPath, t);
            throw Unchecked.of(t);
        }
    }

}
