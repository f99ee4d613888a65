/*
 * Reads a Base64-encoded JSON configuration, turns it into an immutable SdkConfig and publishes it
 * in the volatile static field current. resolveConfig picks one source in priority order: a
 * config.json in the app's external files directory, then the bundled default asset when no path
 * is given, then the given asset or file path. Each source goes through loadWithRetry, which opens
 * a new stream and calls parseConfig on each attempt. setupHairStyleLicense reads whatever current
 * holds at call time, so it only sees a license after load or reload has succeeded.
 */
package com.renvivel.perfectlib.ymk;

import android.text.TextUtils;
import android.util.Base64;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the SDK configuration from a Base64 encoded config.json.
 * <p>{@link SdkConfigLoader#current} holds an empty, unparsed config until
 * {@link SdkConfigLoader#load(boolean, String)} or {@link SdkConfigLoader#reload()} is called.
 */
public final class SdkConfigLoader {

    /**
     * Log tag shared by every log call in this class and in SdkConfig.
     */
    private static final String TAG = "SdkConfig";

    /**
     * Volatile so that a config assigned by load or reload on one thread is seen by readers on
     * other threads; the initial unparsed instance makes isComplete return false.
     */
    @Nonnull
    public static volatile SdkConfig current = new SdkConfig();

    @Nonnull
    private static SdkConfig parseConfig(@Nonnull InputStream in) {
        try {
            try (Reader r = new InputStreamReader(in)) {

                String base64Json = CharStreams.toString(r);
                byte[] jsonBytes = Base64.decode(base64Json, Base64.NO_WRAP);
                String json = new String(jsonBytes, StandardCharsets.UTF_8);
                JSONObject jsonObj = new JSONObject(json);

                return new SdkConfig(jsonObj);
            }
        } catch (Throwable e) {
            throw Unchecked.of(e);
        }
    }

    @Nonnull
    private static SdkConfig loadWithRetry(@Nonnull Callable<InputStream> loader, @Nonnull String errorMsg) {
        Throwable lastException = null;
        for (int retryCount = 0; retryCount < 3; retryCount++) {
            try (InputStream in = loader.call()) {
                return parseConfig(in);
            } catch (Throwable e) {
                // The assignment inside the call keeps the most recent failure, which becomes the
                // cause of the final IOException.
                Log.w(TAG, "Parse configuration file failed.", lastException = e);
                // Sleeps only after the first and second failures; after the third the loop ends
                // at once, so the worst case adds about one second of waiting.
                if (retryCount < 2) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e1) {
                        // Once the interrupt flag is restored, the next sleep throws immediately,
                        // so the remaining attempts run without delay.
                        Thread.currentThread().interrupt(); // reset interrupted status
                    }
                }
            }
        }
        // Reached only after all three attempts failed, so lastException is non-null and the
        // caller's assignment to current never happens.
        throw Unchecked.of(new IOException(errorMsg, lastException));
    }

    /**
     * see {@linkplain SdkConfig} for details.
     * <p>
     * priority order: <br/>
     * 1. &lt;external files dir&gt;/config.json <br/>
     * 2. &lt;YOUR_ASSETS&gt;/perfectlib/config.json <br/>
     * <p>
     * keep {@linkplain #current} as previous one if new loading fail.
     */
    public static void reload() {
        // Passing false and null leaves the choice between the test file in external storage and
        // the default asset.
        current = resolveConfig(false, null);
    }

    /**
     * see {@linkplain SdkConfig} for details.
     * <p>
     * <b>the optional specifiedPath parameter will not have any effect on here if
     * a testing config.json exists in the external files directory.</b>
     *
     * @param isAsset whether specifiedPath is a path in assets directory; otherwise it is a file system path.
     * @param specifiedPath path of the config.json to load. Pass null or empty to use &lt;YOUR_ASSETS&gt;/perfectlib/config.json.
     */
    public static void load(boolean isAsset, @Nullable String specifiedPath) {
        // If resolveConfig throws, this assignment is skipped and the previous config stays in
        // place.
        current = resolveConfig(isAsset, specifiedPath);
    }

    @Nonnull
    private static SdkConfig resolveConfig(boolean isAsset, @Nullable String specifiedPath) {
        SdkConfig config;
        String message;

        // The test file is checked first; when it exists, both isAsset and specifiedPath are
        // ignored.
        File testConfigFile = new File(PfCommons.getApplicationContext().getExternalFilesDir(null), "config.json");
        if (testConfigFile.exists()) {
            config = loadWithRetry(
                    () -> new FileInputStream(testConfigFile),
                    "load test config.json from '" + testConfigFile + "' failed");
            message = "use the test config.json from '" + testConfigFile + "'";
        } else if (TextUtils.isEmpty(specifiedPath)) {
            config = loadWithRetry(
                    () -> PfCommons.getApplicationContext()
                            .getAssets()
                            .open("perfectlib/config.json"),
                    "load 'perfectlib/config.json' from asset failed");
            message = "use the 'perfectlib/config.json' from asset";
        } else if (isAsset) {
            config = loadWithRetry(
                    () -> PfCommons.getApplicationContext()
                            .getAssets()
                            .open(specifiedPath),
                    "load specified asset config.json from '" + specifiedPath + "' failed");
            message = "use the specified file config.json from '" + specifiedPath + "'";
        } else {
            config = loadWithRetry(
                    () -> new FileInputStream(specifiedPath),
                    "load specified file config.json from '" + specifiedPath + "' failed");
            message = "use the specified file config.json from '" + specifiedPath + "'";
        }
        // Only logged after a successful load, because a failed load throws before this point.
        Log.d(TAG, message);
        return config;
    }

    /**
     * Passes the hair style license of {@link #current} to HairStylist
     * when the {@linkplain ModuleConfig#SUPPORT_HAIR_STYLIST} module is enabled.
     * @throws ReflectiveOperationException it's because we use java reflection to call private API in HairStylist
     */
    public static void setupHairStyleLicense() throws ReflectiveOperationException {

        // The module flag is checked before the license, so nothing is looked up by reflection
        // when the module is off.
        if (!ModuleConfig.SUPPORT_HAIR_STYLIST) {
            Log.d(TAG, "[setupHairStyleLicense] no module");
            return;
        }

        // The license is non-null only when END_POINT, CLIENT_ID and SECRET_KEY were all non-empty
        // in the JSON.
        if (current.hairStyleLicense == null) {
            Log.d(TAG, "[setupHairStyleLicense] license is null");
            return;
        }

        Log.d(TAG, "[setupHairStyleLicense] setup");

        // Looks up the class by name and its static three-String method, makes it accessible and
        // invokes it with a null receiver; lookup and invocation failures are
        // ReflectiveOperationExceptions and reach the caller.
        Class<?> hairStylistCls = Class.forName("com.renvivel.perfectlib.HairStylist");
        Method setupServerLicenseSettingMethod = hairStylistCls.getDeclaredMethod("setupServerLicenseSetting", String.class, String.class, String.class);
        setupServerLicenseSettingMethod.setAccessible(true);
        // The argument order endPoint, clientId, secretKey must match the declared parameter order
        // of the target method.
        setupServerLicenseSettingMethod.invoke(null, current.hairStyleLicense.endPoint, current.hairStyleLicense.clientId, current.hairStyleLicense.secretKey);
    }

    /**
     * All properties of {@linkplain SdkConfig} loaded from config.json.
     */
    public final static class SdkConfig {
        /**
         * Countly name
         */
        @Nullable
        public final String countlyId;
        /**
         * Countly domain
         */
        @Nullable
        public final String countlyDomain;

        /**
         * API key
         */
        @Nullable
        public final String apiKey;

        /**
         * Platform
         */
        @Nullable
        public final String parameterPlatform;
        /**
         * Product name
         */
        @Nullable
        public final String parameterProduct;
        /**
         * Version
         */
        @Nullable
        public final String parameterVersion;
        /**
         * Type of Version
         */
        @Nullable
        public final String parameterVersionType;

        /**
         * Array of Domains
         */
        @Nullable
        public final List<String> domains;

        /**
         * Server Information for accessing hair style data
         */
        @Nullable
        final HairStyleLicense hairStyleLicense;

        /**
         * To know whether this object is parsed or not.
         */
        private final boolean parsed;

        // empty, unparsed config
        SdkConfig() {
            this.countlyId = null;
            this.countlyDomain = null;
            this.apiKey = null;

            this.parameterPlatform = null;
            this.parameterProduct = null;
            this.parameterVersion = null;
            this.parameterVersionType = null;

            this.domains = null;
            this.hairStyleLicense = null;

            // A false parsed flag makes isComplete return false no matter what the other fields
            // hold.
            this.parsed = false;
        }

        // load from json
        SdkConfig(@Nonnull JSONObject json) {
            this.countlyId = readString(json, "COUNTLY_ID");
            this.countlyDomain = readString(json, "COUNTLY_DOMAIN");
            this.apiKey = readString(json, "API_KEY");

            this.parameterPlatform = readString(json, "PARAMETER_PLATFORM");
            this.parameterProduct = readString(json, "PARAMETER_PRODUCT");
            this.parameterVersion = readString(json, "PARAMETER_VERSION");
            this.parameterVersionType = readString(json, "PARAMETER_VERSION_TYPE");

            // Null when DOMAINS is missing or is not an array; otherwise a read-only list.
            this.domains = readDomains(json);

            HairStyleLicense hairStyleLicense = null;
            {
                // optJSONObject returns null both when the key is absent and when its value is not
                // an object. The nested checks stop at the first empty field and log it: for
                // example, with END_POINT and CLIENT_ID set but SECRET_KEY equal to "", the
                // missing SECRET_KEY is logged and the license stays null.
                JSONObject hairStyleLicenseJson = json.optJSONObject("HAIR_STYLE_LICENSE");
                if (hairStyleLicenseJson == null) {
                    Log.d(TAG, "no HAIR_STYLE_LICENSE in config.json");
                } else {
                    String endPoint = readString(hairStyleLicenseJson, "END_POINT");
                    if (TextUtils.isEmpty(endPoint)) {
                        Log.d(TAG, "no END_POINT under HAIR_STYLE_LICENSE in config.json");
                    } else {
                        String clientId = readString(hairStyleLicenseJson, "CLIENT_ID");
                        if (TextUtils.isEmpty(clientId)) {
                            Log.d(TAG, "no CLIENT_ID under HAIR_STYLE_LICENSE in config.json");
                        } else {
                            String secretKey = readString(hairStyleLicenseJson, "SECRET_KEY");
                            if (TextUtils.isEmpty(secretKey)) {
                                Log.d(TAG, "no SECRET_KEY under HAIR_STYLE_LICENSE in config.json");
                            } else {
                                hairStyleLicense = new HairStyleLicense(endPoint, clientId, secretKey);
                            }
                        }
                    }
                }
            }
            this.hairStyleLicense = hairStyleLicense;

            // Set last so that only a fully run JSON constructor marks the config as parsed.
            this.parsed = true;
        }

        @Nullable
        private static String readString(@Nonnull JSONObject json, @Nonnull String key) {
            // Values that are not strings are turned into text, so the number 5 becomes "5", and a
            // JSON null becomes "null" because opt returns JSONObject.NULL rather than null.
            Object value = json.opt(key);
            if (value != null) {
                return value.toString();
            }
            return null;
        }

        @Nullable
        private static List<String> readDomains(@Nonnull JSONObject json) {
            JSONArray jsonArray = json.optJSONArray("DOMAINS");

            if (jsonArray == null) {
                return null;
            }

            List<String> result = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // With a null fallback, missing entries come back as null and are skipped along
                // with empty strings, so ["a", "", "b"] yields [a, b].
                String value = jsonArray.optString(i, null);
                if (!TextUtils.isEmpty(value)) {
                    result.add(value);
                }
            }
            // The list is wrapped so callers cannot change it through the public field.
            return Collections.unmodifiableList(result);
        }

        /**
         * Requires the parsed flag, all seven string fields non-empty and at least one domain; the
         * hair style license is not required.
         */
        public final boolean isComplete() {
            if (!(this.parsed
                    && !TextUtils.isEmpty(this.countlyId)
                    && !TextUtils.isEmpty(this.countlyDomain)

                    && !TextUtils.isEmpty(this.apiKey)

                    && !TextUtils.isEmpty(this.parameterPlatform)
                    && !TextUtils.isEmpty(this.parameterProduct)
                    && !TextUtils.isEmpty(this.parameterVersion)
                    && !TextUtils.isEmpty(this.parameterVersionType)

                    && !MoreCollections.isEmpty(this.domains))) {
                return false;
            }
            // every domain must be non-empty
            for (String domain : this.domains) {
                if (TextUtils.isEmpty(domain)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        @Nonnull
        public final String toString() {
            // The license and the parsed flag are not included, so the license credentials never
            // appear in this text.
            return MoreObjects.toStringHelper(SdkConfig.class)
                    .add("COUNTLY_ID", this.countlyId)
                    .add("COUNTLY_DOMAIN", this.countlyDomain)

                    .add("API_KEY", this.apiKey)

                    .add("PARAMETER_PLATFORM", this.parameterPlatform)
                    .add("PARAMETER_PRODUCT", this.parameterProduct)
                    .add("PARAMETER_VERSION", this.parameterVersion)
                    .add("PARAMETER_VERSION_TYPE", this.parameterVersionType)

                    .add("DOMAINS", this.domains)
                    .toString();
        }

        /**
         * Server license setting for accessing hair style data
         */
        public static final class HairStyleLicense {
            /**
             * Root end point of the license server.
             */
            @Nonnull
            public final String endPoint;
            /**
             * Client id.
             */
            @Nonnull
            public final String clientId;
            /**
             * Secret key.
             */
            @Nonnull
            public final String secretKey;

            /**
             * Only called after all three values have been checked as non-empty.
             */
            HairStyleLicense(@Nonnull String endPoint, @Nonnull String clientId, @Nonnull String secretKey) {
                this.endPoint = endPoint;
                this.clientId = clientId;
                this.secretKey = secretKey;
            }
        }
    }
}
