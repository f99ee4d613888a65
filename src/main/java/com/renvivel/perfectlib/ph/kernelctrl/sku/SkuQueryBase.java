/*
 * Fetches SKU metadata for a set of guids and sorts it by status code. queryMetadata splits
 * options.guidList into batches, asks fetchSkuMetadata for each batch, and checks each batch's
 * SKUs as not found, not supported or OK. What survives is merged into one SkuResult; subclasses
 * change only how a batch is fetched. SkuQueryOptions, made through its builder, fixes the guid
 * list, priority and how missing or unsupported SKUs are handled.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.exceptions.SkuNotFoundException;
import com.renvivel.perfectlib.exceptions.SkuNotSupportedException;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuMetadataParser;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.thirdparty.com.google.common.collect.Iterables;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

class SkuQueryBase
{
    protected final SkuQueryOptions options;

    SkuQueryBase(SkuQueryOptions options)
    {
        this.options = options;
    }

    public final Single<SkuResult<Collection<SkuMetadata>>> queryMetadata()
    {
        Log.d("SkuManager", "begin query sku metadata");
        // An empty guid list skips the network and yields a Single holding a failed SkuResult with
        // an IllegalAccessException, so isSuccess is false and getValue throws.
        return !MoreCollections.isEmpty(options.guidList) ?

                Single.fromCallable( () -> Iterables.partition(options.guidList, 30))
                .flattenAsObservable(Functions.identity())
                .flatMapSingle(this::fetchSkuMetadata)
                .observeOn(SkuFeatureTypes.SCHEDULER)
                .retry(2)
                .map(r -> {
                    Log.d("SkuManager", "begin check sku metadata status");
                    List<SkuMetadata> all = new LinkedList<>();
                    List<SkuMetadata> notFound = new LinkedList<>();
                    List<SkuMetadata> notSupported = new LinkedList<>();
                    List<SkuMetadata> supported = new LinkedList<>();
                    for (SkuMetadata md : r.getSkus())
                    {
                        all.add(md);
                        // Status codes other than NOT_FOUND, NOT_SUPPORT and OK fall to default
                        // and land only in all, so they are returned only when returnSupportedOnly
                        // is false.
                        switch (SkuMetadata.StatusCode.fromCode(md.statusCode))
                        {
                            case NOT_FOUND:
                                notFound.add(md);
                                break;
                            case NOT_SUPPORT:
                                notSupported.add(md);
                                break;
                            case OK:
                                supported.add(md);
                                break;
                            default:
                                break;
                        }
                    }
                    Log.d("SkuManager", "finish check sku metadata status");

                    if (!notFound.isEmpty())
                    {
                        Log.e("SkuManager", "sku not found: " + notFound);
                        // With throwOnNotFound set, one missing SKU ends the stream and fails the
                        // whole query, dropping the other batches; the message lists the missing
                        // guids of this batch.
                        if (options.throwOnNotFound)
                        {
                            List<String> skuIds = Lists.transform(notFound, md -> Objects.requireNonNull(md).skuGUID);
                            throw new SkuNotFoundException(skuIds.toString());
                        }
                    }
                    if (!notSupported.isEmpty())
                    {
                        Log.e("SkuManager", "sku not supported: " + notSupported);
                        if (options.throwOnNotSupported)
                        {
                            List<String> skuIds = Lists.transform(notSupported, md -> Objects.requireNonNull(md).skuGUID);
                            throw new SkuNotSupportedException(skuIds.toString());
                        }
                    }

                    Log.d("SkuManager", "return sku metadata and wrap in Result");
                    // By default a batch yields only its OK SKUs; with returnSupportedOnly false
                    // it keeps every SKU in response order.
                    if (options.returnSupportedOnly)
                    {
                        return new SkuResult<>(supported);
                    }
                    else
                    {
                        return new SkuResult<>(all);
                    }

                })
                .onErrorReturn(SkuResult::new)
                .flatMapIterable(SkuResult::getValue)
                .toList()
                .map(SkuResult::new) :
                Single.just(new SkuResult<Collection<SkuMetadata>>(new IllegalAccessException(
                        "you must setup one of status/guidList(not empty) to builder!")));
    }

    /**
     * Default batch fetch by guid; options.partitionSize goes to the request builder together with
     * the priority, and subclasses may override this to use another request.
     */
    public Single<SkuMetadataParser> fetchSkuMetadata(List<String> guids)
    {
        return new NetworkCacheRequests.SkuByGuidsBuilder(guids, options.partitionSize)
        .setPriority(options.priority)
        .build();
    }

    public static final class SkuQueryOptions
    {
        final Collection<String> guidList;
        final int partitionSize;
        final boolean throwOnNotFound;
        final boolean throwOnNotSupported;
        final boolean returnSupportedOnly;
        final NetworkTaskManager.TaskPriority priority;

        private SkuQueryOptions(SkuQueryOptionsBuilder builder)
        {
            guidList = builder.guidList;
            partitionSize = builder.partitionSize;
            throwOnNotFound = builder.throwOnNotFound;
            throwOnNotSupported = builder.throwOnNotSupported;
            returnSupportedOnly = builder.returnSupportedOnly;
            priority = builder.priority;
        }

        public static final class SkuQueryOptionsBuilder
        {
            /**
             * Defaults: an empty guid list, a partitionSize of 0 until setGuidList is called, both
             * throw flags and returnSupportedOnly on, and NORMAL priority.
             */
            private Collection<String> guidList = Collections.emptySet();
            private int partitionSize;
            private boolean throwOnNotFound = true;
            private boolean throwOnNotSupported = true;
            private boolean returnSupportedOnly = true;
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

            final SkuQueryOptionsBuilder setPriority(NetworkTaskManager.TaskPriority priority)
            {
                this.priority = priority;
                return this;
            }

            final SkuQueryOptionsBuilder setGuidList(Collection<String> guidList, int partitionSize)
            {
                this.guidList = guidList;
                this.partitionSize = partitionSize;
                return this;
            }

            final SkuQueryOptionsBuilder setThrowOnNotFound(boolean throwOnNotFound)
            {
                this.throwOnNotFound = throwOnNotFound;
                return this;
            }

            final SkuQueryOptionsBuilder setThrowOnNotSupported(boolean throwOnNotSupported)
            {
                this.throwOnNotSupported = throwOnNotSupported;
                return this;
            }

            final SkuQueryOptionsBuilder setReturnSupportedOnly(boolean returnSupportedOnly)
            {
                this.returnSupportedOnly = returnSupportedOnly;
                return this;
            }

            final SkuQueryOptions build()
            {
                return new SkuQueryOptions(this);
            }
        }
    }
}
