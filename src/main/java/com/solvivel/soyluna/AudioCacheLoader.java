package com.solvivel.soyluna;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and stores its map with
 * AudioCacheService.putCacheMap before it sends LOADED; sends FILE_NOT_FOUND or ERROR otherwise.
 * Each answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService
{
    public AudioCacheLoader()
    {
        // The last argument is 0 here, where the saver and updater pass a notification id.
        super("AudioCacheLoader", "com.solvivel.soyluna.AudioCacheLoader.broadcast.CANCELLED", 0);
    }

    @Override
    void handle(Intent intent)
    {
        String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");

        try
        {
            AudioCacheMap map = readMap(filename);

            // A missing file comes back as null rather than an exception, so it is reported apart
            // from a read error.
            if (map == null)
            {
                broadcast("com.solvivel.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent, null);
                return;
            }

            // The map is stored before LOADED is sent, so a receiver of LOADED finds it.
            AudioCacheService.putCacheMap(filename, map);
            broadcast("com.solvivel.soyluna.AudioCacheLoader.broadcast.LOADED", intent, null);
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            // IllegalArgumentException covers a record whose state name is not a DownloadState.
            broadcast("com.solvivel.soyluna.AudioCacheLoader.broadcast.ERROR", intent, e.getMessage());
        }
    }
}
