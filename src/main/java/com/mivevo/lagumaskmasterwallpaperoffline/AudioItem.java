package com.mivevo.lagumaskmasterwallpaperoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * A song of a playlist. Its URI is a file name under the playlist's asset folder for a bundled
 * song, an http(s) URL for a remote file or a live stream, or an absolute file path.
 */
public class AudioItem implements Parcelable {

    /** The kinds of songs; the names are those of the playlist's track type array. */
    public enum AudioItemType {
        AUDIO_FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built with a null URI and the AUDIO_FILE type, so hasUri() is false for it.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    final String uri;
    final String title;
    final String description;
    final AudioItemType type;
    String album;
    String artist;
    String year;

    private AudioItem(String uri, String title, String description, AudioItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Returns the shared item that stands for no song. */
    static AudioItem emptyItem() {
        return EMPTY;
    }

    boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    boolean isRemote() {
        return hasUri() && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** A bundled song: a relative name that is neither remote nor a live stream. */
    boolean isAsset() {
        // A leading '/' marks an absolute file path; live streams never count as assets, even
        // without a scheme.
        return hasUri() && !isRemote() && !uri.startsWith("/") && !type.isLiveStream();
    }

    /** Returns the URI without its query and fragment, which the cache keys its entries by. */
    static String cacheKey(String uri) {
        // The query is cut first, then a '#' before it, e.g. "a.mp3?x=1#t" and "a.mp3#t?x" both
        // give "a.mp3".
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return uri.substring(0, end);
    }

    /** Whether two items play the same song: the same URI, ignoring case. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // False when either item or the first URI is null, even for two items that both have a
        // null URI.
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Case-sensitive, unlike isSameTrack; description, album, artist and year don't count.
        return ObjectsCompat.equals(uri, other.uri) && ObjectsCompat.equals(title, other.title)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed, so items equal by URI, title and type always share a hash.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads the fields back in exactly this order; the two must change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioItemType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static final class AudioItemBuilder {
        /**
         * Becomes the item's uri.
         */
        String fileName;
        String title;
        String description;
        /**
         * Items built without a type are plain files, never live streams.
         */
        AudioItemType type = AudioItemType.AUDIO_FILE;
        String album;
        String artist;
        String year;

        AudioItem build() {
            AudioItem item = new AudioItem(fileName, title, description, type);
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }
    }
}
