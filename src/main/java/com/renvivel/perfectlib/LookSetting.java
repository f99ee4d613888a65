/*
 * Wraps one look GUID, fixed at construction. Null is rejected there, so getLookGuid never returns
 * null.
 */
package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * The look to apply, by its GUID.
 */
public final class LookSetting {
    private final String lookGuid;

    public LookSetting(String lookGuid) {
        this.lookGuid = Objects.requireNonNull(lookGuid, "lookGuid can't be null");
    }

    public String getLookGuid() {
        return lookGuid;
    }

    @Override
    public String toString() {
        return "LookSetting{lookGuid=" + lookGuid + "}";
    }
}
