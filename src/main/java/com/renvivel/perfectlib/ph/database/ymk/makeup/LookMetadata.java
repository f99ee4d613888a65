package com.renvivel.perfectlib.ph.database.ymk.makeup;

import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType.LookCategory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The metadata of a look or makeup item, as the content server sends it (a JSON object of the
 * "itemList" of a makeup item list response): its guid, type, texts, thumbnail and download URLs,
 * size, versions, the makeup items it refers to, and its template content.
 */
public final class LookMetadata {

    public static final LookMetadata EMPTY = new LookMetadata(-1L, new JSONObject());

    private final JSONObject json;
    private final long rowId;
    private final List<ReferenceElement> referenceElements;

    /**
     * Throws ParseException when the object has no guid.
     */
    public LookMetadata(JSONObject json) throws ParseException {
        this(json, -1L);
    }

    /**
     * Metadata read from the row rowId of the Look table.
     */
    public LookMetadata(JSONObject json, long rowId) throws ParseException {
        this(rowId, json);
        if (TextUtils.isEmpty(getGuid())) {
            throw new ParseException("No guid in look metadata: " + json, 0);
        }
    }

    private LookMetadata(long rowId, JSONObject json) {
        this.json = json;
        this.rowId = rowId;
        final JSONArray elements = json.optJSONArray("referenceElements");
        final List<ReferenceElement> list = new ArrayList<>();
        for (int i = 0; elements != null && i < elements.length(); i++) {
            final JSONObject element = elements.optJSONObject(i);
            list.add(new ReferenceElement(element.optString("id"), element.optLong("size")));
        }
        this.referenceElements = Collections.unmodifiableList(list);
    }

    /**
     * True for no metadata or metadata without a download URL.
     */
    public static boolean isInvalid(LookMetadata metadata) {
        return metadata == null || TextUtils.isEmpty(metadata.getDownloadUrl());
    }

    public String getGuid() {
        return json.optString("guid");
    }

    public String guid() {
        return getGuid();
    }

    public String getId() {
        return getGuid();
    }

    public String getKey() {
        return getGuid();
    }

    public String getLookGuid() {
        return getGuid();
    }

    public String getLookId() {
        return getGuid();
    }

    /**
     * The type of the content server: "Look", "NailLook", "JewelryLook", "Earrings", ...
     */
    public String getType() {
        return json.optString("type");
    }

    public LookCategory getCategory() {
        return LookCategory.fromType(getType());
    }

    public LookCategory getLookCategory() {
        return getCategory();
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getThumbnailUrl() {
        return json.optString("thumbnail");
    }

    public String getDownloadUrl() {
        return json.optString("downloadUrl");
    }

    public long getSize() {
        return json.optLong("downloadFileSize");
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    public float getVersion() {
        return (float) json.optDouble("makeupVer", 0);
    }

    /**
     * 0: OK, 1: not found, 2: not supported.
     */
    public int getStatusCode() {
        return json.optInt("statusCode");
    }

    public String getMappingGuid() {
        return json.optString("mappingGuid");
    }

    /**
     * The id that the look goes by in mapping mode, when it has one.
     */
    public String getCompatibleId() {
        return json.optString("compatibleId");
    }

    public String getFunStickerGuid() {
        return json.optString("funStickerGuid");
    }

    public List<ReferenceElement> getReferenceElements() {
        return referenceElements;
    }

    /**
     * The template of the look (a makeup template as JSON), empty when the metadata holds none.
     */
    public JSONObject getContent() {
        final JSONObject content = json.optJSONObject("content");
        return content != null ? content : new JSONObject();
    }

    public String getContentVersion() {
        return json.optString("contentVer");
    }

    public ContentInfo getContentInfo() {
        return new ContentInfo(json.optString("contentInfo"));
    }

    /**
     * The metadata that a template is built from: this one.
     */
    public LookMetadata getMetadata() {
        return this;
    }

    /**
     * The parser of the look's template content.
     */
    public MakeupParser getParser() {
        return GsonHelper.GSON.fromJson(getContent().toString(), MakeupParser.class);
    }

    public long getRowId() {
        return rowId;
    }

    public JSONObject getRawData() {
        return json;
    }

    public JSONObject toJsonObject() {
        return json;
    }

    /**
     * A makeup item that the look refers to, downloaded with it.
     */
    public static final class ReferenceElement {
        public final String id;
        public final long size;

        ReferenceElement(String id, long size) {
            this.id = id;
            this.size = size;
        }
    }

    /**
     * The content information of the look, kept with its look type.
     */
    public static final class ContentInfo {
        public final String content;

        ContentInfo(String content) {
            this.content = content;
        }
    }
}
