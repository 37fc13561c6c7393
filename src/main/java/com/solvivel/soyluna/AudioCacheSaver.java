package com.solvivel.soyluna;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap(FILENAME) holds to the cache file FILENAME in
 * the app's files, and sends SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends CacheFileService
{
    public AudioCacheSaver()
    {
        // Sends CANCELLED when cancelled and uses its own notification id.
        super("AudioCacheSaver", "com.solvivel.soyluna.AudioCacheSaver.broadcast.CANCELLED", R.id.audio_cache_saver_notification);
    }

    @Override
    void handle(Intent intent)
    {
        String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
        // The map must already be in the service's memory; the saver never reads the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // A missing map is reported as ERROR with a message naming the file, not as a missing
        // file.
        if (map == null)
        {
            broadcast("com.solvivel.soyluna.AudioCacheSaver.broadcast.ERROR", intent, "No cache map for " + filename);
            return;
        }

        try
        {
            writeMap(filename, map);
            // SAVED is sent only after writeMap has returned.
            broadcast("com.solvivel.soyluna.AudioCacheSaver.broadcast.SAVED", intent, null);
        }
        catch (IOException | JSONException e)
        {
            broadcast("com.solvivel.soyluna.AudioCacheSaver.broadcast.ERROR", intent, e.getMessage());
        }
    }
}
