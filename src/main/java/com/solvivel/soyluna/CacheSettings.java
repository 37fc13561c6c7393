package com.solvivel.soyluna;

/**
 * The download cache's settings: caching (with cached files kept) and the automatic restart of
 * queued downloads are on.
 */
public final class CacheSettings
{
    private static boolean cacheEnabled = true;
    private static boolean autoDownload = true;

    private CacheSettings()
    {
    }

    public static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public static boolean isAutoDownload()
    {
        return autoDownload;
    }
}
