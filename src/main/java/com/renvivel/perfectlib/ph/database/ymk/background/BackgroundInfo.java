/*
 * Holds one background record as its raw column strings plus parsed forms of two of them. The
 * private constructor copies the Builder's fields, parses `data` into a `UiData` and `payload`
 * into a `SkuPayload` with Gson, and falls back to empty objects when parsing fails. It then wraps
 * each foreground and background sticker in a `StickerFrameProvider` that shares `rootFolder` and
 * `bestFrameIndex`. The Builder defaults the usage type to FREE and `rootFolder` to "", but
 * `build()` throws unless `setGuid` was called. File paths are made by prefixing `rootFolder`
 * through `IO.makeDirPrefix`.
 */
package com.renvivel.perfectlib.ph.database.ymk.background;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.makeupcam.camera.BackgroundPayload.BackgroundSticker;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuPayloads.SkuPayload;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// The POJO (Plain Old Java Object) for the BackgroundInfo table.
public class BackgroundInfo {
    /**
     * Required; `build()` throws NullPointerException if `setGuid` was never called.
     */
    @NonNull
    public final String guid;
    /**
     * Raw JSON kept as stored; its parsed form is `parsePayload`.
     */
    @Nullable
    public final String payload;
    /**
     * Stored as the raw string value so it can be written back unchanged; `getUsageType` maps it
     * to the enum on each call.
     */
    @NonNull
    private final String usageType;
    public final int version;
    @Nullable
    public final String expiredDate;
    @NonNull
    public final String rootFolder;
    /**
     * Raw `UiData` JSON; the stickers, thumbnail and `bestFrameIndex` are read from its parsed
     * form.
     */
    @Nullable
    public final String data;
    public final boolean isDeleted;

    /**
     * Never null: empty, null or unparseable `data` gives a default `UiData` whose sticker lists
     * are empty.
     */
    @NonNull
    private final UiData parseData;

    /**
     * Null only when `payload` is null or empty; a parse failure still gives a new, empty
     * `SkuPayload`.
     */
    @Nullable
    private final SkuPayload parsePayload;

    /**
     * Filled once by the constructor, in the same order as the parsed sticker list.
     */
    private final List<FrameProvider> foregroundFrameProviders = new ArrayList<>();
    private final List<FrameProvider> backgroundFrameProviders = new ArrayList<>();

    private BackgroundInfo(@NonNull BackgroundInfo.Builder builder) {
        this.guid = Objects.requireNonNull(builder.guid);
        this.payload = builder.payload;
        this.usageType = builder.usageType;
        this.version = builder.version;
        this.expiredDate = builder.expiredDate;
        this.rootFolder = Objects.requireNonNull(builder.rootFolder);
        this.data = builder.data;
        this.isDeleted = builder.isDeleted;

        // `TextUtils.isEmpty` is true for both null and "", so neither reaches the parser.
        this.parseData = TextUtils.isEmpty(builder.data) ? new UiData() : parseUiDataJson(builder.data);
        this.parsePayload = TextUtils.isEmpty(builder.payload) ? null : parsePayloadJson(builder.payload);

        // Must come after `parseData` is assigned, because it iterates the parsed sticker lists.
        populateFrameProviders();
    }

    @NonNull
    public static String getParentPath(@NonNull String path) {
        // Example: "a/b/c.png" gives "a/b". The path must contain "/": otherwise `lastIndexOf`
        // gives -1 and `substring(0, -1)` throws.
        return path.substring(0, path.lastIndexOf("/"));
    }

