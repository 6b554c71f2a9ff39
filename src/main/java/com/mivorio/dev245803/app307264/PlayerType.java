/*
 * A single-value enum: STREAM is the only player kind there is to select.
 */
package com.mivorio.dev245803.app307264;

/**
 * Kind of player the preferences select; PodcastPreferences.getPlayerType returns it.
 */
public enum PlayerType {
    STREAM
}
