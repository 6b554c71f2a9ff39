/*
 * Maps each start intent's action to a playback call inherited from AudioService. It overrides the
 * focus, pause, resume, seek and source hooks with empty bodies, so those events trigger nothing
 * extra here. Play restarts a track that is already playing, and audio focus is requested on the
 * music stream only while it is not yet held.
 */
package com.mivorio.dev245803.app307264;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getPrimaryType() {
        return 1;
    }

    @Override
    final int getSecondaryType() {
        return 2;
    }

    @Override
    protected final void onSourceChanged( String source ) {
    }

    @Override
    protected final void onSeekChanged( String newState, long milliseconds ) {
    }

    @Override
    protected final void onPauseRequested() {
    }

    @Override
    protected final void onResumeRequested() {
    }

    @Override
    protected final void onFocusLost() {
    }

    @Override
    protected final void onFocusGained() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognized action does nothing. START_NOT_STICKY means the system
        // does not recreate the service after killing it unless intents are pending.
        if ( intent != null ) {
            String action = intent.getAction();
            if ( getPlayAction().equals( action ) ) {
                handlePlay( intent );
            } else if ( getPauseAction().equals( action ) ) {
                pause( true );
            } else if ( getSkipAction().equals( action ) ) {
                skip();
            } else if ( getStopAction().equals( action ) ) {
                stop();
            } else if ( getRewindAction().equals( action ) ) {
                rewind();
            } else if ( "com.mivorio.dev245803.app307264.soundboard.action.URL".equals( action ) ) {
                handleUrl( intent );
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>( this );
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev245803.app307264.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev245803.app307264.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev245803.app307264.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev245803.app307264.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev245803.app307264.soundboard.action.REWIND";
    }

    // A soundboard track that is already playing is restarted from the beginning.
    @Override
    final void handlePlay( Intent intent ) {
        // If already playing, reset and start current track.
        if ( playerState == PlayerState.Playing && playbackControl != null ) {
            // The rewind happens only when the playback control supports SEEK_TO; otherwise
            // super.handlePlay runs with the position unchanged.
            if ( playbackControl.supportsAction( PlaybackAction.PlaybackActionType.SEEK_TO ) ) {
                playbackControl.seekTo( 0 );
            }
        }

        super.handlePlay( intent );
    }

    @Override
    final void updateFocus() {
        if ( focusState != FocusState.Focused && focusRequester != null ) {
            // If the request is refused, the state stays unfocused, so the next updateFocus call
            // asks again.
            if ( focusRequester.requestFocus( AudioManager.STREAM_MUSIC ) ) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    public void onPrepared( MediaPlayer mediaPlayer ) {
        // The state is set to Playing before startPlayback, which is what lets handlePlay detect a
        // replay. The notification reads the track name followed by the playing text in
        // parentheses.
        setPlayerState( PlayerState.Playing );
        showNotification( getTrackName() + " (" + getString( R.string.audio_notification_playing ) + ")" );
        startPlayback();
    }
}
