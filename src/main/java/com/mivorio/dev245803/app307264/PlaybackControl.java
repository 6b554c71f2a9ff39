/*
 * Pairs a MediaPlayer with a seekable flag, so callers can ask supportsAction before calling
 * seekTo.
 */
package com.mivorio.dev245803.app307264;

import android.media.MediaPlayer;

/**
 * Controls of the player that holds the current source. Seeking is supported only for sources that
 * are not streamed; the result arrives through the player's OnSeekCompleteListener.
 */
final class PlaybackControl {
    private final MediaPlayer mediaPlayer;
    private final boolean seekable;

    PlaybackControl(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    boolean supportsAction(PlaybackAction.PlaybackActionType action) {
        // Only SEEK_TO can ever be reported as supported, and only when the control was built as
        // seekable.
        return action == PlaybackAction.PlaybackActionType.SEEK_TO && seekable;
    }

    void seekTo(int milliseconds) {
        // Passes the position straight to the player without checking seekable, so callers test
        // supportsAction first.
        mediaPlayer.seekTo(milliseconds);
    }
}
