/*
 * Builders that each turn their constructor arguments into an RxJava Single for one server
 * request. In every builder, a lambda wrapped in HttpRequestProviderAppender assembles an
 * HttpRequest from a NetworkManager.Uris endpoint, header or platform info and query parameters. A
 * converter, either Gson with a TypeToken subclass or a parsing constructor or method, then turns
 * the response into the result. Builders whose result type is RequestTask.Response go through
 * buildNetworkSingleWithResponseWrapper, so callers can read the HTTP response code as well as the
 * result; the others use buildNetworkSingle. Only LookListBuilder writes its result to a cache
 * itself, and MakeupItemByGuidsBuilder combines its network call with a cache handler.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import android.text.TextUtils;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.utility.CacheStrategies;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.requests.RequestUrlHelper;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networkmanager.task.MakeupItemListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.background.BackgroundMetadataResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.jewelryLook.JewelryLookResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook.NailLookResult;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetIdListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sdk.MappingTable;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.BackgroundResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.NetworkSkuResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.ProductListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuFeatureResult;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuMetadataParser;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuResult;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuTreeResult;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.tagging.TagMetadataResponse;
import com.renvivel.perfectlib.ph.template.IdSystemParser;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Network request builders.
 */
public final class NetworkCacheRequests
{
    /**
     * Load look list.
     */
    public static final class LookListBuilder extends Factory.Builder<RequestTask.Response<LookListResponse>>
    {
        /**
         * Sent as the messagedigest parameter; a null or empty value leaves the parameter out
         * entirely, because TextUtils.isEmpty is true for both.
         */
        private final String messageDigest;
        /**
         * When true, a successful response is returned to the subscriber but never passed to
         * LookCacheHandler.store.
         */
        private final boolean skipCacheWrite;

        /**
         * @param skipCacheWrite If true, disable write back to cache.
         */
        @SuppressWarnings("BooleanParameter")
        public LookListBuilder(String messageDigest, boolean skipCacheWrite)
        {
            this.messageDigest = messageDigest;
            this.skipCacheWrite = skipCacheWrite;
        }

