package com.solvivel.soyluna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder;
 * otherwise it is the track's URL, which is also the cache key.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track. The lower-case name is the type string of the
     * R.array.*_track_types arrays: "asset", "file", "stream" and "m3u".
     */
    public enum TrackType
    {
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A remote audio file (http); it may be downloaded into the cache. */
        FILE,
        /** A live stream (http) with a SHOUTcast status page. */
        STREAM,
        /** An M3U playlist (http) that expands into the tracks it lists. */
        M3U;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** The type of a type string of the track-type arrays. */
        static TrackType fromString(String type)
        {
            // Trimmed and upper-cased in the root locale, so " m3u " gives M3U on any device; in a
            // Turkish locale "file" would become "FİLE". An unknown string throws
            // IllegalArgumentException, null a NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * One shared instance with a null uri, so matches() is false both for it and against it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The shared "no item", which matches no row. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isCacheable()
    {
        return this.trackType == TrackType.FILE;
    }

    public boolean isAsset()
    {
        return this.trackType == TrackType.ASSET;
    }

    /** A remote track, whose URL may be appended to the share text. */
    public boolean hasShareableUri()
    {
        return (this.trackType == TrackType.FILE || this.trackType == TrackType.STREAM) && this.uri != null;
    }

    /** The same track: same uri and kind. */
    public boolean matches(AudioItem other)
    {
        // Title and description are not compared; a null uri never matches, not even another null
        // uri.
        return other != null && this.uri != null && this.uri.equals(other.uri) && this.trackType == other.trackType;
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // False when either argument is null.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order here must match createFromParcel: uri, title, description, type, artist,
        // album, year.
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // The type goes by enum name, null when unset, so renaming a TrackType breaks reading
        // earlier parcels back.
        out.writeString(this.trackType != null ? this.trackType.name() : null);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
