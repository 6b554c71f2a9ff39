/*
 * Robolectric checks of the action bar styling, the row share intent, the blinking time display
 * while paused, and SetRingtoneService run from start to finish. Activities are opened through
 * TrackInfoTest helpers, and the playback test also uses a StationServer on TrackInfoTest's port,
 * stopped in a finally block. The ringtone test reads back the media-store row and the bytes that
 * SetRingtoneService wrote, and then checks that a missing source ends in ERROR.
 */
package com.mivorio.dev245803.app307264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stations.StationServer;

/** Action bar, share, blinking time and ringtone helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * This must match SetRingtoneService's prefix, since the extras and result actions are built
     * from it.
     */
    private static final String RINGTONE = "com.mivorio.dev245803.app307264.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void actionBarTakesThemeColourLogoAndBackground() {
        // The logo is set on the application info before the activity opens, so the action bar has
        // a logo to show.
        app.getApplicationInfo().logo = R.drawable.ic_launcher;
        Activity activity = TrackInfoTest.open().get();

        ActionBar bar = ((SherlockListActivity) activity).getSupportActionBar();
        int options = bar.getDisplayOptions();
        // The mask includes DISPLAY_HOME_AS_UP, so the assertion also requires that option to be
        // off.
        assertEquals(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                options & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP));
        // The container is looked up by the platform's own id, and its private background field is
        // read by reflection to check the expected colour.
        View container = activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        ColorDrawable background = ReflectionHelpers.getField(container, "mBackground");
        assertEquals(0xFF1565C0, background.getColor());

        ImageView image = (ImageView) activity.findViewById(R.id.background_image);
        View frosting = activity.findViewById(R.id.background_frosting);
        // The background bitmap must be 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        ViewGroup parent = (ViewGroup) image.getParent();
        // The frosting view must come directly after the image in the same parent.
        assertEquals(parent.indexOfChild(image) + 1, parent.indexOfChild(frosting));
    }

    @Test
    public void rowShareSendsTitleAndAddress() {
        Activity activity = TrackInfoTest.open().get();
        TrackInfoTest.pick(activity, 1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is "Listening to", then the row title, then the stream address.
        assertEquals("Listening to Radio 46214 Live (low bandwidth) http://localhost:8000/radio46214/live-low",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timeBlinksOnlyWhilePaused() throws Exception {
        // Playback needs the station server; the finally block stops it even when an assertion
        // fails.
        StationServer server = StationServer.start(TrackInfoTest.stationPort());
        try {
            Host host = new Host();
            Activity activity = Robolectric.buildActivity(Radio46224.class).setup().get();
            host.run();
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            shadowOf(list).populateItems();
            // Clicking the first row starts playback, and host.run() lets the audio service report
            // that it is playing.
            shadowOf(list).performItemClick(0);
            host.run();
            assertTrue(host.audioService.isPlaying());
            View time = activity.findViewById(R.id.time_current);
            // While playing, the time stays visible in every half-second sample.
            assertTimeVisibility(time, View.VISIBLE, View.VISIBLE, View.VISIBLE);

            activity.findViewById(R.id.pause).performClick();
            host.run();
            assertTrue(host.audioService.isPaused());
            // While paused, the samples alternate: invisible, visible, invisible.
            assertTimeVisibility(time, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);

            activity.findViewById(R.id.stop).performClick();
            host.run();
            // After stop, blinking ends and the time stays visible.
            assertTimeVisibility(time, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        } finally {
            server.stop();
        }
    }

    /** The time view's visibility after each of the next half-second blink intervals. */
    private static void assertTimeVisibility(View time, int... expected) {
        int[] seen = new int[expected.length];
        for (int i = 0; i < seen.length; i++) {
            // Each sample moves the main looper's clock forward 500 ms, so posted blink toggles
            // run before the visibility is read.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            seen[i] = time.getVisibility();
        }
        assertArrayEquals(expected, seen);
    }

    @Test
    public void setRingtoneServiceCopiesRegistersAndBroadcasts() throws Exception {
        File source = new File(app.getFilesDir(), "chime.ogg");
        byte[] sound = {1, 2, 3, 4, 5};
        // The five known bytes let the test compare the copy in the media store with the source
        // exactly.
        Files.write(source.toPath(), sound);
        Host host = new Host();

        host.deliver(ringtoneIntent(source, RingtoneManager.TYPE_NOTIFICATION));
        assertBroadcast(RINGTONE + "RINGTONE_SET", RingtoneManager.TYPE_NOTIFICATION);
        // The row comes from the default notification sound, which proves the service set the row
        // it inserted as the default.
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ContentResolver resolver = app.getContentResolver();
        Cursor c = resolver.query(row, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                null, null, null);
        assertTrue(c.moveToFirst());
        // The title comes from the AudioItem, the MIME type from the ogg extension, and the
        // relative path is DIRECTORY_NOTIFICATIONS plus "/", which shows the scoped branch ran.
        // IS_NOTIFICATION is 1 and IS_RINGTONE is 0.
        assertEquals("Chime|audio/ogg|Notifications/|1|0", c.getString(0) + "|" + c.getString(1) + "|"
                + c.getString(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
        c.close();
        InputStream in = resolver.openInputStream(row);
        byte[] copied = new byte[16];
        // A 16-byte buffer that reads exactly 5 bytes shows that the whole source, and nothing
        // more, went through the row.
        assertEquals(sound.length, in.read(copied));
        in.close();
        assertArrayEquals(sound, Arrays.copyOf(copied, sound.length));

        // A missing source makes the FileInputStream throw, so the result is ERROR, still tagged
        // with the alarm type.
        host.deliver(ringtoneIntent(new File(app.getFilesDir(), "missing.mp3"), RingtoneManager.TYPE_ALARM));
        assertBroadcast(RINGTONE + "ERROR", RingtoneManager.TYPE_ALARM);
    }

    private Intent ringtoneIntent(File source, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM",
                new AudioItem("file://" + source.getPath(), "Chime", "", AudioItem.Type.FILE));
        // The folder is only used for assets, so null has no effect on a file source.
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", (String) null);
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
        return intent;
    }

    private void assertBroadcast(String action, int type) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, and it must be limited to this package, carry the
        // default category and repeat the requested type.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(action, last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(type, last.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }
}
