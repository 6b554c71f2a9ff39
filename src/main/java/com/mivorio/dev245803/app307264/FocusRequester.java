/*
 * Keeps one AudioManager and one focus listener together, so request and abandon always pass the
 * same listener object. The AudioManager focus calls pair a request with its abandon through that
 * listener.
 */
package com.mivorio.dev245803.app307264;

import android.media.AudioManager;

/**
 * Requests and abandons audio focus on behalf of one listener.
 */
final class FocusRequester {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    FocusRequester(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = audioManager;
        this.listener = listener;
    }

    /**
     * Returns true when permanent focus for the given stream was granted.
     */
    @SuppressWarnings("deprecation")
    boolean requestFocus(int streamType) {
        // Only AUDIOFOCUS_REQUEST_GRANTED gives true; any other result gives false.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
