/*
 * Drives AudioService playback through the station activities. Each test opens a station screen,
 * then taps rows or clicks buttons and menu items. After each action, Host delivers started
 * intents and the main looper advances before the test reads the title, the play/pause buttons,
 * the row icons, the notification and the saved modes. A ShadowMediaPlayer create listener keeps
 * the newest MediaPlayer, so tests can check its source, inject errors and ask whether it really
 * plays. Stations listed by a .pls or .m3u file need StationServer on that URL's port, and
 * tearDown stops it.
 */
package com.mivorio.dev245803.app307264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stations.StationServer;

/** Playback jobs driven through the station screens bound to AudioService as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Activity activity;
    private MediaPlayer player;
    private StationServer server;

    @Before
    public void setUp() {
        host = new Host();
        // Each new MediaPlayer overwrites the field, so after a tap `player` is the one made for
        // the chosen track.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @After
    public void tearDown() {
        // server stays null when the opened station's first file is a direct stream.
        if (server != null) {
            server.stop();
        }
    }

    /** Opens a station screen; stations whose list is a playlist file get the station stand-in. */
    private void open(Class<? extends Activity> cls, int filesRes) throws Exception {
        // Only the first track URL decides whether a station server is needed; the server listens
        // on that URL's port.
        String url = app.getResources().getStringArray(filesRes)[0];
        if (url.endsWith(".pls") || url.endsWith(".m3u")) {
            server = StationServer.start(Uri.parse(url).getPort());
        }
        activity = Robolectric.buildActivity(cls).setup().get();
        // Runs the screen's posted work and any intents it started, so playback actions find the
        // service ready.
        host.run();
    }

    private void tap(int row) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // populateItems lays out the rows, so performItemClick and later rowIcon calls find a
        // child view at the position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        // The 10 ms idle lets the service call, and the screen update that answers it, play out
        // before the test asserts.
        idle(10);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(10);
    }

    private void menu(int id) {
        // clickMenuItem goes through the activity's options-item handling, like a real menu
        // choice.
        shadowOf(activity).clickMenuItem(id);
        idle(10);
    }

    /** Runs started intents and lets the stand-in decoder's time pass. */
    private void idle(long ms) {
        // The first run delivers intents the action started; the run after idleFor delivers those
        // started by timed callbacks, such as a finished track.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /** Play/pause visibility, e.g. "play" while not playing, "pause" while playing. */
    private String button() {
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        // Both buttons visible gives "playpause" and neither gives "", so a check for exactly
        // "play" or "pause" also proves the other button is hidden.
        return (play.getVisibility() == View.VISIBLE ? "play" : "")
                + (pause.getVisibility() == View.VISIBLE ? "pause" : "");
    }

    /** The state icon of the row, 0 when it shows none. */
    private int rowIcon(int row) {
        // getChildAt reads laid-out rows, so this depends on tap() having populated the list
        // earlier in the test.
        ImageView state = (ImageView) ((ListView) activity.findViewById(android.R.id.list))
                .getChildAt(row).findViewById(R.id.row_state);
        return state.getVisibility() == View.VISIBLE
                ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    /** The text of the one playback notification, or null when none shows. */
    private String notification() {
        List<Notification> all = shadowOf((NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification is read. A notification without a text extra would give the
        // string "null" rather than null.
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String pref(String key) {
        // Repeat and shuffle modes are read from the shared preferences file with this name.
        return app.getSharedPreferences("com.mivorio.dev245803.app307264.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tappingARowPlaysTheStation() throws Exception {
        open(Radio46214.class, R.array.Radio46214_track_files);
        // Row 0 is chosen, so the title, the pause button, row 0's icon, the "(playing)"
        // notification and the player's source URL all follow that track.
        tap(0);
        assertEquals("Radio 46214 Live", title());
        assertEquals("pause", button());
        assertEquals(R.drawable.ic_play, rowIcon(0));
        assertEquals(0, rowIcon(1));
        assertEquals("Radio 46214 Live (playing)", notification());
        assertEquals(Uri.parse(app.getResources().getStringArray(R.array.Radio46214_track_files)[0]),
                shadowOf(player).getSourceUri());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        open(Radio46215.class, R.array.Radio46215_track_files);
        tap(1);
        // Pausing keeps the track: its row switches to ic_pause, and the notification stays but
        // loses " (playing)".
        click(R.id.pause);
        assertEquals("play", button());
        assertEquals(R.drawable.ic_pause, rowIcon(1));
        assertEquals("Radio 46215 Live (low bandwidth)", notification());

        click(R.id.play);
        assertEquals("pause", button());
        assertEquals(R.drawable.ic_play, rowIcon(1));
        assertEquals("Radio 46215 Live (low bandwidth) (playing)", notification());

        // Stop clears the title, the row icon and the notification together.
        click(R.id.stop);
        assertEquals("", title());
        assertEquals("play", button());
        assertEquals(0, rowIcon(1));
        assertNull(notification());

        // Play after a stop starts the same track again. The stop menu item then ends it just as
        // the button does.
        click(R.id.play);
        assertEquals("Radio 46215 Live (low bandwidth)", title());
        menu(R.id.stop);
        assertEquals("", title());
        assertEquals("play", button());
        assertNull(notification());
    }

    @Test
    public void nextAndPrevGoThroughTheService() throws Exception {
        open(Radio46224.class, R.array.Radio46224_track_files);
        tap(0);
        // Next moves from row 0 to row 1 through AudioService, and the notification follows the
        // new title.
        click(R.id.next);
        assertEquals("radio46224 live (low bandwidth)", title());
        assertEquals("radio46224 live (low bandwidth) (playing)", notification());
        click(R.id.next); // the last track, repeat off: stays
        assertEquals("radio46224 live (low bandwidth)", title());
        click(R.id.prev);
        assertEquals("radio46224 live", title());
        assertEquals(R.drawable.ic_play, rowIcon(0));
    }

    @Test
    public void repeatAndShuffleFromMenuAndIndicators() throws Exception {
        open(Radio46227.class, R.array.Radio46227_track_files);
        tap(0);
        // From the start-up repeat mode, one click of the indicator selects ONE_TRACK, shows a
        // toast and saves the mode.
        click(R.id.indicator_repeat_box);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.prev); // from the first track, ALL_TRACKS wraps to the last
        assertEquals("radio46227 live (low bandwidth)", title());

        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        // The service, not just the preference, holds the new shuffle mode.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));

        menu(R.id.refresh); // the expanded list keeps the chosen modes
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        click(R.id.indicator_repeat_box); // from all songs
        assertEquals("OFF", pref("REPEAT_MODE"));

        // On every screen the repeat indicator cycles one, all, off, and the shuffle one switches on and off.
        for (Class<? extends Activity> cls : Arrays.<Class<? extends Activity>>asList(
                Radio46214.class, Radio46215.class, Radio46224.class, Radio46227.class)) {
            // Each loop pass builds a fresh screen over the same preferences and service. The test
            // left repeat OFF and shuffle SEQUENTIAL, and each pass ends that way too, so every
            // cycle starts from ONE_TRACK and SHUFFLE.
            activity = Robolectric.buildActivity(cls).setup().get();
            host.run();
            for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
                click(R.id.indicator_repeat_box);
                assertEquals(cls.getSimpleName(), mode, pref("REPEAT_MODE"));
            }
            for (String mode : new String[] {"SHUFFLE", "SEQUENTIAL"}) {
                click(R.id.indicator_shuffle_box);
                assertEquals(cls.getSimpleName(), mode, pref("PLAYLIST_MODE"));
            }
        }
    }

    @Test
    public void finishedTrackAdvancesOrStopsAndErrorsStop() throws Exception {
        open(Radio46215.class, R.array.Radio46215_track_files);
        tap(0);
        // With Host's 60000 ms duration, 60 s of idle time ends track 0. Repeat is off, so
        // playback moves to track 1 and row 1 shows ic_play.
        idle(60000);
        assertEquals("Radio 46215 Live (low bandwidth)", title());
        assertEquals(R.drawable.ic_play, rowIcon(1));
        // The last track ending with repeat off stops playback entirely: empty title, play button,
        // no notification.
        idle(60000);
        assertEquals("", title());
        assertEquals("play", button());
        assertNull(notification());

        tap(0);
        // A decoder error on the playing track stops it and puts "Unable to play" before that
        // track's title.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // idle(0) delivers pending intents and posted work without moving the clock.
        idle(0);
        assertEquals("Unable to play Radio 46215 Live", title());
        assertEquals("play", button());
        assertNull(notification());

        // addException makes setDataSource throw IOException for the second URL only, so tapping
        // row 1 fails while opening the source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                app.getResources().getStringArray(R.array.Radio46215_track_files)[1]), new IOException());
        tap(1); // a source that cannot be opened
        assertEquals("Unable to play Radio 46215 Live (low bandwidth)", title());
        assertEquals("play", button());
        assertNull(notification());
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() throws Exception {
        open(Radio46214.class, R.array.Radio46214_track_files);
        tap(1);
        // The listener comes from the focus request made when playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses both the screen's buttons and the player itself.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertEquals("play", button());
        assertFalse(shadowOf(player).isReallyPlaying());
        // Regaining focus after a loss-pause resumes on its own.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals("pause", button());
        assertTrue(shadowOf(player).isReallyPlaying());

        click(R.id.pause); // paused by the user: focus coming back does not resume
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals("play", button());
        assertFalse(shadowOf(player).isReallyPlaying());
    }
}