        /**
         * Both subscribeOn and observeOn use the io scheduler, so the request and the cache write
         * in doOnSuccess run off the caller's thread, as does the downstream success callback.
         */
        @Override
        public Single<RequestTask.Response<LookListResponse>> build()
        {
            return buildNetworkSingleWithResponseWrapper(
                            new RequestTask.Builder<>(
                                            new HttpRequestProviderAppender(
                                                            () ->
                                                            {
                                                                final HttpRequest request = new HttpRequest(NetworkManager.Uris.getLookList());
                                                                NetworkManager.appendHeaderInfos(request);

                                                                // The key is lowercase contentver here but
                                                                // contentVer in JewelryLookBuilder and
                                                                // NailLookBuilder; keys are sent exactly as written,
                                                                // so keep each builder's spelling when editing.
                                                                request.addPara("contentver", String.valueOf(TemplateUtils.MAKEUP_VERSION));
                                                                SettingHelper.setupCountry(request, "country");
                                                                // Example: messageDigest "" or null sends only
                                                                // contentver and country, and a non-empty digest
                                                                // adds messagedigest with that value.
                                                                if (!TextUtils.isEmpty(messageDigest))
                                                                    request.addPara("messagedigest", messageDigest);
                                                                return request;
                                                            })
                                            ,
                                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new LookListToken(this))
                            ))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnSuccess(response ->
                    {
                        // Stores only when writing is enabled and the status is not 304 Not
                        // Modified; with 304 the server reports the content for the sent digest as
                        // unchanged, so the cache keeps what it already holds.
                        if (!skipCacheWrite && response.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED)
                        {
                            // A new handler is created for every successful response, and it
                            // receives the parsed LookListResponse, not the response wrapper.
                            new NetworkCacheHandlers.LookCacheHandler().store(response.getResult());
                        }
                    });
        }
    }

    /**
     * Fetches the jewelry look list from the same item-list endpoint that NailLookBuilder uses,
     * distinguished by type JewelryLook; unlike LookListBuilder it sets no schedulers and writes
     * no cache.
     */
    public static final class JewelryLookBuilder extends Factory.Builder<RequestTask.Response<JewelryLookResponse>>
    {
        private final String messageDigest;

        public JewelryLookBuilder(String messageDigest)
        {
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<JewelryLookResponse>> build()
        {
            // The result is wrapped in RequestTask.Response, so callers can tell a 304 Not
            // Modified from fresh content when they send a digest.
            return buildNetworkSingleWithResponseWrapper(
                            new RequestTask.Builder<>(
                                            new HttpRequestProviderAppender(
                                                            () ->
                                                            {
                                                                final HttpRequest request = new HttpRequest(NetworkManager.Uris.getMakeupItemListV3());
                                                                NetworkManager.appendHeaderInfos(request);
                                                                request.addPara("contentVer", String.valueOf(TemplateUtils.MAKEUP_VERSION));
                                                                // Results are requested in the New order; contentVer
                                                                // comes from TemplateUtils.MAKEUP_VERSION, whereas
                                                                // NailLookBuilder sends a fixed "15.0".
                                                                request.addPara("type", "JewelryLook");
                                                                request.addPara("order", "New");
                                                                SettingHelper.setupCountry(request, "country");
                                                                if (!TextUtils.isEmpty(messageDigest))
                                                                    request.addPara("messagedigest", messageDigest);
                                                                return request;
                                                            })
                                            ,
                                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new JewelryLookToken(this))
                            ));
        }
    }

    /**
     * Request "getMakeupItemByGuidsV2".
     */
    public static final class MakeupItemByGuidsBuilder extends Factory.Builder<List<LookMetadata>>
    {
        private final Collection<String> guids;
        /**
         * Passed only to the MakeupMetadataCacheHandler, not into the HTTP request.
         */
        private final boolean forceRefresh;

        /**
         * Delegates with forceRefresh false.
         */
        public MakeupItemByGuidsBuilder(Collection<String> guids)
        {
            this(guids, false);
        }

        @SuppressWarnings("BooleanParameter")
        public MakeupItemByGuidsBuilder(Collection<String> guids, boolean forceRefresh)
        {
            // The collection is kept by reference, not copied, so its contents at the time the
            // request lambda runs are what gets sent.
            this.guids = Objects.requireNonNull(guids);
            this.forceRefresh = forceRefresh;
        }

        @Override
        public Single<List<LookMetadata>> build()
        {
            // Pairs a MakeupMetadataCacheHandler, built from the same guids and forceRefresh flag,
            // with the network Single through CacheStrategies.requestAlwaysNetwork; the emitted
            // value is a List of LookMetadata rather than the MakeupItemListResponse the parser
            // builds.
            return CacheStrategies.requestAlwaysNetwork(
                            new NetworkCacheHandlers.MakeupMetadataCacheHandler(guids, forceRefresh)
                            , buildNetworkSingle(
                                            new RequestTask.Builder<>(
                                                            new HttpRequestProviderAppender(
                                                                            () ->
                                                                            {
                                                                                final HttpRequest request = new HttpRequest(NetworkManager.Uris.getMakeupItemByGuidsV2());
                                                                                NetworkManager.appendHeaderInfos(request);

                                                                                // Every guid or id list in this class is encoded
                                                                                // with RequestUrlHelper.getQueryString before it is
                                                                                // added as a single parameter.
                                                                                request.addPara("guids", RequestUrlHelper.getQueryString(guids));
                                                                                request.addPara("contentVer", String.valueOf(TemplateUtils.MAKEUP_VERSION));
                                                                                // zipJSON is set to true only in this builder;
                                                                                // MakeupItemListResponse's constructor is what reads
                                                                                // the returned body.
                                                                                request.addPara("zipJSON", "true");
                                                                                SettingHelper.setupCountry(request, "country");
                                                                                return request;
                                                                            })
                                                            , s ->
                                                            {
                                                                // Any Throwable from the parsing constructor is
                                                                // rethrown through Unchecked.of, so a checked parse
                                                                // failure can leave the converter lambda and fail
                                                                // the Single.
                                                                try
                                                                {
                                                                    return new MakeupItemListResponse(s);
                                                                }
                                                                catch (Throwable e)
                                                                {
                                                                    throw Unchecked.of(e);
                                                                }
                                                            }
                                            )
                            ));
        }
    }

    /**
     * Fetches a MappingTable for the given type; type must be non-null, or construction throws
     * NullPointerException.
     */
    public static final class ProductMappingBuilder extends Factory.Builder<MappingTable>
    {
        private final String type;

        public ProductMappingBuilder(String type)
        {
            this.type = Objects.requireNonNull(type);
        }

        @Override
        public Single<MappingTable> build()
        {
            return buildNetworkSingle(new RequestTask.Builder<>(
                    new HttpRequestProviderAppender(
                            () ->
                            {
                                HttpRequest request = new HttpRequest(NetworkManager.Uris.getProductMapping());
                                // Uses appendPlatformProductVersionTypeAndOSVersion instead of
                                // appendHeaderInfos, the only builder here with that header
                                // helper.
                                NetworkManager.appendPlatformProductVersionTypeAndOSVersion(request);
                                SettingHelper.setupCountry(request, "country");
                                request.addPara("type", type);

                                return request;
                            }
                    ),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SdkTypeToken(this))
            ));
        }
    }

    /**
     * Fetches SKU metadata for customer shade ids and parses the raw body with SkuMetadataParser
     * instead of Gson.
     */
    public static final class SkuByCustShadeIdsBuilder extends Factory.Builder<SkuMetadataParser>
    {
        private final List<String> custShadeIds;

        public SkuByCustShadeIdsBuilder(List<String> custShadeIds)
        {
            // Copies the caller's list, so later changes to it do not reach the request; a null
            // list fails here with NullPointerException from the ArrayList constructor.
            this.custShadeIds = new ArrayList<>(custShadeIds);
        }

        @Override
        public Single<SkuMetadataParser> build()
        {
            return buildNetworkSingle(
                            new RequestTask.Builder<>(
                                            new HttpRequestProviderAppender(
                                                            () ->
                                                            {
                                                                final HttpRequest request = new HttpRequest(NetworkManager.Uris.getSkuByCustShadeIds());
                                                                NetworkManager.appendHeaderInfos(request);
                                                                SettingHelper.setupCountry(request, "country");
                                                                request.addPara("makeupver", String.valueOf(TemplateUtils.MAKEUP_VERSION));
                                                                // skuformatver "4.0" is shared by every SKU request
                                                                // in this class: this one, SkuByGuidsBuilder,
                                                                // ProductGuidBySkuGuidBuilder and
                                                                // SkuGuidsByTypeBuilder.
                                                                request.addPara("skuformatver", "4.0");
                                                                request.addPara("custshadeids", RequestUrlHelper.getQueryString(custShadeIds));
                                                                return request;
                                                            })
                                            ,
                                            s ->
                                            {
                                                // Parse failures of any kind are converted to
                                                // unchecked exceptions, as in SkuByGuidsBuilder and
                                                // MakeupItemByGuidsBuilder.
                                                try
                                                {
                                                    return new SkuMetadataParser(s);
                                                }
                                                catch (Throwable e)
                                                {
                                                    throw Unchecked.of(e);
                                                }
                                            }
                            ));
        }
    }

    /**
     * Fetches SkuSet store items by guid from the generic store-item-by-guid endpoint, which
     * BackgroundStoreItemBuilder also uses with a different type and contentver.
     */
    public static final class SkuSetByGuidsBuilder extends Factory.Builder<SkuSetResponse>
    {
        private final Collection<String> guids;

        public SkuSetByGuidsBuilder(Collection<String> guids)
        {
            this.guids = Objects.requireNonNull(guids);
        }

        @Override
        public Single<SkuSetResponse> build()
        {
            return buildNetworkSingle(
                                        new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(
                                () ->
                                {
                                    final HttpRequest request = new HttpRequest(NetworkManager.Uris.getGenericStoreItemByGuid());
                                    NetworkManager.appendHeaderInfos(request);
                                    // contentver is passed as the float 9.0F rather than a string;
                                    // SkuSetListBuilder sends the same value.
                                    request.addPara("contentver", 9.0F);
                                    // The type value SkuSet selects which store items this shared
                                    // endpoint returns.
                                    request.addPara("type", "SkuSet");
                                    request.addPara("guids", RequestUrlHelper.getQueryString(guids));
                                    SettingHelper.setupCountry(request, "country");
                                    return request;
                                }),
                                                                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new ResponseDataTypeToken(this)))
            );
        }
    }

    /**
     * Lists SkuSet items from the generic store-item list endpoint; it takes no arguments, so
     * every build produces the same request apart from header and country data.
     */
    public static final class SkuSetListBuilder extends Factory.Builder<SkuSetIdListResponse>
    {
        public SkuSetListBuilder()
        {
        }

        @Override
        public Single<SkuSetIdListResponse> build()
        {
            return buildNetworkSingle(
                                        new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(
                                () ->
                                {
                                    final HttpRequest request = new HttpRequest(NetworkManager.Uris.getGenericStoreItemList());
                                    NetworkManager.appendHeaderInfos(request);
                                    // Same float contentver and SkuSet type as
                                    // SkuSetByGuidsBuilder, but against the list endpoint and
                                    // without guids.
                                    request.addPara("contentver", 9.0F);
                                    request.addPara("type", "SkuSet");
                                    SettingHelper.setupCountry(request, "country");
                                    return request;
                                }),
                                                                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new ResponseTypeToken(this)))
            );
        }
    }

    /**
     * Fetches SKU metadata by guid with a caller-chosen makeup version, parsed by
     * SkuMetadataParser.
     */
    public static final class SkuByGuidsBuilder extends Factory.Builder<SkuMetadataParser>
    {
        private final Collection<String> guids;
        private final int makeupVersion;

        public SkuByGuidsBuilder(Collection<String> guids, int makeupVersion)
        {
            this.guids = Objects.requireNonNull(guids);
            // A version of 0 or below is stored as given and replaced only when the request is
            // built; for example 3 is sent as the int 3, while 0 or -1 sends
            // String.valueOf(TemplateUtils.MAKEUP_VERSION).
            this.makeupVersion = makeupVersion;
        }

        @Override
        public Single<SkuMetadataParser> build()
        {
            return buildNetworkSingle(
                            new RequestTask.Builder<>(
                                            new HttpRequestProviderAppender(
                                                            () ->
                                                            {
                                                                final HttpRequest request = new HttpRequest(NetworkManager.Uris.getSkuByGuids());
                                                                NetworkManager.appendHeaderInfos(request);

                                                                // A non-positive version falls back to the default makeup version.
                                                                request.addPara("makeupver", makeupVersion > 0 ? makeupVersion : String.valueOf(TemplateUtils.MAKEUP_VERSION));
                                                                request.addPara("skuformatver", "4.0");
                                                                request.addPara("guids", RequestUrlHelper.getQueryString(guids));
                                                                SettingHelper.setupCountry(request, "country");
                                                                return request;
                                                            })
                                            ,
                                            s ->
                                            {
                                                try
                                                {
                                                    return new SkuMetadataParser(s);
                                                }
                                                catch (Throwable e)
                                                {
                                                    throw Unchecked.of(e);
                                                }
                                            }
                            ));
        }
    }

    /**
     * Looks up product guids for the given SKU guids and parses the reply with Gson into a
     * SkuResult.
     */
    public static final class ProductGuidBySkuGuidBuilder extends Factory.Builder<SkuResult>
    {
        private final Collection<String> skuGuids;

        public ProductGuidBySkuGuidBuilder(Collection<String> skuGuids)
        {
            // ImmutableList.copyOf takes a snapshot of the guids and throws NullPointerException
            // for a null collection or any null element.
            this.skuGuids = ImmutableList.copyOf(skuGuids);
        }

        @Override
        public Single<SkuResult> build()
        {
            return buildNetworkSingle(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(
                                    () ->
                                    {
                                        final HttpRequest request = new HttpRequest(NetworkManager.Uris.getProductGUIDBySkuGUID());
                                        NetworkManager.appendHeaderInfos(request);

                                        SettingHelper.setupCountry(request, "country");
                                        request.addPara("makeupver", String.valueOf(TemplateUtils.MAKEUP_VERSION));
                                        request.addPara("skuformatver", "4.0");
                                        request.addPara("skuguids", RequestUrlHelper.getQueryString(skuGuids));
                                        return request;
                                    })
                            ,
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SkuTypeToken(this))
                    ));
        }
    }

    /**
     * Fetches product masks for product guids, sent under the productguids key, with no makeup or
     * SKU format version.
     */
    public static final class ProductMaskByGuidsBuilder extends Factory.Builder<NetworkSkuResponse>
    {
        private final Collection<String> guids;

        public ProductMaskByGuidsBuilder(Collection<String> guids)
        {
            // Snapshots the guids with ImmutableList.copyOf, so null elements are rejected at
            // construction, not when the request is built.
            this.guids = ImmutableList.copyOf(guids);
        }

        @Override
        public Single<NetworkSkuResponse> build()
        {
            return buildNetworkSingle(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(
                                    () ->
                                    {
                                        final HttpRequest request = new HttpRequest(NetworkManager.Uris.getProductMaskByProductGUIDs());
                                        NetworkManager.appendHeaderInfos(request);

                                        SettingHelper.setupCountry(request, "country");
                                        request.addPara("productguids", RequestUrlHelper.getQueryString(guids));
                                        return request;
                                    })
                            ,
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SkuDataTypeToken(this))
                    ));
        }
    }

    /**
     * Lists product masks for one product type; the request carries header info, country and
     * producttype only.
     */
    public static final class ProductMaskListBuilder extends Factory.Builder<ProductListResponse>
    {
        private final String productType;

        public ProductMaskListBuilder(String productType)
        {
            this.productType = Objects.requireNonNull(productType);
        }

        @Override
        public Single<ProductListResponse> build()
        {
            return buildNetworkSingle(new RequestTask.Builder<>(
                    new HttpRequestProviderAppender(
                            () ->
                            {
                                HttpRequest request = new HttpRequest(NetworkManager.Uris.getProductMaskList());
                                NetworkManager.appendHeaderInfos(request);
                                SettingHelper.setupCountry(request, "country");
                                request.addPara("producttype", productType);

                                return request;
                            }
                    ),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SkuItemTypeToken(this))
            ));
        }
    }

    /**
     * Fetches id system data and parses it with IdSystemParser.parse.
     */
    public static final class IdSystemDataBuilder extends Factory.Builder<IdSystemParser.Response>
    {
        /**
         * Stored by reference after the null check, so changes the caller makes to the list before
         * the request is built are sent.
         */
        private final List<String> ids;

        public IdSystemDataBuilder(List<String> ids)
        {
            this.ids = Objects.requireNonNull(ids);
        }

        @Override
        public Single<IdSystemParser.Response> build()
        {
            // Unlike the other builders, this request adds no header info and no country, only the
            // ids parameter, and the body is parsed by IdSystemParser.parse.
            return buildNetworkSingle(new RequestTask.Builder<>(
                    new HttpRequestProviderAppender(() ->
                    {
                        final HttpRequest request = new HttpRequest(NetworkManager.Uris.getIdSystemData());
                        request.addPara("ids", RequestUrlHelper.getQueryString(ids));
                        return request;
                    }),
                    IdSystemParser::parse
            ));
        }
    }

    /**
     * Fetches SKU guids for a feature type, wrapped in RequestTask.Response so a digest-based 304
     * can be seen by the caller.
     */
    public static final class SkuGuidsByTypeBuilder extends Factory.Builder<RequestTask.Response<SkuFeatureResult>>
    {
        private final String type;
        private final String messageDigest;

        public SkuGuidsByTypeBuilder(String type, String messageDigest)
        {
            this.type = Objects.requireNonNull(type);
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<SkuFeatureResult>> build()
        {

            // Runs on the io scheduler like LookListBuilder but, unlike it, writes nothing to a
            // cache on success.
            return buildNetworkSingleWithResponseWrapper(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(() ->
                            {
                                final HttpRequest request = new HttpRequest(NetworkManager.Uris.getSkuGUIDsByType());
                                NetworkManager.appendHeaderInfos(request);
                                request.addPara("type", type);
                                // makeupver is derived from the type through
                                // SkuBeautyMode.FeatureType.getMakeupVersion, so different feature
                                // types can send different versions.
                                request.addPara("makeupver", SkuBeautyMode.FeatureType.getMakeupVersion(type));
                                request.addPara("skuformatver", "4.0");
                                SettingHelper.setupCountry(request, "country");
                                if (!TextUtils.isEmpty(messageDigest))
                                    request.addPara("messagedigest", messageDigest);
                                return request;
                            }),
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SkuFeatureTypeToken(this))
                    ))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io());
        }

    }

    /**
     * Fetches the nail look list from the item-list endpoint shared with JewelryLookBuilder, with
     * type NailLook.
     */
    public static final class NailLookBuilder extends Factory.Builder<RequestTask.Response<NailLookResult>>
    {
        private final String messageDigest;

        public NailLookBuilder(String messageDigest)
        {
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<NailLookResult>> build()
        {
            return buildNetworkSingleWithResponseWrapper(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(() ->
                            {
                                final HttpRequest request = new HttpRequest(NetworkManager.Uris.getMakeupItemListV3());
                                NetworkManager.appendHeaderInfos(request);
                                // contentVer is the fixed string "15.0" here, not
                                // TemplateUtils.MAKEUP_VERSION as in JewelryLookBuilder.
                                request.addPara("contentVer", "15.0");
                                request.addPara("type", "NailLook");
                                request.addPara("order", "New");
                                SettingHelper.setupCountry(request, "country");
                                if (!TextUtils.isEmpty(messageDigest))
                                    request.addPara("messagedigest", messageDigest);
                                return request;
                            }),
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new NailLookTypeToken(this))
                    ));
        }
    }

    /**
     * Lists generic store items of one type, with the content version given by the caller instead
     * of a constant.
     */
    public static final class StoreItemListBuilder extends Factory.Builder<RequestTask.Response<SkuTreeResult>>
    {
        private final String type;
        private final String contentVer;
        private final String messageDigest;

        public StoreItemListBuilder(String type, String contentVer, String messageDigest)
        {
            this.type = Objects.requireNonNull(type);
            // type and contentVer are required and fail fast with NullPointerException; only
            // messageDigest may be null.
            this.contentVer = Objects.requireNonNull(contentVer);
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<SkuTreeResult>> build()
        {
            return buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(
                    new HttpRequestProviderAppender(() ->
                    {
                        final HttpRequest request = new HttpRequest(NetworkManager.Uris.getGenericStoreItemList());
                        NetworkManager.appendHeaderInfos(request);
                        // The caller's string is sent unchanged as contentver, so its format is up
                        // to the caller.
                        request.addPara("contentver", contentVer);
                        request.addPara("type", type);
                        SettingHelper.setupCountry(request, "country");
                        if (!TextUtils.isEmpty(messageDigest))
                            request.addPara("messagedigest", messageDigest);
                        return request;
                    }),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new StoreItemListToken(this))
            ));
        }

    }

    /**
     * Fetches tag metadata of one type from the generic tag endpoint, with an optional digest for
     * conditional responses.
     */
    public static final class GenericTagBuilder extends Factory.Builder<RequestTask.Response<TagMetadataResponse>>
    {
        private final String type;
        private final String messageDigest;

        public GenericTagBuilder(String type, String messageDigest)
        {
            this.type = Objects.requireNonNull(type);
            this.messageDigest = messageDigest;
        }

        @Override
        public Single<RequestTask.Response<TagMetadataResponse>> build()
        {
            return buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(
                    new HttpRequestProviderAppender(() ->
                    {
                        final HttpRequest request = new HttpRequest(NetworkManager.Uris.getGenericTag());
                        NetworkManager.appendHeaderInfos(request);
                        // Country is added before type here, while most other builders add it
                        // after their own parameters.
                        SettingHelper.setupCountry(request, "country");
                        request.addPara("type", type);
                        if (!TextUtils.isEmpty(messageDigest))
                            request.addPara("messagedigest", messageDigest);
                        return request;
                    }),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new GenericTagToken(this))
            ));
        }

    }

    /**
     * Uses the same endpoint as SkuSetByGuidsBuilder, but with the background type and
     * contentver "44.0".
     */
    public static final class BackgroundStoreItemBuilder extends Factory.Builder<RequestTask.Response<BackgroundResponse>>
    {
        /**
         * Stored by reference after the null check, not copied.
         */
        private final Collection<String> guids;

        public BackgroundStoreItemBuilder(Collection<String> guids)
        {
            this.guids = Objects.requireNonNull(guids);
        }

        @Override
        public Single<RequestTask.Response<BackgroundResponse>> build()
        {
            return buildNetworkSingleWithResponseWrapper(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(
                                    () ->
                                    {
                                        final HttpRequest request = new HttpRequest(NetworkManager.Uris.getGenericStoreItemByGuid());
                                        NetworkManager.appendHeaderInfos(request);
                                        request.addPara("contentver", "44.0");
                                        // The type value is the string form of
                                        // SkuBeautyMode.FeatureType.BACKGROUND instead of a
                                        // literal.
                                        request.addPara("type", SkuBeautyMode.FeatureType.BACKGROUND.toString());
                                        request.addPara("guids", RequestUrlHelper.getQueryString(guids));
                                        SettingHelper.setupCountry(request, "country");
                                        return request;
                                    })
                            ,
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new BackgroundStoreItemToken(this))
                    ));
        }
    }

    /**
     * Fetches templates by guid and parses them with Gson into BackgroundMetadataResponse, wrapped
     * in RequestTask.Response.
     */
    public static final class TemplateGuidBuilder extends Factory.Builder<RequestTask.Response<BackgroundMetadataResponse>>
    {
        private final Collection<String> guids;
        private final String contentVer;

        public TemplateGuidBuilder(Collection<String> guids, String contentVer)
        {
            this.guids = Objects.requireNonNull(guids);
            this.contentVer = Objects.requireNonNull(contentVer);
        }

        @Override
        public Single<RequestTask.Response<BackgroundMetadataResponse>> build()
        {
            return buildNetworkSingleWithResponseWrapper(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(
                                    () ->
                                    {
                                        final HttpRequest request = new HttpRequest(NetworkManager.Uris.getTemplateByGuid());
                                        NetworkManager.appendHeaderInfos(request);
                                        // Sent under the mixed-case key contentVer with the
                                        // caller's value, unlike the fixed contentver of
                                        // BackgroundStoreItemBuilder.
                                        request.addPara("contentVer", contentVer);
                                        request.addPara("guids", RequestUrlHelper.getQueryString(guids));
                                        SettingHelper.setupCountry(request, "country");
                                        return request;
                                    })
                            ,
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new BackgroundTypeToken(this))
                    ));
        }
    }

}
