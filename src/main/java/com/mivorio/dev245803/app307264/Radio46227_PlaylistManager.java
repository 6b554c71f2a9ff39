/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast whose action names the result. Every step goes through
 * setStatus, which also writes the status to SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers without binding. The static loadedPlaylist is the
 * hand-off point: a successful load or expand stores its result there before broadcasting, and
 * expand and save read from it. A cancel intent is caught on the main thread in onStartCommand,
 * which sets a volatile flag and cancel state that the worker checks after each long step.
 */
package com.mivorio.dev245803.app307264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio46227_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all instances and package callers and stays set across service
     * instances. A later EXPAND or SAVE can therefore use what an earlier LOAD produced.
     */
    private static Playlist loadedPlaylist;

    /**
     * Holds the file object of the load or save in progress. It is written on the worker thread
     * and read from onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared. Once set, it marks every later LOAD or EXPAND
     * handled by this instance as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus. It feeds the STATUS extra of the error and
     * not-loaded broadcasts, and the saving check in onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Radio46227_PlaylistManager() {
        super("Radio46227_PlaylistManager");
    }

    /*package*/ static void setLoadedPlaylist( Playlist playlist ) {
        Radio46227_PlaylistManager.loadedPlaylist = playlist;
    }

    /*package*/ static Playlist getLoadedPlaylist() {
        return Radio46227_PlaylistManager.loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file that is being saved is left to finish.
        if ( status != PlaylistManagerStatus.SAVING && playlistFile != null && ( playlistFile.isLoading() || playlistFile.isSaving() ) ) {
            playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }

        // Only an expander that has started or is running is cancelled; an idle or finished one is
        // left untouched.
        if ( expander != null && ( expander.isStarted() || expander.isRunning() ) ) {
            expander.cancel();
        }

        // super.onDestroy comes last so the cancel requests above are made before the
        // IntentService shuts its worker down.
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Only "cancel" is handled here; every other action is queued for onHandleIntent().
        if ( intent != null ) {
            String action = intent.getAction();

            // The CANCEL intent still reaches super.onStartCommand below and is queued, where
            // onHandleIntent ignores it.
            if ( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.CANCEL".equals( action ) ) {
                // Keep the flag set to let the worker thread know it should stop.
                this.cancelled = true;
                // The file and expander are flagged directly because the worker may be inside
                // load() or build(), and it only checks the flag after that call returns.
                if ( playlistFile != null ) {
                    playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, and onDestroy then cancels
                // anything still marked active.
                stopSelf();
            }
        }

        // Passing every intent to super queues it for onHandleIntent on the worker thread.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.LOAD".equals( action ) ) {
                //-----------------------------------------------------------------------------------------------------
                setStatus( PlaylistManagerStatus.LOADING );

                final String filename = intent.getStringExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME" );
                // The default max age is 1000*60*60*24 = 86,400,000 ms, one day. A value of 0 or
                // less turns the age check off in loadFromFile.
                final long maxAge = intent.getLongExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 );
                Playlist playlist = null;

                if ( filename != null && ! "".equals( filename ) ) {
                    playlist = loadFromFile( filename, maxAge );

                    // Cancellation is checked before the result, so a playlist that was read
                    // during a cancelled load is dropped and sent as an error instead.
                    if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus( PlaylistManagerStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else if ( playlist != null ) {
                        // broadcastPlaylistLoaded stores the playlist in loadedPlaylist before
                        // sending.
                        broadcastPlaylistLoaded( playlist, filename );
                    } else {
                        // The status sent is whatever loadFromFile left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded( filename );
                    }
                } else {
                    // Bad filename.
                    setStatus( PlaylistManagerStatus.ERROR_LOADING );
                    // When filename is null, the error broadcast has no FILENAME extra; an empty
                    // one is still added.
                    broadcastError( filename, null );
                }


            } else if ( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.EXPAND".equals( action ) ) {
                //-----------------------------------------------------------------------------------------------------
                setStatus( PlaylistManagerStatus.EXPANDING );

                Playlist playlist = null;
                // Expansion works on whatever playlist the last load or expand stored; without one
                // there is nothing to expand.
                Playlist oldPlaylist = loadedPlaylist;
                if ( oldPlaylist == null ) {
                    setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                // The id is read up front so that each error broadcast below can name the playlist
                // it concerns.
                final String oldPlaylistId = oldPlaylist.getId();
                // Each resource id defaults to 0. getStringArray throws
                // Resources.NotFoundException for an id that names no array, so the caller must
                // supply all four ids.
                final int filesResId = intent.getIntExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILES_RES_ID", 0 );
                final int titlesResId = intent.getIntExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.TITLES_RES_ID", 0 );
                final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                final String filename = intent.getStringExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME" );
                // An empty filename turns saving off. A null one passes this test and is left for
                // savePlaylistTo to reject, which reports ERROR_SAVING.
                final boolean saveAfter = ! "".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                Resources resources;

                // A cancel that arrived before this point skips building entirely, and the final
                // else-if below stays silent because cancelled is set.
                if ( cancelled ) {
                    setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
                    broadcastError( null, oldPlaylist.getId() );
                } else if ( oldPlaylist != null && ( resources = getResources() ) != null ) {
                    // Expand from apk resources
                    expander = new Playlist.PlaylistExpander( oldPlaylist.getId(), oldPlaylist.getName() );
                    if ( expander != null ) {
                        String[] files = resources.getStringArray( filesResId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes = resources.getStringArray( trackTypesResId );
                        // The new playlist keeps the old id and name, copies the description,
                        // image, category and options, and takes its tracks from the four resource
                        // arrays.
                        playlist = expander
                                .setDescription( oldPlaylist.getDescription() )
                                .setImage( oldPlaylist.getImage() )
                                .setCategory( oldPlaylist.getCategory() )
                                .setOptions( oldPlaylist.getOptions() )
                                .addTracks( files, titles, descriptions, trackTypes )
                                .build();
                    }
                }

                // A cancel that arrived during build() is reported here, even if build() returned
                // a playlist.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
                    broadcastError( null, oldPlaylistId );
                } else if ( playlist != null ) {
                    setStatus( PlaylistManagerStatus.EXPANDED );
                    broadcastPlaylistExpanded( playlist );

                    // Saving starts only after the expanded broadcast, so receivers learn of the
                    // new playlist first. The status then moves from EXPANDED to SAVING and on to
                    // SAVED or ERROR_SAVING.
                    if ( saveAfter ) {
                        savePlaylistTo( playlist, filename );
                    }
                } else if ( ! cancelled ) {
                    // A cancel already reported above is not reported again as an error.
                    setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
                    broadcastError( null, oldPlaylistId );
                }


            } else if ( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.SAVE".equals( action ) ) {
                //-----------------------------------------------------------------------------------------------------
                setStatus( PlaylistManagerStatus.SAVING );

                // Saves whatever loadedPlaylist holds. When it is null, savePlaylistTo reports
                // ERROR_SAVING with the given filename.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME" );
                savePlaylistTo( playlist, filename );


            } else if ( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.CANCEL".equals( action ) ) {
                //-----------------------------------------------------------------------------------------------------
                // onStartCommand catches this input. Nothing to do here.
            }
        }
    }

    // Returns loaded playlist OR null.
    private Playlist loadFromFile( String filename, long maxAgeMilliseconds ) {
        Playlist playlist = null;
        // A new file object is made for each load. Storing it in the field lets onStartCommand and
        // onDestroy cancel it while load() runs.
        playlistFile = new Playlist.PlaylistFile();
        if ( playlistFile != null ) {
            try {
                // The time is taken before load(), so the age is measured from when loading began
                // rather than when it finished.
                final long currentTime = System.currentTimeMillis();
                playlistFile.load( this, filename );
                // A cancelled or failed read without an exception returns null. A failed one sets
                // ERROR_LOADING; the caller reports a cancelled one as CANCELLED_LOADING.
                if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
                    // Example with the default max age of 86,400,000 ms: a file stamped 90,000,000
                    // ms ago is STALE and returns null, while one stamped 3,600,000 ms ago becomes
                    // a playlist marked FRESH. A negative age, meaning a timestamp in the future,
                    // also counts as STALE.
                    final long ageMilliseconds = currentTime - playlistFile.timestamp;
                    if ( maxAgeMilliseconds > 0 && ( ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds ) ) {
                        setStatus( PlaylistManagerStatus.STALE );
                    } else {
                        playlist = playlistFile.toPlaylist( this );
                        setStatus( PlaylistManagerStatus.FRESH );
                    }
                } else if ( playlistFile.hasFailed() ) {
                    setStatus( PlaylistManagerStatus.ERROR_LOADING );
                }
            } catch ( FileNotFoundException fnfe ) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistManagerStatus.NOT_FOUND );

            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistManagerStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Saves a non-null playlist under a non-empty filename, sending PLAYLIST_SAVED with the
     * filename on success and an ERROR broadcast with ERROR_SAVING otherwise. Replacing
     * playlistFile lets onDestroy see the save in progress, and its SAVING check leaves the write
     * to finish.
     */
    private void savePlaylistTo( final Playlist playlist, final String filename ) {
        if ( playlist != null && filename != null && ! "".equals( filename ) ) {
            setStatus( PlaylistManagerStatus.SAVING );

            playlistFile = new Playlist.PlaylistFile( playlist );
            if ( playlistFile == null ) {
                return;
            }
            try {
                playlistFile.save( this, filename );
                setStatus( PlaylistManagerStatus.SAVED );

                Intent broadcastSuccess = new Intent();
                broadcastSuccess.setAction( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                broadcastSuccess.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastSuccess.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( broadcastSuccess );
                // Returning here keeps the success path from falling through to the error report
                // below.
                return;

            } catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }

        // Reached for a rejected argument or a save that threw an IOException.
        setStatus( PlaylistManagerStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Sends the current status name, so setStatus must run first for receivers to learn why
     * nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded( String filename ) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS", status.name() );
        broadcast.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename );
        sendBroadcast( broadcast );
    }

    private void broadcastPlaylistLoaded( Playlist playlist, String filename ) {
        if ( playlist != null ) {
            Intent broadcast = new Intent();
            broadcast.setAction( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            // The playlist is stored before the broadcast is sent, so a receiver that calls
            // getLoadedPlaylist sees the new one.
            loadedPlaylist = playlist;
            broadcast.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename );
            sendBroadcast( broadcast );
        }
    }

    private void broadcastPlaylistExpanded( Playlist playlist ) {
        if ( playlist != null ) {
            Intent broadcast = new Intent();
            broadcast.setAction( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            loadedPlaylist = playlist;
            // Only the id travels in the broadcast; receivers get the playlist itself from
            // getLoadedPlaylist.
            broadcast.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.PLAYLIST_ID", playlist.getId() );
            sendBroadcast( broadcast );
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.ERROR" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // Carries the status set just before the call, which is why every caller runs setStatus
        // first.
        broadcast.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS", status.name() );
        // Absent values are left out rather than sent as null extras.
        if ( filename != null ) {
            broadcast.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            broadcast.putExtra( "com.mivorio.dev245803.app307264.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( broadcast );
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored value is current by the
     * time setStatus returns.
     */
    private void setStatus( PlaylistManagerStatus status ) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( "STATUS", status.name() );
                prefsEditor.commit();
            }
        }
    }

    static PlaylistManagerStatus readStatus( ContextWrapper context ) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev245803.app307264.Radio46227.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistManagerStatus constant.
            status = PlaylistManagerStatus.valueOf(
                    prefs.getString( "STATUS", PlaylistManagerStatus.UNKNOWN.name() ));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they report what the last setStatus wrote even
     * after the service has stopped. LOADING, EXPANDING or SAVING stays stored until the next
     * status change.
     */
    static boolean isExpanding( ContextWrapper context ) {
        return readStatus( context ) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistManagerStatus status = readStatus( context );
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistManagerStatus status = readStatus( context );
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }
}
