package com.mivorio.dev540217.app691273;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is found ({@code uri}: an asset file name or a web address),
 * its type and its texts. Travels in Bundles and Intents.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry a page's track_types array names (README, "Track types and playlists"). */
    public enum TrackType {
        /** A file in the page's asset folder. */
        ASSET,
        /** An audio file on the web. */
        REMOTE,
        /** A live stream on the web. */
        STREAM,
        /** An M3U file on the web that the playlist manager expands into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type an array entry names; an empty or missing entry is an asset. */
        static TrackType of(String name) {
            return name == null || name.isEmpty() ? ASSET : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, null, null, null, null, type);
    }

    private AudioItem(String uri, String title, String description, String artist, String album, String year, String genre, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.type = type;
    }

    /** An item that is the same track as no real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the address is a web address, worth showing or sharing. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && !a.uri.isEmpty() && a.uri.equals(b.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
