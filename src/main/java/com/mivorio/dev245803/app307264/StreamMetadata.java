/*
 * Immutable holder for a live stream's listener counts, status, bitrate and song title. A single
 * shared empty instance stands for "nothing known", and callers test for it by identity.
 */
package com.mivorio.dev245803.app307264;

/**
 * SHOUTcast status of a live stream. empty() is a single shared instance that callers compare by
 * identity to mean "nothing known".
 */
public final class StreamMetadata {
    /**
     * All counts are zero and the title is empty, so reading this instance yields harmless values
     * as well as serving as the identity marker.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The constructor is package-private, so only code in this package builds instances. A null
     * title is stored as "", which is how getSongTitle keeps its never-null promise.
     */
    StreamMetadata(int current, int status, int peak, int max, int unique, int bitrate, String songTitle) {
        this.currentListeners = current;
        this.status = status;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.uniqueListeners = unique;
        this.bitrate = bitrate;
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** 0 when the server reports the source offline. */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /** In kbit/s. */
    public int getBitrate() {
        return bitrate;
    }
}
