package com.solvivel.soyluna;

/** Receives a file's tags on the main thread; info is null when the file has none. */
public interface TrackInfoCallback
{
    /**
     * Also called with null when the file could not be read at all.
     */
    void onTrackInfo(TrackInfo info);
}
