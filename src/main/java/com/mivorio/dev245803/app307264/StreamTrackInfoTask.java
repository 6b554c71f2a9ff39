/*
 * Background task that opens a track by URI with MediaMetadataRetriever, reads its tags through
 * TrackInfo.read and passes the result to the listener on the UI thread. Any failure to read the
 * source turns into a null result instead of an exception.
 */
package com.mivorio.dev245803.app307264;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a file or remote (http/https) track given by its URI; an unreadable source
 * gives null.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            String lower = uri.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // Remote URLs go through the overload that takes request headers; here the map is
                // empty.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (lower.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            // Every failure, including a bad source or a tag read that throws, collapses to null,
            // which the listener must handle.
            return null;
        } finally {
            // The retriever is released on every path, and an error during release is swallowed so
            // that it cannot replace the result.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing more to free
                }
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // The listener is called even when the result is null.
        listener.onTrackInfoLoaded(result);
    }
}