    @NonNull
    public static String getFileName(@NonNull String path) {
        // Example: "a/b/c.png" gives "c.png". With no "/", the index becomes -1 + 1 = 0 and the
        // whole string is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    @Nullable
    private static SkuPayload parsePayloadJson(@NonNull String json) {
        try {
            // Gson returns null for a JSON `null` literal. `requireNonNull` turns that into an
            // exception, so it takes the same fallback as malformed JSON.
            return Objects.requireNonNull(GsonHelper.GSON.fromJson(json, SkuPayload.class));
        } catch (Throwable e) {
            Log.e("BackgroundInfo", "[parsePayload] failed", e);
            // An empty payload on failure keeps `getParsedPayload` non-null whenever a payload
            // string was present.
            return new SkuPayload();
        }
    }

    @NonNull
    private static UiData parseUiDataJson(@NonNull String json) {
        try {
            return Objects.requireNonNull(GsonHelper.GSON.fromJson(json, UiData.class));
        } catch (Throwable e) {
            Log.e("BackgroundInfo", "[parseUiData] failed", e);
            return new UiData();
        }
    }

    private void populateFrameProviders() {
        for (final BackgroundSticker sticker : parseData.foregroundStickers) {
            // Each sticker gets its own provider, and every provider shares the same root folder
            // and best frame index.
            final FrameProvider frameProvider = new StickerFrameProvider(sticker, rootFolder, parseData.bestFrameIndex);
            foregroundFrameProviders.add(frameProvider);
        }
        for (final BackgroundSticker sticker : parseData.backgroundStickers) {
            final FrameProvider frameProvider = new StickerFrameProvider(sticker, rootFolder, parseData.bestFrameIndex);
            backgroundFrameProviders.add(frameProvider);
        }
    }

    @Nullable
    public final SkuPayload getParsedPayload() {
        return parsePayload;
    }

    @NonNull
    public final UsageTypeMapper getUsageType() {
        return UsageTypeMapper.fromValue(usageType);
    }

    @NonNull
    public final String getThumbnailPath() {
        // With no root folder the result is "" rather than a bare thumbnail name. Otherwise the
        // thumbnail name from `data` is appended to the folder prefix.
        return TextUtils.isEmpty(rootFolder) ? "" : IO.makeDirPrefix(rootFolder) + parseData.thumbnail;
    }

    /** The template file that carries the stickers (background_template.json in rootFolder). */
    @NonNull
    public final String getPayloadPath() {
        return IO.makeDirPrefix(rootFolder) + "background_template.json";
    }

    @NonNull
    public final List<BackgroundSticker> getForegroundStickers() {
        // Returns the parsed list itself; for a default `UiData` this is the immutable
        // `Collections.emptyList()`.
        return parseData.foregroundStickers;
    }

    @NonNull
    public final List<BackgroundSticker> getBackgroundStickers() {
        return parseData.backgroundStickers;
    }

    /**
     * A builder pattern for the BackgroundInfo class, to constructs an immutable BackgroundInfo object with clear step, especially in multiple constructor parameter types are the same.
     */
    public static final class Builder {
        private String guid;
        private String payload;
        private String usageType;
        private int version;
        private String expiredDate;
        private String rootFolder;
        private String data;
        private boolean isDeleted;
        private String thumbnail;

        {
            // Defaults let `build()` succeed without `setUsageType` or `setRootFolder`.
            usageType = UsageTypeMapper.FREE.value;
            rootFolder = "";
        }

        @NonNull
        public final Builder setGuid(@NonNull String guid) {
            this.guid = guid;
            return this;
        }

        @NonNull
        public final Builder setPayload(@Nullable String payload) {
            this.payload = payload;
            return this;
        }

        @NonNull
        public final Builder setUsageType(@NonNull UsageTypeMapper usageType) {
            // Keeps the enum's string value, the same form `BackgroundInfoDao` writes to the
            // column.
            this.usageType = usageType.value;
            return this;
        }

        /** The server's thumbnail; no column keeps it (the stored one is in data). */
        @NonNull
        public final Builder setThumbnail(@Nullable String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        @NonNull
        public final Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        @NonNull
        public final Builder setExpiredDate(@Nullable String expiredDate) {
            this.expiredDate = expiredDate;
            return this;
        }

        @NonNull
        public final Builder setRootFolder(@NonNull String rootFolder) {
            this.rootFolder = rootFolder;
            return this;
        }

        @NonNull
        public final Builder setData(@Nullable String data) {
            this.data = data;
            return this;
        }

        @NonNull
        public final Builder setDeleted(boolean deleted) {
            isDeleted = deleted;
            return this;
        }

        @NonNull
        public final BackgroundInfo build() {
            // JSON parsing and frame-provider creation happen here, so each `build()` parses
            // again.
            return new BackgroundInfo(this);
        }
    }

    /**
     * Filled by Gson from the `data` JSON; the sticker lists and best frame index use snake_case
     * JSON keys.
     */
    public static final class UiData {
        public final int version;
        @NonNull
        public final String guid;
        @NonNull
        public final String thumbnail;
        @SerializedName("foreground_sticker")
        @NonNull
        public final List<BackgroundSticker> foregroundStickers;
        @SerializedName("background_sticker")
        @NonNull
        public final List<BackgroundSticker> backgroundStickers;
        @SerializedName("best_frame_index")
        public final int bestFrameIndex;

        /**
         * Gson uses a no-argument constructor when one exists, so fields missing from the JSON
         * keep these values.
         */
        UiData() {
            version = 0;
            guid = "";
            thumbnail = "";
            foregroundStickers = Collections.emptyList();
            backgroundStickers = Collections.emptyList();
            bestFrameIndex = 0;
        }
    }
}
