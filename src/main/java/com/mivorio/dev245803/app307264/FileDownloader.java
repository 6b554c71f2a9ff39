/*
 * Each download intent runs in turn on the IntentService worker thread. The worker checks the
 * cancel set, skips an existing target unless overwrite is set, checks HTTP status and content
 * type, streams into a .part file and then renames that file over the target. Results leave only
 * as broadcasts built by send(), carrying the uri and, where relevant, the path, the auto-play
 * flag or the error text. The cancelled set is the only state shared between the main thread
 * (onStartCommand) and the worker, which is why it is synchronized.
 */
package com.mivorio.dev245803.app307264;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads one uri per intent to its cache path and reports the outcome as broadcasts. A CANCEL
 * intent flags its uri at once in onStartCommand, so the running copy and the downloads queued
 * before the CANCEL stop; handling the CANCEL intent itself clears the flag again.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app307264.FileDownloader.action.CANCEL";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app307264.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app307264.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String BROADCAST = "com.mivorio.dev245803.app307264.FileDownloader.broadcast.";

    /**
     * A uri stays flagged until its CANCEL intent is itself handled. Until then, every download of
     * that uri queued ahead of the CANCEL is refused.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // The flag is added here, on the main thread, because the worker may be busy with the very
        // download being cancelled. The flag must be visible before the CANCEL intent reaches the
        // front of the queue.
        if (i != null && ACTION_CANCEL.equals(i.getAction())) {
            cancelled.add(i.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        final String uri = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(i.getAction())) {
            // The CANCEL intent is handled after everything queued before it. Removing the flag
            // here lets later requests for the same uri download again.
            cancelled.remove(uri);
            return;
        }
        final String toPath = i.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final boolean autoPlay = i.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        if (cancelled.contains(uri)) {
            send("CANCELLED", uri, null, null, null);
            return;
        }
        final File target = new File(toPath);
        // An existing target counts as already downloaded unless overwrite is requested, and then
        // no network access happens.
        if (!i.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            send("DOWNLOADED", uri, toPath, autoPlay, null);
            return;
        }
        // Data goes to a sibling .part file, so the target path never holds a partial download.
        final File part = new File(toPath + ".part");
        try {
            final URLConnection connection = new URL(uri).openConnection();
            final String accept = i.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                final int code = ((HttpURLConnection) connection).getResponseCode();
                // Any status outside 200 to 299 is reported as ERROR. For example, 404 gives the
                // message "HTTP 404".
                if (code < 200 || code > 299) {
                    send("ERROR", uri, null, null, "HTTP " + code);
                    return;
                }
            }
            final String contentType = connection.getContentType();
            final List<String> refused = i.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && refused != null) {
                // Parameters are dropped before comparing. For example, "Audio/MPEG; charset=x" is
                // compared as "Audio/MPEG", ignoring case.
                final String type = contentType.split(";")[0].trim();
                for (String r : refused) {
                    if (r.equalsIgnoreCase(type)) {
                        send("ERROR", uri, null, null, "refused " + type);
                        return;
                    }
                }
            }
            send("DOWNLOADING", uri, toPath, null, null);

            // creates the app's external folder on API 30+
            getExternalCacheDir();
            // If the folders cannot be created, the FileOutputStream below throws, and the catch
            // reports ERROR.
            target.getParentFile().mkdirs();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // Cancellation is checked after each write of up to 8192 bytes, so a CANCEL
                    // stops the transfer within one buffer.
                    if (cancelled.contains(uri)) {
                        stopped = true;
                        break;
                    }
                }
            }
            if (stopped) {
                part.delete();
                send("CANCELLED", uri, null, null, null);
                return;
            }
            // Removing the old target first keeps the rename from depending on how the platform
            // treats an existing destination.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename " + part + " to " + target);
            }
            send("DOWNLOADED", uri, toPath, autoPlay, null);
        } catch (Exception e) {
            part.delete();
            send("ERROR", uri, null, null, e.toString());
        }
    }

    /**
     * Sends FileDownloader.broadcast.NAME; null arguments are left out.
     */
    private void send(String name, String uri, String toPath, Boolean autoPlay, String message) {
        // The action is the broadcast prefix plus the name. For example, "DOWNLOADED" yields
        // BROADCAST + "DOWNLOADED".
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        if (toPath != null) {
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        }
        if (autoPlay != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay.booleanValue());
        }
        if (message != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        }
        sendBroadcast(intent);
    }
}
