package com.mivorio.dev245803.app307264;

import android.app.AlarmManager;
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
 * A "media controller" type activity that plays audio from a playlist.
 */
@SuppressWarnings("deprecation")
public class Radio46214 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Bundle key for the ListView's own saved scroll state; written in onSaveInstanceState and
     * read back in onRestoreInstanceState.
     */
    private static final String LIST_STATE = "listState";
    
    /**
     * Bundle key for the item whose details were still being fetched when state was saved; finding
     * it again in onCreate marks a fetch as pending, which also changes the playlist load age used
     * there.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * Shared by every instance of the screen because it is static; onCreate uses it only to ask
     * whether the action bar should show the logo for the "list" layout.
     */
    private static ActionBarHelper.ListActionHelper sHelper = new ActionBarHelper.ListActionHelper();
    
    /**
     * Registered in onStart and set back to null after unregistering in onStop, so each start
     * registers exactly one fresh receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * One day in milliseconds, passed as the maximum playlist age when onRestart finds that the
     * manager has finished saving; onCreate passes the same interval directly on a fresh start.
     */
    static final long REFRESH_PLAYLIST_AFTER_MS = AlarmManager.INTERVAL_DAY;
    
    /**
     * Cancelled and cleared in onStop; cancelling makes the task's loop stop at its next
     * isCancelled check and makes onPostExecute skip the list refresh.
     */
    private CacheSyncTask cacheSyncTask;
    
    private View trackInfoView;
    
    /**
     * -1 marks the color as not yet read, so onCreate asks ActionBarHelper for it only once per
     * instance; onStart reapplies the stored value to the action bar.
     */
    int themeColor = -1;
    
    /**
     * Vertical scroll offset of the details dialog; captured in onSaveInstanceState while the
     * dialog is up, reset to 0 by each new fetch, and applied by a posted scroll in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose details are being fetched; set just before showDialog(3), read by onPrepareDialog
     * to choose the fetch, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, held so the progress dialog's cancel listener and onDestroy can cancel
     * it; each listener clears it once its result has been applied.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * True when the track-type and track-file arrays describe a playlist that has to go through
     * the manager service; it selects the load, refresh, restart and save paths instead of the
     * direct resource build.
     */
    private boolean playlistIsExpandable;
    
    /**
     * pendingAutoPlay asks for track 0 to start once both the list and the service are ready and
     * is cleared after one attempt; retainingConfiguration is raised in
     * onRetainNonConfigurationInstance and lowered in onPause.
     */
    private boolean pendingAutoPlay, retainingConfiguration;
    
    /**
     * Holds the restored ListView state between onRestoreInstanceState and onResume, which applies
     * it once and then clears it.
     */
    private Parcelable listState;
    /**
     * The refresh item of the current options menu, or null when the menu is not built yet or the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that arrived before refreshMenuItem existed;
     * onCreateOptionsMenu acts on it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and carried through the saved state.
     */
    private boolean needRefreshAction;
    
    /**
     * True while the details dialog should show fetched data; set by the fetch listeners, cleared
     * by the dialog's OK button or cancel, and saved so onPrepareDialog fills the dialog again
     * after a restore.
     */
    boolean showingTrackInfo;
    
    /**
     * Set by cacheConnection when the cache service binds; CacheSyncTask, cachedFileExists and the
     * cache context actions use it and fall back to start intents when it is null.
     */
    private AudioCacheService audioCacheService;
    
    private AudioCacheStore cacheStore;
    private boolean cacheBound;
    
    /**
     * Added to list positions in the click and context handlers to turn them into playlist
     * indices.
     */
    private int playlistOffset;
    
    /**
     * The playlist this screen shows and controls; it is replaced wholesale by the resource build
     * in onCreate, by the service's copy on connect, or by the manager's loaded or expanded list.
     */
    private Playlist playlist;
    
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and is only reset in onStop, so onStart does not issue a second bind while one is
     * pending or connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Reconciles the screen's playlist with the service's each time the audio service connects; it
     * runs on the main thread after bindService in onStart or playTrack.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder from the same process, so the service object is reached
            // directly instead of through messages.
            audioService = (AudioService)((LocalBinder)service).getService();
            serviceBound = true;
            
            // Refreshes title, time and buttons now that the service is reachable;
            // updateNowPlaying does nothing unless the service is playing this playlist.
            updateNowPlaying();
            
            // Restarts the paused blink after the screen returns, since onStop stopped it and no
            // Paused broadcast is sent again just because the screen came back.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                // we are in the same playlist as AudioService and the state is Paused
                
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            // Both sides must exist; with no playlist yet, the manager's PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast does this reconciliation later.
            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces our instance so its current
                // track and player state are kept; a non-empty list that does not match is left
                // alone and our list is not pushed over it.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // the audioservice list is not empty
                    
                    if (playlist.matches(serviceList)) {
                        // update our list to keep current track info
                        playlist = serviceList;
                        
                        // Each handover is followed by notifyPlaylistChanged and
                        // setAutoResume(false), the same pair playTrack and the context actions
                        // use after changing what the service plays.
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        
                        // update list display
                        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                        // The adapter may not exist yet when the playlist is still being loaded;
                        // setupListAdapter will create it later with the field's list.
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // the audioservice list is empty (or null)
                    
                    // update it with our playlist
                    audioService.setPlaylist(playlist);
                    
                    // Same notify and auto-resume pair as the matching branch, sent after our list
                    // became the service's list.
                    audioService.notifyPlaylistChanged();
                    audioService.setAutoResume(false);
                }
                
                // onCreate clears pendingAutoPlay, so this only fires if something sets it between
                // creation and connection; it is cleared after one try.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBinding keeps its value until onStop.
            serviceBound = false;
        }
    };
    
    /**
     * Connection for the audio cache service; on connect it points the service at this screen's
     * own cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).getService();
            cacheBound = true;
            
            // Selects the cache file that holds this screen's entries, so cache lookups made here
            // use that file.
            audioCacheService.switchCache("Radio46214_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears both the bound flag and the store reference when the cache service goes away.
            cacheBound = false;
            cacheStore = null;
        }
    };
    
    /**
     * View references are looked up lazily and cached; onStop nulls trackTitleView and seekBar so
     * they are looked up again, which setTrackTitle and the Stopped branch do on demand.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * A single reused Toast, created on first use by showToast, so a new message replaces the text
     * of the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    
    /**
     * Feature switches for the context menu; onCreateContextMenu adds an entry only when its
     * switch is on and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Only the share entry is enabled, so the shown switches leave share and track info as the
     * context entries that get added.
     */
    private boolean shareEnabled = true;
    
    /**
     * False removes the share action from the options menu; the share item handler in
     * onOptionsItemSelected still builds and starts a share intent if that item is ever selected.
     */
    private boolean showShareAction = false;
    
    /**
     * Visibility to apply on the next blink tick; the runnable applies it and then flips it, so
     * the time text alternates on each tick.
     */
    private boolean blinkVisible = false;
    
    // toggles the current time text on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        
        @Override
        public void run() {
            // The time view may not have been looked up yet; setCurrentTimeText fills it on first
            // use.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                
                // Flipped after applying, so the first tick after a fresh start hides the text
                // when the flag begins false.
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Created as a field during construction on the main thread, so posted runnables run on the UI
     * thread after the current callback returns; onPrepareDialog uses it to remove and show
     * dialogs outside its own call.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Registered in onStart and nulled after unregistering in onStop, like the other two
     * receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Rotation of the default display at creation time; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById below, including the stub lookup.
        setContentView(R.layout.audio_list);
        
        // The playback controls live in a ViewStub that is swapped for the radio controls layout
        // at creation; if the stub is missing the buttons looked up below are simply null and
        // their listeners are skipped.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            
            // With NO_ID the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate() replaces the stub in the hierarchy, so later findViewById calls on the
            // activity reach the inflated controls.
            View inflated = musicControlsStub.inflate();
            // If nothing was inflated the stub is hidden; otherwise only the title text color is
            // set here, and the click listeners are attached below.
            if (inflated == null) {
                // couldn't inflate the layout
                musicControlsStub.setVisibility(View.GONE);
            } else {
                // send text colors to inflated controls
                
                TextView text = (TextView)inflated.findViewById(R.id.track_title);
                if (text != null) {
                    try {
                        text.setTextColor(Color.parseColor("#bebebe")); // default track
                                                                         // title color
                    } catch (IllegalArgumentException e) {
                        // ignore an unparsable color
                    }
                }
            }
        }
        
        // Each button is looked up once and given this activity as listener, so all clicks land in
        // onClick and are routed by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // Reads the theme color once; onStart reapplies the stored value to the action bar on
        // every start.
        if (themeColor == -1) {
            themeColor = ActionBarHelper.getThemeColor(this);
        }
        
        // The support action bar can be null, in which case logo and theme color setup are
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean splash = false;
            
            // The helper decides from the "list" screen key whether the action bar shows the logo;
            // splash is fixed to false here.
            boolean useLogo = sHelper.shouldUseLogo(this, "list");
            
            ActionBarHelper.setup(actionBar, splash, useLogo);
            
            ActionBarHelper.applyThemeColor(actionBar, themeColor);
        }
        
        // Registering the list makes a long press on a row call onCreateContextMenu with that
        // row's position.
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        // The background image resource is handed to ImageLoader; onDestroy clears both its
        // drawables again.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            int imageResId = R.drawable.radio46214_background_image;
            ImageLoader.load(backgroundImage, getResources(), imageResId);
        }
        
        // A translucent color overlay drawn over the background image.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }
        
        // restore state
        boolean trackInfoFetchPending = false;
        // Values restored here are read before the playlist decision below, because a restored
        // dialog or fetch changes the load age and the saved flags are kept when the manager is
        // busy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            
            // A non-null parcel means a fetch was running when state was saved;
            // trackInfoFetchPending then asks for a load age of 0 instead of one day.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoFetchPending = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            // Puts the last shown title back at once instead of waiting for the service;
            // setTrackTitle also stores it into statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Restores a spinner request that was waiting for the menu and the menu's refresh
            // decision.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // Autoplay is off at creation; setupListAdapter and onServiceConnected only start track 0
        // when this flag is true.
        pendingAutoPlay = false;
        
        // Asked first so a load or expansion already running in the manager is not started again;
        // its broadcast will bring the playlist instead.
        boolean managerBusy = Radio46214_PlaylistManager.isLoadingOrExpanding(this);
        
        // With the manager idle the playlist either comes from a manager load (expandable lists)
        // or is built here synchronously from the four array resources.
        if (!managerBusy) {
            // the manager is idle, so load the playlist or build it from the resources
            
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio46214_track_types,
                    R.array.Radio46214_track_files);
            
            // Expandable lists always keep the refresh action and ask the manager to load the
            // saved copy; a missing copy arrives as PLAYLIST_NOT_LOADED, which triggers
            // expandPlaylist.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A fresh start is one that restores neither a visible details dialog nor a
                // pending fetch.
                boolean freshStart = !(showingTrackInfo || trackInfoFetchPending);
                // A fresh start passes one day as the maximum age to the manager, a restore with
                // track details passes 0.
                long maxAge = freshStart ? AlarmManager.INTERVAL_DAY : 0;
                requestPlaylistLoad(maxAge);
            } else {
                // get a playlist from the files defined in the array resources
                playlist = new Playlist.Builder(this).setId(
                        "Radio46214/radio_playlist_307264_245803_46214").setTracks(
                        this,
                        R.array.Radio46214_track_files,
                        R.array.Radio46214_track_titles,
                        R.array.Radio46214_track_descriptions,
                        R.array.Radio46214_track_types).setExpandMode(
                        Playlist.ExpandMode.AUTOMATIC).setShuffleMode(getPlaybackMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName())
                        .build();
                // A resource-built list can be shown at once, so the adapter is set up now with
                // the new playlist.
                setupListAdapter(listView);
            }
        } else {
            // the manager is already loading or expanding; its broadcast brings the list
            if (savedInstanceState == null) {
                // Only without saved state are the flags recomputed; after a restore the saved
                // expandable and refresh flags are kept while the manager finishes.
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio46214_track_types,
                        R.array.Radio46214_track_files);
            }
            
            // An expansion in progress shows the refresh spinner; since the menu is usually not
            // built yet, showRefreshProgress just records the request for onCreateOptionsMenu.
            if (Radio46214_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Lifecycle and startup helpers are given the activity after the list and playlist setup.
        LifecycleHelper.onCreate(this);
        StartupHelper.init(this);
        
        // The display can be null, in which case lastRotation keeps -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        LifecycleHelper.onStart(this);
        ActionBarHelper.applyThemeColor(getSupportActionBar(), themeColor);
        
        // The player type preference is reread on each start, so a change made on another screen
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding with BIND_AUTO_CREATE creates the service if needed; the flags prevent a second
        // bind while one is pending or held.
        if (!serviceBound && !serviceBinding) {
            // bind to the service, this also makes the service start
            serviceBinding = true;
            // The intent carries the service's start action and a player type extra; the same
            // intent object is what bindService uses.
            Intent intent = new Intent("com.mivorio.dev245803.app307264.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, keeping registration paired with the started state.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app307264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Listens for the ringtone service's result and error broadcasts triggered by setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Listens for the playlist manager's results; PlaylistManagerReceiver reacts to loaded,
        // not-loaded, expanded and error actions.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Refreshes the player display on every start; it has an effect only while audioService is
        // set and playing this playlist.
        updateNowPlaying();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // The receivers were unregistered in onStop, so a manager result broadcast while stopped
        // was missed; the manager's last status is polled here instead, before onStart registers
        // again.
        if (playlistIsExpandable) {
            // pick up a playlist the manager expanded or saved while we were stopped
            
            LifecycleHelper.onRestart();
            // EXPANDED starts a new expansion through expandPlaylist, while SAVED asks for a load
            // with the one-day maximum age; other statuses change nothing.
            PlaylistManagerStatus completedStatus = Radio46214_PlaylistManager
                    .getStatus(this);
            if (completedStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (completedStatus == PlaylistManagerStatus.SAVED) {
                requestPlaylistLoad(REFRESH_PLAYLIST_AFTER_MS);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Applied once and then cleared, so a later resume without a fresh restore does not jump
        // the list back to an old position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        LifecycleHelper.onResume(this);
    }
    
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        // Tracking is stopped before the framework pause, then list scroll and player state are
        // written to preferences.
        LifecycleHelper.onPause();
        LifecycleHelper.stopTracking();
        
        super.onPause();
        
        // Saves scroll position and player state on every pause, so setupListAdapter can restore
        // the list position later.
        savePlaybackPosition();
        
        // Lowered on every pause; only onRetainNonConfigurationInstance raises it again.
        retainingConfiguration = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // save an expandable playlist unless the manager is already saving it
        if (playlistIsExpandable && (!Radio46214_PlaylistManager.isSavingOrExpanding(this))) {
            // Skipped when the manager is already saving or expanding, so a second save request is
            // not queued on top of one in progress.
            requestPlaylistSave();
        }
        
        // Cancelled before the services are released so its background loop stops at its next
        // cancellation check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still waiting for onServiceConnected is undone too.
        if (serviceBound || serviceBinding) {
            // Unbinding without an active or pending bind would throw, which is why both flags are
            // checked and then reset together.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Nulling the cached views makes updateNowPlaying reset the title and the Stopped handler
        // look up the seek bar again after the screen returns.
        trackTitleView = null;
        seekBar = null;
        
        // The blink and the progress loop stop with the screen; onStart's bind starts them again.
        blinker.stop();
        // The time text is left visible so it is not stuck hidden from the last blink, and the
        // progress loop posted on this view is removed.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        
        // Also clears startProgressWhenReady, so a spinner request does not carry over to the next
        // menu build.
        hideRefreshProgress();
        
        LifecycleHelper.onStop();
    }
    
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy();
        super.onDestroy();
        
        // A running details fetch is cancelled and forgotten so its result is not applied to this
        // finished screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // The pending item and service reference are dropped when the activity is destroyed.
        pendingTrackInfoItem = null;
        
        audioService = null;
        
        // Both the image and background drawables of the background view are released before the
        // view reference is dropped.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Raised when the framework asks for retained state during a configuration change; onPause
        // lowers it again.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The list state is also kept in the field, so an onResume in the same instance can apply
        // it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);
        
        // Written only when a fetch is pending, so a restore reads null and does not treat a fetch
        // as pending.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is only captured while the details dialog is showing and its scroll
        // view exists; otherwise the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // All track detail strings are saved, even null ones, so the details dialog can be filled
        // again after a restore without a new fetch.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        // Spinner request, refresh-action flag and expandable flag are saved because onCreate
        // reuses them when the manager is busy.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        // Stored under a literal key that onCreate reads back as the title to show before the
        // service reports.
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // The framework calls this after onStart and before onResume, so the field is ready when
        // onResume applies it to the list.
        listState = savedInstanceState.getParcelable(LIST_STATE);
    }
    
    /**
     * Asks the playlist manager to expand the playlist defined in the array resources. Called from
     * onRestart(), the refresh action and when no saved playlist could be loaded.
     */
    private void expandPlaylist() {
        
        // Uses the application context for the manager intent.
        Intent intent = new Intent("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio46214_PlaylistManager.class);
        
        // A track-less base playlist with the same id, owner and modes as the resource build; the
        // manager fills its tracks from the array resource ids passed as extras.
        Playlist basePlaylist = new Playlist.Builder(this).setId(
                "Radio46214/radio_playlist_307264_245803_46214").setExpandMode(
                Playlist.ExpandMode.AUTOMATIC).setShuffleMode(getPlaybackMode()).setRepeatMode(
                Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
        // If build returns null no expansion starts; the user is told and the list is shown with
        // whatever playlist is already held.
        if (basePlaylist != null) {
            // The base playlist goes to the manager through its static slot, which the intent
            // itself does not carry.
            Radio46214_PlaylistManager.setCurrentPlaylist(basePlaylist);
            
            // The four array ids name the files, titles, descriptions and types that the manager
            // expands into tracks.
            intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio46214_track_files);
            intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio46214_track_titles);
            intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio46214_track_descriptions);
            intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio46214_track_types);
            intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME",
                    "Radio46214_playlist.json");
            // Asks the manager to save the expanded list to the same file name the load and save
            // requests use, which is why the expanded branch of the receiver does not request a
            // save itself.
            intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            
            // The spinner is shown right after the request; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it again.
            startService(intent);
            showRefreshProgress();
        } else {
            // No expansion runs, so the list falls back to the current playlist field, which may
            // be null.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            setupListAdapter(getListView());
        }
    }
    
    /**
     * Creates the list adapter on first use and afterwards only swaps the playlist into the
     * existing one, then restores the saved scroll and tries a pending autoplay.
     */
    private void setupListAdapter(ListView listView) {
        if (listView != null) {
            ListAdapter currentAdapter = getListAdapter();
            // Reusing the adapter keeps the list view's adapter identity when a loaded or expanded
            // list replaces the old one.
            if (currentAdapter == null) {
                // setup the track list adapter
                
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio46214);
                setListAdapter(adapter);
            } else {
                // update adapter's playlist
                
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    // The existing adapter gets the new playlist instead of being replaced.
                    adapter.setPlaylist(playlist);
                }
            }
            
            // restore list scroll state
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // The index and top offset are the values savePlaybackPosition wrote; with none saved
            // the list starts at index 0, offset 0.
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                // Restores the exact pixel offset; for example index 5 and top -30 puts row 5
                // thirty pixels above the list's top edge.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // autoplay after creation
            if ((pendingAutoPlay) && (playlist != null) && (audioService != null))
            {
                // Autoplay needs the list, the service and the adapter, so it waits until all
                // three exist.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Starts track 0 only when the service is idle, or paused on another playlist; a
                // paused session of this playlist is left to be resumed by the user.
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!isCurrentPlaylist)))
                {
                    playTrack(0);
                }
                
                // Cleared whether or not playback started, so autoplay is tried once.
                pendingAutoPlay = false;
            }
        }
    }
    
    /**
     * Plays the track at trackIndex, which is relative to the top of the list.
     * 
     * @param trackIndex the track to play, relative to the top of the list.
     */
    private void playTrack(int trackIndex)
    {
        // The index is applied to the playlist before the service receives it, so the service
        // starts from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        // The adapter supplies the item only to confirm the index resolves; a null item stops
        // here, although the playlist index has already moved.
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        // No item at that index, so nothing is sent to the service.
        if (item == null) {
            return;
        }
        
        if (audioService != null) {
            // ask the service to play the current track immediately
            
            audioService.setPlaylist(playlist);
            
            // The service gets our playlist each time a track is chosen, followed by the notify
            // and no-auto-resume pair.
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);
            
            // The play action comes from the service itself; the track index extra tells it which
            // item to start.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            
            // Clearing the cached title view makes updateNowPlaying write the new now-playing text
            // instead of keeping the old title.
            trackTitleView = null;
            
            // If the bind has not completed, the same play intent is used to bind and
            // onServiceConnected updates the display; otherwise the display is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // List positions become playlist indices by adding the offset; a negative result is
        // ignored.
        int trackIndex = playlistOffset + position;
        
        // Only non-negative indices are played; the framework click handling still runs
        // afterwards.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        
        super.onListItemClick(listView, view, position, id);
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service and to our playlist object, then to preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        
        // save repeat mode in preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev245803.app307264.AudioActivity",
                MODE_PRIVATE);
        // Stored under REPEAT_MODE in a fixed shared preferences file; commit writes
        // synchronously.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // A null or empty message means no toast, which is how menu selections change the
                // mode silently.
                editor.commit();
            }
        }
        
        // Only the button cycle in onClick passes a message to show.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    private void setPlaybackMode(Playlist.ShuffleMode playlistMode,
            String message)
    {
        // The shuffle mode is set on our playlist and separately on the service's playlist object,
        // which may be a different instance.
        if (playlist != null) {
            playlist.setShuffleMode(playlistMode);
        }
        Playlist servicePlaylist = null;
        // Without a service only the local list changes.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(playlistMode);
        }
        
        // save playback mode in preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev245803.app307264.AudioActivity",
                MODE_PRIVATE);
        // Saved under PLAYLIST_MODE in the same preferences file as the repeat mode.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    private Playlist.ShuffleMode getPlaybackMode() {
        // Reads from memory, not from the saved preferences: the screen's playlist first, then the
        // service, else SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            // When a playlist exists its mode is returned even if the service holds a different
            // mode.
            if (playlist != null) {
                playlistMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // Same order for repeat mode: our playlist, then the service, then OFF.
        if (playlist != null) {
            return playlist.getRepeatMode();
        }
        // OFF is returned when neither a playlist nor a service is available.
        return (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }
    
    private void savePlaybackPosition() {
        // The index of the first visible row plus its pixel top lets setSelectionFromTop restore
        // the exact scroll, not just the row.
        int listFirstVisibleItem = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        // An empty list has no first child, so the offset is stored as 0.
        int listTop = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
        
        // Uses this activity's private preferences, the same store setupListAdapter reads.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putInt("listIndex", listFirstVisibleItem);
                preferencesEditor.putInt("listTop", listTop);
                
                // Player state and current track are only written while a playlist exists.
                if (playlist != null) {
                    preferencesEditor.putString("playerState", playlist.getPlayerState().name());
                    preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                // commit writes the values synchronously before the method returns.
                preferencesEditor.commit();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the menu from the radio menu first and the default menu after it, so the
        // app-specific items are listed first.
        MenuInflater menuInflater = getSupportMenuInflater();
        
        // inflate app-specific menu items first so they appear first
        
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // With the share action shown, its provider gets a history file and the current share
        // intent; otherwise the item is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                // The provider records chosen share targets in this history file.
                shareProvider.setShareHistoryFileName("share_history.xml");
                
                Intent shareIntent = createShareIntent();
                shareProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The default menu carries the refresh item that is kept or removed next.
        menuInflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is captured for the spinner, and a spinner request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Removing the item also leaves refreshMenuItem null, so later spinner requests are
            // just remembered.
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        
        // Cases that leave handled false fall through to ActionBarHelper and then the framework
        // handler.
        switch (item.getItemId()) {
            
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            
            case R.id.refresh:
                // The scroll position is saved first so setupListAdapter can restore it when the
                // expanded list arrives.
                savePlaybackPosition();
                
                // Starts a fresh expansion from the array resources; the result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                handled = true;
                break;
            
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                
                handled = true;
                break;
            
            case R.id.shuffle_mode_on:
                // The shuffle cases change the mode but leave handled false, so the helper and the
                // framework also see the item.
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    
                    handled = true;
                }
                break;
            
            case R.id.goto_current_track:
                // This menu item always answers with the no-current-track message, whatever is
                // playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                
                handled = true;
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    
                    handled = true;
                }
                break;
        }
        
        // The helper gets unhandled items before the framework; its result decides whether super
        // is called.
        if (!handled) {
            // check the default handler
            if (ActionBarHelper.handleOptionsItem(this, item)) {
                handled = true;
            }
        }
        
        // The framework handler is the last resort.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        
        // False whenever either side is missing; otherwise the playlist decides whether the
        // service's list is the same one.
        if ((audioService != null) && (playlist != null)) {
            isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        
        return isPlayingThisPlaylist;
    }
    
    private boolean cachedFileExists(String uri) {
        // Requires the cache service and a non-empty uri, then checks that the file the service
        // maps that uri to exists on disk.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Hands the new playlist to the audio service, carrying over the current track and player
     * state of the playlist the service already has.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; with a service whose list is null, the
        // new list is handed over without copying any state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The static comparison setup runs right before contentEquals.
                Playlist.prepareComparison();
                // Compares with the playlist field, which both callers have just set to
                // newPlaylist; equal content skips the index transfer but still copies the player
                // state.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // Different content from a different playlist means the service is playing
                    // something else, so it is left untouched and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    
                    // transfer current song
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is set and its item is the one
                    // actually playing; otherwise the playing item is searched in the new list.
                    if ((currentIndex == -1)
                            || (!AudioItem.sameItem(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())))
                    {
                        // try to find it by item, then by uri
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Looks up the playing item in the new list first by item, then by
                            // uri; for example an item whose details changed but whose uri did not
                            // is found by the uri search.
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentTrack.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                
                // The service's player state is copied so the list shows whether its current track
                // is playing, paused or stopped.
                newPlaylist.setPlayerState(audioService.getState());
            }
            
            // The service then plays from the new list object.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The menu info from a list view carries the row position of the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // convert index relative to top of list to absolute index in loop
        int trackIndex = info.position + playlistOffset;
        
        // An invalid index or missing playlist yields an empty menu with no header.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                
                // Every entry stores the list position as its item id and the action in its group
                // id; onContextItemSelected recovers both. Group 6 opens the details dialog.
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled) {
                // The ringtone entry needs telephony as well as its switch.
                if (isTelephonyAvailable()) {
                    // ringtone is meaningless without phone capabilities
                    
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            
            if (notificationEnabled) {
                // Groups 2, 3 and 4 map to notification sound, alarm sound and share in
                // onContextItemSelected.
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        
        // The item id is the list position stored by onCreateContextMenu; -1 goes straight to the
        // framework.
        int index = item.getItemId();
        // Groups are dispatched below; groups with no case return the framework result, every
        // handled group returns true.
        if (index != -1) {
            // convert index relative to top of list to absolute index in loop
            int trackIndex = index + playlistOffset;
            
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each
            // rechecking its switch before calling setAsSound.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                
                case 2:
                    if (notificationEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                
                case 3:
                    if (alarmEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                
                case 4:
                    if (shareEnabled) {
                        // Builds a plain text send intent from the item; any failure shows a toast
                        // and leaves intent null, so no activity is started.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                // An empty message falls back to the listening-to text with the
                                // app title.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this, themeColor));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                
                case 6:
                    if (playlist != null) {
                        // The local variable shadows the field; the field is assigned explicitly
                        // so onPrepareDialog for dialog 3 finds the item and starts the fetch.
                        AudioItem pendingTrackInfoItem = playlist.getItem(trackIndex);
                        if (pendingTrackInfoItem != null) {
                            this.pendingTrackInfoItem = pendingTrackInfoItem;
                            // Showing the progress dialog is what starts the fetch, in
                            // onPrepareDialog.
                            showDialog(3);
                        }
                    }
                    break;
                
                // Groups 11 and 12 queue a download of a cacheable non-stream track, passing true
                // or false as the third download argument; without a bound cache service a
                // DOWNLOAD intent carries the uri and the same flag as AUTOPLAY.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // only cache non-stream items
                        if ((audioItem != null) && audioItem.isCacheable()
                                && (!audioItem.getType().isStream()))
                        {
                            // With the cache service bound the request goes straight to it;
                            // otherwise the service is started with an intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.getUri(), false, true);
                            } else {
                                // service isn't running, start it and have it cache the item
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev245803.app307264.extra.FROM_URI", audioItem.getUri());
                                // The AUTOPLAY extra matches the third argument of the direct
                                // download call in this group.
                                cacheServiceIntent.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY",
                                        true);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                }
                
                case 12:
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // only cache non-stream items
                        if ((audioItem != null) && audioItem.isCacheable()
                                && (!audioItem.getType().isStream()))
                        {
                            if (audioCacheService != null) {
                                // Same request as group 11 with the last flag false.
                                audioCacheService.download(
                                        audioItem.getUri(), false, false);
                            } else {
                                // service isn't running, start it and have it cache the item
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev245803.app307264.extra.FROM_URI", audioItem.getUri());
                                cacheServiceIntent.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY",
                                        false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(trackIndex);
                    break;
                
                case 15:
                    playTrack(trackIndex);
                    break;
                
                case 16:
                    // pause service immediately
                    if (audioService != null) {
                        // Groups 16 and 17 only act when the chosen row is the current track of
                        // the list the service is playing, then send pause or stop.
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentTrack(trackIndex)))
                        {
                            // The notify and no-auto-resume pair is sent before the pause action.
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            
                            // The pause action name comes from the service.
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                
                case 17:
                    // Same checks as group 16, sending the stop action.
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentTrack(trackIndex)))
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                
                case 18: {
                    // Group 18 resets the saved progress of a track to 0, stopping the service
                    // first if that track is what it is playing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        
                        // Only the current track of this playlist in the service is stopped
                        // directly.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentTrack(trackIndex))
                        {
                            // the service has this track, stop it first
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            // Stopped synchronously, not through an intent, before its progress is
                            // reset.
                            audioService.stop();
                            
                            if (audioCacheService != null) {
                                // The progress reset needs the cache service; without it the stop
                                // still counts as a change.
                                audioCacheService.setProgress(playlist.getTrackId(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // For any other track only the progress is reset, which needs the
                            // cache service.
                            audioCacheService.setProgress(playlist.getTrackId(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        
                        // Rows are redrawn only when something actually changed.
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                
                case 19:
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // The service deletes by uri.
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                // service isn't running, start it and have it delete the file
                                Intent intent = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI",
                                        audioItem.getUri());
                                // A started service handles the deletion when it is not bound.
                                startService(intent);
                            }
                        }
                    }
                    break;
                
                default:
                    // Returns the framework result at once; the handled flag below is only for
                    // known groups.
                    return super.onContextItemSelected(item);
            }
            
            // Every group with a case counts as handled, even when its guard did nothing.
            handled = true;
        } else {
            // An item id of -1 did not come from this screen's entries.
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog ids: 0 from DialogFactory, 2 track details, 3 fetch progress; others go to the
        // framework.
        Dialog dialog = null;
        
        ProgressDialog progress;
        AlertDialog.Builder builder;
        
        switch (id) {
            case 0:
                // Built by DialogFactory; this screen does not configure it further.
                dialog = DialogFactory.create(this);
                break;
            
            case 2: // track info
                // The details view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent since the dialog builder provides the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear the flag, so onPrepareDialog
                                        // stops filling the view and the saved state no longer
                                        // asks for it.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Same effect as the OK button.
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            
            case 3: // progress
                // shown while the track info is being fetched
                
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next showDialog(3) creates it anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task there is nothing to cancel and the dialog is left to the
                        // framework's own dismissal.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            // removeDialog discards the managed instance instead of keeping it for
                            // reuse.
                            removeDialog(3);
                        }
                    }
                });
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // The details dialog is refilled every time it is shown, from the trackInfo fields.
        if (id == 2) { // track info
            // Only filled while showingTrackInfo is set and the view exists.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the no-title message instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                // Each optional section has a heading, a divider line and a text; all three are
                // shown only when the value is non-empty and hidden with GONE otherwise, so an
                // empty year removes the whole year section.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Same pattern for artist; a stream fetch sets artist, album and year to "" so
                // these sections disappear for streams.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                // Album section follows the artist pattern.
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                // Year section follows the artist pattern.
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status section only has text after a stream metadata fetch; the file
                // fetches set it to "".
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The description section is the one that restores the scroll offset.
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        
                        // The scroll view is only scrolled when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll delays it until after layout, so the saved offset
                            // is applied once the content has a height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // progress
            // Dialog 3 starts a fetch for the pending item; the item is captured in a final local
            // so the listeners can read it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Streams use a metadata task, assets an asset task, and other files a task that
                // reads from the uri.
                if (item.getType().isStream()) {
                    // The pending item stays set while the fetch runs so onSaveInstanceState can
                    // save it.
                    pendingTrackInfoItem = item;
                    // The listener closes the spinner, builds the title and stream status text,
                    // clears artist, album and year, and shows the details dialog.
                    MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataListener() {
                        
                        @Override
                        public void onMetadataLoaded(StreamMetadata streamMetadata)
                        {
                            removeDialog(3);
                            pendingTrackInfoItem = null;
                            
                            // Metadata missing or equal to the empty instance gives just the item
                            // title and no status text.
                            if ((streamMetadata != null)
                                    && (streamMetadata != StreamMetadata.empty()))
                            {
                                // Lines of the dialog text are joined with the platform line
                                // separator.
                                String newline = System.getProperty("line.separator");
                                
                                // A non-empty song title is added under the stream title after one
                                // blank line; for example "Station" and "Song" give "Station", an
                                // empty line, then "Song".
                                if (streamMetadata.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.getTitle() + newline + newline +
                                            streamMetadata.getSongTitle();
                                } else {
                                    trackInfoTitle = item.getTitle();
                                }
                                
                                // Status text lists, one per line: online or offline by a non-zero
                                // status, current and unique listeners, peak, maximum and bitrate.
                                trackInfoShoutcast =
                                        ((streamMetadata.getStatus() != 0) ?
                                                getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline))
                                                +
                                                newline +
                                                getString(R.string.metadata_current_listeners,
                                                        streamMetadata.getCurrentListeners(),
                                                        streamMetadata.getUniqueListeners()) +
                                                newline +
                                                getString(R.string.metadata_peak_listeners,
                                                        streamMetadata.getPeakListeners())
                                                +
                                                newline +
                                                getString(R.string.metadata_max_listeners,
                                                        streamMetadata.getMaxListeners()) + newline +
                                                getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
                            } else {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            
                            // Streams have no artist, album or year, so those sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            
                            // The description comes from the playlist item, not the fetched data.
                            trackInfoDescription = item.getDescription();
                            
                            // A fresh fetch starts at the top of the details scroll.
                            trackInfoScrollY = 0;
                            
                            showingTrackInfo = true;
                            
                            trackInfoTask = null;
                            
                            showDialog(2);
                        }
                    });
                    // Stored so the spinner's cancel listener and onDestroy can cancel it.
                    trackInfoTask = metadataTask;
                    
                    // The metadata task reads from the stream uri.
                    metadataTask.execute(item.getUri());
                } else {
                    // could be a local file
                    
                    pendingTrackInfoItem = item;
                    
                    // Assets are opened from the app's packaged assets; other non-stream items are
                    // read from their uri.
                    if (item.isAsset()) {
                        // local asset file
                        
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new TrackInfoListener() {
                            
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                removeDialog(3);
                                
                                pendingTrackInfoItem = null;
                                
                                // Title and description come from the playlist item; artist, album
                                // and year come from the fetched info, or "" when none was found.
                                trackInfoTitle = item.getTitle();
                                
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.getArtist();
                                    trackInfoAlbum = trackInfo.getAlbum();
                                    trackInfoYear = trackInfo.getYear();
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                
                                trackInfoShoutcast = "";
                                
                                trackInfoDescription = item.getDescription();
                                
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                
                                trackInfoTask = null;
                                
                                showDialog(2);
                            }
                        });
                        // Stored before the asset is opened, and cleared again if opening fails.
                        trackInfoTask = assetTask;
                        
                        try {
                            // The asset path is the item's uri, prefixed with the playlist folder
                            // when one is set; for example folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3".
                            String fileName = item.getUri();
                            String assetsSubfolder = playlist.getFolder();
                            // A null or empty folder leaves the uri as the full asset path.
                            if ((assetsSubfolder != null) && (!("".equals(assetsSubfolder)))) {
                                fileName = assetsSubfolder + "/" + fileName;
                            }
                            
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the package.
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // On failure the details dialog still appears, with the item's title
                            // and description only.
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            if (uiHandler != null) {
                                // Removing the spinner and showing the details dialog are posted
                                // so they run after onPrepareDialog returns instead of inside it.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        
                                        pendingTrackInfoItem = null;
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
                    } else {
                        // Non-asset files go through a task given the item uri; its listener fills
                        // the same fields as the asset listener.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new TrackInfoListener() {
                            
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                removeDialog(3);
                                
                                pendingTrackInfoItem = null;
                                
                                trackInfoTitle = item.getTitle();
                                
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.getArtist();
                                    trackInfoAlbum = trackInfo.getAlbum();
                                    trackInfoYear = trackInfo.getYear();
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                
                                trackInfoShoutcast = "";
                                
                                trackInfoDescription = item.getDescription();
                                
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                
                                trackInfoTask = null;
                                
                                showDialog(2);
                            }
                        });
                        trackInfoTask = streamTask;
                        
                        // Runs on the uri directly, without the playlist folder.
                        streamTask.execute(item.getUri());
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the spinner is removed and a toast is shown from a posted
                // runnable, again outside onPrepareDialog.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        
                        Toast.makeText(Radio46214.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean isTelephonyAvailable() {
        // A missing telephony manager counts as available; otherwise any phone type other than
        // NONE does.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        // Used to hide the ringtone entry and to refuse setting a ringtone on devices without
        // phone support.
        return ((telephonyManager == null) ? true :
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    /**
     * Sets the music track at the index in the loop to be used as the ringtone, notification
     * sound or alarm sound of the user's phone.
     * 
     * @param index absolute position of track in loop
     */
    private void setAsSound(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a
        // stream, and for ringtones telephony; each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null, which gives the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds; the toast names the requested sound type.
                    if (audioItem.getType().isStream()) {
                        // cannot set streams as sounds
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // cannot set ringtone on a WiFi only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // sound type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder lets the service find the file the same way the asset path is
                        // built for track details.
                        intent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than the three handled ones throws; setAsSound only receives
                // those three from the context handler.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return typeName;
    }
    
    private Intent createShareIntent() {
        // The message starts empty and falls back to the listening-to text with the app title when
        // nothing else fills it.
        String shareMessage = "";
        
        // A started service supplies its now-playing text, unless it is empty or the no-track
        // message, plus the uri of a remote current item.
        if ((audioService != null) && (audioService.hasStarted())) {
            String nowPlaying = audioService.getNowPlayingText();
            // The no-track placeholder is not shared as if it were a title.
            if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                    (!nowPlaying.equals(getString(R.string.no_track))))
            {
                shareMessage = getString(R.string.listening_to, nowPlaying);
            }
            
            AudioItem item = audioService.getCurrentItem();
            // Remote items add their uri after a space; a local item adds nothing.
            if ((item != null) && (item.isRemote())) {
                if (shareMessage.length() > 0) {
                    shareMessage += " ";
                }
                shareMessage += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Without a started service, the playlist's current item is described by
            // buildNowPlayingText.
            AudioItem item = playlist.getCurrentItem();
            shareMessage = buildNowPlayingText(item);
        }
        // Empty text, for example a started service with no text and a local item, falls back to
        // the app title.
        if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to,
                    ActionBarHelper.getAppTitle(this, themeColor));
        }
        
        // A plain text send intent with the message as its text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        
        return intent;
    }
    
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (track title, artist, album)" leaving out empty parts, adds the uri for
        // remote items, then wraps the result in the listening-to string.
        String nowPlayingText = "";
        
        if (item != null) {
            nowPlayingText = item.getTitle();
            // With a title, a title "Show", track title "Song" and artist "Band" but no album give
            // "Show (Song, Band)".
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String title = item.getTrackTitle();
                String artist = item.getArtist();
                String album = item.getAlbum();
                
                boolean hasTitle = ((title != null) && (title.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                
                // The brackets are added only when at least one of the three parts is present.
                if (hasTitle || hasArtist || hasAlbum) {
                    nowPlayingText += " (";
                    if (hasTitle) {
                        nowPlayingText += title;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                    }
                    nowPlayingText += ")";
                }
                
                // A remote item adds its uri after the text, separated by a space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            } else {
                // Without a title the uri is used, or an empty string when there is none.
                String uri = item.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.getUri();
                } else {
                    nowPlayingText = "";
                }
            }
        }
        
        // The result is always passed through the listening-to format, even when the text is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    @Override
    public void onClick(View view) {
        // Routes button clicks by view id; the controls mostly forward intents to the service and
        // do nothing without it.
        if (view != null) {
            int id = view.getId();
            
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over our playlist and starts from its current index, or 0 without
                    // a playlist.
                    audioService.setPlaylist(playlist);
                    
                    audioService.notifyPlaylistChanged();
                    
                    // The current index is whatever the list last marked as current.
                    int startIndex = (playlist) != null ? playlist.getCurrentIndex() : 0;
                    
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", startIndex);
                    // The same player type extra as the bind intent in onStart.
                    playIntent.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, previous and next are sent to it;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    // this activity's playlist is being played by Audio Service
                    
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    // The rewind action name comes from the service.
                    startService(prevIntent);
                } else if (playlist != null) {
                    // tell the playlist to move to the previous song
                    
                    playlist.previous();
                    
                    // Redraws the rows so the new current track is marked.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // this activity's playlist is being played by Audio Service
                    
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // tell the playlist to advance explicitly
                    
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode playlistMode = getPlaybackMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat box cycles OFF, one track, all tracks, then back to OFF, with a toast
                // for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Shows the spinner in the refresh item, or records the request until onCreateOptionsMenu
     * finds the item.
     */
    private void showRefreshProgress() {
        // With the item present the request is fulfilled at once and the pending flag is cleared.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Removes the spinner if the item exists and always drops a pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Updates the position display once a second while the service plays, rescheduling itself on
     * the seek bar or the time view; it stops rescheduling as soon as the service is no longer
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            // move the progress bar, rescheduling itself while playing
            
            if (audioService != null) {
                // With a seek bar both the bar and the text move; otherwise only the text is
                // updated.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows "0:00"; passing -1 to setProgress leaves the bar at 0
                    // since ProgressBar clamps to its range.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // The unknown position goes to the bar as -1 and the text shows zero.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable is reposted on the seek bar, so onStop's removal on the time
                    // view does not catch a loop posted here.
                    if (audioService.isPlaying()) {
                        // run again in 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar the text alone is updated and the loop posts itself on
                    // the time view.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling depends only on isPlaying, so pausing or stopping ends the
                    // loop.
                    if (audioService.isPlaying()) {
                        // run again in 1 second
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Refreshes title, time and buttons from the service, but only while it is playing this
     * playlist.
     */
    private void updateNowPlaying() {
        // check that we're connected to the service and its playlist is the
        // the one we want to control.
        
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            // Before the service has started anything, only the time is reset.
            if (audioService.hasStarted()) {
                // The title is written only when the cached title view is null, after onStop or
                // playTrack cleared it, or on first use, so broadcast-set titles are not
                // overwritten otherwise.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // An unknown position of -1 shows "0:00".
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the once-a-second progressUpdater loop; a loop already running is replaced.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // run again in 1 second
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Nothing has started yet, so the time shows zero.
                setCurrentTimeText("0:00");
            }
            
            // The buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Asks the manager to load the saved playlist file, passing the maximum age; the answer comes
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.action.LOAD", null,
                this, Radio46214_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME",
                "Radio46214_playlist.json");
        // onCreate passes one day or 0, onRestart one day.
        intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Asks the manager to save the current list to the shared playlist file.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.action.SAVE", null,
                this, Radio46214_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME",
                "Radio46214_playlist.json");
        
        // send the live playlist to the service
        Radio46214_PlaylistManager.setCurrentPlaylist(playlist);
        
        // The list goes through the manager's static slot first, since the intent only names the
        // file.
        startService(intent);
    }
    
    /**
     * Shows exactly one of play and pause: pause while the service is playing this list, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean started) {
        // Playback of another playlist counts as not playing, so this screen offers play.
        boolean playing = (started && isPlayingThisPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Missing buttons are looked up again and skipped if still absent.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Ignores empty messages and reuses one Toast, replacing its text each time.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The first message creates the Toast with empty text and the short duration.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Looks up the time view on first use and updates it when it exists.
     */
    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    
    /**
     * Records the title even when no view exists, so it is saved as status text and restored by
     * onCreate.
     */
    private void setTrackTitle(String title)
    {
        // statusText is compared with the no-track text by the Stopped and text-changed handlers.
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles the manager's results: loaded or expanded lists replace the screen's playlist, a
     * failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_SAVED is registered for but has no branch here.
            String action = intent.getAction();
            
            if ("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Decided before the playlist field is replaced: the service is updated if it has
                // no list or is playing the old version of this list.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                
                // Modes are read from the old list before replacement so the user's repeat and
                // shuffle choices carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaybackMode();
                
                // The loaded list comes from the manager's static slot, not from the broadcast
                // intent.
                Playlist loadedPlaylist = Radio46214_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The preserved modes are applied to the new list.
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playlistMode);
                    
                    // Carries the service's current track and state into the new list before it is
                    // shown.
                    syncWithServicePlaylist(playlist);
                    
                    // Shows the new list in the existing or new adapter and restores the scroll.
                    setupListAdapter(getListView());
                    
                    // The freshly loaded list is saved straight back through the manager.
                    requestPlaylistSave();
                    
                    // The new list goes to the service only if updateService was true.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                    }
                    
                    // Refreshes the player display against the new list.
                    updateNowPlaying();
                    
                    // Starts the blink again when the service is paused on this list, as
                    // onServiceConnected does.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        // we are in the same playlist as AudioService and the state is Paused
                        
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved copy could be loaded, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // parsing finished successfully
                
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                
                // Same order as the loaded branch: service decision and modes are taken before the
                // list is replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaybackMode();
                
                // The expanded list also arrives through the manager's static slot.
                Playlist expandedPlaylist = Radio46214_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playlistMode);
                    
                    syncWithServicePlaylist(playlist);
                    
                    // No save request here: the expand intent already asked the manager to save
                    // after expanding.
                    setupListAdapter(getListView());
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                    }
                }
                
                // The spinner is hidden even when no expanded list was returned.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status arrives as a PlaylistManagerStatus constant name; Enum.valueOf throws
                // for any other name.
                String statusCode = intent
                        .getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The string is converted back to the status enum.
                    PlaylistManagerStatus status = PlaylistManagerStatus
                            .valueOf(statusCode);
                    // Only an expansion error has a reaction, which is hiding the spinner.
                    switch (status) {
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
     * Updates the player display from the service's broadcasts, ignoring all of them unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts about other playlists leave this screen unchanged.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev245803.app307264.extra.STATE");
                    
                    // The state extra is the name of an AudioService.PlayerState constant.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink and resets the seek bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            
                            // true shows the pause button while the track prepares.
                            updatePlayPauseButtons(true);
                            
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The seek bar and time start from zero for the new track.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        
                        // Playing refreshes the display, which also starts the once-a-second
                        // update loop, and stops the blink.
                        case Playing:
                            // updateNowPlaying starts or replaces the progress loop.
                            updateNowPlaying();
                            
                            updatePlayPauseButtons(true);
                            
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        
                        // Paused shows the play button and starts blinking the time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            
                            if (blinker != null) {
                                // The blink runs until another state or onStop stops it.
                                blinker.start();
                            }
                            break;
                        
                        // Stopped resets the bar and time, shows play, stops the blink and clears
                        // the title unless it already shows the no-track text.
                        case Stopped:
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            
                            setCurrentTimeText("0:00");
                            
                            updatePlayPauseButtons(false);
                            
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            // The no-track placeholder is kept; any other title is cleared.
                            if ((statusText != null)
                                    && (!statusText
                                            .equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        
                        default:
                            break;
                    }
                    
                    // Rows are redrawn after every state change so the current track's row
                    // reflects the new state.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED"
                        .equals(action))
                {
                    // The position extra defaults to 0 when missing; both branches update the time
                    // text.
                    if (seekBar != null) {
                        // The seek bar is moved only when it is present.
                        int value = intent.getIntExtra(
                                "com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        int value = intent.getIntExtra(
                                "com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                } else if ("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action))
                {
                    // An empty or missing text shows the no-track message.
                    String nowPlaying = intent
                            .getStringExtra("com.mivorio.dev245803.app307264.extra.NOW_PLAYING_TEXT");
                    
                    String displayText;
                    // A real title is replaced with an empty one while playback is stopped and the
                    // screen is not already showing no-track text, so a stopped player keeps its
                    // title blank.
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        displayText = nowPlaying;
                        
                        // keep the title cleared once playback has stopped
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlayerState.Stopped) &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                        {
                            displayText = "";
                        }
                    } else {
                        // No text from the service shows the no-track message.
                        displayText = getString(R.string.no_track);
                    }
                    // Every branch ends in one title update.
                    setTrackTitle(displayText);
                } else if ("com.mivorio.dev245803.app307264.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; a missing message
                    // changes nothing.
                    String error = intent
                            .getStringExtra("com.mivorio.dev245803.app307264.extra.ERROR_MESSAGE");
                    if (error != null) {
                        // The error stays as the title until the next title change.
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio46214 radio;
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Background pass that brings the cache entries of every playlist item in line with storage
     * and the service's playback, returning whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * The screen whose playlist, services and adapter the task reads and updates.
         */
        Radio46214 radio;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reports back to onPostExecute whether a row needs redrawing.
            boolean updated;
            // Without a playlist or a cache service there is nothing to check.
            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                // Storage availability and the progressive setting are read once for the whole
                // pass.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean progressive = CacheSettings.isProgressiveEnabled();
                
                // With the audio service, play states are synced too; without it only the
                // downloaded flags are checked.
                if (radio.audioService != null) {
                    // Decides whether the service's current item belongs to this playlist.
                    boolean serviceIsPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared against each
                    // entry instead of the service's item.
                    AudioItem serviceItem = serviceIsPlaylist ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    
                    int listSize = radio.playlist.size();
                    updated = false;
                    
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String id = item.getUri();
                            // Marks the entry the service is currently playing.
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            
                            // Only entries already in the cache have their flags checked; the play
                            // state below is updated whether or not the entry was cached.
                            if (radio.audioCacheService.contains(id)) {
                                // id is cached
                                
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(id);
                                // A complete entry loses its complete flag unless storage is
                                // available and the cached file exists.
                                if (cacheItem.isDownloaded() && !(storageAvailable && radio.cachedFileExists(id))) {
                                    // A cached entry whose file is missing or whose storage is
                                    // unavailable is marked as not downloaded.
                                    radio.audioCacheService.setDownloaded(id, false);
                                    updated = true;
                                }
                                
                                // fix the cache item's status if it is out of sync with the current
                                // list or AudioService
                                
                                CacheItem.Status currentStatus = cacheItem.getStatus();
                                
                                // With progressive caching, a queued cacheable non-stream entry
                                // has its download started.
                                if (progressive && (currentStatus == CacheItem.Status.QUEUED)) {
                                    if ((item.isCacheable())
                                            && (!item.getType().isStream()))
                                    {
                                        radio.audioCacheService.download(item.getUri(), false, false);
                                    }
                                } else if (((currentStatus == CacheItem.Status.PLAYING) ||
                                        (currentStatus == CacheItem.Status.STREAMING))
                                        && (!serviceIsPlaylist || !isServiceItem))
                                {
                                    // An entry marked playing or streaming that the service is not
                                    // playing is set to STOPPED; for example if entry A is still
                                    // PLAYING while the service plays entry B of this list, A
                                    // becomes STOPPED and B is set below.
                                    radio.audioCacheService.setStatus(id, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            
                            // if the lists match, update the cache item's play state
                            if (serviceIsPlaylist && isServiceItem) {
                                // The service's entry is set to STREAMING or PLAYING while it
                                // plays, or PAUSED when paused; a stopped service changes nothing
                                // here.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(id, CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        radio.audioCacheService.setStatus(id, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    // A paused service marks its entry PAUSED.
                                    radio.audioCacheService.setStatus(id, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are corrected.
                    int listSize = radio.playlist.size();
                    updated = false;
                    
                    // Same cancellation check as the other loop.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String id = item.getUri();
                            // A downloaded entry loses its flag when storage is unavailable or its
                            // file is gone.
                            if (radio.audioCacheService.contains(id)
                                    && radio.audioCacheService.getCacheItem(id).isDownloaded()
                                    && !(storageAvailable && radio.cachedFileExists(id)))
                            {
                                radio.audioCacheService.setDownloaded(id, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Nothing was checked, so nothing changed.
                updated = false;
            }
            
            // The result is boxed so it can travel through the Object-typed result.
            return new Boolean(updated);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // Rows are redrawn only when the pass was not cancelled and changed something.
            if ((!isCancelled()) && (updated)) {
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
