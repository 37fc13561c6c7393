/*
 * Reads an asset's tags off the main thread and hands the result to the TrackInfoCallback. The
 * result is null when the retriever rejects the data.
 */
package com.solvivel.soyluna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset, given as its AssetFileDescriptor, which is closed afterwards. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is read. Its start offset and length bound the asset within
        // the file the descriptor opens.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from the retriever yields null, which onPostExecute passes on as
            // having no tags.
            return null;
        }
        finally
        {
            try
            {
                // Runs on success and on failure alike. Errors while releasing or closing are
                // dropped.
                retriever.release();
                fd.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
