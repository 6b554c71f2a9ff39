/*
 * Immutable artist, album and year tags of a track, read from a prepared MediaMetadataRetriever
 * with fallbacks for missing keys. The constructor turns nulls into empty strings, so callers
 * never check for null.
 */
package com.mivorio.dev245803.app307264;

import android.media.MediaMetadataRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Artist, album and year tags of a track. Missing values are empty strings, never null.
 */
public final class TrackInfo {
    /**
     * Matches any run of four digits. Because find() is used, it also picks the first four digits
     * of a longer run.
     */
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = (artist == null) ? "" : artist;
        this.album = (album == null) ? "" : album;
        this.year = (year == null) ? "" : year;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * Reads the tags from a retriever whose data source is set: ARTIST, else ALBUMARTIST; ALBUM;
     * YEAR, else the first four digits of DATE. Shared by the two tag tasks.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null || artist.length() == 0) {
            // An empty ARTIST counts as missing just like a null one, so ALBUMARTIST is used in
            // both cases.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null || year.length() == 0) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A null DATE is searched as "" so the matcher never sees null. For example, DATE
            // "x12345" yields "1234", and a DATE with no four-digit run yields "".
            Matcher m = YEAR.matcher(date == null ? "" : date);
            year = m.find() ? m.group() : "";
        }
        return new TrackInfo(artist, album, year);
    }
}
