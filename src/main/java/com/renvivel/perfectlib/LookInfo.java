/*
 * Exposes a look's GUID, name, description and thumbnail, taking localized values from the
 * downloaded look data when it exists and falling back to the metadata otherwise. The look is
 * resolved lazily from a shared map keyed by getGuid and cached in a volatile field, so
 * isDownloaded can change from false to true later.
 */
package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.base.Strings;

import java.util.Map;
import java.util.Objects;

/**
 * Represents data of a Look.
 */
public final class LookInfo {

    private final LookMetadata makeupItemMetadata;
    /**
     * Volatile because isDownloaded may fill it in after construction, and other threads may read
     * it.
     */
    private volatile YMKPrimitiveData.Look look;
    /**
     * Holds the caller's map reference, so looks added to that map later become visible to
     * isDownloaded.
     */
    private final Map<String, YMKPrimitiveData.Look> downloadedLooks;
    private final String thumbnailUrl;

    LookInfo(Map<String, YMKPrimitiveData.Look> downloadedLookDatas, LookMetadata makeupItemMetadata,
             YMKPrimitiveData.Look look, Configuration.ImageSource imageSource) {
        this.downloadedLooks = Objects.requireNonNull(downloadedLookDatas, "downloadedLookDatas can't be null");
        this.makeupItemMetadata = Objects.requireNonNull(makeupItemMetadata, "makeupItemMetadata can't be null");
        this.look = look;
        if (this.look == null) {
            // getGuid reads makeupItemMetadata, so this lookup must run after that field is
            // assigned.
            this.look = downloadedLookDatas.get(getGuid());
        }
        // Uses the look parameter, not the field, so a look found only in the map leaves the
        // thumbnail on the metadata URL. The value is fixed at construction and never null.
        this.thumbnailUrl = Strings.nullToEmpty(look != null ? DownloadImageHelper.getImagePath(imageSource, look.getThumbnail()) :
                makeupItemMetadata.getThumbnailUrl());
    }

    final LookMetadata getMakeupItemMetadata() {
        return makeupItemMetadata;
    }

    public final String getDescription() {
        return Strings.nullToEmpty(look != null ? look.getLocaleDescription() : makeupItemMetadata.getDescription());
    }

    public final String getGuid() {
        final String guid = makeupItemMetadata.getGuid();
        // In mapping mode, a non-empty mapping GUID replaces the metadata GUID. This also changes
        // the key used for map lookups.
        return Strings.nullToEmpty(PerfectLib.configuration.isMappingMode && !TextUtils.isEmpty(makeupItemMetadata.getMappingGuid()) ? makeupItemMetadata.getMappingGuid() : guid);
    }

    public final String getName() {
        return Strings.nullToEmpty(look != null ? look.getName().getLocaleText() : makeupItemMetadata.getName());
    }

    public final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public final boolean isDownloaded() {
        // Looks the GUID up again in the map until a look is found, and then keeps returning true.
        if (look == null) {
            look = downloadedLooks.get(getGuid());
        }
        return look != null;
    }

    @Override
    public final String toString() {
        // Calls isDownloaded, so printing the object can fill in the cached look.
        return MoreObjects.toStringHelper(LookInfo.class)
                .add("Guid", getGuid())
                .add("Name", getName())
                .add("isDownloaded", isDownloaded())
                .toString();
    }
}
