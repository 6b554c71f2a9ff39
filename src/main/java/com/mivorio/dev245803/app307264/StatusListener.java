/*
 * Callback for status changes of cache entries, keyed by URI.
 */
package com.mivorio.dev245803.app307264;

/**
 * Told about every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status newStatus);
}
