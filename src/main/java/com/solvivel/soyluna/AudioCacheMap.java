package com.solvivel.soyluna;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one cache file, by URI. Every method locks the map, so the services may use
 * it from their worker threads. The downloaded files lie in getDirectory(); toJson and fromJson give
 * the form AudioCacheSaver writes and AudioCacheLoader reads.
 */
public class AudioCacheMap
{
    interface MapDeleteListener
    {
        void onDeleteResult(String from_uri, String to_path, boolean success);
    }

    static AudioCacheMap defaultMap = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Records leave the map only as copies, so no caller can change one without the lock.
     */
    private static CacheItem copy(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.finished = item.finished;
        copy.filePath = item.filePath;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Creates the record on first use; callers hold the lock, except fromJson, which fills a map
     * no other thread has yet.
     */
    private CacheItem entry(String from_uri)
    {
        CacheItem item = this.items.get(from_uri);

        if (item == null)
        {
            item = new CacheItem();
            this.items.put(from_uri, item);
        }

        return item;
    }

    /**
     * Takes the other map's records; a finished download here is kept against an unfinished one
     * there. A finished download here whose file the other map's record replaces is deleted.
     */
    void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> others;

        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together and two maps merging each other cannot deadlock.
        synchronized (other)
        {
            others = new HashMap<>(other.items);
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
            {
                CacheItem mine = this.items.get(entry.getKey());
                CacheItem theirs = copy(entry.getValue());

                // Example: finished here at path A and unfinished there keeps A; finished there at
                // path B deletes A's file and takes B's record. A URI with no finished record here
                // always takes theirs.
                if (mine != null && mine.finished)
                {
                    if (!theirs.finished)
                        continue;

                    if (!mine.filePath.equals(theirs.filePath))
                        delete(entry.getKey(), mine.filePath);
                }

                this.items.put(entry.getKey(), theirs);
            }
        }
    }

    /**
     * Deletes on a FileDeleteTask; the delete listener is read when the result arrives and may be
     * null then.
     */
    private void delete(final String from_uri, final String path)
    {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public void onDeleteResult(boolean success)
            {
                MapDeleteListener listener = AudioCacheMap.this.deleteListener;

                if (listener != null)
                    listener.onDeleteResult(from_uri, path, success);
            }
        }).execute(path);
    }

    synchronized boolean isTracked(String from_uri)
    {
        return this.items.containsKey(from_uri);
    }

    /** Creates a missing record; the status listener hears of every real change. */
    void setState(String from_uri, CacheItem.DownloadState state)
    {
        AudioCacheApi.StatusListener listener = null;

        // The listener is called outside the lock, so it can call back into the map without
        // holding it.
        synchronized (this)
        {
            CacheItem item = entry(from_uri);

            // Setting the same state again creates a missing record but notifies no one.
            if (item.state != state)
            {
                item.state = state;
                listener = this.statusListener;
            }
        }

        if (listener != null)
            listener.onStatusChanged(from_uri, state);
    }

    synchronized CacheItem.DownloadState getState(String from_uri)
    {
        CacheItem item = this.items.get(from_uri);
        // An unknown URI reads as NONE without creating a record.
        return item != null ? item.state : CacheItem.DownloadState.NONE;
    }

    synchronized void setFinished(String from_uri, boolean finished)
    {
        entry(from_uri).finished = finished;
    }

    synchronized boolean isCached(String from_uri)
    {
        CacheItem item = this.items.get(from_uri);
        return item != null && item.finished;
    }

    /** The file of a URI; a path (as CacheItem.filePath holds) is returned as it is. */
    synchronized String getFilePath(String keyOrPath)
    {
        CacheItem item = this.items.get(keyOrPath);

        if (item != null)
            return item.filePath;

        // Example: an unknown "/data/x.mp3" comes back as it is; an unknown URL or null gives an
        // empty string.
        return keyOrPath != null && keyOrPath.startsWith("/") ? keyOrPath : "";
    }

    synchronized CacheItem getItem(String from_uri)
    {
        CacheItem item = this.items.get(from_uri);
        // An unknown URI gives CacheItem.empty() rather than null.
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * The folder "audio_cache" in the app's files. A map has no Context of its own, so it asks the
     * process for its application.
     */
    String getDirectory()
    {
        try
        {
            // The application is reached through ActivityThread.currentApplication by reflection;
            // if that fails, IllegalStateException is thrown.
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new File(application.getFilesDir(), "audio_cache").getAbsolutePath();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A file in getDirectory() named after the URI's last segment, made unique by the URI's hash. */
    String createPath(String from_uri)
    {
        String name = Uri.parse(from_uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become "_"; a URI
        // without a last segment gives an empty name.
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        // Example: hash 0x1a2b and last segment "my song.mp3" give "1a2b_my_song.mp3"; a negative
        // hash gives eight hex digits, as "ffffff9c". Two URIs with the same hash and name share
        // one file.
        return new File(getDirectory(), Integer.toHexString(from_uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    synchronized void setPath(String from_uri, String path)
    {
        entry(from_uri).filePath = path;
    }

    synchronized void setProgress(String from_uri, int progress)
    {
        entry(from_uri).progress = progress;
    }

    synchronized JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            // The state is stored by enum name, so renaming a DownloadState makes fromJson fail on
            // files already written.
            record.put("state", item.state.name());
            record.put("finished", item.finished);
            record.put("path", item.filePath);
            record.put("progress", item.progress);
            json.put(entry.getKey(), record);
        }

        return json;
    }

    /**
     * A record missing any field throws JSONException; an unknown state name throws
     * IllegalArgumentException from valueOf.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException
    {
        // The loaded map starts with no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();

        while (keys.hasNext())
        {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.state = CacheItem.DownloadState.valueOf(record.getString("state"));
            item.finished = record.getBoolean("finished");
            item.filePath = record.getString("path");
            item.progress = record.getInt("progress");
        }

        return map;
    }
}
