package com.renvivel.perfectlib;

/**
 * The state of a downloaded item (SKU or look) compared to the server's.
 */
public enum MakeupItemStatus {
    /** The local item is the server's latest. */
    UPDATED,
    /** The server has a newer version. */
    OUTDATED,
    /** The server doesn't have the item. */
    NOT_FOUND,
    /** The server has the item, but this SDK can't use it. */
    NOT_SUPPORTED
}
