package com.renvivel.perfectlib;

/**
 * Where downloads take content from: the local cache, the server, or both.
 */
public enum DownloadCacheStrategy {
    /** Uses the cached content when there is some; downloads only what is missing. */
    CACHE_FIRST,
    /** Uses the cached content at once, then checks the server for a newer version. */
    CACHE_FIRST_THEN_UPDATE,
    /** Asks the server first; falls back to the cache when the server can't be reached. */
    UPDATE_FIRST,
    /** Uses only what is already cached, and downloads nothing. */
    CACHE_ONLY
}
