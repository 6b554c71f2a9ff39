/*
 * Copies one audio track into the public ringtone, notification or alarm folder, registers it in
 * the media store and makes the new row the default sound of the requested type. onHandleIntent
 * picks the folder from the type, opens the source through openSource and writes the bytes with
 * copy. Before API 29 it writes to a file path; from API 29 it writes through the inserted
 * media-store row. Every start, successful or not, ends in exactly one broadcast to this package,
 * and that broadcast carries the requested type.
 */
package com.mivorio.dev245803.app307264;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and both result actions are built from this prefix, so senders and receivers
     * must use the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev245803.app307264.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The type is read before the try block so that even a failed run can report it back; a
        // missing extra gives 0, which is not one of the three accepted types.
        int type = (intent == null) ? 0 : intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        // The result stays ERROR unless every step through setting the default succeeds, so any
        // exception on the way is reported as ERROR.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            String directory;
            // An unknown type fails here, before any source is opened or anything is written.
            if (type == RingtoneManager.TYPE_RINGTONE) {
                directory = Environment.DIRECTORY_RINGTONES;
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                throw new IllegalArgumentException("Unknown ringtone type " + type);
            }
            String uri = item.getUri();
            String name = Uri.parse(uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IllegalArgumentException("No file name in " + uri);
            }

            // Open the source and (before API 29) copy it into the public folder. From API 29 the
            // app has no direct access there and MediaProvider refuses _data, so the media store
            // places the file (RELATIVE_PATH) and the copy goes through the new row.
            InputStream source = openSource(item, folder);
            // The scoped flag is checked again at registration and after the insert, so the copy
            // happens in exactly one of the two places.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            if (!scoped) {
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream that follows throws.
                dir.mkdirs();
                copy(source, new FileOutputStream(file));
            }

            // Register it, replacing any row for the same file
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            // The extension is lower-cased before lookup, so "CHIME.OGG" maps like "chime.ogg"; an
            // unknown extension falls back to audio/mpeg.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType == null) ? "audio/mpeg" : mimeType);
            // Exactly one of the three flags is true, the one that matches the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // In scoped mode the media store places the file under RELATIVE_PATH with
            // DISPLAY_NAME, for example "Notifications/" plus "chime.ogg". Otherwise DATA points
            // at the file that was already copied.
            if (scoped) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            } else {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            try {
                // Rows whose DATA equals the target path are removed first, so setting the same
                // file again does not leave a second row behind.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                        new String[] { file.getAbsolutePath() });
            } catch (SecurityException e) {
                // nothing to replace: the media provider refuses a delete that matches no row
            }
            Uri row = getContentResolver().insert(table, values);
            if (row == null) {
                // A null row aborts the run with ERROR. In scoped mode no bytes have been written
                // at this point.
                throw new IllegalStateException("MediaStore insert failed for " + file);
            }
            if (scoped) {
                // In scoped mode the bytes go into the output stream of the new row; copy closes
                // that stream and the source.
                copy(source, getContentResolver().openOutputStream(row));
            }

            // Make it the default
            RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            // Failures are only logged here; the caller learns of them through the ERROR
            // broadcast.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limits delivery to this app's own receivers, and the default category lets
        // the broadcast match filters that need it.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        sendBroadcast(broadcast);
    }

    /** Asset (under the folder when one is given), http(s) URL, or file path. */
    private InputStream openSource(AudioItem item, String folder) throws Exception {
        String uri = item.getUri();
        if (item.isAsset()) {
            // An asset name is joined to the folder when one is given, so folder "tones" and uri
            // "a.mp3" open "tones/a.mp3"; a null or empty folder opens the uri as it is.
            return getAssets().open((folder == null || folder.length() == 0) ? uri : folder + "/" + uri);
        }
        String lower = uri.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // Connect and read each time out after 10 s, and a timeout throws into the caller's
            // catch, which leads to ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            return connection.getInputStream();
        }
        return new FileInputStream(lower.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
    }

    /**
     * Copies in 8 KB blocks until end of stream. The nested finally blocks close the output first
     * and then the input, and the input is closed even when closing the output throws.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
