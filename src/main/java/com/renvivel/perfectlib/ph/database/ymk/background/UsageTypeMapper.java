package com.renvivel.perfectlib.ph.database.ymk.background;

/**
 * The usage type of a background, as the content server and the BackgruondInfo table name it.
 */
public enum UsageTypeMapper {
    FREE("free");

    public final String value;

    UsageTypeMapper(String value) {
        this.value = value;
    }

    /**
     * The type of the value; an unknown or missing value is FREE.
     */
    public static UsageTypeMapper fromValue(String value) {
        for (final UsageTypeMapper type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return FREE;
    }

    public static UsageTypeMapper toUsageType(String value) {
        return fromValue(value);
    }
}
