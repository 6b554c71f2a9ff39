/*
 * Holds one CacheItem per uri and implements the whole AudioCacheStore contract on it. Only
 * setStatus and setStatusWithProgress create entries, through entry(). The other setters change
 * existing entries and silently skip unknown uris, so a caller sets a status first. Status changes
 * go to the single registered StatusListener. writeToParcel writes the entries in iteration order
 * and CREATOR reads them back in the same order, so insertion order survives a trip between
 * services.
 */
package com.mivorio.dev245803.app307264;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The in-memory audio cache: uri to entry, in insertion order. It travels between the services as
 * a parcel (the listener is not parcelled). Only the main thread uses it, so it has no locks.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Sentinel compared by identity; nothing writes to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads the fields in exactly the order writeToParcel writes them: uri, path, downloaded as 0
     * or 1, progress, status name. Entries go straight into items, so no listener is told and none
     * is set on the new map.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            final int count = source.readInt();
            for (int n = 0; n < count; n++) {
                final String uri = source.readString();
                final CacheItem item = new CacheItem();
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
                item.progress = source.readInt();
                // valueOf throws IllegalArgumentException if the name matches no Status constant.
                item.status = CacheItem.Status.valueOf(source.readString());
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Package-private so AudioCacheSaver can walk the entries directly; LinkedHashMap keeps
     * insertion order, and the saved file and the parcel keep that order too.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
        }
    }

    /**
     * The app's own external folder, built without a Context because the map exists before the
     * service has one.
     */
    @Override
    public String getAudioCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev245803.app307264/cache/audio").getPath();
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        final CacheItem item = items.get(uri);
        // An absent uri gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the entry is downloaded and has a path; the disk is not checked.
     */
    @Override
    public boolean hasFile(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        final CacheItem item = items.get(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public void setProgress(String uri, int progress) {
        final CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        final CacheItem item = items.get(uri);
        // An absent uri reads as NONE without creating an entry.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Creates the entry if it is absent, and notifies the listener on every call.
     */
    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        entry(uri).status = status;
        notifyListener(uri, status);
    }

    /**
     * Creates the entry if it is absent, and notifies the listener on every call.
     */
    @Override
    public void setStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        final CacheItem item = entry(uri);
        item.progress = progress;
        item.status = status;
        notifyListener(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        final CacheItem item = items.get(uri);
        if (item != null) {
            item.path = path;
        }
    }

    @Override
    public String getFilePath(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public String getAlias(String uri) {
        final CacheItem item = items.get(uri);
        // Only the last name component of the stored path, e.g. /sd/cache/audio/ab12.mp3 gives
        // ab12.mp3.
        return item != null ? new File(item.path).getName() : "";
    }

    /**
     * Cache dir + "/" + hex MD5 of the uri + the lower-cased extension of the uri's last path
     * segment (if it is 1-5 letters or digits). The map is not changed.
     */
    @Override
    public String generatePath(String uri) {
        final StringBuilder path = new StringBuilder(getAudioCacheDir()).append('/');
        try {
            // Each digest byte becomes two lower-case hex digits (b & 0xff avoids a sign-extended
            // negative), so the name part is always 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                path.append(String.format(Locale.US, "%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        final String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            final String ext = segment.substring(segment.lastIndexOf('.'));
            // Example: a last segment of Song.MP3 gives .MP3, which matches and is appended as
            // .mp3; archive.tar.gz appends .gz. clip.webm7x (six characters after the dot) or a
            // segment with no dot appends nothing.
            if (ext.matches("\\.[A-Za-z0-9]{1,5}")) {
                path.append(ext.toLowerCase(Locale.US));
            }
        }
        return path.toString();
    }

    @Override
    public void setListener(StatusListener listener) {
        // Replaces any earlier listener, since only one is kept; passing null stops notifications.
        this.listener = listener;
    }

    /**
     * Adds a fresh CacheItem on first use, with whatever field values CacheItem's constructor
     * gives it.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyListener(String uri, CacheItem.Status status) {
        // With no listener set, status changes go unreported.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }
}
