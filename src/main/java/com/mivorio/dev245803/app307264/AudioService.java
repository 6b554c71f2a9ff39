/*
 * Plays one source at a time with a single MediaPlayer, which is replaced for every new source.
 * Start intents (play, pause, skip, stop, rewind) and bound callers drive it. prepare() builds the
 * player, prepareAsync() later leads to onPrepared, which starts playback and the foreground
 * notification, and onCompletion advances the playlist or stops. Every state change goes through
 * setPlayerState, which mirrors it into the playlist and broadcasts it. Losing audio focus pauses
 * playback, and regaining it resumes only a pause that the focus loss caused.
 */
package com.mivorio.dev245803.app307264;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Bound and started service that plays the items of a Playlist (or a single URL) with one
 * MediaPlayer and reports its state through broadcasts. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The names are a wire and preferences format (STATE extra, valueOf, playerState pref).
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        NoFocus, Focused
    }

    private static final String PREFIX = "com.mivorio.dev245803.app307264.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Starts as Stopped and is changed only by setPlayerState, which also broadcasts the change.
     */
    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    /** Null unless a player holds a source. */
    PlaybackControl playbackControl;
    /**
     * Created in onCreate; stop() and onDestroy call it without a null check.
     */
    FocusRequester focusRequester;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private String source;
    /**
     * True for http, https or rtsp sources; set in prepare().
     */
    private boolean streaming;
    /**
     * When true, notifyPlaylistChanged starts the playlist's current item if nothing is playing.
     */
    private boolean autoResume;
    /**
     * Set only when focus loss caused the pause, so onFocusGained does not undo a pause the user
     * asked for.
     */
    private boolean pausedByFocusLoss;

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Shows the live state in the list's rows; with autoResume set, a paused or stopped service
     * plays the list's current item.
     */
    public void notifyPlaylistChanged() {
        if (playlist == null) {
            return;
        }
        playlist.setPlayerState(playerState);
        // Example: with autoResume on and the service Stopped, a changed playlist whose current
        // item is track 2 starts preparing track 2 at once; while Preparing or Playing nothing
        // restarts.
        if (autoResume && (playerState == PlayerState.Paused || playerState == PlayerState.Stopped)) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
                prepare(item, item.getUri());
            }
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Preparing || playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasStarted() {
        return playerState != PlayerState.Stopped;
    }

    public String getNowPlayingText() {
        // Before anything starts, or after stop, this is the no_track string instead of the track
        // name.
        return hasStarted() ? getTrackName() : getString(R.string.no_track);
    }

    /**
     * The item last prepared (kept after stop); null before any play or for a URL source.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in milliseconds while Playing or Paused, else -1.
     */
    public int getPosition() {
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
            // Preparing and Stopped give -1; in Stopped the player has already been released.
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    @SuppressWarnings("deprecation")
    public void stop() {
        // currentItem and source are kept, so a later play intent without a playlist prepares the
        // same source again, because handlePlay only resumes when the state is not Stopped.
        releasePlayer();
        playbackControl = null;
        focusRequester.abandonFocus();
        focusState = FocusState.NoFocus;
        setPlayerState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY means a killed service is not recreated until another start intent
        // arrives; unknown actions are ignored.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once here, with this service passed in, before any start intent can reach the play
        // code.
        focusRequester = new FocusRequester((AudioManager) getSystemService(AUDIO_SERVICE), this);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDestroy() {
        // Releases the player and focus without broadcasting a state change, unlike stop().
        releasePlayer();
        focusRequester.abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is broadcast before start() is called; startPlayback requests focus first.
        setPlayerState(PlayerState.Playing);
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist declines to advance, the service stops and ends itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            AudioItem item = playlist.getCurrentItem();
            prepare(item, item.getUri());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        onSeekChanged(playerState.name(), mp.getCurrentPosition());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            onFocusGained();
        } else if (focusChange < 0) {
            // AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            focusState = FocusState.NoFocus;
            onFocusLost();
        }
    }

    int getPrimaryType() {
        return 1;
    }

    int getSecondaryType() {
        return 2;
    }

    /**
     * Plays the TRACK_INDEX item of a non-empty playlist, else the last source. The same source
     * resumes when paused and is left alone while preparing or playing.
     */
    void handlePlay(Intent intent) {
        AudioItem item = currentItem;
        String uri = source;
        if (playlist != null && playlist.size() > 0) {
            // Without a TRACK_INDEX extra the playlist's current index is replayed; an
            // out-of-range index falls back to 0, e.g. index 7 in a 3-item list plays item 0.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
            uri = item.getUri();
        }
        // With no playlist and nothing played before, there is nothing to play.
        if (uri == null) {
            return;
        }
        // Example: play for the source already Playing or Preparing does nothing, for a Paused one
        // resumes at the same position, and for a Stopped one or any other uri prepares from the
        // start.
        if (uri.equals(source) && playerState != PlayerState.Stopped) {
            if (playerState == PlayerState.Paused) {
                resume();
            }
        } else {
            prepare(item, uri);
        }
    }

    void updateFocus() {
        // Focus is requested only when not already held; a refused request leaves focusState at
        // NoFocus and playback still goes on.
        if (focusState != FocusState.Focused && focusRequester != null
                && focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    void pause(boolean byUser) {
        // Only a Playing player pauses; a request during Preparing is dropped.
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            pausedByFocusLoss = !byUser;
            setPlayerState(PlayerState.Paused);
            onPauseRequested();
        }
    }

    void skip() {
        // On a false result the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            AudioItem item = playlist.getCurrentItem();
            prepare(item, item.getUri());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            AudioItem item = playlist.getCurrentItem();
            prepare(item, item.getUri());
        }
    }

    /**
     * Plays the intent's data URI as a non-asset source; the playlist is kept.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            return;
        }
        // currentItem becomes null, so getTrackName falls back to the URL's last path segment.
        prepare(null, url);
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        // Sent on every call, even when the state does not change.
        Intent intent = newBroadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        // The PLAYER_TYPE extra is the bitwise OR of the two, 1 | 2 = 3.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getPrimaryType() | getSecondaryType());
        sendBroadcast(intent);
    }

    /**
     * Shows (or updates) the one ongoing notification and keeps the service in the foreground.
     */
    @SuppressWarnings("deprecation")
    void showNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android 8.0 a channel must exist before posting; it is created once and reused
            // afterwards.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), flags);
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
        // The same NOTIFICATION_ID on every call replaces the earlier notification instead of
        // adding one.
        startForeground(NOTIFICATION_ID, notification);
    }

    String getTrackName() {
        if (currentItem != null) {
            String title = currentItem.getTitle();
            return title != null && title.length() > 0 ? title : currentItem.getUri();
        }
        if (source == null) {
            return "";
        }
        String segment = Uri.parse(source).getLastPathSegment();
        return segment != null ? segment : source;
    }

    void startPlayback() {
        updateFocus();
        // start() runs whether or not focus was granted.
        mediaPlayer.start();
    }

    /**
     * The source argument is not read; the broadcast text comes from getNowPlayingText, which at
     * this point (state Preparing) is the new track name.
     */
    protected void onSourceChanged(String source) {
        sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
        Intent intent = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    protected void onSeekChanged(String newState, long milliseconds) {
        Intent intent = newBroadcast("broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) milliseconds);
        sendBroadcast(intent);
    }

    protected void onPauseRequested() {
        showNotification(getTrackName());
    }

    protected void onResumeRequested() {
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onFocusLost() {
        // Any loss, transient or permanent, pauses the same way, and the pause is marked as caused
        // by focus.
        if (playerState == PlayerState.Playing) {
            pause(false);
        }
    }

    protected void onFocusGained() {
        if (playerState == PlayerState.Paused && pausedByFocusLoss) {
            resume();
        }
    }

    private void resume() {
        startPlayback();
        // Used both for a user resume and for a focus regain; both go through startPlayback, so
        // focus is requested again.
        setPlayerState(PlayerState.Playing);
        onResumeRequested();
    }

    /**
     * Replaces the player with a new one that prepares uri asynchronously; item is null for a URL.
     */
    @SuppressWarnings("deprecation")
    private void prepare(AudioItem item, String uri) {
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        currentItem = item;
        source = uri;
        // An asset name such as intro.mp3 has no scheme, so scheme is null and equalsIgnoreCase
        // gives false, meaning not streaming.
        String scheme = Uri.parse(uri).getScheme();
        streaming = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "rtsp".equalsIgnoreCase(scheme);
        // Preparing is broadcast before TRACK_CHANGED, so hasStarted() is true and the now-playing
        // text sent next already names the new item.
        setPlayerState(PlayerState.Preparing);
        onSourceChanged(uri);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item != null && item.isAsset()) {
                String folder = playlist != null ? playlist.getFolder() : null;
                // Asset names are relative to the playlist folder: folder music and uri intro.mp3
                // open music/intro.mp3, and with no folder the uri is used as is.
                String name = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
                AssetFileDescriptor afd = getAssets().openFd(name);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource keeps its own reference to the file, so the descriptor is closed
                // right away.
                afd.close();
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(uri));
            }
            // The second argument is true only for sources that are not streamed.
            playbackControl = new PlaybackControl(mediaPlayer, !streaming);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Either failure runs fail(), which stops the service and broadcasts ERROR; onPrepared
            // is never reached.
            fail();
        } catch (IllegalStateException e) {
            fail();
        }
    }

    /**
     * Stops first (the Stopped state blanks the title), then reports the error as the title.
     */
    private void fail() {
        stop();
        Intent intent = newBroadcast("broadcast.ERROR");
        // currentItem and source survive stop(), so the message still names the failed track.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getTrackName()));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + name);
        // Every broadcast carries the default category and the package-prefixed action, e.g.
        // broadcast.ERROR becomes com.mivorio.dev245803.app307264.broadcast.ERROR.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
