/*
 * Robolectric tests drive the track-info lookup tasks against a local HTTP server and the shadow
 * metadata retriever, gathering whatever the listener and callback deliver into one shared list.
 * The setup hook runs each task's background work inline, so delivered() only idles the main
 * looper to run the result callbacks and then reads the last entry. Failures are checked through
 * the "url code" string and the shared empty ShoutcastInfo.
 */
package com.solvivel.soyluna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The track-info lookups: a live stream's status page, and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Shared by the listener and callback; delivered() clears it first, so each check sees only
     * one task's deliveries.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Records an error as one "url code" string, so a test compares a single value.
     */
    private final MetadataLookupTask.TrackListener listener = new MetadataLookupTask.TrackListener()
    {
        @Override
        public void onInfoLoaded(ShoutcastInfo info)
        {
            results.add(info);
        }

        @Override
        public void onError(String url, int code)
        {
            results.add(url + " " + code);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            results.add(info);
        }
    };

    @Before
    public void runTasksAtOnce()
    {
        // Background work then runs on the thread calling execute; only the posted result
        // callbacks wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the main thread's part of a task just started (its callbacks); returns the last thing delivered. */
    private Object delivered(AsyncTask<?, ?, ?> task)
    {
        results.clear();
        shadowOf(getMainLooper()).idle();
        // The last entry, not the first: on failure the error string arrives first and the empty
        // info after it. Throws if nothing was delivered.
        return results.get(results.size() - 1);
    }

    @Test
    public void statusPageParsedOrErrorCodes() throws Exception
    {
        // A one-element array lets the handler lambda see the page change between lookups. Fields
        // read 3 listeners, online 1, peak 7, max 100, unique 5, bitrate 128, then a title whose
        // comma must survive parsing.
        final String[] page = {"<html><body>3,1,7,100,5,128,Song, with a comma</body></html>"};
        // Port 0 takes a free port. The stream URL below ends in /live, yet only /7.html answers,
        // so the lookup must reach the status page from the stream's host.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
            // A null page gives 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, page[0] == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
        try
        {
            ShoutcastInfo info = (ShoutcastInfo)delivered(new MetadataLookupTask(listener).execute(stream));
            // Exactly one delivery on success: no error call comes before the info.
            assertEquals(1, results.size());
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(7, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(5, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Song, with a comma", info.getSongTitle());

            page[0] = "<html><body>Not a status page</body></html>";
            assertSame(ShoutcastInfo.empty(), delivered(new MetadataLookupTask(listener).execute(stream)));
            // A page that is not in the status form is reported with code -3.
            assertEquals(stream + " -3", results.get(0));

            // An HTTP error is remembered as bad; a server that can't be reached is asked again.
            page[0] = null;
            assertSame(ShoutcastInfo.empty(), delivered(new MetadataLookupTask(listener).execute(stream)));
            // The 404 response is reported with code -1.
            assertEquals(stream + " -1", results.get(0));
        }
        finally
        {
            server.stop(0);
        }
        // With the server stopped the connection fails, reported with code -2.
        assertSame(ShoutcastInfo.empty(), delivered(new MetadataLookupTask(listener).execute(stream)));
        assertEquals(stream + " -2", results.get(0));
    }

    @Test
    public void fileTagsDeliveredOrNull() throws Exception
    {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow retriever finds tags by a source built from the same descriptor, offset and
        // length the task uses.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackInfo info = (TrackInfo)delivered(new AssetInfoTask(callback).execute(asset));
        assertEquals("Ana", info.artist);
        // Album was never registered, so it stays null.
        assertNull(info.album);
        assertEquals("2001", info.year);

        String remote = "http://localhost:8080/tone.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Luna");
        assertEquals("Luna", ((TrackInfo)delivered(new ShoutcastInfoTask(callback).execute(remote))).album);
        // A URL with no registered tags delivers null instead of a TrackInfo.
        assertNull(delivered(new ShoutcastInfoTask(callback).execute("http://localhost:8080/untagged.mp3")));
        file.delete();
    }
}
