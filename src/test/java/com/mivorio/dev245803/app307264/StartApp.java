/*
 * Launches every launcher activity of the package under Robolectric with native graphics and saves
 * a PNG of each screen. A StationServer runs the whole time, on the port of the first Radio46214
 * track URL. For each activity, the loop sets it up, runs the Host, makes the list's rows and taps
 * the first one, then runs the Host again and draws the decor view into a bitmap. It then tears
 * the activity down and stops the host's audio service before starting the next one. The server is
 * stopped in a finally block, so a failing screen does not leave the port bound.
 */
package com.mivorio.dev245803.app307264;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stations.StationServer;

/**
 * Starts the program in its host here: the station stand-in on the port the station arrays
 * name, then each launcher activity the manifest declares, under Robolectric; taps the first
 * station and writes a screenshot of each screen to target/screens/<Activity>.png. Run with
 * mvn test -Dtest=StartApp (it is left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = app.getResources().getStringArray(R.array.Radio46214_track_files)[0];
        // The port is read from the station URL, and the server has to be listening before any
        // screen starts playing from it.
        StationServer server = StationServer.start(Uri.parse(url).getPort());
        try {
            Host host = new Host();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls,
                        new Intent(launcher).setClassName(app, cls.getName())).setup();
                host.run();
                Activity activity = controller.get();
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                // populateItems makes the list create its rows without a real layout pass, which
                // gives performItemClick(0) a row to click.
                shadowOf(list).populateItems();
                shadowOf(list).performItemClick(0);
                host.run();
                screenshot(activity, new File("target/screens/" + cls.getSimpleName() + ".png"));
                // Destroying the activity and stopping the audio service before the next launch
                // keeps one screen's playback from running into the next screenshot.
                controller.pause().stop().destroy();
                host.audioService.stop();
                host.run();
            }
        } finally {
            server.stop();
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("wrote " + file);
    }
}
