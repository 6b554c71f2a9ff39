/*
 * Stand-in for the radio stations' streaming server (SHOUTcast v1 style), which cannot be had.
 * The station arrays in res/values/stations.xml name http://localhost:8000/...; this server
 * answers there with a generated tone for every station stream (/radioN/live, /radioN/live-low),
 * the SHOUTcast v1 status page /7.html and the playlist files /radioN.pls and /radioN.m3u.
 *
 * Start it from the command line (after the build compiled stubs/ into target/classes):
 *     java -cp target/classes stations.StationServer [port]
 * or in-process with StationServer.start(port) (0 = ephemeral) and stop() when done.
 * Settings: port = first argument, else -Dstations.port, else 8000; -Dstations.max (max
 * listeners, default 32); -Dstations.title (song title, default "Stand-in tone").
 */
package stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small HTTP server that serves endless PCM WAV tone streams and the SHOUTcast v1 status and
 * playlist files for them, counting its real stream connections.
 */
public class StationServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern STREAM = Pattern.compile("/[\\w.-]+/live(-low)?");
    private static final Pattern PLAYLIST = Pattern.compile("/([\\w.-]+)\\.(pls|m3u)");

    private static final int SAMPLE_RATE = 8000;
    private static final int BITS = 16;
    private static final int CHANNELS = 1;
    private static final int BYTE_RATE = SAMPLE_RATE * BITS / 8 * CHANNELS;
    private static final int BITRATE = Math.round(SAMPLE_RATE * BITS * CHANNELS / 1000f);
    private static final double TONE_HZ = 440;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int maxListeners = Integer.getInteger("stations.max", 32);
    private final String title = System.getProperty("stations.title", "Stand-in tone");
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts a server on the address localhost resolves to; port 0 picks a free port. */
    public static StationServer start(int port) throws IOException {
        StationServer stationServer = new StationServer(port);
        stationServer.server.start();
        return stationServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and closes the open streams. */
    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher playlist = PLAYLIST.matcher(path);
        if ("/7.html".equals(path)) {
            // The second field, the stream status, is always 1 here, whereas a real SHOUTcast v1
            // server reports 0 while no source is connected.
            String body = "<html><body>" + current.get() + ",1," + peak.get() + "," + maxListeners
                    + "," + unique.size() + "," + BITRATE + "," + escape(title) + "</body></html>";
            send(exchange, "text/html", body);
        } else if (playlist.matches()) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort())
                    + "/" + playlist.group(1);
            String[] urls = {base + "/live", base + "/live-low"};
            String[] titles = {playlist.group(1) + " live", playlist.group(1) + " live (low bandwidth)"};
            StringBuilder sb = new StringBuilder();
            if ("pls".equals(playlist.group(2))) {
                sb.append("[playlist]\n");
                for (int i = 0; i < urls.length; i++) {
                    sb.append("File").append(i + 1).append('=').append(urls[i]).append('\n');
                    sb.append("Title").append(i + 1).append('=').append(titles[i]).append('\n');
                }
                sb.append("NumberOfEntries=").append(urls.length).append("\nVersion=2\n");
                send(exchange, "audio/x-scpls", sb.toString());
            } else {
                sb.append("#EXTM3U\n");
                for (int i = 0; i < urls.length; i++) {
                    sb.append("#EXTINF:-1,").append(titles[i]).append('\n').append(urls[i]).append('\n');
                }
                send(exchange, "audio/x-mpegurl", sb.toString());
            }
        } else if (STREAM.matcher(path).matches()) {
            stream(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Writes a WAV header and a sine tone, paced to real time, until the client goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        int now = current.incrementAndGet();
        for (int p = peak.get(); now > p && !peak.compareAndSet(p, now); p = peak.get()) {
            // retry until the peak is at least the current count
        }
        try {
            // Sends uncompressed PCM WAV with no ICY metadata. A SHOUTcast server instead relays
            // its source's encoded stream, such as MP3, and interleaves song titles when a client
            // sends Icy-MetaData: 1; this code ignores that request header.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] block = new byte[BYTE_RATE / 10];
            long sample = 0;
            long begin = System.currentTimeMillis();
            while (!stopped) {
                for (int i = 0; i < block.length; i += 2, sample++) {
                    int v = (int) (8000 * Math.sin(2 * Math.PI * TONE_HZ * sample / SAMPLE_RATE));
                    block[i] = (byte) v;
                    block[i + 1] = (byte) (v >> 8);
                }
                out.write(block);
                out.flush();
                // let the client buffer one second ahead, then keep to real time
                long ahead = sample * 1000 / SAMPLE_RATE - 1000 - (System.currentTimeMillis() - begin);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException e) {
            // the client disconnected (or the server stopped)
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            current.decrementAndGet();
        }
    }

    /** A 44-byte PCM WAV header whose lengths are set to the maximum, for an endless stream. */
    private static byte[] wavHeader() {
        long dataLength = 0xFFFFFFFFL - 37;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, dataLength + 36, 4);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16, 4);
        putInt(h, 20, 1, 2);
        putInt(h, 22, CHANNELS, 2);
        putInt(h, 24, SAMPLE_RATE, 4);
        putInt(h, 28, BYTE_RATE, 4);
        putInt(h, 32, CHANNELS * BITS / 8, 2);
        putInt(h, 34, BITS, 2);
        put(h, 36, "data");
        putInt(h, 40, dataLength, 4);
        return h;
    }

    private static void put(byte[] b, int at, String ascii) {
        for (int i = 0; i < ascii.length(); i++) {
            b[at + i] = (byte) ascii.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, long value, int size) {
        for (int i = 0; i < size; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stations.port", 8000);
        StationServer stationServer = start(port);
        System.out.println("Station stand-in serving on http://localhost:" + stationServer.getPort()
                + "/ (" + stationServer.server.getAddress() + ")");
    }
}
