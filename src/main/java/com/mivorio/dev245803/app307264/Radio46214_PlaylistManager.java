/*
 * Runs playlist jobs in the background: loading a playlist file, expanding the current playlist
 * with tracks from string-array resources, and saving a playlist to a file. Jobs arrive as intents
 * and run one at a time on the IntentService worker thread, while onStartCommand handles a CANCEL
 * action at once on the calling thread by setting flags the worker checks. Results pass through
 * the static current playlist and are announced by broadcasts for loaded, not loaded, expanded,
 * saved and error. Each status change is also committed to SharedPreferences so other components
 * can read it through the static getStatus helpers.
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

public class Radio46214_PlaylistManager extends IntentService {
   /**
    * Static, so it is shared by every instance and outlives the service; a successful LOAD or
    * EXPAND sets it, and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
    * writes it on the worker thread.
    */
   private volatile PlaylistManagerStatus status;
   private volatile boolean cancelled;
   /**
    * The file and expander of the latest operation, kept so a cancel or onDestroy on the main
    * thread can reach the job running on the worker thread.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public Radio46214_PlaylistManager() {
      super("Radio46214_PlaylistManager");
      this.status = PlaylistManagerStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING, a file operation is left to finish; otherwise a file still
      // loading or saving is marked CANCELLED.
      if (status != PlaylistManagerStatus.SAVING) {
         if (null != this.playlistFile) {
            if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
               this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
         }
      }

      if (null != this.playlistExpander && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isCancel;

        // A null intent counts as not a cancel.
        if (null != intent) {
            isCancel = "com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.action.CANCEL".equals(intent.getAction());
        } else {
            isCancel = false;
        }

        // Cancel is handled here rather than in onHandleIntent, because queued intents wait until
        // the running job finishes.
        if (isCancel) {
            this.cancelled = true;
            if (null != this.playlistFile) {
                this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }

            if (null != this.playlistExpander) {
                this.playlistExpander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent still goes to super and is queued; onHandleIntent matches none of its
        // actions to it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

   @Override
   protected void onHandleIntent(Intent intent) {
      boolean saveAfterExpanding = false;
      if (null != intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME");
            // Missing max age defaults to AlarmManager.INTERVAL_DAY, 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
            // A null or empty filename is reported as ERROR_LOADING without reading any file.
            if (null != filename && !"".equals(filename)) {
               final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // A cancel wins even if loadPlaylist returned a playlist.
               if (this.cancelled || null != this.playlistFile && this.playlistFile.isCancelled() || null != this.playlistExpander && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               } else if (null != playlist) {
                  if (null != playlist) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is set before the broadcast goes out, so receivers can
                     // read it; the status stays FRESH as set by loadPlaylist.
                     setCurrentPlaylist(playlist);
                     broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename);
                     this.sendBroadcast(broadcast);
                  }
               } else {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", filename);
                  this.sendBroadcast(broadcast);
               }
            } else {
               this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if ("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistManagerStatus.EXPANDING);
            // EXPAND works on the static current playlist; with none, it reports ERROR_EXPANDING
            // with no filename or id.
            final Playlist sourcePlaylist = getCurrentPlaylist();
            if (null != sourcePlaylist) {
               final String playlistId = sourcePlaylist.getId();
               final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME");
               // Needs a non-empty filename and the flag set; a null filename passes this test,
               // and savePlaylist then reports ERROR_SAVING.
               saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

               Playlist expandedPlaylist;
               if (this.cancelled) {
                  this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylist.getId());
                  expandedPlaylist = null;
               } else if (null != sourcePlaylist) {
                  final Resources resources = this.getResources();
                  if (null != resources) {
                     this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName());
                     if (null != this.playlistExpander) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes =resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the source's description, image, category
                        // and options, then adds the tracks built from the four arrays.
                        expandedPlaylist = this.playlistExpander.setDescription(sourcePlaylist.getDescription()).setImage(sourcePlaylist.getImage()).setCategory(sourcePlaylist.getCategory()).setOptions(sourcePlaylist.getOptions()).addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               if (null != this.playlistExpander && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (null != expandedPlaylist) {
                  this.setStatus(PlaylistManagerStatus.EXPANDED);
                  if (null != expandedPlaylist) {
                     final Intent broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(expandedPlaylist);
                     broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                     this.sendBroadcast(broadcast);
                  }
                  // Saving changes the status from EXPANDED to SAVING and then SAVED or
                  // ERROR_SAVING.
                  if (saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               } else if (!this.cancelled) {
                  // A cancel already reported above is not reported again as an error.
                  this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistManagerStatus.SAVING);
            // Saves whatever playlist is current; if there is none, or no filename, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
         }
      }
   }

   /**
    * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
    * and leaves the reason in the status: ERROR_LOADING, STALE or NOT_FOUND, or LOADING still if
    * the read was cancelled.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMS) {
      Playlist playlist = null;
      this.playlistFile = new Playlist.PlaylistFile();
      if (null != this.playlistFile) {
         try {
            // The time is taken before the read, so how long the load takes does not count toward
            // the file's age.
            final long timeNow = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
               // A cancelled read is reported as CANCELLED_LOADING by the caller.
               if (this.playlistFile.hasFailed()) {
                  this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
               }
               return null;
            } else {
               final long ageMillis = timeNow - this.playlistFile.timestamp;
               // A maxAgeMS of zero or less turns off the age check; a timestamp in the future
               // counts as stale. With the default of 86,400,000, a file stamped 90,000,000 ms ago
               // is STALE.
               if (maxAgeMS > 0L && (ageMillis < 0L || ageMillis > maxAgeMS)) {
                  this.setStatus(PlaylistManagerStatus.STALE);
               } else {
                  playlist = this.playlistFile.toPlaylist(this);
                  this.setStatus(PlaylistManagerStatus.FRESH);
               }
            }
         } catch (FileNotFoundException fnfe) {
            this.setStatus(PlaylistManagerStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Only a successful save broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null
    * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (null != playlist && null != fileName && !"".equals(fileName)) {
         this.setStatus(PlaylistManagerStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(playlist);
         if (null == this.playlistFile) {
            return;
         }
         try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistManagerStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(broadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The field holds the status for this instance; commit() writes the preference synchronously,
    * so getStatus sees the new value once this returns.
    */
   private void setStatus(PlaylistManagerStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager", MODE_PRIVATE);
      if (null != prefs) {
         SharedPreferences.Editor editor = prefs.edit();
         if (null != editor) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the status last committed by setStatus, or UNKNOWN if none has been stored.
    */
   static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager", MODE_PRIVATE);
      if (null != prefs && prefs.contains("STATUS")) {
         status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistManagerStatus status = getStatus(contextWrapper);
      return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
   }

   /**
    * Used to tell whether the current playlist may be about to change or be written.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistManagerStatus status = getStatus(contextWrapper);
      return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
   }

   /**
    * The status extra is always set; the filename and playlist id extras are added only when
    * non-null.
    */
   private void broadcastError(String fileName, String playlistID) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev245803.app307264.Radio46214.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS", this.status.name());
      if (null != fileName) {
         broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", fileName);
      }

      if (null != playlistID) {
         broadcast.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }

      this.sendBroadcast(broadcast);
   }
}
