/*
 * Checks the playlist manager jobs for the four stations, as their activities and the manager
 * IntentServices run them. setUp registers one receiver for every station's answer actions. It
 * records each answer as the action's last dotted word plus the STATUS extra, for example
 * "PLAYLIST_NOT_LOADED NOT_FOUND". answer() clears that record, delivers one job through Host and
 * idles the main looper so the broadcasts arrive. Expanding needs StationServer on the first track
 * URL's port; when nothing listens there, expansion fails.
 */
package com.mivorio.dev245803.app307264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stations.StationServer;

/** The playlist jobs, driven through the activities and the playlist managers as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Package prefix shared by the action, extra and class names built below.
     */
    private static final String P = "com.mivorio.dev245803.app307264.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Station numbers; the index into this array is the index used by SLOTS and by job().
     */
    private static final String[] STATIONS = {"46214", "46215", "46224", "46227"};
    /**
     * Setters that give station i's manager a placeholder playlist before its jobs run; their
     * order matches STATIONS.
     */
    private static final List<Consumer<Playlist>> SLOTS = Arrays.<Consumer<Playlist>>asList(
            Radio46214_PlaylistManager::setCurrentPlaylist, Radio46215_PlaylistManager::setLastPlaylist,
            Radio46224_PlaylistManager::setLastPlaylist, Radio46227_PlaylistManager::setLoadedPlaylist);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<String>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : STATIONS) {
            for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // One action per station and answer, for example the Radio46214 manager's
                // broadcast.ERROR.
                filter.addAction(P + "Radio" + s + ".PlaylistManager.broadcast." + a);
            }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // The greedy regex drops everything through the last dot, so only the answer word
                // stays, followed by " " and the status when one is sent.
                answers.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void plainStationsOpenWithTheListFromTheArrays() {
        // These two stations build their rows straight from the resource arrays, so row i reads
        // "title / description" from index i of each array.
        for (Class<? extends Activity> cls : Arrays.<Class<? extends Activity>>asList(Radio46214.class, Radio46215.class)) {
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            host.run();
            String name = cls.getSimpleName();
            // array() looks the arrays up by name, for example "Radio46214_track_titles".
            String[] titles = array(name + "_track_titles");
            String[] descriptions = array(name + "_track_descriptions");
            List<String> expected = new ArrayList<String>();
            for (int i = 0; i < titles.length; i++) {
                expected.add(titles[i] + " / " + descriptions[i]);
            }
            assertEquals(expected, rows(activity, true));
        }
    }

    @Test
    public void expandableStationsExpandSaveLoadAndRefresh() throws Exception {
        // One server answers both expandable stations. It listens on the port of Radio46224's
        // first URL.
        StationServer server = StationServer.start(Uri.parse(array("Radio46224_track_files")[0]).getPort());
        try {
            for (Class<? extends Activity> cls : Arrays.<Class<? extends Activity>>asList(Radio46224.class, Radio46227.class)) {
                String name = cls.getSimpleName();
                // Expanded titles are the lower-cased class name plus " live"; the second stream
                // adds " (low bandwidth)".
                String live = name.toLowerCase() + " live";
                List<String> expanded = Arrays.asList(live, live + " (low bandwidth)");
                // The saved list lives in the app's files directory under the station's file name.
                File file = app.getFileStreamPath(name + "_playlist.json");

                // First start: nothing saved, so the manager expands the list from the station and saves it.
                ActivityController<? extends Activity> first = Robolectric.buildActivity(cls).setup();
                host.run();
                assertEquals(expanded, rows(first.get(), false));
                assertTrue(file.exists());
                first.pause().stop().destroy();
                // Delivers anything the closing screen started before the file is read and
                // changed.
                host.run();

                // A start within a day loads that file (marked here) instead of expanding.
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                // Marking the first title shows whether the second screen read the file or
                // expanded again.
                json.getJSONArray("tracks").getJSONObject(0).put("title", "From the file");
                Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
                Activity second = Robolectric.buildActivity(cls).setup().get();
                host.run();
                assertEquals(Arrays.asList("From the file", live + " (low bandwidth)"), rows(second, false));

                // Refresh re-expands, with the spinner up until PLAYLIST_EXPANDED.
                assertFalse(spinning(second.getWindow().getDecorView()));
                answers.clear();
                shadowOf(second).clickMenuItem(R.id.refresh);
                // Idling only the looper leaves the EXPAND intent undelivered, so the spinner can
                // be seen while the job waits.
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(spinning(second.getWindow().getDecorView()));
                // Delivering the EXPAND answers PLAYLIST_EXPANDED. After that the spinner hides
                // and the marked title is replaced by the fresh expansion.
                host.run();
                assertTrue(answers.contains("PLAYLIST_EXPANDED"));
                assertFalse(spinning(second.getWindow().getDecorView()));
                assertEquals(expanded, rows(second, false));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void managersAnswerEveryJob() throws Exception {
        int port = Uri.parse(array("Radio46224_track_files")[0]).getPort();
        // Opening a socket on the port throws if anything still holds it, so the test stops early
        // instead of reaching a live server.
        new ServerSocket(port).close(); // nothing listens on the station port: the playlist URL is unreachable
        for (int i = 0; i < STATIONS.length; i++) {
            // Each manager gets a playlist that carries only an id, for example "Radio46214/test".
            SLOTS.get(i).accept(new Playlist.Builder(app).setId("Radio" + STATIONS[i] + "/test").build());
            // No file is saved yet, so LOAD answers NOT_FOUND; EXPAND answers ERROR_EXPANDING
            // because the playlist URL cannot be reached.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), answer(job(i, "LOAD")));
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), answer(job(i, "EXPAND")));
            // A file that is not a playlist fails without an exception: ERROR_LOADING, also as the stored status.
            Files.write(app.getFileStreamPath("Radio" + STATIONS[i] + "_playlist.json").toPath(), "not a playlist".getBytes("UTF-8"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), answer(job(i, "LOAD")));
            // The manager's own preferences, named after the package plus
            // "RadioNNNNN.PlaylistManager", keep the last status.
            assertEquals("ERROR_LOADING", app.getSharedPreferences(P + "Radio" + STATIONS[i] + ".PlaylistManager", 0).getString("STATUS", null));
        }
        StationServer server = StationServer.start(port);
        try {
            for (int i = 0; i < STATIONS.length; i++) {
                // With the server up, EXPAND answers twice because job() sets
                // SAVE_AFTER_EXPANDING. A SAVE then answers once, and LOAD reads the file just
                // written.
                assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answer(job(i, "EXPAND")));
                assertEquals(Arrays.asList("PLAYLIST_SAVED"), answer(job(i, "SAVE")));
                assertEquals(Arrays.asList("PLAYLIST_LOADED"), answer(job(i, "LOAD")));
            }
        } finally {
            server.stop();
        }

        // CANCEL before an EXPAND is handled: one ERROR with CANCELLED_EXPANDING, and nothing after it.
        Intent expandLater = job(0, "EXPAND");
        // create() without handleIntent leaves the EXPAND pending, so the CANCEL passed to
        // onStartCommand reaches the service first.
        IntentServiceController<Radio46214_PlaylistManager> manager = Robolectric.buildIntentService(Radio46214_PlaylistManager.class, expandLater).create();
        // The CANCEL action is EXPAND's action with its last word swapped; it goes straight to
        // onStartCommand, so it needs no component.
        manager.get().onStartCommand(new Intent(expandLater.getAction().replace("EXPAND", "CANCEL")), 0, 1);
        // Clearing here keeps only what the pending EXPAND answers once it is handled.
        answers.clear();
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), answers);

        // CANCEL reaches an EXPAND that is waiting for the station: it answers ERROR with CANCELLED_EXPANDING.
        final ServerSocket station = new ServerSocket(port);
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        new Thread() {
            @Override
            public void run() {
                try (Socket socket = station.accept()) {
                    // Signals that the manager's request reached the station, so the CANCEL that
                    // follows lands while the download waits.
                    asked.countDown();
                    cancelled.await();
                    OutputStream out = socket.getOutputStream();
                    // The reply is a valid playlist, so only the cancel can turn the answer into
                    // an error.
                    out.write("HTTP/1.0 200 OK\r\n\r\n[playlist]\nFile1=http://localhost/live\n".getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        try {
            Intent expand = job(3, "EXPAND");
            // buildService with the real onStartCommand queues the EXPAND on the IntentService
            // worker thread, unlike Host.deliver, which runs it on the test thread.
            ServiceController<Radio46227_PlaylistManager> controller = Robolectric.buildService(Radio46227_PlaylistManager.class, expand).create();
            answers.clear();
            controller.get().onStartCommand(expand, 0, 1);
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // Start id 2 keeps the CANCEL apart from the EXPAND's start id 1.
            controller.get().onStartCommand(new Intent(expand.getAction().replace("EXPAND", "CANCEL")), 0, 2);
            cancelled.countDown();
            // Polls for up to 10 s, idling the main looper each time so the broadcast sent from
            // the worker thread is delivered.
            long deadline = System.currentTimeMillis() + 10000;
            while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), answers);
            // Destroying the service ends its worker thread before the station socket closes.
            controller.destroy();
        } finally {
            station.close();
        }
    }

    @Test
    public void prevAndNextMoveTheCursorOrSayThereIsNoPlaylist() {
        // Opening Radio46215 first gives the service another station's list, so Radio46214's next
        // and prev buttons only move the screen's own cursor.
        Robolectric.buildActivity(Radio46215.class).setup(); // the service holds another station's list
        host.run();
        Activity activity = Robolectric.buildActivity(Radio46214.class).setup().get();
        host.run();
        // An array so the anonymous observer can count into it.
        final int[] redraws = {0};
        ((ListView) activity.findViewById(android.R.id.list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        // Each click redraws the list once: three clicks give three changes.
        assertEquals(3, redraws[0]);
        assertNull(shadowOf(app).getNextStartedService()); // the service was not asked to skip
        activity.findViewById(R.id.play).performClick();
        // The cursor went from none to 0, then to 1, then back to 0, and play starts the service
        // with that index.
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra(P + "extra.TRACK_INDEX", -1));

        // An expandable station has no playlist until its manager answers.
        Activity waiting = Robolectric.buildActivity(Radio46224.class).setup().get();
        waiting.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Resetting stops the second check passing on the first toast.
        ShadowToast.reset();
        waiting.findViewById(R.id.prev).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the job as a station sends it. Every station's job carries Radio46224's arrays and
     * its own "RadioNNNNN_playlist.json" file name, and SAVE_AFTER_EXPANDING makes every EXPAND
     * also save.
     */
    private Intent job(int station, String action) {
        String s = STATIONS[station];
        Intent intent = new Intent(P + "Radio" + s + ".PlaylistManager.action." + action);
        intent.setClassName(app, P + "Radio" + s + "_PlaylistManager");
        intent.putExtra(X + "FILENAME", "Radio" + s + "_playlist.json");
        intent.putExtra(X + "FILES_RES_ID", R.array.Radio46224_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Radio46224_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio46224_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio46224_track_types);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private List<String> answer(Intent job) {
        answers.clear();
        host.deliver(job);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so later clears do not empty the list returned.
        return new ArrayList<String>(answers);
    }

    private String[] array(String name) {
        // An unknown name gives identifier 0, and reading array 0 throws, so a wrong name fails
        // the test rather than returning rows.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    private static List<String> rows(Activity activity, boolean withDescription) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Views are built from the adapter, not taken from the ListView, so all rows count
            // even before layout.
            View row = adapter.getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
            if (withDescription) {
                text += " / " + ((TextView) row.findViewById(R.id.row_description)).getText();
            }
            rows.add(text);
        }
        return rows;
    }

    /** True while an indeterminate progress spinner shows anywhere on the screen. */
    private static boolean spinning(View view) {
        // isShown needs the view and all its ancestors to be visible, so a spinner in a hidden
        // container does not count.
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Searches depth first and stops at the first spinner found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
