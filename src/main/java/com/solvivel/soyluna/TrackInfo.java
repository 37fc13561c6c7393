package com.solvivel.soyluna;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source, or null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        // Each field may be null on its own when that tag is missing.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only a file with none of the three tags yields null, which callers take as "no tags".
        if (info.artist == null && info.album == null && info.year == null)
            return null;
        return info;
    }
}
