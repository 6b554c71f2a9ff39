/*
 * Holds tracks in an unmodifiable list fixed at construction. The current index, the shuffle and
 * repeat modes and the player state remain mutable. previous, advance and setCurrentIndex keep
 * currentIndex at either -1 or a valid index. Builder copies the resource arrays as written, while
 * PlaylistExpander runs fetch and parsePlaylistText for each remote playlist entry and flattens
 * the URLs into STREAM items. PlaylistFile converts a playlist to and from JSON through toJson and
 * fromJson and keeps the original timestamp. The volatile flags on the expander and on the file
 * objects are the state meant to be read across threads.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered, fixed list of tracks with a current index, shuffle and repeat modes and the player
 * state shown in the rows. Built from the station arrays by {@link Builder} (plain lists) or by
 * {@link PlaylistExpander} (lists naming remote .pls/.m3u files), and saved by {@link PlaylistFile}.
 */
public class Playlist {
    private static final String TAG = "Playlist";
    /**
     * Used for both the connect and the read timeout of each playlist fetch.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Shared by all playlists; only advance draws from it, to pick shuffle targets.
     */
    private static final Random RANDOM = new Random();

    public enum ExpandMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the list advances; AUTOMATIC is AudioService's step at the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private String id;
    private String name;
    private String description;
    private String image;
    private String category;
    private String options;
    private String owner;
    private ExpandMode expandMode;
    private final List<AudioItem> tracks;
    /**
     * -1 means no current track. Neither Builder, PlaylistExpander nor fromJson selects a track,
     * so new and loaded playlists start at -1.
     */
    private int currentIndex = -1;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Build time, epoch ms; a loaded list keeps the time it was saved with. */
    private long timestamp;

    private Playlist(String id, List<AudioItem> tracks, long timestamp) {
        this.id = id;
        // Wrapped as unmodifiable, so the track list cannot change after construction. Every
        // caller here passes a fresh list built only for this playlist.
        this.tracks = Collections.unmodifiableList(tracks);
        this.timestamp = timestamp;
    }

