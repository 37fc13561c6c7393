package com.solvivel.soyluna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file that is neither an asset nor a live stream: a URL or a path. */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public ShoutcastInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // A failing release must not replace the result already returned.
            try
            {
                retriever.release();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // AsyncTask skips this for a cancelled task, so a cancelled lookup delivers nothing.
        callback.onTrackInfo(info);
    }
}
