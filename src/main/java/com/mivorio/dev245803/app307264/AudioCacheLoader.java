/*
 * Rebuilds the audio cache map from the saved index and reports back by broadcast. The action ends
 * in LOADED and carries the filename and the map, or ends in ERROR and carries the filename only.
 * One bad line discards the whole partly filled map.
 */
package com.mivorio.dev245803.app307264;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app-private index file written by AudioCacheSaver into a fresh map and sends it back
 * with LOADED. A missing file loads as an empty map; an unreadable or malformed one sends ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = new AudioCacheMap();
        boolean loaded = true;
        if (getFileStreamPath(filename).exists()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.length() == 0) {
                        continue;
                    }
                    // The -1 limit keeps empty trailing fields, so the count check sees every TAB;
                    // u<TAB><TAB>false<TAB>0<TAB>NONE gives five fields with an empty path.
                    final String[] fields = line.split("\t", -1);
                    if (fields.length != 5) {
                        throw new IOException("wrong field count: " + line);
                    }
                    // parse everything before changing the map
                    final int progress = Integer.parseInt(fields[3]);
                    // setStatus goes first because it is the only setter that creates the entry;
                    // setPath, setDownloaded and setProgress ignore unknown uris. Status.valueOf
                    // throws IllegalArgumentException on an unknown name, which is caught below.
                    map.setStatus(fields[0], CacheItem.Status.valueOf(fields[4]));
                    map.setPath(fields[0], fields[1]);
                    map.setDownloaded(fields[0], Boolean.parseBoolean(fields[2]));
                    map.setProgress(fields[0], progress);
                }
            } catch (IOException | IllegalArgumentException e) {
                // NumberFormatException is an IllegalArgumentException, so a bad progress value
                // also lands here.
                loaded = false;
            }
        }
        final Intent reply = new Intent("com.mivorio.dev245803.app307264.AudioCacheLoader.broadcast." + (loaded ? "LOADED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (loaded) {
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(reply);
    }
}
