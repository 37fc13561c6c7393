/*
 * Every call names a track by the URI it is downloaded from, the key of its cache record. A
 * StatusListener is told each URI whose download state changes.
 */
package com.solvivel.soyluna;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the screens that bind to it.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String from_uri, CacheItem.DownloadState state);
    }

    boolean isTracked(String from_uri);

    boolean isCached(String from_uri);

    String getFilePath(String from_uri);

    CacheItem getItem(String from_uri);

    void setCurrentFile(String filename);

    void scheduleMerge(String from_uri);

    /**
     * Returns whether the download was started. autoplay and pendingIntent travel with the
     * request.
     */
    boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean download(String from_uri);

    void cancelDownload(String from_uri);

    boolean deleteCache(String from_uri);

    void setProgress(String from_uri, int percent);

    void setStatus(String from_uri, CacheItem.DownloadState state);

    void setFinished(String from_uri, boolean finished);
}
