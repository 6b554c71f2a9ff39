/*
 * Drives AudioCacheService through start intents against a local HTTP server and checks the
 * broadcasts it sends, the files it leaves on disk and its per-URI status. Each command goes
 * through run, which clears earlier broadcasts, starts the service and calls host.run(); answers
 * and answer then read only what that command produced. Work that runs on real threads, such as
 * deletion and the cancelled download, is awaited with until, which keeps idling the main looper.
 */
package com.mivorio.dev245803.app307264;

import static com.mivorio.dev245803.app307264.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Callable;

/** AudioCacheService driven by start intents against files served here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * This is the action prefix of every AudioCache broadcast; answers strips it to get the short
     * names that are compared.
     */
    private static final String B = "com.mivorio.dev245803.app307264.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the requests to /a.mp3, so a test can prove that a cached URI was answered without
     * going to the network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds the slow response after its first block until the test has sent the cancel.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The field is volatile because the server handler thread reads the body while the test thread
     * swaps it.
     */
    private volatile byte[] body = "first".getBytes();
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/a.mp3", ex -> {
            hits.incrementAndGet();
            reply(ex, "audio/mpeg", body);
        });
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", ex -> { // one block, then waits until the cancel is sent
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[8192]);
            out.flush();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(new byte[8192]);
            out.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new Host();
    }

    @After
    public void tearDown() {
        // The latch is released before stopping so that a slow handler still waiting does not hold
        // the server for up to 20 s.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadThenAlreadyInCacheThenOverwrite() throws Exception {
        String uri = base + "a.mp3";
        run(download(uri));
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), answers());
        File file = new File(answer("DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals("first".getBytes(), Files.readAllBytes(file.toPath()));

        run(download(uri));
        // A second plain request for the same URI only reports ALREADY_IN_CACHE, and the hit count
        // stays at 1.
        assertEquals(asList("ALREADY_IN_CACHE"), answers());
        assertEquals(1, hits.get());

        body = "second".getBytes();
        // EXTRA_OVERWRITE forces a new fetch, so the hit count goes to 2 and the same path now
        // holds the new body.
        run(download(uri).putExtra(EXTRA_OVERWRITE, true));
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), answers());
        assertEquals(2, hits.get());
        assertArrayEquals("second".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "a.mp3";
        run(download(uri));
        File file = new File(service().getFilePath(uri));
        assertTrue(file.exists());

        run(command(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
        until(() -> answers().contains("DELETED")); // FileDeleteTask runs on a real thread
        assertEquals(asList("DELETED"), answers());
        assertEquals(file.getPath(), answer("DELETED").getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadInNewServiceAndSwitchCacheSavesFirst() throws Exception {
        String uri = base + "a.mp3";
        String other = base + "a.mp3?2";
        run(download(uri));
        run(command(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "t.dat"));
        assertEquals(asList("SAVED"), answers());
        // The old service is destroyed and a new Host is made, so the next load starts from a
        // fresh service that only knows what t.dat holds.
        service().onDestroy();

        host = new Host();
        run(command(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "t.dat"));
        assertEquals(asList("LOADED"), answers());
        run(download(uri));
        assertEquals(asList("ALREADY_IN_CACHE"), answers());
        // Reporting ALREADY_IN_CACHE without a new hit shows that the entry came back from t.dat.
        assertEquals(1, hits.get());

        // The query string makes this a different cache key that fetches the same body, and it is
        // added only to the cache in memory.
        run(download(other));
        shadowOf(app).clearBroadcastIntents();
        // Switching writes the current cache to t.dat before loading u.dat, which is why SAVED
        // comes before LOADED and names t.dat.
        service().switchCache("u.dat");
        host.run();
        assertEquals(asList("SAVED", "LOADED"), answers());
        assertEquals("t.dat", answer("SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals("u.dat", answer("LOADED").getStringExtra(EXTRA_FILENAME));
        assertFalse(service().contains(other));

        service().switchCache("t.dat");
        host.run();
        // Switching back finds "other" again, which proves the save made during the first switch
        // included it.
        assertTrue(service().hasFile(other));
    }

    @Test
    public void htmlMissingAndUnreachableEndInError() throws Exception {
        // The socket is bound and then closed to get a local port with no listener, so connecting
        // to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        closed.close();
        String[][] cases = { { base + "page.mp3", "refused text/html" }, { base + "missing.mp3", "HTTP 404" },
                { "http://localhost:" + closed.getLocalPort() + "/x.mp3", "ConnectException" } };
        for (String[] c : cases) {
            run(download(c[0]));
            assertEquals(c[0], asList("ERROR"), answers());
            // Each failure must name its cause in EXTRA_FILE, mark the entry as ERROR and leave no
            // file behind.
            assertTrue(answer("ERROR").getStringExtra(EXTRA_FILE).contains(c[1]));
            assertEquals(CacheItem.Status.ERROR, service().getStatus(c[0]));
            assertFalse(new File(service().getFilePath(c[0])).exists());
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        String uri = base + "slow.mp3";
        app.startService(download(uri));
        // Delivering the cache service's own start makes it start a FileDownloader, and that
        // downloader intent is taken next.
        host.deliver(shadowOf(app).getNextStartedService());
        Intent fetch = shadowOf(app).getNextStartedService();
        // The downloader works on its own IntentService thread, as on a device.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onStartCommand hands the fetch to the downloader's worker, which then blocks after the
        // first 8 KB until release is counted down.
        downloader.onStartCommand(fetch, 0, 1);
        until(() -> service().getStatus(uri) == CacheItem.Status.DOWNLOADING);

        // The cancel must come out as a FileDownloader start, and it is handed to the same
        // downloader instance.
        service().cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the held response lets the stalled read return, so the download can finish its
        // cancelled path.
        release.countDown();
        until(() -> service().getStatus(uri) != CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.CANCELLED, service().getStatus(uri));
        assertFalse(answers().contains("DOWNLOADED"));
        assertFalse(new File(service().getFilePath(uri)).exists());
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(service().getFilePath(uri) + ".part").exists());
        downloader.onDestroy();
    }

    /**
     * The exact length is sent in the headers and the exchange is closed at once; the slow handler
     * instead sends length 0 to stream.
     */
    private static void reply(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Intent command(String action) {
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private Intent download(String uri) {
        return command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    private void run(Intent command) {
        shadowOf(app).clearBroadcastIntents();
        app.startService(command);
        host.run();
    }

    private AudioCacheService service() {
        return (AudioCacheService) host.service(AudioCacheService.class);
    }

    /** The AudioCache broadcasts since the last command, STATUS_CHANGE left out. */
    private List<String> answers() {
        List<String> names = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Actions outside the AudioCache prefix map to "" and are dropped together with
            // STATUS_CHANGE.
            String name = i.getAction().startsWith(B) ? i.getAction().substring(B.length()) : "";
            if (name.length() > 0 && !name.equals("STATUS_CHANGE")) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The first broadcast with that name wins; if there is none, the test fails with "no " plus
     * the name.
     */
    private Intent answer(String name) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((B + name).equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Idles the main looper until the condition holds; for work on real background threads. */
    private static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass idles the main looper so that results posted to it can run before the
            // condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The test fails after 10 s, and polling waits 5 ms between checks.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }
}
