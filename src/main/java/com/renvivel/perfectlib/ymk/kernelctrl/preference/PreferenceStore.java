package com.renvivel.perfectlib.ymk.kernelctrl.preference;

import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task.InitResponse;

import org.json.JSONArray;

/**
 * The SDK's own settings: the last init response (licence periods, server settings, domains),
 * the cache limit and the feature switches. A switch that was never stored is on.
 */
public final class PreferenceStore extends BasicPreferences {
    private static final String TAG = "PreferenceStore";
    private static final String INIT_RESPONSE = "INIT_RESPONSE";
    private static final int DEFAULT_MAX_CACHE_SIZE_IN_MB = 500;
    private static volatile PreferenceStore instance;

    private PreferenceStore() {
        super("PerfectLibPreferences");
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the whole response; the getters below read their part of it back.
     */
    public void saveInitResponse(InitResponse response) {
        putString(INIT_RESPONSE, response.getContent());
    }

    /**
     * Null when no init response was stored or it has no licence periods.
     */
    public InitResponse.FeaturePeriod getFeaturePeriod() {
        final InitResponse response = getInitResponse();
        return response != null ? response.getPeriod() : null;
    }

    /**
     * Null when no init response was stored or it has no settings.
     */
    public InitResponse.Settings getSettings() {
        final InitResponse response = getInitResponse();
        return response != null ? response.getAdvSetting() : null;
    }

    /**
     * The service list of the last init response, as JSON text; empty without one.
     */
    public String getSkinCareFeatureList() {
        final InitResponse response = getInitResponse();
        final JSONArray serviceList = response != null ? response.getServiceList() : null;
        return serviceList != null ? serviceList.toString() : "";
    }

    public int getMaxCacheSizeInMb() {
        return getInt("MAX_CACHE_SIZE_IN_MB", DEFAULT_MAX_CACHE_SIZE_IN_MB);
    }

    public boolean isFaceShaperEnabled() {
        return getBoolean("FACE_SHAPER_ENABLED", true);
    }

    public boolean isEyeEnlargerEnabled() {
        return getBoolean("EYE_ENLARGER_ENABLED", true);
    }

    private InitResponse getInitResponse() {
        final String content = getString(INIT_RESPONSE, null);
        if (content == null) {
            return null;
        }
        try {
            return new InitResponse(content);
        } catch (Exception e) {
            Log.e(TAG, "[getInitResponse] stored response can't be parsed.", e);
            return null;
        }
    }
}
