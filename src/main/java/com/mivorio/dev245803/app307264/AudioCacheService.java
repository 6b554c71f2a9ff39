/*
 * Keeps a per-URI map of audio cache items and hands the slow work to three helper services, all
 * started with startService: a saver, a loader and a file downloader. It learns each job's outcome
 * through three broadcast receivers that onCreate registers and onDestroy unregisters. The
 * savingFile and loadingFile fields tie each saver or loader reply to the request that started it.
 * pendingFile holds a load until the save before it has finished. Every status change in the
 * current map is rebroadcast as BROADCAST_STATUS_CHANGE and also passed to one optional listener.
 * The AudioCacheStore methods forward to whichever map is current, and return defaults once
 * onDestroy has set it to null.
 */
package com.mivorio.dev245803.app307264;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The service is its own AudioCacheStore, so callers bound to it always reach the map held in the
 * cache field, even after a load has swapped in a new map.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    // actions we support
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev245803.app307264.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev245803.app307264.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev245803.app307264.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev245803.app307264.AudioCache.action.DELETE";
    public static final String ACTION_START = "com.mivorio.dev245803.app307264.AudioCache.action.START";
    // broadcasts we expose
    public static final String BROADCAST_SAVED = "com.mivorio.dev245803.app307264.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev245803.app307264.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app307264.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app307264.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app307264.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev245803.app307264.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev245803.app307264.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app307264.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev245803.app307264.AudioCache.broadcast.STATUS_CHANGE";
    // extras
    public static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app307264.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app307264.extra.TO_PATH";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app307264.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app307264.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app307264.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app307264.extra.STATUS";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app307264.extra.AUTOPLAY";
    public static final String EXTRA_FILE = "com.mivorio.dev245803.app307264.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app307264.extra.OVERWRITE";

    /**
     * Empty until the first LOADED reply; switchCache compares against it to decide between a
     * plain load and save-then-load, and onDestroy saves it.
     */
    private String loadedFile = "";
    /**
     * Set by switchCache and consumed by the saver receiver; it is cleared when a load of that
     * name starts or finishes.
     */
    private String pendingFile = "";
    private boolean saving;
    private boolean loading;
    /**
     * The name of the save currently in flight; saveCache skips a repeat request for this name,
     * and saver replies for any other name are ignored.
     */
    private String savingFile;
    /**
     * The name of the load currently in flight; loader replies naming a different file are
     * dropped, which lets a newer load override an older one.
     */
    private String loadingFile;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Replaced by the map parceled in each LOADED broadcast and set to null in onDestroy, which is
     * why every delegating method checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();
    /**
     * The single external observer; both cache listeners broadcast first and then call it, so it
     * sees changes in the same order as the broadcast receivers.
     */
    private StatusListener listener;

    /**
     * Only URIs already present in the cache are handled; broadcasts for unknown or empty URIs are
     * ignored, so download() must have run first to add the entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Updates the status and rebroadcasts the progress under this service's own action,
            // together with the target path the downloader reported.
            if ("com.mivorio.dev245803.app307264.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(uri, toPath);
                    }
                }
            }
            // This chain starts with a plain if instead of else-if, but an action can equal only
            // one of these strings, so at most one branch runs.
            if ("com.mivorio.dev245803.app307264.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked downloaded before its status becomes DOWNLOADED, so
                        // it is flagged as downloaded by the time the status changes.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Read from the downloader's broadcast, defaulting to false; download()
                        // passed the caller's choice to the downloader in the same extra.
                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(uri, toPath, autoPlay);
                    }
                }
            } else if ("com.mivorio.dev245803.app307264.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev245803.app307264.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.Status.ERROR);
                        // A non-empty message goes out through broadcastFileError, which places it
                        // under EXTRA_FILE; otherwise the generic error is sent with an empty
                        // EXTRA_FILE.
                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastFileError(message);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * All three outcomes end the same way: clear the save state, then start any parked load. A
     * failed or cancelled save therefore still lets a pending cache switch go ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app307264.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The outcome is broadcast before the state is cleared, so any code triggered
                    // by the broadcast still sees the save as in flight.
                    broadcastSaved(filename);

                    saving = false;
                    // Clearing the name lets a later saveCache of the same file start again; until
                    // this happens, saveCache ignores that name.
                    savingFile = "";

                    // loadCache already empties pendingFile when it starts that load; the reset
                    // afterwards also covers the case where loadCache returned early.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }

                }
            } else if ("com.mivorio.dev245803.app307264.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app307264.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only the reply whose name equals loadingFile is accepted. On cancel or error the previous
     * map and loadedFile stay in place, so the old cache remains active.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app307264.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    // success!  Reconfigure the cache
                    loadedFile = filename;

                    // The map read from the intent is a new object built from the parcel, so it
                    // does not carry the listener attached to the previous map, and one is set
                    // again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // A load that completes for the parked file means the switch is done, so the
                    // pending request is dropped.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // This is the same forwarding as in onCreate: a status broadcast first, then
                    // the external listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status newStatus) {
                            broadcastStatusChange(uri, newStatus);
                            if (listener != null) {
                                listener.onStatusChanged(uri, newStatus);
                            }
                        }
                    });

                    // broadcast the loaded event
                    broadcastLoaded(filename);

                    // Load state is cleared only after the LOADED broadcast, matching the order
                    // used in the saver receiver.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev245803.app307264.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev245803.app307264.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each bind returns a LocalBinder built around this instance, so clients in the same process
     * call the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // make sure we have a default cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // when internal status changes, broadcast to the UI
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status newStatus) {
                broadcastStatusChange(uri, newStatus);
                if (listener != null) {
                    listener.onStatusChanged(uri, newStatus);
                }
            }
        });
        // register receivers from executing services
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app307264.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app307264.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app307264.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev245803.app307264.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app307264.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver starts with no save in flight, so the first
                // saveCache call is never skipped.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app307264.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app307264.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From TIRAMISU (API 33) on, receivers are registered with RECEIVER_NOT_EXPORTED so only
     * broadcasts from this app reach them; earlier versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do; starting the service is enough
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                // Save and load both fall back to this fixed name when no filename is given, so a
                // save and a load without names use the same file.
                file = "com.mivorio.dev245803.app307264_cache.dat";
            }
            saveCache(file);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                file = "com.mivorio.dev245803.app307264_cache.dat";
            }
            loadCache(file);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // A missing URI makes download() return false without doing anything, and that result
            // is discarded here.
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            download(uri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            // The return value is ignored; the outcome reaches the UI through the DELETED or ERROR
            // broadcasts, or through status changes.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * The whole current map is parceled into the saver's intent, which requires cache to be an
     * AudioCacheMap. A repeat request for the file being saved is skipped. A different name
     * replaces savingFile, so replies to the earlier save are then ignored.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFile)) {
                    // start a background service to save the cache data map
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    saving = true;
                    savingFile = filename;

                    startService(intent);
                }
            }
        }
    }

    /**
     * Switching takes two steps when another file is loaded: the current file is saved and the
     * requested one is parked in pendingFile, then the saver receiver loads it. Example: with
     * "a.dat" loaded, switchCache("b.dat") saves "a.dat", and only its SAVED, CANCELLED or ERROR
     * broadcast starts loading "b.dat". A null or empty filename does nothing.
     */
    public final void switchCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                // this is our first cache, so just load
                loadCache(filename);
            } else if (!filename.equals(loadedFile)) {
                // signal to load the requested cache file once the save finishes
                pendingFile = filename;

                // save the current one
                saveCache(loadedFile);
            } else {
                // file already loaded as active, just clear the pendingFile that we want to switch to
                pendingFile = "";
            }
        }
    }

    /**
     * Only the filename is sent; the loaded map comes back in the LOADED broadcast. Nothing is
     * loaded once cache is null, so no load starts after onDestroy. This method does not wait for
     * a running save; switchCache arranges that order.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(loadingFile)) {
                // start a background service to load the cache data map
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);

                loading = true;
                loadingFile = filename;

                startService(intent);

                // Starting the parked file's load completes the switch request, so the saver
                // receiver will not start it a second time.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * There are three outcomes. With overwrite false and a file that is recorded and exists, for
     * example, the status becomes READY, BROADCAST_ALREADY_IN_CACHE is sent and no download
     * starts. Otherwise, if storage is available, the item is queued and FileDownloader is
     * started. Both cases return true; invalid input, a null cache or unavailable storage returns
     * false.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // if the file is already in the cache and is on disk we can just re-use it
            if (!overwrite && cache.hasFile(uri)) {
                final String cachedFile = cache.getFilePath(uri);
                // A recorded path whose file has since disappeared falls through to a fresh
                // download, not a cache hit.
                if (new File(cachedFile).exists()) {
                    // notify listeners since no download will happen
                    cache.setStatus(uri, CacheItem.Status.READY);

                    // send a broadcast that we have cached data already available
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, cachedFile);
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                // go ahead and add place holder, queued item.
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                // create cache dir if it doesn't exist
                final File cacheDir = new File(cache.getAudioCacheDir());
                // The return value of mkdirs is not checked; the directory usually exists already
                // after the first download.
                cacheDir.mkdirs();

                final String toFile = cache.generatePath(uri);

                // record the generated path for this uri
                cache.setPath(uri, toFile);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                // The target is read back through getFilePath after setPath, so the downloader
                // gets exactly the path the cache now holds for this URI.
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra("com.mivorio.dev245803.app307264.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
                ArrayList<String> blacklist = new ArrayList<String>();
                blacklist.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev245803.app307264.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

                startService(intent);

                return true;
            }
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item causes a CANCEL request to FileDownloader; QUEUED and every other
     * status do nothing. The status is left unchanged here and moves to CANCELLED when the
     * downloader's broadcast arrives.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.Status status = cache.getStatus(uri);
            if (status != CacheItem.Status.QUEUED) {
                if (status == CacheItem.Status.DOWNLOADING) {
                    // issue a cancel action to the FileDownloader
                    final Intent intent = new Intent("com.mivorio.dev245803.app307264.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the cache records a file for the URI, even when the path is empty or
     * the later background delete fails. Unavailable storage returns false. A file already missing
     * on disk is marked not downloaded and READY at once; an existing file is deleted on a
     * background task.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isStorageAvailable()) {
            // get the path and delete the corresponding file on sdcard if it exists
            if (cache.hasFile(uri)) {
                result = true;
                final String filePath = cache.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        // possibly slow, do it on background thread...
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                // On success the entry is kept but marked not downloaded and
                                // READY, so a later download() fetches the file again.
                                if (deleted) {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    // The error text is built from the unable_to_delete_file
                                    // string resource with the path inserted, and sent together
                                    // with the URI.
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // save anything the user had loaded
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on every delegating method returns its default, and download, delete and load
        // requests do nothing.
        cache = null;
    }

    @Override
    public final String getAudioCacheDir() {
        return cache != null ? cache.getAudioCacheDir() : "";
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean hasFile(String uri) {
        return cache != null ? cache.hasFile(uri) : false;
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusWithProgress(uri, progress, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getAlias(String uri) {
        return cache != null ? cache.getAlias(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Only the service's own observer changes; the map keeps the forwarding listener attached
        // in onCreate or after a load, so status broadcasts continue either way.
        this.listener = listener;
    }

    final void broadcastDownloading(String uri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String toPath, boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so receivers get a plain string and no
     * Parcelable is needed.
     */
    final void broadcastStatusChange(String file, CacheItem.Status newStatus) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newStatus.name());
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is set to an empty string, so receivers get an empty value instead of a missing
     * extra for errors not tied to a file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The given text goes under EXTRA_FILE; the downloader receiver uses this to pass on its error
     * message.
     */
    final void broadcastFileError(String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * This is the only error broadcast that sets EXTRA_ERROR_MESSAGE; deleteCachedFile uses it to
     * send both the URI and a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }
}
