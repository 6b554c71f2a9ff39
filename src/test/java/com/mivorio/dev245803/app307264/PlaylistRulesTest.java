/*
 * Checks the rules the playlist jobs rely on, without any screen: moves within a Playlist,
 * expansion of .pls and .m3u files into streams, and the age limit on a saved list. step() sets
 * the cursor, makes one move and returns "moved@index". The tests join these results into one
 * string per case. load() writes a saved list with a chosen build time, delivers a LOAD through
 * Host, and reads the last broadcast the application sent.
 */
package com.mivorio.dev245803.app307264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final String P = "com.mivorio.dev245803.app307264.";
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for every test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Test
    public void advanceAndPreviousAtBothEndsUnderEachRepeatMode() {
        // Two tracks, so index 1 is both the last track and the only inner move from 0.
        Playlist list = new Playlist.Builder(app).setTracks(app, R.array.Radio46214_track_files,
                R.array.Radio46214_track_titles, R.array.Radio46214_track_descriptions, R.array.Radio46214_track_types).build();
        // Steps on two tracks: next from none, next from the last, previous from the first,
        // end of the last track, and the inner moves.
        String[] expected = {
                "true@0 false@1 false@0 false@1 true@1 true@0",
                "true@0 false@1 false@0 true@1 true@1 true@0",
                "true@0 true@0 true@1 true@0 true@1 true@0"};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            list.setRepeatMode(mode);
            assertEquals(mode.name(), expected[mode.ordinal()], step(list, -1, "MANUAL") + " " + step(list, 1, "MANUAL")
                    + " " + step(list, 0, "previous") + " " + step(list, 1, "AUTOMATIC")
                    + " " + step(list, 0, "MANUAL") + " " + step(list, 1, "previous"));
        }
        list.setShuffleMode(Playlist.ShuffleMode.SHUFFLE); // shuffle never runs out: another track
        list.setRepeatMode(Playlist.RepeatMode.OFF);
        // With shuffle on and repeat off, a move from 1 lands on 0 and a move from 0 lands on 1:
        // with two tracks, the other one.
        assertEquals("true@0 true@1", step(list, 1, "MANUAL") + " " + step(list, 0, "MANUAL"));
        Playlist empty = new Playlist.Builder(app).build();
        // An empty list never moves, and its index stays -1.
        assertEquals("false@-1 false@-1", step(empty, -1, "MANUAL") + " " + step(empty, -1, "previous"));
    }

    private static String step(Playlist list, int from, String how) {
        list.setCurrentIndex(from);
        // previous() takes no reason; every other string is used as an AdvanceReason name.
        boolean moved = how.equals("previous") ? list.previous() : list.advance(Playlist.AdvanceReason.valueOf(how));
        return moved + "@" + list.getCurrentIndex();
    }

    @Test
    public void plsAndM3uFilesExpandIntoStreams() throws Exception {
        // The pls lists File2 before File1, yet the output follows entry numbers, and Title1 names
        // File1. The m3u skips comment lines and the line that is not a URL.
        String pls = file("a.pls", "\n[playlist]\nFile2=http://h/two\nTitle1=One\nFile1=http://h/one\nNumberOfEntries=2\n");
        String m3u = file("list.txt", "#EXTM3U\n#EXTINF:-1,Three\nhttp://h/three\n# note\nnot a url\nhttp://h/four\n");
        // An entry without its own title takes its row's title (T0, T2), descriptions always come
        // from the row, and every result is STREAM.
        Playlist list = new Playlist.PlaylistExpander("Radio/x", "X").addTracks(
                new String[] {pls, "http://h/plain", m3u}, new String[] {"T0", "T1", "T2"},
                new String[] {"D0", "D1", "D2"}, new String[] {"", "stream", "playlist"}).build();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            items.add(item.getUri() + " " + item.getTitle() + " " + item.getDescription() + " " + item.getType());
        }
        assertEquals(Arrays.asList("http://h/one One D0 STREAM", "http://h/two T0 D0 STREAM", "http://h/plain T1 D1 STREAM",
                "http://h/three Three D2 STREAM", "http://h/four T2 D2 STREAM"), items);

        // A playlist file that lists no stream gives no playlist.
        assertNull(new Playlist.PlaylistExpander("Radio/x", "X").addTracks(new String[] {file("b.m3u", "#EXTM3U\nnone\n")},
                new String[] {"T"}, new String[] {"D"}, new String[] {"stream"}).build());
    }

    private String file(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        // A file: URI lets the expander read the file like any other URL.
        return file.toURI().toString();
    }

    @Test
    public void savedListIsUsedForOneDayFromWhenItWasBuilt() throws Exception {
        long now = System.currentTimeMillis();
        // With a 24 h limit, a list built 23 h ago loads, one built 25 h ago is STALE, and one
        // stamped an hour in the future is STALE as well.
        assertEquals("PLAYLIST_LOADED", load(now - 23 * HOUR, 24 * HOUR));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now - 25 * HOUR, 24 * HOUR));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now + HOUR, 24 * HOUR));
        // The activities save every loaded list again; that keeps its build time, so the day
        // still runs out.
        load(now - 23 * HOUR, 24 * HOUR);
        // SAVE rewrites the file that was just loaded. Since the save keeps the 23 h old build
        // time, the 22 h limit below finds it stale.
        host.deliver(job("SAVE"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(-1, 22 * HOUR));
    }

    /** Runs the manager's LOAD as the station screens send it; a timestamp of -1 keeps the file. */
    private String load(long timestamp, long maxAge) throws Exception {
        // A timestamp of -1 skips the write, so LOAD reads whatever the last job left.
        if (timestamp != -1) {
            Files.write(app.getFileStreamPath("Radio46224_playlist.json").toPath(), ("{\"timestamp\":" + timestamp
                    + ",\"id\":\"Radio46224/x\",\"tracks\":[{\"uri\":\"http://h/one\",\"type\":\"stream\"}]}").getBytes("UTF-8"));
        }
        Intent load = job("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.deliver(load);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The shadow application keeps every broadcast sent so far, so the last one is this LOAD's
        // answer.
        Intent answer = sent.get(sent.size() - 1);
        String status = answer.getStringExtra(P + "PlaylistManager.extra.STATUS");
        return answer.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : "");
    }

    private Intent job(String action) {
        // An explicit intent, so Host.deliver can find the manager class from its component.
        return new Intent(P + "Radio46224.PlaylistManager.action." + action, null, app, Radio46224_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio46224_playlist.json");
    }
}
