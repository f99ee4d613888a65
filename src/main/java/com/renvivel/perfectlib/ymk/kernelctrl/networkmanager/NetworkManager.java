/*
 * Keeps the content server's domain and the file server's domain as shared static state, and
 * builds request URLs and common request parameters from them. Both domains are set from the init
 * response, or the content domain directly by string. Uris and getHeDomainUri read the domains at
 * call time, so a URL built before any domain is set begins with the text "null".
 * appendHeaderInfos reads SdkConfigLoader.current, so the config has to be loaded before a request
 * is built.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.ymk.SdkConfigLoader;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task.InitResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore;

import java.net.URI;

/**
 * The content server's domain, its request URLs and the parameters every request carries.
 */
public final class NetworkManager {
    /**
     * Volatile, so a domain set on one thread is seen by the threads that build requests.
     */
    private static volatile String uriDomain;
    /**
     * Stays null until an init response is applied; getHeDomainUri then falls back to stored
     * values.
     */
    private static volatile String heDomain;

    private NetworkManager() {
    }

    public enum ResponseStatus {
        OK,
        ERROR
    }

    /**
     * The server answered with a status other than OK.
     */
    public static final class StatusErrorException extends RuntimeException {
    }

    public static void updateUriDomain(String domain) {
        uriDomain = domain;
    }

    /**
     * Takes the testbed domain in preview mode, the production domain otherwise.
     */
    public static void updateUriDomain(InitResponse response) {
        // Read from the stored preferences on each call. When it was never stored it counts as
        // false, which picks the production domain.
        final boolean previewMode = PreferenceStore.getInstance().getBoolean("ENABLE_PREVIEW_MODE", false);
        updateUriDomain(previewMode ? response.getTestbedDomain() : response.getProductionDomain());
        // Stored as the response gives it, even when null, and a null sends getHeDomainUri to its
        // preference fallback.
        heDomain = response.getHeServerDomain();
    }

    public static String getUriDomain() {
        return uriDomain;
    }

    /**
     * A path of the file server; a full URL is kept as it is.
     */
    public static URI getHeDomainUri(String path) {
        // Any path starting with "http" (https included) counts as a full URL and is used
        // unchanged.
        if (path.startsWith("http")) {
            return URI.create(path);
        }
        // Order of choice: the domain from the last init response, then the stored
        // HE_SERVER_DOMAIN, then the content domain.
        final String domain = heDomain != null ? heDomain : PreferenceStore.getInstance().getString("HE_SERVER_DOMAIN", uriDomain);
        // A slash is added only when the path lacks one, so for domain d both "img/a.png" and
        // "/img/a.png" give d/img/a.png.
        return URI.create(domain + (path.startsWith("/") ? "" : "/") + path);
    }

    public static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) PfCommons.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing connectivity service and no active network count as not connected.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void appendHeaderInfos(HttpRequest request) {
        appendPlatformProductVersionTypeAndOSVersion(request);
        request.addPara("apikey", SdkConfigLoader.current.apiKey);
    }

    public static void appendPlatformProductVersionTypeAndOSVersion(HttpRequest request) {
        final SdkConfigLoader.SdkConfig config = SdkConfigLoader.current;
        request.addPara("platform", config.parameterPlatform);
        request.addPara("product", config.parameterProduct);
        request.addPara("version", config.parameterVersion);
        request.addPara("versiontype", config.parameterVersionType);
        // The OS version comes from the device, not from the SDK config.
        request.addPara("osversion", Build.VERSION.RELEASE);
    }

    /**
     * The content server's endpoints, under the current domain.
     */
    public static final class Uris {
        private Uris() {
        }

        private static String of(String name) {
            // Reads uriDomain on each call, so each URL follows the latest updateUriDomain.
            return uriDomain + "/service/" + name;
        }

        public static String getLookList() {
            return of("getLookList");
        }

        public static String getMakeupItemListV3() {
            return of("getMakeupItemListV3");
        }

        public static String getMakeupItemByGuidsV2() {
            return of("getMakeupItemByGuidsV2");
        }

        public static String getProductMapping() {
            return of("getProductMapping");
        }

        public static String getSkuByCustShadeIds() {
            return of("getSkuByCustShadeIds");
        }

        public static String getGenericStoreItemByGuid() {
            return of("getGenericStoreItemByGuid");
        }

        public static String getGenericStoreItemList() {
            return of("getGenericStoreItemList");
        }

        public static String getSkuByGuids() {
            return of("getSkuByGuids");
        }

        public static String getProductGUIDBySkuGUID() {
            return of("getProductGUIDBySkuGUID");
        }

        public static String getProductMaskByProductGUIDs() {
            return of("getProductMaskByProductGUIDs");
        }

        public static String getProductMaskList() {
            return of("getProductMaskList");
        }

        public static String getIdSystemData() {
            return of("getIdSystemData");
        }

        public static String getSkuGUIDsByType() {
            return of("getSkuGUIDsByType");
        }

        public static String getGenericTag() {
            return of("getGenericTag");
        }

        public static String getTemplateByGuid() {
            return of("getTemplateByGuid");
        }
    }
}
