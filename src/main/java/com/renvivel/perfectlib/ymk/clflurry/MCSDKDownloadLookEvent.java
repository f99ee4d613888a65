/*
 * Gathers a look-download event's parameters in a Builder and sends them as one event when send is
 * called. The Builder's constructor sets status and source. Each setter adds or replaces one key,
 * and a key that is never set is absent from the event.
 */
package com.renvivel.perfectlib.ymk.clflurry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sent as a look download starts, completes or fails, with the time since the user asked for it.
 */
public final class MCSDKDownloadLookEvent extends BaseEvent {

    private MCSDKDownloadLookEvent(Map<String, String> params) {
        super("MCSDK_Download_Look");
        setParams(params);
    }

    public enum Source {
        CAM
    }

    public enum Status {
        START_DOWNLOAD,
        COMPLETE_DOWNLOAD,
        FAIL_DOWNLOAD
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Status status, Source source) {
            // Lower-cased with Locale.US, so COMPLETE_DOWNLOAD is sent as "complete_download"
            // whatever the device language.
            params.put("status", status.name().toLowerCase(Locale.US));
            params.put("source", source.name().toLowerCase(Locale.US));
        }

        public Builder setFileSize(long fileSize) {
            params.put("file_size", String.valueOf(fileSize));
            return this;
        }

        public Builder setGuid(String guid) {
            params.put("guid", guid);
            return this;
        }

        public Builder setDiffTimeMs(long diffTimeMs) {
            params.put("diff_time_ms", String.valueOf(diffTimeMs));
            return this;
        }

        public Builder setIgnore(boolean ignore) {
            params.put("ignore", String.valueOf(ignore));
            return this;
        }

        public void send() {
            // The event holds the builder's own map, not a copy, so calling a setter and then send
            // again sends the changed map.
            new MCSDKDownloadLookEvent(params).send();
        }
    }
}
