/*
 * Operations callers use on the audio cache, keyed by uri. In AudioCacheMap only the status
 * setters create entries, so they must come before the path, progress and downloaded setters.
 */
package com.mivorio.dev245803.app307264;

/**
 * Access to the audio cache entries, keyed by uri. Implemented by AudioCacheMap and by
 * AudioCacheService, which forwards to its map.
 */
public interface AudioCacheStore {
    String getAudioCacheDir();

    CacheItem getCacheItem(String uri);

    boolean contains(String uri);

    boolean hasFile(String uri);

    void setDownloaded(String uri, boolean downloaded);

    void setProgress(String uri, int progress);

    CacheItem.Status getStatus(String uri);

    void setStatus(String uri, CacheItem.Status status);

    void setStatusWithProgress(String uri, int progress, CacheItem.Status status);

    void setPath(String uri, String path);

    String getFilePath(String uri);

    String getAlias(String uri);

    String generatePath(String uri);

    /**
     * The one listener receives every status change made through setStatus or
     * setStatusWithProgress.
     */
    void setListener(StatusListener listener);
}
