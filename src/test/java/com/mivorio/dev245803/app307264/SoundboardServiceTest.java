/*
 * Starts SoundboardService with explicit intents whose action is the package prefix plus URL, PLAY
 * or STOP, then checks the MediaPlayer the service creates and its foreground notification. A
 * ShadowMediaPlayer create listener stores each new player in the player field, so the assertions
 * always look at the latest one. Each send delivers its intent through Host, then advances the
 * main looper 10 ms so that work the service posted gets to run.
 */
package com.mivorio.dev245803.app307264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** SoundboardService reached through its exported manifest entry, as `am startservice` does. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "com.mivorio.dev245803.app307264.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private MediaPlayer player;

    private void send(String action, String url) {
        // A null url gives an intent with no data. The component is set explicitly, so delivery
        // does not depend on intent resolution.
        Intent intent = new Intent(ACTION + action, url != null ? Uri.parse(url) : null)
                .setComponent(new ComponentName(app, SoundboardService.class));
        host.deliver(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private String notification(SoundboardService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Gives null when the service has left the foreground or never posted a notification;
        // otherwise it gives the notification's text line.
        return shadowOf(service).isForegroundStopped() || n == null ? null
                : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void urlPlaysPlayRestartsStopStops() throws Exception {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        SoundboardService service = (SoundboardService) host.service(SoundboardService.class);
        assertTrue(app.getPackageManager().getServiceInfo(
                new ComponentName(app, SoundboardService.class), 0).exported);

        send("URL", "file:///sdcard/sounds/clip.mp3");
        assertEquals(Uri.parse("file:///sdcard/sounds/clip.mp3"), shadowOf(player).getSourceUri());
        assertTrue(shadowOf(player).isReallyPlaying());
        assertEquals("clip.mp3 (playing)", notification(service));

        // Five virtual seconds of playback move the position to at least 5000 ms. The later check
        // for under 1000 ms on the same instance therefore shows that PLAY rewound this player
        // rather than creating a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MediaPlayer first = player;
        assertTrue(player.getCurrentPosition() >= 5000);
        send("PLAY", null);
        assertEquals(first, player);
        assertTrue(player.getCurrentPosition() < 1000);
        assertTrue(shadowOf(player).isReallyPlaying());

        send("STOP", null);
        assertFalse(shadowOf(player).isReallyPlaying());
        // END is the state after release, so the player was released and not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(notification(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
