/*
 * Runs playlist work as a queued background service. LOAD reads a saved playlist file and rejects
 * it when it is older than a maximum age; EXPAND builds a fuller playlist from the last one plus
 * four string-array resources; SAVE writes the last playlist to a file. Results go out as
 * broadcasts carrying the filename or playlist id. The static lastPlaylist carries a playlist from
 * one command to the next, so EXPAND and SAVE need an earlier LOAD, EXPAND or setLastPlaylist.
 * Each status change is also written to private shared preferences, where the static helpers read
 * it from any context, and a CANCEL intent is acted on in onStartCommand rather than in the worker
 * queue.
 */
package com.mivorio.dev245803.app307264;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, expanding and saving
 * playlists in the background on a separate thread.
 *
 * Commands are controlled by passing {@link Intent}s to startService()
 */
public class Radio46215_PlaylistManager extends IntentService  {
    /**
     * Static, so it outlives each service instance; it is written when a load or expansion
     * succeeds and read as the input to EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;


    /**
     * Set lastPlaylist
     *
     * @param playlist the playlist to store
     */
    static void setLastPlaylist(Playlist playlist) {
        // Lets callers seed the base playlist for a following EXPAND or SAVE without going through
        // LOAD.
        lastPlaylist = playlist;
    }

    /**
     * Get lastPlaylist
     * @return the last loaded or expanded playlist
     */
    static Playlist getLastPlaylist() {
        // Null until a load or expansion succeeds or a caller sets a value.
        return lastPlaylist;
    }

    /**
     * Holds the last value setStatus wrote; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so the status must be set before those are sent.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Replaced at each load or save; volatile because onStartCommand and onDestroy read it on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile; // (File) object when loading/saving
    /**
     * Keeps pointing at the last expander created, even after that expansion has ended.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;     // expander object when expanding
    /**
     * Set by a CANCEL intent; nothing in this class resets it, so every command handled later by
     * this instance sees the cancel.
     */
    private volatile boolean cancelled;


    public Radio46215_PlaylistManager() {
        // The name passed to super labels the worker thread that IntentService creates.
        super("Radio46215_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // kill any running operations
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }

        // The expander is cancelled only while it has started or is running.
        if (
                (playlistExpander != null)
                        &&
                        (
                                (playlistExpander.isStarted())
                                        ||
                                        (playlistExpander.isRunning())
                        )
                ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
     * while onHandleIntent is busy with an earlier command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.CANCEL".equals(action)) {
                // onHandleIntent checks this flag after each load and before each expansion.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any file operation or expander
                // still active.
                stopSelf();
            }
        }
        // The base class queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; each branch
     * sets a starting status, does the work, then reports through broadcasts, and an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
          if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME");
                // Defaults to AlarmManager.INTERVAL_DAY, 86,400,000 ms; a value of 0 or below
                // turns the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                Playlist playlist;

                // is filename ok?
                if ((filename == null) || ("".equals(filename))) {
                    // Nothing is read for a null or empty name; the error broadcast carries
                    // ERROR_LOADING and the filename only when it is non-null.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    // serious error broadcast
                    broadcastError(filename, null);
                }

