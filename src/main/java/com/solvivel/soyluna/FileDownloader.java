/*
 * Each request from onStartCommand becomes a Download, recorded by FROM_URI in a map that only the
 * main thread touches and run on the single worker thread. The worker calls download(), which
 * reads the volatile cancelled flag before starting and between reads. It then posts back to the
 * main thread to drop its own map entry. The service stops itself with the latest start id only
 * when that map is empty, so a request still in the map keeps it running.
 */
package com.solvivel.soyluna;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time on its own worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the
 * request's extras. The file is written next to TO_PATH and renamed when complete, so TO_PATH never
 * holds a partial file. A CANCEL intent arrives on the main thread while a download runs and stops
 * the download of its FROM_URI.
 */
public class FileDownloader extends Service
{
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The queued or running download of each URI; used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Always the id of the most recent start, so stopSelf with it is not ignored as stale and does
     * stop the service.
     */
    private int lastStartId;

    private class Download implements Runnable
    {
        final Intent request;
        /**
         * Written on the main thread by a CANCEL or onDestroy and read on the worker thread, so it
         * must be volatile for the worker to see the change.
         */
        volatile boolean cancelled;

        Download(Intent request)
        {
            this.request = request;
        }

        @Override
        public void run()
        {
            download(this);
            FileDownloader.this.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String from_uri = Download.this.request.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");

                    // The identity check matters when a second request for the same FROM_URI has
                    // replaced this entry: the first Download finishing must not remove the
                    // second, which is still queued or running.
                    if (FileDownloader.this.downloads.get(from_uri) == Download.this)
                        FileDownloader.this.downloads.remove(from_uri);

                    if (FileDownloader.this.downloads.isEmpty())
                        stopSelf(FileDownloader.this.lastStartId);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
        this.lastStartId = startId;

        if ("com.solvivel.soyluna.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            Download download = this.downloads.get(from_uri);

            // A CANCEL only marks the Download currently mapped to its URI. When nothing is
            // running at all, this start created no work, so it stops the service itself.
            if (download != null)
                download.cancelled = true;
            else if (this.downloads.isEmpty())
                stopSelf(startId);
        }
        else
        {
            Download download = new Download(intent);
            // Replaces any earlier entry for the same URI, but the earlier Download is already
            // queued and still runs to its end.
            this.downloads.put(from_uri, download);
            this.worker.execute(download);
        }

        // The service is not restarted after being killed, so its pending requests are lost rather
        // than replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Queued downloads still run after shutdown, but they see the flag and broadcast CANCELLED
        // at once; the running one stops at its next read.
        for (Download download : this.downloads.values())
            download.cancelled = true;

        this.worker.shutdown();
        super.onDestroy();
    }

    private void broadcast(String action, Intent request, Intent extras)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);

        // Extras are added after the request's, so on a shared key the extra's value wins.
        if (extras != null)
            intent.putExtras(extras);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Runs on the worker thread. */
    private void download(Download download)
    {
        Intent request = download.request;
        File target = new File(request.getStringExtra("com.solvivel.soyluna.extra.TO_PATH"));
        // For TO_PATH /a/song.mp3 the bytes go to /a/song.mp3.part until the rename.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;

        try
        {
            if (download.cancelled)
            {
                broadcast("com.solvivel.soyluna.FileDownloader.broadcast.CANCELLED", request, null);
                return;
            }

            broadcast("com.solvivel.soyluna.FileDownloader.broadcast.DOWNLOADING", request, null);

            // A file at TO_PATH is always complete, so without OVERWRITE it is the download.
            if (!request.getBooleanExtra("com.solvivel.soyluna.extra.OVERWRITE", false) && target.exists())
            {
                broadcast("com.solvivel.soyluna.FileDownloader.broadcast.DOWNLOADED", request, null);
                return;
            }

            connection = (HttpURLConnection) new URL(request.getStringExtra("com.solvivel.soyluna.extra.FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.solvivel.soyluna.extra.ACCEPT_HEADER");

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();

            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.solvivel.soyluna.extra.UNACCEPTABLE_MIME_TYPES");

            // A header such as "Audio/MPEG; charset=x" is compared as "audio/mpeg", so the list
            // must hold lowercase types without parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength gives -1 when the size is unknown, so a TOTAL_BYTES of 0 means an
            // unknown size.
            long total = Math.max(0, connection.getContentLength());
            long count = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                int length;

                // A read blocked on a silent server ends only at the 30 second read timeout, which
                // then goes to ERROR instead of CANCELLED.
                while (!download.cancelled && (length = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, length);
                    count += length;
                    long now = System.currentTimeMillis();

                    // lastProgress starts at 0, so the first chunk always reports. After that, at
                    // most one report goes out per 250 ms, and the last bytes may go unreported
                    // before DOWNLOADED.
                    if (now - lastProgress >= 250)
                    {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.solvivel.soyluna.extra.PROGRESS_BYTES", count);
                        progress.putExtra("com.solvivel.soyluna.extra.TOTAL_BYTES", total);
                        broadcast("com.solvivel.soyluna.FileDownloader.broadcast.PROGRESS", request, progress);
                    }
                }
            }

            if (download.cancelled)
            {
                part.delete();
                broadcast("com.solvivel.soyluna.FileDownloader.broadcast.CANCELLED", request, null);
            }
            else if (part.renameTo(target))
            {
                broadcast("com.solvivel.soyluna.FileDownloader.broadcast.DOWNLOADED", request, null);
            }
            else
            {
                // Reaches the catch below, which deletes the part file and broadcasts ERROR with
                // this message.
                throw new IOException("Unable to rename " + part + " to " + target);
            }
        }
        catch (IOException e)
        {
            // Covers HTTP status and content type failures as well, before any part file exists;
            // deleting a missing file just returns false.
            part.delete();
            Intent error = new Intent();
            error.putExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE", e.getMessage());
            broadcast("com.solvivel.soyluna.FileDownloader.broadcast.ERROR", request, error);
        }
        finally
        {
            // Also runs after the early returns, when no connection was opened and connection is
            // still null.
            if (connection != null)
                connection.disconnect();
        }
    }
}
