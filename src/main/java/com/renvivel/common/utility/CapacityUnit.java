package com.renvivel.common.utility;

/**
 * Units of memory size, 1024 of each making the next.
 */
public enum CapacityUnit {
    BYTES(1L),
    KBS(1L << 10),
    MBS(1L << 20),
    GBS(1L << 30);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toKBs(long amount) {
        return amount * bytes / KBS.bytes;
    }
}
