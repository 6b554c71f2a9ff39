/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives the bound
 * AudioService that does the playing. The playlist is built straight from resource arrays, or,
 * when Playlist.isExpandable says so, is loaded, expanded and saved as a JSON file by
 * Radio46215_PlaylistManager, whose results come back as broadcasts and through its static
 * getLastPlaylist. onStart binds the service and registers three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so all service and broadcast work happens
 * between those two calls. Service broadcasts update the now-playing title, the elapsed time, the
 * play/pause buttons and a blink of the time while paused, but only while the service is playing
 * this same playlist. Long-pressing a row opens a context menu for a track info dialog, ringtone
 * and alarm sounds, or sharing. Scroll position, dialog contents and flags survive restarts
 * through the saved Bundle and the activity's preferences.
 */
package com.mivorio.dev245803.app307264;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Also serves as the click listener for the control buttons; onClick tells them apart by view id.
 */
public class Radio46215 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Root of the track info dialog's layout, kept from onCreateDialog so onPrepareDialog can fill
     * its rows and onSaveInstanceState can read the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * The six trackInfo strings below are filled by the fetch listeners in onPrepareDialog and
     * shown by dialog 2; a null or empty value hides that row. They are written to and read back
     * from the saved Bundle, so an open dialog survives a restart.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description scroll view, captured in onSaveInstanceState and
     * applied again by a posted scrollTo in onPrepareDialog; each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; context menu group 6 sets it before showing dialog 3, it
     * is saved as "GettingTrackInfo", and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The three view references are looked up lazily by the helper methods; onStop drops
     * trackTitleView and seekBar so the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Set in onServiceConnected and null until the first bind completes; nearly every action
     * checks it before use. onStop does not clear it, only onDestroy does.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; when null, download and delete requests go to AudioCacheService
     * as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCacheStore cacheHelper;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call still
     * waiting for its connection. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * When set, the first track is started once both the playlist and the service are ready (see
     * updateListAdapter and onServiceConnected). onCreate clears it.
     */
    private boolean pendingSync;
    /**
     * Chooses between a playlist built directly from resources and one handled by the playlist
     * manager service; it also decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * These four flags gate the context menu entries and their handlers. With these initial
     * values, the ringtone, notification and alarm entries stay out of the menu and sharing is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * While false, onCreateOptionsMenu removes the share item from the action bar.
     */
    private boolean shareProviderEnabled = false;
    /**
     * Visibility the blink runnable applies on its next run; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * The playlist the list rows show. It may be replaced by the manager's loaded or expanded
     * playlist, or by the service's own playlist object in onServiceConnected.
     */
    private Playlist playlist;
    private ImageView backgroundImage;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActionBarHelper.ListActionHelper themeHelper = new ActionBarHelper.ListActionHelper();
    private static boolean initialized = true;
    /**
     * -1 means the theme color has not been read yet.
     */
    int actionBarColor = -1;
    /**
     * List scroll state from the saved Bundle, applied once in onResume and then cleared.
     */
    private Parcelable listState;
    /**
     * The refresh menu item, or null while the menu is not built or when the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;


    /**
     * Created with the activity on the main thread, so its posted runnables run there and may
     * touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Added to a list position to get a playlist index. It keeps its default of 0 in this class,
     * so list position 3 maps to track 3.
     */
    private int offset;
    /**
     * Display rotation captured at creation, or -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Builds the screen, then picks how the playlist is obtained: the restored Bundle supplies
     * flags, and unless the playlist manager is already busy, an expandable playlist is loaded
     * through the manager while a plain one is built from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The stub is swapped for the radio_controls layout. With the inflated id set to NO_ID,
        // the inflated root keeps the id given in its own layout.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            // If nothing is inflated, the stub is hidden so it takes no space.
            View inflated = controlStub.inflate();
            if (inflated == null)
            {
                controlStub.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException on a malformed color string,
                        // and the catch leaves the default text color in place.
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // ignore parsing errors
                    }
                }
            }
        }

        // Only play, pause and stop are wired here; each may be missing from the layout, hence the
        // null checks.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // only determine the action bar color once
        if (actionBarColor == -1)
        {
            actionBarColor = ActionBarHelper.getThemeColor(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Whether the action bar shows a logo is decided by the shared helper under the "list"
            // key.
            ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseLogo(this, "list"));
            ActionBarHelper.applyThemeColor(actionBar, actionBarColor);
        }

        ListView lv = getListView();
        // Long-pressing a row now calls onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.radio46215_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);

        if (frostingView != null)
        {
            // ARGB color: alpha 0x7F makes the dark gray about half transparent over the
            // background image.
            frostingView.setBackgroundColor(0x7F333333);
        }

        // Records that a track info fetch was interrupted by the restart, so the playlist load
        // below gets a max age of 0.
        boolean trackInfoFetchPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A non-null track here means dialog 3 was open. The framework restores managed
            // dialogs after a restart, which runs onPrepareDialog again and restarts the fetch for
            // this track.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                trackInfoFetchPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSync = false;
        // When the manager is idle, the playlist is requested now; when it is already loading or
        // expanding, its broadcast will deliver the playlist later, so only the flags are set.
        if (!Radio46215_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio46215_track_types,
                    R.array.Radio46215_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis;
                // While the info dialog is showing or a fetch is pending, the load request carries
                // a max age of 0 instead of one day.
                if (showingTrackInfo || trackInfoFetchPending)
                {
                    maxAgeMillis = 0;
                }
                else
                {
                    // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, computed in long arithmetic.
                    maxAgeMillis = 1000L * 60L * 60L * 24L;    // maximum age of one day
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Plain playlist built from the four resource arrays with the same id string
                // expandPlaylist uses. At this point both playlist and audioService are still
                // null, so getShuffleMode returns SEQUENTIAL.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlist = playlistBuilder.setId("Radio46215/radio_playlist_307264_245803_46215")
                        .setTracks(this,
                                R.array.Radio46215_track_files,
                                R.array.Radio46215_track_titles,
                                R.array.Radio46215_track_descriptions,
                                R.array.Radio46215_track_types)
                        .setExpandMode(Playlist.ExpandMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // Creates the adapter for the new playlist and restores the saved scroll position.
                updateListAdapter(lv);
            }
        }
        else
        {
            // After a restart the restored expandable and refresh flags are kept; only a fresh
            // start computes them here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio46215_track_types,
                        R.array.Radio46215_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets startProgressWhenReady and
            // onCreateOptionsMenu shows the spinner later.
            if (Radio46215_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this);
        StartupHelper.init(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * Runs on every start: re-reads the player type, binds the audio service if needed, registers
     * the three receivers, and refreshes the now-playing display.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.applyThemeColor(getSupportActionBar(), actionBarColor);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService while a bind is still pending. onStop unbinds a
        // bound or pending connection and clears both flags, so each start binds again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Extra value 3 is the same player type value that onClick's play intent sends.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent i = new Intent("com.mivorio.dev245803.app307264.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so it is registered once per start.
        if (audioServiceReceiver == null)
        {
            // The five audio service broadcasts handled by AudioServiceReceiver, all in the
            // default category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing until a service reference exists. On a restart, audioService still holds
        // the reference from the previous connection, so the display can refresh before the new
        // connection arrives.
        updateNowPlaying();
    }

    /**
     * For an expandable playlist, picks up where the manager left off: an EXPANDED status starts a
     * new expansion and a SAVED status reloads the file with a one-day max age; any other status
     * does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            LifecycleHelper.onRestart();
            PlaylistManagerStatus playlistManagerStatus = Radio46215_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistManagerStatus == PlaylistManagerStatus.SAVED)
            {
                // 86,400,000 fits in an int (limit about 2.1 billion) and is widened to long for
                // loadPlaylist.
                long maxAge = 1000 * 60 * 60 * 24;    // millisecs -> secs -> minutes -> hours -> days
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applies the scroll state from onRestoreInstanceState once; clearing it stops a later
        // resume from jumping back to it.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Persists the list position and playback state on every pause, so they are stored even if the
     * process is killed afterwards.
     */
    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause();
        LifecycleHelper.stopTracking();
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes what onStart set up, in this order: save the playlist, cancel the cache sync, unbind,
     * unregister receivers, drop view references, stop the blink and the progress loop, and hide
     * the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, since that work ends with its
        // own save or a PLAYLIST_EXPANDED broadcast.
        if (playlistExpandable && !Radio46215_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, which cancels the pending
        // connection.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forces updateNowPlaying and setTrackTitle to look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // The blink and the progress loop stop with the screen; onStart's bind starts them again.
        stopBlink();
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // This also clears startProgressWhenReady, so a deferred spinner request does not survive
        // a stop.
        hideRefreshProgress();
        LifecycleHelper.onStop();
    }

    /**
     * Final teardown: cancels any info fetch, drops the service reference and releases the
     * background image drawables.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy();
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Set during a configuration change and cleared again in the next onPause.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the list scroll state, the dialog state, the track info strings and the menu flags
     * under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Also kept in the field, so onResume can apply it when the activity resumes without being
        // recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only written while the dialog shows; otherwise onCreate reads the
        // default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =  trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, which applies this state to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Runs on each BlinkTimer tick and flips the time text between visible and invisible, so a
     * paused track's time blinks.
     */
    private final BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Stops the timer and leaves the time text visible so a blink cannot leave it hidden; it acts
     * only once the time view has been looked up.
     */
    private void stopBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startBlink()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays. An empty
     * template with the playlist id and modes is handed over through the static setLastPlaylist,
     * and the result later comes back in the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist ()
    {
        Intent startManager = new Intent("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio46215_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        Playlist templatePlaylist = playlistBuilder.setId("Radio46215/radio_playlist_307264_245803_46215")
                .setExpandMode(Playlist.ExpandMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (templatePlaylist != null)
        {
            // The template must be set before startService so the manager finds it when it handles
            // the intent.
            Radio46215_PlaylistManager.setLastPlaylist(templatePlaylist);
            startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio46215_track_files);
            startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio46215_track_titles);
            startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio46215_track_descriptions);
            startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio46215_track_types);
            startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46215_playlist.json");
            // Asks the manager to write the expanded playlist to the JSON file after expanding.
            startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(startManager);
            // Shows the spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
            showRefreshProgress();
        }
        else
        {
            // When no template could be built, the user is told and the list is redrawn from the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and swaps the playlist into it afterwards,
     * then restores the scroll position savePlaybackState stored and, if a sync is pending, starts
     * track 0.
     */
    private void updateListAdapter(ListView lv)
    {
        if (lv != null)
        {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio46215));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // Defaults of 0 and 0 put the list at its top when nothing was saved yet.
                final int listIndex = preferences.getInt("listIndex", 0);
                final int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Starts track 0 only when the service is stopped, or paused on a different playlist;
            // a paused service on the same playlist is left alone. Either way the pending flag is
            // cleared.
            if (pendingSync && playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and sends a play
     * intent with that index. The adapter must already be set, since the item is read through it.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // A null item or a missing service skips the play request; the playlist's current index
        // has already moved.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            // Auto-resume is turned off before starting so the service plays the chosen track.
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the view reference makes updateNowPlaying set the title again, since it
            // only sets the title when trackTitleView is null.
            trackTitleView = null;
            // Without a bound service, binding with the play intent makes onServiceConnected
            // refresh the display once connected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // A list position becomes a playlist index by adding offset; negative results are ignored.
        int trackIndex = offset + position;
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE in the shared preferences file, and shows message when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app307264.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the playlist object the service holds,
     * which may be the same object, and stores the enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.setShuffleMode(shuffleMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app307264.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }


        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.getShuffleMode();
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: local playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        if (playlist != null)
        {
            return playlist.getRepeatMode();
        }
        return (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    private void savePlaybackState()
    {
        // Save the position within the list. Note that View.getTop () may be negative if the first
        // visible item is partly scrolled off screen.
        final int listIndex = getListView().getFirstVisiblePosition();
        // Example: with row 5 first visible and scrolled 30 pixels up, this stores listIndex 5 and
        // listTop -30, and updateListAdapter restores it with setSelectionFromTop(5, -30).
        final View view = getListView().getChildAt(0);
        // An empty list has no child, so 0 is stored.
        final int listTop = view == null ? 0 : view.getTop();

        // getPreferences gives a file private to this activity; updateListAdapter reads the same
        // two keys back.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefEdit = preferences.edit();
            if (prefEdit != null)
            {
                prefEdit.putInt("listIndex", listIndex);
                prefEdit.putInt("listTop", listTop);

                // save current playlist state and position
                if (playlist != null)
                {
                    // Also stores the playlist's player state name and current index.
                    prefEdit.putString("playerState", playlist.getPlayerState().name());
                    prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefEdit.commit();
            }
        }
    }

    /**
     * Inflates the radio menu and the default menu into the same menu, removes share unless the
     * share provider is enabled, and keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                ShareActionProvider actionProvider =
                        (ShareActionProvider)shareMenuItem.getActionProvider();
                // The provider keeps its list of recently used share targets in this history file.
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(buildShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        mi.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction)
        {
            // Captures the refresh item so showRefreshProgress can swap in the spinner, and
            // applies a spinner request made before the menu existed.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu entries that act on the player or the playlist. Shuffle entries leave
     * handled false, so after changing the mode the item is still passed to ActionBarHelper and
     * then to the base class.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll position first, because the expansion replaces the playlist
                // and updateListAdapter restores the position from preferences.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise the
                // helper and base class see the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // otherwise, let the helper or the base class look for a match
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Background reconcile of cache entries with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only when a service is bound and its playlist counts as the same playlist as the local
     * one under isSamePlaylist; service broadcasts and the pause button depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean inPlay = false;
        if (audioService != null && playlist != null)
        {
            inPlay = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return inPlay;
    }
    
    /**
     * Each entry's item id is the row's list position and its group id picks the action;
     * onContextItemSelected adds offset back to get the playlist index. Nothing is added when the
     * index is not valid.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // ListView passes an AdapterContextMenuInfo, whose position is the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int listIndex = info.position + offset;
        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the playlist has an item at that index.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; notification and alarm sounds do not.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Turns the item id back into a playlist index and dispatches on the group id set by
     * onCreateContextMenu; unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int trackIndex = item.getItemId();
        boolean handled = true;
        if (trackIndex != -1)
        {
            trackIndex += offset;
            switch (item.getGroupId())
            {
                // Group 6 stores the track and shows progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 each use their own RingtoneManager type and are honored only while
                // the matching flag allows them.
                case 1:
                    if (ringtoneAllowed)
                    {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Shares a plain text description of the chosen track; when the description is
                // empty, it names the app title instead.
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String trackDescription = buildTrackDescription(audioItem);
                                if (trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this, actionBarColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 11 and 12 both download a cacheable, non-stream track and differ only in
                // autoplay: true for 11, false for 12. A bound cache service is called directly,
                // otherwise AudioCacheService gets a DOWNLOAD intent with the same values.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable())
                            {
                                if (!audioItem.getType().isStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.getUri(), false, true);
                                    }
                                    else
                                    {
                                        Intent i = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", audioItem.getUri());
                                        i.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY", true);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable())
                            {
                                if (!audioItem.getType().isStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.getUri(), false, false);
                                    }
                                    else
                                    {
                                        Intent i = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", audioItem.getUri());
                                        i.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Pause and stop act only when the chosen track is the current track of the
                // playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                // Resets the stored progress of a track to 0. For the track that is playing,
                // playback is stopped first; for any other track only the cache progress is reset,
                // which needs a bound cache service. The rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean sequenceChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.stop();
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getTrackId(trackIndex), 0);
                            }
                            sequenceChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackId(trackIndex), 0);
                            sequenceChanged = true;
                        }

                        if (sequenceChanged)
                        {
                            BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the managed dialogs: 0 from DialogFactory, 3 as the indeterminate track info
     * progress, and 2 as the track info view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate (true);
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next showDialog(3) builds a fresh one and onPrepareDialog fetches again.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog hosts it; kept in a field so the
                // rows can be filled and the scroll position read.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both dismissal routes clear the flag so a later save does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 fills the track info rows from the stored strings. For dialog 3 starts the
     * fetch for pendingTrack by one of three routes, whose listeners close the progress dialog,
     * store the results and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field (artist, album, year, stream details, description) has a
                // heading, a separator line and a text view; all three are shown when the value is
                // non-empty and set to GONE otherwise, so no empty heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // Posted because, before the dialog is laid out, the scroll view's
                            // content has no height and scrollTo would be clamped to 0.
                            sv.post(new Runnable()
                            { 
                                @Override
                                public void run()
                                { 
                                    sv.scrollTo(0, trackInfoScrollY); 
                                } 
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Captured in a final local so the listeners still see the track after pendingTrack is
            // cleared.
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                // Non-stream tracks are read for tags: assets through a file descriptor, other
                // files through their URI. Streams go to MetadataTask instead.
                if (!item.getType().isStream())
                {
                    TrackInfoListener infoListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo)
                        {
                            // Removed rather than dismissed, so a later request creates the dialog
                            // again.
                            removeDialog(3);
                            pendingTrack = null;
                            trackInfoTitle = item.getTitle();
                            // Without tag data, artist, album and year become empty strings and
                            // their rows are hidden.
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.getArtist();
                                trackInfoAlbum = trackInfo.getAlbum();
                                trackInfoYear = trackInfo.getYear();
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // Stream details only apply to live streams, so they stay empty here.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(infoListener);
                        trackInfoTask = assetTrackInfoTask;
                        try
                        {
                            String audioAsset = item.getUri();
                            // A non-empty playlist folder is prefixed, for example folder "audio"
                            // and URI "song.mp3" become "audio/song.mp3".
                            String audioFolder = playlist.getFolder();
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                audioAsset = audioFolder + "/" + audioAsset;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which leads to the fallback below.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(audioAsset);
                            assetTrackInfoTask.execute(fileDescriptor);
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                // The dialog switch is posted so it runs after this
                                // onPrepareDialog call has returned. The info dialog then opens
                                // with the title and description the item itself holds.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        pendingTrack = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(infoListener);
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(item.getUri());
                    }
                }
                else
                {
                    MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(StreamMetadata streamMetadata)
                        {
                            removeDialog(3);
                            pendingTrack = null;
                            // StreamMetadata.empty() is compared by reference; either that value
                            // or null means the stream gave no details.
                            if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
                            {
                                String lineBreak = System.getProperty("line.separator");
                                if (streamMetadata.getSongTitle().length() > 0)
                                {
                                    // Example: station "Radio A" playing "Song B" gives "Radio A",
                                    // a blank line, then "Song B".
                                    trackInfoTitle = item.getTitle() + lineBreak + lineBreak + streamMetadata.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.getTitle();
                                }
                                // A non-zero status reads as online and 0 as offline. Four more
                                // lines follow: current and unique listeners, peak listeners,
                                // maximum listeners and bitrate.
                                String shoutcast = streamMetadata.getStatus() != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                                shoutcast += lineBreak +
                                        getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()) +
                                        lineBreak +
                                        getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) +
                                        lineBreak +
                                        getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) +
                                        lineBreak +
                                        getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
                                trackInfoShoutcast = shoutcast;
                            }
                            else
                            {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                    final MetadataTask metadataTask = new MetadataTask(metadataListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(item.getUri());
                }
            }
            else
            {
                // No pending track is left, for example after a cancel, so the progress dialog is
                // removed and a message shown, again posted until after this call.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio46215.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no TelephonyManager is available, and false only for phone type NONE.
     */
    private boolean hasTelephony()
    {
        boolean tel = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null)
        {
            tel = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return tel;
    }

    /**
     * Asks SetRingtoneService to use a track as ringtone, notification or alarm sound. The request
     * needs mounted external storage, a playlist, a valid index, a non-stream track and, for
     * ringtones only, a phone radio; each failed check shows its own message.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (!audioItem.getType().isStream())
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            i.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types used in messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Updates the elapsed time, and the seek bar if it has been looked up, then posts itself again
     * one second later while the service is playing; once playback stops the loop ends on its own.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00". SeekBar clamps -1 to its minimum of 0.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text from the service's now-playing text while the service has started,
     * adding the URI of a remote current item. Otherwise it describes the local playlist's current
     * track, and it falls back to the app title when that text is empty.
     */
    private Intent buildShareIntent()
    {
        String trackDescription = "";
        if (audioService != null && audioService.hasStarted())
        {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0)
            {
                // The no_track placeholder is not shared as a title.
                if (!trackTitle.equals(getString(R.string.no_track)))
                {
                    trackDescription = getString(R.string.listening_to, trackTitle);
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote())
            {
                if (trackDescription.length() > 0)
                {
                    trackDescription += " ";
                }
                trackDescription += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem item = playlist.getCurrentItem();
            trackDescription = buildTrackDescription(item);
        }
        if (trackDescription.length() == 0)
        {
            trackDescription = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
        return shareIntent;
    }
    
    /**
     * Returns the listening_to text around the title followed by a parenthesized list of album,
     * artist and year, in that order and only those that are present, plus the URI for remote
     * items. Example: title "Intro", no album, artist "Band", year "1999" gives "Intro (Band,
     * 1999)". An empty title falls back to the URI or an empty string.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            description = item.getTitle();
            if (description != null && description.length() > 0)
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
            else
            {
                String audioUri = item.getUri();
                if (audioUri != null && audioUri.length() > 0)
                {
                    description = item.getUri();
                }
                else
                {
                    description = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Dispatches by view id: play, pause and stop go to the service as intents; prev and next
     * drive the service when it plays this playlist and otherwise move the local cursor; the
     * shuffle and repeat boxes cycle the modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int vid = v.getId();
            if (vid == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is played, or 0 when there is no playlist.
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", playIndex);
                    i.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
                    startService(i);
                }
            }
            else if (vid == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (vid == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (vid == R.id.prev)
            {
                // When another playlist (or none) is in the service, prev and next only move the
                // local current track and redraw the rows so the marker follows.
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, "Shuffle is on.");
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (vid == R.id.indicator_repeat_box)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the new mode.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queuing several toasts;
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts, neither of which changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to update
            }
            else if ("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to update
            }
        }
    }

    /**
     * Takes the playlist manager's results: a loaded or expanded playlist replaces the local one
     * while keeping the current repeat and shuffle modes, a failed load starts an expansion, and
     * an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced because it compares against the old one. It
                // is true when the service has no playlist at all and false when no service is
                // bound.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap so the user's modes carry over into the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio46215_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncPlaylistWithService(playlist);
                    updateListAdapter(getListView());
                    // The loaded playlist is saved again right away through the manager.
                    savePlaylist();
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                    }
                    updateNowPlaying();
                    // A paused service on this playlist restarts the blink, since the loaded
                    // playlist may now match it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }

                }
            }
            else if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio46215_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncPlaylistWithService(playlist);
                    updateListAdapter(getListView());
                    // This branch does not save; expandPlaylist already asked the manager to save
                    // after expanding.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                    }
                }
                // The spinner is hidden even if no expanded playlist came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // know.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(statusValue);
                    switch (playlistManagerStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the menu is not created yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            // The indeterminate progress layout takes the place of the refresh icon until
            // hideRefreshProgress clears it.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears the action view to bring back the normal icon, and drops any deferred spinner request
     * even when the menu does not exist.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings a freshly loaded or expanded playlist in line with the service. If the service holds
     * a different list object that still counts as the same playlist (isSamePlaylist), the service's
     * current track carries over into the template. The template is then handed to the service. If
     * the service is playing some other playlist, the method returns without touching the service.
     * With no service playlist at all, the template is handed over directly.
     */
    private void syncPlaylistWithService(Playlist templatePlaylist)
    {
        if (audioService != null && templatePlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();
                // Callers assign the template to playlist just before calling, so this compares
                // the service playlist with the template itself; equal content skips the index
                // repair.
                if (!servicePlaylist.contentEquals(playlist))
                {
                    if (servicePlaylist.isSamePlaylist(templatePlaylist))
                    {
                        int activeIndex = servicePlaylist.getCurrentIndex();
                        // When the service's index is -1 or no longer points at the item the
                        // service is playing, the item is looked up in the template, first as an
                        // item and then by URI. Example: the service plays an item the template
                        // holds at index 2, so the template's current index becomes 2.
                        if (activeIndex == -1 ||
                                !AudioItem.sameItem(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem()))
                        {
                            activeIndex = -1;
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null)
                            {
                                activeIndex = templatePlaylist.indexOf(serviceItem);
                                if (activeIndex == -1)
                                {
                                    activeIndex = templatePlaylist.indexOf(serviceItem.getUri());
                                }
                            }
                        }
                        if (templatePlaylist.isValidIndex(activeIndex))
                        {
                            templatePlaylist.setCurrentIndex(activeIndex);
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                // The template takes over the service's player state before it is handed to the
                // service.
                templatePlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(templatePlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * False without a bound cache service or a URI; otherwise checks that the file at the cache
     * path exists.
     */
    private boolean cachedFileExists(String audioUri)
    {
        return cacheService != null && audioUri != null && audioUri.length() > 0
                && new File(cacheService.getFilePath(audioUri)).exists();
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup so the text is kept for saving even when the view is
        // missing.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The only place seekBar is looked up; until it runs, the progress loop and position
     * broadcasts update the time text alone.
     */
    private void resetTimeDisplay()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes the title, the time and the buttons, but only when the service is playing this
     * playlist. The title is set only when trackTitleView is null, which is the case after onStop,
     * after playTrack, or before the first lookup.
     */
    private void updateNowPlaying ()
    {
        if (audioService != null && isPlayingThisPlaylist ())
        {
            if (audioService.hasStarted())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // a loop already running is replaced, so only one runs
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // A service that has not started shows "0:00".
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to load the JSON file; maxAge goes along as MAX_AGE_MILLISECS, and
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAge)
    {
        Intent startManager = new Intent("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.LOAD",
                null,
                this,
                Radio46215_PlaylistManager.class);
        startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46215_playlist.json");
        startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startManager);
    }

    /**
     * Hands the current playlist to the manager through the static setLastPlaylist before sending
     * SAVE, so the manager writes this object.
     */
    private void savePlaylist ()
    {
        Intent startManager = new Intent("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.SAVE",
                null,
                this,
                Radio46215_PlaylistManager.class);
        startManager.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46215_playlist.json");
        Radio46215_PlaylistManager.setLastPlaylist(playlist);
        startService(startManager);
    }

    /**
     * Shows the pause button only while the service is playing this playlist and the play button
     * in every other case, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean actuallyPlaying)
    {
        boolean showPauseButton = actuallyPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bound in onStart and playTrack. On connect it stores the service, refreshes the display,
     * restarts the blink for a paused track of this playlist, reconciles the local and service
     * playlists and runs a pending first-track start.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is the app's LocalBinder, so the service object is used directly in this
            // process.
            audioService = (AudioService)((LocalBinder)service).getService();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist replaces the local one only when matches
                // allows it, so the rows follow the live list. With an empty or missing service
                // list, the local playlist is pushed to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    audioService.setAutoResume(false);
                }

                // play the first track if a sync was requested
                if (pendingSync)
                {
                    playTrack(0);
                    pendingSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and points it at this playlist's cache file as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((LocalBinder)service).getService();
            cacheBound = true;
            cacheService.switchCache("Radio46215_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Applies the audio service's broadcasts to the screen, ignoring all of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.STATE");
                    // valueOf throws IllegalArgumentException when the extra is missing or names
                    // no PlayerState.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    switch (playerState)
                    {
                        // Playing and Preparing show the pause button and stop the blink;
                        // Preparing also takes the new title and resets the time to "0:00".
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // A pause shows the play button and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        case Stopped:
                            resetTimeDisplay();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track)))
                            {
                                // keep the existing text
                            }
                            else
                            {
                                // the text is for an actual track
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The rows are redrawn after every state change so the playing marker follows
                    // the service.
                    BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra reads as 0 and shows "0:00" through
                        // TimeFormatter.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // clear the track text while playback is stopped
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev245803.app307264.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title line; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * In the background, brings cache entries in line with the playlist and the service, and
     * returns whether any entry changed. Downloaded entries whose file is gone are marked not
     * downloaded, queued entries are downloaded when progressive download is on, playing or
     * streaming marks move off tracks that are not current, and the current track gets PLAYING,
     * STREAMING or PAUSED. Without a service only the file check runs.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] none)
        {
            boolean listUpdated = false;
            if (playlist != null && cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isProgressiveEnabled();

                if (audioService != null)
                {
                    boolean inPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = inPlay ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String audioUri = playlistItem.getUri();
                            boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
                            if (cacheService.contains(audioUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                if (cacheItem.isDownloaded())
                                {
                                    boolean fileExists = false;
                                    // With storage unavailable, fileExists stays false, so every
                                    // downloaded entry is marked not downloaded.
                                    if (storageAvailable)
                                    {
                                        fileExists = cachedFileExists(audioUri);
                                    }
                                    if (!fileExists)
                                    {
                                        // file no longer exists
                                        cacheService.setDownloaded(audioUri, false);
                                        listUpdated = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                // Only cacheable, non-stream tracks are downloaded, without
                                // autoplay.
                                if (autoDownload && status ==
                                        CacheItem.Status.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.getType().isStream())
                                    {
                                        cacheService.download(playlistItem.getUri(),
                                                false,
                                                false);    // don't autoplay
                                    }
                                }
                                else if ((status ==
                                        CacheItem.Status.PLAYING || status ==
                                        CacheItem.Status.STREAMING) &&
                                        (!inPlay || !isCurrentTrack))
                                {
                                    cacheService.setStatus(audioUri, CacheItem.Status.STOPPED);
                                    listUpdated = true;

                                }
                            }
                            if (inPlay && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        // switch to streaming
                                        cacheService.setStatus(audioUri, CacheItem.Status.STREAMING);
                                        listUpdated = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(audioUri, CacheItem.Status.PLAYING);
                                        listUpdated = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(audioUri, CacheItem.Status.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String audioUri = playlistItem.getUri();
                            if (cacheService.contains(audioUri))
                            {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(audioUri);
                                if (cacheItem.isDownloaded())
                                {
                                    boolean fileExists = false;
                                    if (storageAvailable)
                                    {
                                        fileExists = cachedFileExists(audioUri);
                                    }
                                    if (!fileExists)
                                    {
                                        // file no longer exists
                                        cacheService.setDownloaded(audioUri, false);
                                        listUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return listUpdated;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean, so the cast holds; a cancelled task leaves the
            // rows as they are.
            boolean listUpdated = ((Boolean) result).booleanValue();
            if (!isCancelled())
            {
                if (listUpdated)
                {
                    BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