    /**
     * True if any entry of the two parallel arrays is a remote playlist file, which only the
     * manager can resolve.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The two arrays are read in parallel: entry i of types describes entry i of files.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isExpandableEntry(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a `playlist` token or a file whose URL path ends in .m3u or .pls (any case).
     */
    static boolean isExpandableEntry(String type, String file) {
        // A playlist type token is enough, whatever the file name looks like.
        if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) {
            return true;
        }
        if (file == null) {
            return false;
        }
        String path = file;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        path = path.toLowerCase(Locale.US);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /**
     * Nothing to prepare: comparisons use no shared state.
     */
    static void prepareComparison() {
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    String getImage() {
        return image;
    }

    String getCategory() {
        return category;
    }

    String getOptions() {
        return options;
    }

    /**
     * The asset subfolder: the id up to its last '/', else "".
     */
    String getFolder() {
        // For example, the id "radio/jazz/list" gives the folder "radio/jazz". A null id, or one
        // with no slash, gives "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash >= 0 ? id.substring(0, slash) : "";
    }

    int size() {
        return tracks.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, return null instead of throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index sets -1 (no current track).
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentTrack(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < tracks.size(); i++) {
                // Matching uses isSameAs, and the first equivalent track wins when there are
                // duplicates.
                if (item.isSameAs(tracks.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < tracks.size(); i++) {
                // Exact string comparison; the first track with that URI is returned.
                if (uri.equals(tracks.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The track's URI, which is also its cache key, or null for an invalid index.
     */
    String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /**
     * Moves to the previous track; at the first one it wraps to the last only with ALL_TRACKS.
     * Returns false, leaving the index unchanged, when it cannot move.
     */
    boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps from the first track to the last; with OFF or ONE_TRACK the list stays on
            // track 0.
            currentIndex = tracks.size() - 1;
            return true;
        }
        // Also reached when currentIndex is -1, so with no current track previous returns false.
        return false;
    }

    /**
     * Moves to the next track under the shuffle and repeat modes. An automatic step with
     * ONE_TRACK stays on the track; SHUFFLE picks another random track; otherwise the next one,
     * wrapping past the end only with ALL_TRACKS. Returns false when there is no next track.
     */
    boolean advance(AdvanceReason reason) {
        int size = tracks.size();
        if (size == 0) {
            return false;
        }
        // Repeat-one keeps the index and still returns true, so the caller replays the same track.
        // A MANUAL step ignores repeat-one and moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int next;
        // A one-track list skips shuffle, because no other index exists and the redraw loop would
        // never end.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            do {
                // Redraws until the pick differs from the current track. From -1, the first draw
                // is always accepted.
                next = RANDOM.nextInt(size);
            } while (next == currentIndex);
        } else {
            // Sequential step; from -1 this selects track 0.
            next = currentIndex + 1;
            if (next >= size) {
                // Example with size 3 at index 2: next is 3, so OFF and ONE_TRACK return false
                // with the index unchanged, while ALL_TRACKS wraps to 0.
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    AudioService.PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(AudioService.PlayerState playerState) {
        this.playerState = playerState;
    }

    boolean isSamePlaylist(Playlist o) {
        // Identity rests on the id alone; TextUtils.equals also treats two null ids as equal.
        return o != null && TextUtils.equals(id, o.id);
    }

    /**
     * The same playlist with the same URIs in the same order.
     */
    boolean matches(Playlist o) {
        // Tracks are compared by URI only, so titles, descriptions and types may differ.
        if (!isSamePlaylist(o) || o.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!TextUtils.equals(tracks.get(i).getUri(), o.tracks.get(i).getUri())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like {@link #matches} and also on the same current track.
     */
    boolean contentEquals(Object o) {
        // The current index must match as well, so the same list sitting on a different track is
        // not equal.
        return o == this || (o instanceof Playlist && matches((Playlist)o)
                && currentIndex == ((Playlist)o).currentIndex);
    }

    /**
     * Builds a playlist on the main thread from the station arrays as written (no network).
     */
    public static class Builder {
        private String id;
        /**
         * build copies this list, so later builder calls do not change playlists already built.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private ExpandMode expandMode;
        private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private RepeatMode repeatMode = RepeatMode.OFF;
        private String owner;

        Builder(Context context) {
        }

        Builder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Adds one item per entry of the four parallel arrays.
         */
        Builder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // The list is replaced rather than appended to, so calling setTracks twice keeps only
            // the second set.
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                // Titles, descriptions and types are read at index i, so each must have at least
                // as many entries as files, or an index exception is thrown.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
            }
            return this;
        }

        Builder setExpandMode(ExpandMode expandMode) {
            this.expandMode = expandMode;
            return this;
        }

        Builder setShuffleMode(ShuffleMode shuffleMode) {
            this.shuffleMode = shuffleMode;
            return this;
        }

        Builder setRepeatMode(RepeatMode repeatMode) {
            this.repeatMode = repeatMode;
            return this;
        }

        Builder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        Playlist build() {
            // The timestamp is the build time. Name, description, image, category and options are
            // not set by this builder and stay null.
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(tracks), System.currentTimeMillis());
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.owner = owner;
            return playlist;
        }
    }

    /**
     * Builds a playlist on the manager's worker thread, fetching every remote .pls/.m3u entry and
     * turning the URLs it lists into stream items. cancel() may be called from the main thread.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        private String description;
        private String image;
        private String category;
        private String options;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Written by cancel() on the main thread and read by build() on the worker; volatile makes
         * each write visible to the other thread.
         */
        private volatile boolean cancelled;
        /**
         * started stays true once build has begun; running is true only while build is inside its
         * try block.
         */
        private volatile boolean started;
        private volatile boolean running;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander setDescription(String description) {
            this.description = description;
            return this;
        }

        PlaylistExpander setImage(String image) {
            this.image = image;
            return this;
        }

        PlaylistExpander setCategory(String category) {
            this.category = category;
            return this;
        }

        PlaylistExpander setOptions(String options) {
            this.options = options;
            return this;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Walks the entries in order. Returns null when a fetch fails or lists no URL, or when
         * cancelled (checked before each entry and after each fetch).
         */
        Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length; i++) {
                    // Checked before every entry, so a cancel that arrives while plain entries are
                    // copied takes effect at the next entry.
                    if (cancelled) {
                        return null;
                    }
                    // Plain entries are copied as they stand, keeping their own type.
                    if (!isExpandableEntry(trackTypes[i], files[i])) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(trackTypes[i])));
                        continue;
                    }
                    String text;
                    try {
                        text = fetch(files[i]);
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot fetch " + files[i], e);
                        // One unreachable playlist file abandons the whole build rather than
                        // skipping that entry.
                        return null;
                    }
                    // A cancel that arrives during the network fetch is caught here, before any of
                    // the fetched entries are added.
                    if (cancelled) {
                        return null;
                    }
                    List<String[]> entries = parsePlaylistText(text);
                    if (entries.isEmpty()) {
                        // A file that parses to no URLs also abandons the build.
                        return null;
                    }
                    for (String[] entry : entries) {
                        // A title from the file wins; otherwise the station's own title is reused.
                        // The station's description goes to every expanded item.
                        String title = entry[1] != null ? entry[1] : titles[i];
                        items.add(new AudioItem(entry[0], title, descriptions[i], AudioItem.Type.STREAM));
                    }
                }
                Playlist playlist = new Playlist(id, items, System.currentTimeMillis());
                playlist.name = name;
                playlist.description = description;
                playlist.image = image;
                playlist.category = category;
                playlist.options = options;
                return playlist;
            } finally {
                // Cleared on every exit, including null returns and exceptions.
                running = false;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Fetches a playlist file over the network as UTF-8 text.
     */
    static String fetch(String address) throws IOException {
        // No request headers are set. For HTTP connections the outer finally disconnects even when
        // reading fails.
        URLConnection connection = new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            InputStream in = connection.getInputStream();
            try {
                return readText(in);
            } finally {
                in.close();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        // Reads to the end of the stream with no size limit, holding the whole body in memory.
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }

    /**
     * Parses a playlist file: PLS if its first non-blank line is [playlist], else M3U. Returns
     * {url, title} pairs in order; the title is null when the file gives none.
     */
    static List<String[]> parsePlaylistText(String text) {
        // A leading byte-order mark would otherwise stop a "[playlist]" first line from being
        // recognised.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // Splits on CRLF, CR or LF. Only the first non-blank line decides the format, and empty or
        // all-blank text gives an empty list.
        for (String line : text.split("\r\n|\r|\n")) {
            if (line.trim().length() > 0) {
                // The line is trimmed and compared ignoring case, so " [Playlist] " selects PLS.
                return line.trim().equalsIgnoreCase("[playlist]") ? parsePls(text) : parseM3u(text);
            }
        }
        return new ArrayList<String[]>();
    }

    /**
     * The FileN= URLs in N order, each with its TitleN= (or null).
     */
    static List<String[]> parsePls(String text) {
        // TreeMaps order the entries by number, so File10 comes after File2, unlike a text sort. A
        // repeated number keeps the last value.
        Map<Integer, String> files = new TreeMap<Integer, String>();
        Map<Integer, String> titles = new TreeMap<Integer, String>();
        for (String line : text.split("\r\n|\r|\n")) {
            int equals = line.indexOf('=');
            if (equals < 0) {
                continue;
            }
            // Keys are lowercased, so File1, FILE1 and file1 are the same entry.
            String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
            String value = line.substring(equals + 1).trim();
            Map<Integer, String> target;
            // The "file" and "title" prefixes are stripped to leave the number; for example,
            // "title3" gives 3. Keys such as NumberOfEntries match neither prefix and are skipped.
            if (key.startsWith("file")) {
                key = key.substring(4);
                target = files;
            } else if (key.startsWith("title")) {
                key = key.substring(5);
                target = titles;
            } else {
                continue;
            }
            try {
                // Empty values are ignored. A missing or non-numeric suffix, as in "file" or
                // "filex", throws NumberFormatException, and the line is skipped.
                if (value.length() > 0) {
                    target.put(Integer.valueOf(key), value);
                }
            } catch (NumberFormatException e) {
                // not a numbered entry
            }
        }
        List<String[]> entries = new ArrayList<String[]>();
        // Only numbers that have a FileN line produce entries; a TitleN without its file is
        // dropped.
        for (Map.Entry<Integer, String> file : files.entrySet()) {
            entries.add(new String[] { file.getValue(), titles.get(file.getKey()) });
        }
        return entries;
    }

    /**
     * Every non-# line containing ://, each with the title of the #EXTINF:secs,title line before
     * it (or null).
     */
    static List<String[]> parseM3u(String text) {
        List<String[]> entries = new ArrayList<String[]>();
        String title = null;
        for (String line : text.split("\r\n|\r|\n")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("#")) {
                // For example, "#EXTINF:-1,Some Title" sets the title "Some Title" for the next
                // URL. A line with no comma, or with an empty title, gives null.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    if (title != null && title.length() == 0) {
                        title = null;
                    }
                }
                continue;
            }
            // Only lines containing :// are kept, so relative paths are ignored.
            if (line.contains("://")) {
                entries.add(new String[] { line, title });
            }
            // The pending title is cleared after any non-comment line, so it applies only to the
            // next such line, even when that line is dropped.
            title = null;
        }
        return entries;
    }

    /**
     * Loads or saves a playlist as one UTF-8 JSON object in app-private storage. The managers set
     * cancelReason from the main thread.
     */
    public static class PlaylistFile {
        public enum CancelReason { NONE, CANCELLED }

        /**
         * Set from the main thread; load checks it after reading and save checks it before
         * writing.
         */
        volatile CancelReason cancelReason = CancelReason.NONE;
        /** The playlist's build time, epoch ms; the managers compute the file's age from it. */
        long timestamp;
        private Playlist playlist;
        /**
         * Set only by load, on bad JSON; while set, toPlaylist returns null.
         */
        private volatile boolean failed;
        private volatile boolean loading;
        private volatile boolean saving;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; bad JSON or a missing id or
         * timestamp sets hasFailed() instead of throwing.
         */
        void load(Context context, String name) throws IOException {
            loading = true;
            try {
                String text;
                // openFileInput throws FileNotFoundException for a missing file, and the exception
                // passes on to the caller.
                InputStream in = context.openFileInput(name);
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                // A cancel seen after reading skips parsing and leaves playlist and timestamp as
                // they were; the finally still clears loading.
                if (isCancelled()) {
                    return;
                }
                try {
                    // fromJson's getString("id") and getLong("timestamp") throw JSONException when
                    // the key is missing, and that lands here as failed.
                    playlist = fromJson(new JSONObject(text));
                    timestamp = playlist.timestamp;
                } catch (JSONException e) {
                    failed = true;
                }
            } finally {
                loading = false;
            }
        }

        Playlist toPlaylist(Context context) {
            // Returns null after a failed load. It also returns null after a cancelled load on a
            // PlaylistFile created empty, whose playlist is still null.
            return failed ? null : playlist;
        }

        /**
         * Writes the playlist with its own timestamp, so saving never makes an old list look new.
         */
        void save(Context context, String name) throws IOException {
            if (isCancelled()) {
                // InterruptedIOException is an IOException, so callers see a cancel through the
                // same throws clause, and nothing is written.
                throw new InterruptedIOException("Saving " + name + " was cancelled");
            }
            saving = true;
            try {
                // The JSON is fully built before the file is opened, so a JSONException leaves any
                // existing file untouched.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapping the exception means save only ever throws IOException.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // Only timestamp and tracks are always written. putOpt leaves out null fields, and
            // optString reads the missing ones back as null.
            json.put("timestamp", playlist.timestamp);
            json.putOpt("id", playlist.id);
            json.putOpt("name", playlist.name);
            json.putOpt("description", playlist.description);
            json.putOpt("image", playlist.image);
            json.putOpt("category", playlist.category);
            json.putOpt("options", playlist.options);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.putOpt("uri", item.getUri());
                track.putOpt("title", item.getTitle());
                track.putOpt("description", item.getDescription());
                // The type is stored as its lowercase enum name and read back through
                // AudioItem.Type.of.
                track.put("type", item.getType().name().toLowerCase(Locale.US));
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A missing tracks array gives an empty playlist instead of failing.
            JSONArray tracks = json.optJSONArray("tracks");
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(optString(track, "uri"), optString(track, "title"),
                            optString(track, "description"), AudioItem.Type.of(optString(track, "type"))));
                }
            }
            Playlist playlist = new Playlist(json.getString("id"), items, json.getLong("timestamp"));
            playlist.name = optString(json, "name");
            playlist.description = optString(json, "description");
            playlist.image = optString(json, "image");
            playlist.category = optString(json, "category");
            playlist.options = optString(json, "options");
            return playlist;
        }

        /**
         * An absent key gives null instead of the exception getString would throw.
         */
        private static String optString(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
