package com.solvivel.soyluna;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Started with SET_DOWNLOADED: records the finished download KEY (stored at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is no longer the current one: in its map in memory when there is
 * one, else in the map read from the file (or a new one), then writes the file. SAVED echoes the
 * request's extras, AUTOPLAY and AUTOPLAY_INTENT among them; ERROR when the file can't be read or
 * written.
 */
public class AudioCacheUpdater extends CacheFileService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", "com.solvivel.soyluna.AudioCacheUpdater.broadcast.CANCELLED", R.id.audio_cache_updater_notification);
    }

    @Override
    void handle(Intent intent)
    {
        String filename = intent.getStringExtra("com.solvivel.soyluna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solvivel.soyluna.extra.KEY");

        try
        {
            // A map in memory is updated in place, so the service's map and the file agree
            // afterwards.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null)
                map = readMap(filename);

            // With neither a map in memory nor a file, a new map holding only this record is
            // written.
            if (map == null)
                map = new AudioCacheMap(null);

            // Path and finished are set before the state, so a status listener told of DOWNLOADED
            // finds the record complete.
            map.setPath(key, intent.getStringExtra("com.solvivel.soyluna.extra.PATH"));
            map.setFinished(key, true);
            map.setState(key, CacheItem.DownloadState.DOWNLOADED);
            writeMap(filename, map);
            broadcast("com.solvivel.soyluna.AudioCacheUpdater.broadcast.SAVED", intent, null);
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            // IllegalArgumentException comes from a stored state name that is no longer a
            // DownloadState.
            broadcast("com.solvivel.soyluna.AudioCacheUpdater.broadcast.ERROR", intent, e.getMessage());
        }
    }
}
