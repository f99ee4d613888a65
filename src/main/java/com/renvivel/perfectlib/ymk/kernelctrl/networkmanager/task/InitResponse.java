/*
 * Wraps the server's SDK init reply. The base class parses the content into mStatus and
 * mJsonObject. The constructor rejects any non-OK status and then reads five domain strings
 * eagerly, so a constructed instance always has all of them. The optional "sdkSetting" sections
 * are read lazily on each getter call and converted with the shared Gson into the nested
 * FeaturePeriod and Settings types.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task;

import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InitResponse extends BaseResponse {
    private final String testbedDomain;
    private final String productionDomain;
    private final String heServerDomain;
    private final String aiApiDomain;
    private final String aiTestApiDomain;

    public InitResponse(String content) throws IOException, JSONException {
        super(content);
        // mStatus and mJsonObject are filled by the BaseResponse constructor, so this check and
        // the reads below must follow super(content); a non-OK status aborts construction with
        // IllegalStateException.
        if (mStatus != NetworkManager.ResponseStatus.OK) {
            throw new IllegalStateException("server status is not ok");
        }

        // org.json getString throws JSONException when a key is missing, so a reply lacking any of
        // these five keys fails construction rather than producing a null domain.
        testbedDomain = mJsonObject.getString("testbeddomain");
        productionDomain = mJsonObject.getString("productiondomain");
        heServerDomain = mJsonObject.getString("heServerDomain");
        aiApiDomain = mJsonObject.getString("aiApiDomain");
        aiTestApiDomain = mJsonObject.getString("aiTestApiDomain");
    }

    public Settings getAdvSetting() {
        // Each call walks the JSON again and builds a new Settings. It returns null when either
        // "sdkSetting" or its "advSetting" child is absent; otherwise the sub-object is turned
        // back into text so Gson can bind it.
        final JSONObject serviceList = mJsonObject.optJSONObject("sdkSetting");
        if (serviceList == null) {
            return null;
        }

        final JSONObject advSetting = serviceList.optJSONObject("advSetting");
        if (advSetting == null) {
            return null;
        }

        return GsonBaseResponse.GSON.fromJson(advSetting.toString(), Settings.class);
    }

    public String getAiApiDomain() {
        return aiApiDomain;
    }

    public String getAiTestApiDomain() {
        return aiTestApiDomain;
    }

    public String getHeServerDomain() {
        return heServerDomain;
    }

    public FeaturePeriod getPeriod() {
        final JSONObject serviceList = mJsonObject.optJSONObject("sdkSetting");
        if (serviceList == null) {
            return null;
        }

        // Same lazy path as getAdvSetting, with "period" as the child key; each call returns a new
        // FeaturePeriod or null.
        final JSONObject period = serviceList.optJSONObject("period");
        if (period == null) {
            return null;
        }

        return GsonBaseResponse.GSON.fromJson(period.toString(), FeaturePeriod.class);
    }

    public String getProductionDomain() {
        return productionDomain;
    }

    public JSONArray getServiceList() {
        final JSONObject serviceList = mJsonObject.optJSONObject("sdkSetting");

        if (serviceList == null) {
            return null;
        }

        // optJSONArray gives null when "serviceList" is missing or is not an array. The returned
        // array is the one inside the parsed object, not a copy made here.
        return serviceList.optJSONArray("serviceList");
    }

    public String getTestbedDomain() {
        return testbedDomain;
    }

    /**
     * Gson target holding one DateRange per feature, matched by field name against the "period"
     * keys. Gson assigns the final fields by reflection, so a feature absent from the JSON keeps
     * its null.
     */
    public static final class FeaturePeriod {

        public final DateRange makeup = null;
        public final DateRange hairColor = null;
        public final DateRange skincare = null;
        public final DateRange skincareHD = null;
        public final DateRange shadeFinder = null;
        public final DateRange funSticker = null;
        public final DateRange reshape = null;
        public final DateRange eyewear = null;
        public final DateRange eyewear3D = null;
        public final DateRange aiFaceAnalyzer = null;
        public final DateRange earring = null;
        public final DateRange nail = null;
        public final DateRange watch = null;
        public final DateRange bracelet = null;
        public final DateRange ring = null;
        public final DateRange stacking = null;
        public final DateRange background = null;
        public final DateRange hairStyle = null;
        public final DateRange tutorial = null;
        public final DateRange necklace = null;

        public FeaturePeriod() {
        }

        public static final class DateRange {
            public final long startDate;
            public final long endDate;

            /**
             * A range whose key lacks startDate or endDate keeps -1 for that bound, because Gson
             * overwrites only the fields present in the JSON.
             */
            public DateRange() {
                startDate = -1;
                endDate = -1;
            }
        }
    }

    public static final class Settings {
        public final List<String> collectData = Collections.emptyList();
        public final String collectData_consoleReport;
        public final int countlyEventQueueSize;

        /**
         * These constructor values are the defaults kept for keys missing from "advSetting", as is
         * the empty collectData list: an empty string and a queue size of 0.
         */
        public Settings() {
            collectData_consoleReport = "";
            countlyEventQueueSize = 0;
        }
    }
}
