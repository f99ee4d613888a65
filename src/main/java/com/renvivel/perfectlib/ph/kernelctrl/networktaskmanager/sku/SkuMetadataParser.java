/*
 * Parses a JSON text with Gson into a private Reply holder and keeps its skus list as SkuMetadata
 * objects. Invalid JSON fails inside fromJson, and a text that yields no object fails here, so a
 * constructed parser always holds a list.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.gson.JsonParseException;

import java.util.Collections;
import java.util.List;

/**
 * Reads the SKU metadata of a reply (or of a preloaded metadata file).
 */
public final class SkuMetadataParser
{
    private final List<SkuMetadata> skus;

    public SkuMetadataParser(String json)
    {
        final Reply reply = GsonBaseResponse.GSON.fromJson(json, Reply.class);
        // Gson returns null rather than throwing when the text holds no object, for example a bare
        // JSON null. That case becomes a JsonParseException so the caller sees one kind of
        // failure.
        if (reply == null)
        {
            throw new JsonParseException("no SKU metadata");
        }
        skus = reply.skus;
    }

    public final List<SkuMetadata> getSkus()
    {
        return skus;
    }

    private static final class Reply
    {
        private final List<SkuMetadata> skus = Collections.emptyList();
    }
}
