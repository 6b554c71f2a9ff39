/*
 * Immutable description of one playlist track, built from station data and passed between
 * components as a parcel. Its type decides how the track is opened: isAsset, isRemote and
 * isCacheable all derive from the type and the uri's scheme.
 */
package com.mivorio.dev245803.app307264;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a URI (the cache key), a title, a description and a type. It is
 * Parcelable but deliberately not Serializable, so putExtra(String, item) is not ambiguous.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, parsed from the lower-case tokens of the station track_types arrays.
     */
    public enum Type {
        STREAM, FILE, ASSET, PLAYLIST;

        boolean isStream() {
            return this == STREAM;
        }

        /**
         * Returns the type for a token; an empty, null or unknown token means STREAM.
         */
        static Type of(String token) {
            // Matching is case-sensitive on the token: "asset" gives ASSET, but "Asset", null or
            // "" fall through to STREAM.
            for (Type type : values()) {
                if (type.name().toLowerCase(Locale.US).equals(token)) {
                    return type;
                }
            }
            return STREAM;
        }
    }

    /**
     * Shared instance returned by empty(); its empty uri means isSameAs never matches it, not even
     * against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.STREAM);

    private final String uri;
    private final String title;
    private final String description;
    private final Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes STREAM, so getType and writeToParcel never see null.
        this.type = type != null ? type : Type.STREAM;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean sameItem(AudioItem a, AudioItem b) {
        // A null first item gives false rather than throwing.
        return a != null && a.isSameAs(b);
    }

    /**
     * True if both items have the same non-empty URI.
     */
    boolean isSameAs(AudioItem o) {
        // Compares uri alone; title, description and type are ignored.
        return o != null && uri != null && uri.length() > 0 && uri.equals(o.uri);
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    // The playlist data has no tags; every caller handles null.
    String getTrackTitle() {
        return null;
    }

    String getArtist() {
        return null;
    }

    String getAlbum() {
        return null;
    }

    String getYear() {
        return null;
    }

    Type getType() {
        return type;
    }

    /**
     * True for a file under assets/[folder/].
     */
    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for a non-asset track whose URI is http(s).
     */
    boolean isRemote() {
        if (type == Type.ASSET || uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only remote files can be downloaded into the audio cache.
     */
    boolean isCacheable() {
        // A remote STREAM is not cacheable; only a remote FILE is.
        return type == Type.FILE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the four reads in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the reads follow the write order; valueOf
            // throws on a type name it does not know.
            return new AudioItem(source.readString(), source.readString(), source.readString(),
                    Type.valueOf(source.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
