/*
 * Holds the per-entry cache state, which same-package code writes directly through the
 * package-private fields. Outside callers only read status and completion through the getters.
 */
package com.mivorio.dev245803.app307264;

/**
 * One entry of the audio cache: its status, whether its file is complete, the download progress
 * and the path of the cached file.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    Status status = Status.NONE;
    boolean downloaded;
    int progress;
    /**
     * Starts as an empty string rather than null, so readers need no null check.
     */
    String path = "";

    CacheItem() {
    }

    /**
     * Returns a new item that is never stored in a map (NONE, not downloaded, progress 0, path "").
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    /**
     * True once the cached file is complete.
     */
    public boolean isDownloaded() {
        return downloaded;
    }
}
