/*
 * A non-instantiable holder for the PlaybackActionType enum, whose only value is SEEK_TO.
 */
package com.mivorio.dev245803.app307264;

/**
 * Holder of the action types a PlaybackControl may support.
 */
final class PlaybackAction {

    private PlaybackAction() {
    }

    enum PlaybackActionType {
        SEEK_TO
    }
}