                else {
                    // Cancellation is judged after the load returns, so a cancelled read is
                    // reported as CANCELLED_LOADING even if a playlist came back; the expander
                    // test uses whatever expander an earlier EXPAND in this instance left.
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // if loading cancelled?
                    if ((cancelled)
                            ||
                            ((playlistFile != null) && playlistFile.isCancelled())
                            ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else {

                        if (playlist != null) {

                            // broadcast to inform loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces lastPlaylist; stale, missing or
                                // failed files leave the previous one in place.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }

                        // not loaded
                        else {

                        // broadcast to inform not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }


                    }
                }

            }

            else if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is stored before any check, so isExpanding is true while the expansion
                // runs.
                setStatus(PlaylistManagerStatus.EXPANDING);

                // must have a playlist first
                final Playlist basePlaylist = lastPlaylist;
                // Copying lastPlaylist into a local keeps the base fixed even if setLastPlaylist
                // is called during the expansion.
                if (basePlaylist != null) {
                    String expandPlaylistId =  basePlaylist.getId();  // id of the playlist being expanded
                    Playlist playlist = null;

                    // All four ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must pass
                    // every id.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean shouldSave = (
                            !("".equals(filename))
                                    &&
                                    intent.getBooleanExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // is management cancelled?
                    if (cancelled) {
                        // A cancel that arrived before this intent ran stops the expansion before
                        // any resources are read.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        // serious error broadcast
                        broadcastError(null, basePlaylist.getId());
                    }

                    else {
                        Resources resources = getResources();
                        if ((basePlaylist != null) && (resources != null)) {
                            // The new expander is stored in the field before building, so a CANCEL
                            // on the main thread can reach it mid-build.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.getId(), basePlaylist.getName());
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Description, image, category and options are copied from the
                                // base playlist, and the tracks come from the four arrays.
                                playlist = playlistExpander
                                        .setDescription(basePlaylist.getDescription())
                                        .setImage(basePlaylist.getImage())
                                        .setCategory(basePlaylist.getCategory())
                                        .setOptions(basePlaylist.getOptions())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // if opening cancelled?
                    if (
                            (playlistExpander != null) && playlistExpander.isCancelled())
                             {

                        // Even if build returned a playlist, a cancel seen here means it is
                        // neither stored in lastPlaylist nor saved.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        // serious error broadcast
                        broadcastError(null, expandPlaylistId);
                    }

                    else {

                        if (playlist != null) {

                            setStatus(PlaylistManagerStatus.EXPANDED);

                            // broadcast to inform expanded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces lastPlaylist, so a later SAVE
                                // writes the expanded version.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }

                            // save after expanding?
                            if (shouldSave) {
                                // Runs after the EXPANDED broadcast, so receivers get
                                // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                                savePlaylist(playlist, filename);
                            }
                        }

                        // error, unless the cancel was already reported above
                        else if (!cancelled) {

                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            // serious error broadcast
                            broadcastError(null, expandPlaylistId);
                        }
                    }
                }

                // must have a playlist or can't expand
                else {
                    // With no base playlist, the error carries neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    // serious error broadcast
                    broadcastError(null, null);
                }
            }

            else if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if lastPlaylist is still
                // null.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from a file
     * @param filename filename to load from, including path and extension
     * @param maxAgeMillis   max age of file to load, in millisecs
     * @return Playlist if loaded, or null otherwise
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        long now, age;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile !=null) {

            try {

                // now is taken before the read, so time spent loading does not count toward the
                // file's age.
                now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example with the one-day default: a file stamped 90,000,000 ms before now
                    // has age 90,000,000 > 86,400,000 and is STALE; a stamp later than now gives a
                    // negative age and is STALE too; a maxAgeMillis of 0 accepts any age.
                    age = now - playlistFile.timestamp;

                    // too old?
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // A stale file yields no playlist, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistManagerStatus.STALE);
                    }

                    else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                }

                // A cancelled read is reported as CANCELLED_LOADING by the caller.
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        // Null unless the file was read and fresh; the stored status then says why.
        return playlist;
    }

    /**
     * Save a playlist to a file
     * @param filename filename to save to, including path and extension
     * @param playlist playlist to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
         // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
         // below.
         if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {


             setStatus(PlaylistManagerStatus.SAVING);

             // The field is replaced so that onDestroy and CANCEL see the file being written.
             playlistFile = new Playlist.PlaylistFile(playlist);
             if (playlistFile != null) {
                 try {

                     playlistFile.save(this, filename);
                     setStatus(PlaylistManagerStatus.SAVED);

                     // broadcast to inform saved
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.PLAYLIST_SAVED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcastIntent);

                     // Returning here keeps a successful save from falling through to the error
                     // report.
                     return;

                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
         }

        // Reached on bad arguments or an IOException from save.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        // serious error broadcast
        broadcastError(filename, null);

     }

    /**
     * Set status
     * @param status the status
     */
    private void setStatus(final PlaylistManagerStatus status)
    {
        // The field keeps the value for broadcasts from this instance; the preference copy lets
        // other components read it through getStatus.
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Return current status
     * @param contextWrapper Used to retrieve the preferences containing the status
     * @return Status
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            // valueOf needs the stored text to name a PlaylistManagerStatus constant, which is
            // what setStatus writes; any other text throws IllegalArgumentException.
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Is playlist expanding?
     * @param contextWrapper Used to retrieve the preferences containing the status
     * @return true if expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored value, so it reflects the last status written even after the service
        // has stopped.
        return (getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Is loading or expanding?
     * @param contextWrapper Used to retrieve the preferences containing the status
     * @return true if expanding or loading, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * Is saving or expanding?
     * @param contextWrapper Used to retrieve the preferences containing the status
     * @return true if saving or expanding, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // SAVE and the save step after EXPAND both store SAVING, so either path counts until SAVED
        // or ERROR_SAVING replaces it.
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * Sends the ERROR action with the current status field, so callers set the status first; the
     * filename and playlist id are attached only when non-null.
     */
    private void broadcastError(final String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app307264.Radio46215.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }



}
