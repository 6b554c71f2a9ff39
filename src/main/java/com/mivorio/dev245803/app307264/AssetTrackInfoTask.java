/*
 * Reads an asset's embedded tags and hands the result to a listener. doInBackground opens a
 * MediaMetadataRetriever on the descriptor's byte range and builds a TrackInfo, then onPostExecute
 * delivers it.
 */
package com.mivorio.dev245803.app307264;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file. The descriptor is always closed; an unreadable asset gives null.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // Offset and length limit reading to this asset's slice, because asset descriptors can
            // share one file with other assets.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing more to free
                }
            }
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception e) {
                    // already closed
                }
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Also called with null, so the listener has to handle a failed read.
        listener.onTrackInfoLoaded(result);
    }
}
