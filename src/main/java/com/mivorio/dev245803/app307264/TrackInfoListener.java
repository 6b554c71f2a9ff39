package com.mivorio.dev245803.app307264;

/**
 * Receives the result of AssetTrackInfoTask or StreamTrackInfoTask on the UI thread.
 */
public interface TrackInfoListener {
    /**
     * @param trackInfo the tags read, or null when the source could not be read
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
