/*
 * Opens Radio46214, long-presses the first station row and picks context menu group 6, then
 * follows the progress dialog, the info dialog and what happens to them on recreation. The fetch
 * runs as an AsyncTask whose background work goes to a single-thread executor the test owns. That
 * lets finishTask wait for the fetch and then idle the main looper so the result is delivered. Two
 * shadows put Android's own managed-dialog code back, so dismissal and restore work as they do on
 * a device. The status tests run with a StationServer holding two listener connections, or with no
 * server at all, and parsesStatusPage calls MetadataTask.parse directly.
 */
package com.mivorio.dev245803.app307264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stations.StationServer;

/** Track info from a station row's context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackInfoTest.ManagedDialogs.class, TrackInfoTest.Screen.class})
public class TrackInfoTest {

    /**
     * Android's own managed dialogs: ShadowActivity replaces showDialog/removeDialog with a map,
     * so removeDialog does not dismiss and recreation does not restore the dialogs.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to; the reflector calls below are made on it.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A @Direct call reaches the real Activity method and skips ShadowActivity, so Android
            // creates the dialog through onCreateDialog and tracks it for saving.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Names the screen too, so that screens other test classes built before this shadow map get
     * their shadow made anew (Robolectric re-links only the classes whose shadow changed).
     */
    @Implements(value = Radio46214.class, isInAndroidSdk = false)
    public static class Screen extends ManagedDialogs {
    }

    // There is a single thread, so a task submitted after the fetch runs only once the fetch has
    // finished. Both finishTask and the hold latch depend on this order.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // The dialog texts are joined with the platform line separator, so the expected strings are
    // built with it too.
    private final String nl = System.getProperty("line.separator");

    @Before
    public void setUp() {
        // Runs before each test, so every AsyncTask started during the test uses this executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts a task that is still waiting, so a failed test does not leave a
        // blocked thread behind.
        executor.shutdownNow();
    }

    // The port that the screen's station URLs use, taken from the first track file entry.
    static int stationPort() {
        return Uri.parse(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Radio46214_track_files)[0]).getPort();
    }

    // Builds the screen, runs the Host, then makes the list create its rows so that pick has rows
    // to long-press.
    static ActivityController<Radio46214> open() {
        Host host = new Host();
        ActivityController<Radio46214> controller = Robolectric.buildActivity(Radio46214.class).setup();
        host.run();
        shadowOf((ListView) controller.get().findViewById(android.R.id.list)).populateItems();
        return controller;
    }

    /** Long-presses the list row and picks the context menu item of the group. */
    static void pick(Activity activity, int row, int group) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The long press opens the context menu, which is then read back as the latest
        // AlertDialog. The assert fails if the long press was not handled.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by group id, not by position, so the menu's order does not matter.
            // If no item matches, the method throws.
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no context menu item of group " + group);
    }

    /** Lets the running fetch finish and delivers its result. */
    private void finishTask() throws Exception {
        // An empty task submitted to the single-thread executor completes only after the fetch
        // queued ahead of it, so waiting up to 20 s on it waits for the fetch. The idle then runs
        // the result delivery that was posted to the main looper.
        executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Gives null for a view that is not VISIBLE, so asserting null shows that the section was
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static HttpURLConnection listen(int port) throws Exception {
        // getResponseCode waits for the 200, and StationServer counts the listener before it sends
        // that status, so the count already includes this connection when the method returns.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/radio46214/live")
                .openConnection();
        assertEquals(200, c.getResponseCode());
        return c;
    }

    @Test
    public void showsStationStatus() throws Exception {
        StationServer server = StationServer.start(stationPort());
        // Both connections come from the same address, so the server reports 2 current, 2 peak and
        // 1 unique, as the expected "Listeners: 2 (unique: 1)" line shows.
        HttpURLConnection first = listen(stationPort());
        HttpURLConnection second = listen(stationPort());
        try {
            Activity activity = open().get();
            pick(activity, 0, 6);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());

            finishTask();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertFalse(progress.isShowing());
            assertEquals("Radio 46214 Live" + nl + nl + "Stand-in tone", text(info, R.id.title_text));
            // 32 max listeners and 128 kbps are the server's defaults; the bitrate is 8000 Hz × 16
            // bits × 1 channel / 1000 = 128.
            assertEquals("Server online" + nl + "Listeners: 2 (unique: 1)" + nl + "Peak listeners: 2" + nl
                    + "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("Live stream.", text(info, R.id.description_text));
        } finally {
            first.disconnect();
            second.disconnect();
            server.stop();
        }
    }

    @Test
    public void silentServerGivesTitleAndDescriptionOnly() throws Exception {
        // No StationServer is started in this test, so the status section and its heading must
        // stay hidden.
        Activity activity = open().get();
        pick(activity, 0, 6);
        finishTask();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio 46214 Live", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Live stream.", text(info, R.id.description_text));
    }

    @Test
    public void infoSurvivesRecreationAndCancelShowsNothing() throws Exception {
        ActivityController<Radio46214> controller = open();
        pick(controller.get(), 0, 6);
        finishTask();

        // recreate saves and restores the activity. Because ManagedDialogs runs the real
        // managed-dialog code, the info dialog comes back attached to the new activity, which the
        // owner check confirms.
        controller.recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertSame(controller.get(), restored.getOwnerActivity());
        assertTrue(restored.isShowing());
        assertEquals("Radio 46214 Live", text(restored, R.id.title_text));
        assertEquals("Live stream.", text(restored, R.id.description_text));

        restored.dismiss();
        // This task blocks the executor's only thread, so the next fetch queues behind it and
        // cannot finish before the progress dialog is cancelled.
        final CountDownLatch hold = new CountDownLatch(1);
        executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return hold.await(20, TimeUnit.SECONDS);
            }
        });
        pick(controller.get(), 0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Runs the callbacks the cancel posted while the fetch is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the hold lets the fetch run to its end. The latest dialog still being the
        // cancelled progress dialog shows that no info dialog was opened afterwards.
        hold.countDown();
        finishTask();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void parsesStatusPage() {
        // Reading the fields in order gives current 5, status 1, peak 9, max 100, unique 4 and
        // bitrate 128; the spaces around the 1 are tolerated. Everything after the sixth comma is
        // the song title, which keeps its own commas and has its entities decoded.
        StreamMetadata m = MetadataTask.parse(
                "<html><head><title>x</title></head><body>5, 1 ,9,100,4,128,Tom &amp; Jerry, &quot;Live&quot; &#233;</body></html>");
        assertEquals(5, m.getCurrentListeners());
        assertEquals(1, m.getStatus());
        assertEquals(9, m.getPeakListeners());
        assertEquals(100, m.getMaxListeners());
        assertEquals(4, m.getUniqueListeners());
        assertEquals(128, m.getBitrate());
        assertEquals("Tom & Jerry, \"Live\" \u00e9", m.getSongTitle());
        assertEquals("a<b>", MetadataTask.parse("1,1,1,1,1,1,a&lt;b&gt;").getSongTitle());
        // Six fields with no title, or a field that is not a number, gives the shared empty
        // instance instead of a partial result.
        assertSame(StreamMetadata.empty(), MetadataTask.parse("<body>1,1,1,1,1,128</body>"));
        assertSame(StreamMetadata.empty(), MetadataTask.parse("<body>1,1,x,1,1,128,Song</body>"));
    }
}
