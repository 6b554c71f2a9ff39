/*
 * Writes the cache map carried in the intent to the named private file, then broadcasts an action
 * ending in SAVED or ERROR with the filename. A missing map skips writing and reports ERROR.
 */
package com.mivorio.dev245803.app307264;

import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the parcelled cache map to the app-private index file: UTF-8, one line per entry, with
 * the TAB-separated fields uri, path, downloaded, progress and status.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = i.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier contents, so the file holds just this map. The
            // writer is closed before the broadcast, and a failure while closing still turns the
            // result into ERROR.
            try (Writer out = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    // Booleans are written as true or false and the status as its constant name,
                    // the forms AudioCacheLoader parses back.
                    out.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.progress + "\t" + item.status.name() + "\n");
                }
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        final Intent reply = new Intent("com.mivorio.dev245803.app307264.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
