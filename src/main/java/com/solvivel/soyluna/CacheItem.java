package com.solvivel.soyluna;

/**
 * The cache record of one URI: its download state, whether the download finished, and where the
 * file is stored. AudioCacheMap hands out copies, so a CacheItem is a snapshot.
 */
public class CacheItem
{
    public enum DownloadState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean finished;
    public String filePath = "";
    public DownloadState state = DownloadState.NONE;
    public int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
