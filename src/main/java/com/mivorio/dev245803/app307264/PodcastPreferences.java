/*
 * Always reports the streaming player type, whatever context it is given.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;

/**
 * Player preferences; the stations only ever stream.
 */
public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
