/*
 * Robolectric tests of AudioCacheService as the screens drive it. A local HttpServer on a free
 * port serves 100,000 seeded random bytes on three paths. A LocalBroadcastManager receiver
 * collects the service's broadcasts into received, which got() searches. Tests bind the service,
 * start work by intent or by direct call, and poll with until(). Two latches coordinate with the
 * server threads: reached opens once the first 1,000 bytes are flushed, and gate holds /slow.ogg
 * back until it is released, so a download can be caught part-way.
 */
package com.solvivel.soyluna;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The download cache driven as the screens drive it, against an HTTP server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of extra keys; A prefixes both actions ("action.") and broadcasts ("broadcast.").
     */
    private static final String X = "com.solvivel.soyluna.extra.";
    private static final String A = "com.solvivel.soyluna.AudioCache.";
    private static final byte[] AUDIO = new byte[100000];
    static
    {
        // A fixed seed gives the same bytes in every run; tests compare whole files against them.
        new Random(7).nextBytes(AUDIO);
    }
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Opens on the first flushed partial response; later countDown calls have no effect.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;

    /**
     * Declares the full 100,000-byte length, flushes the first 1,000 so the client holds partial
     * data, then signals reached. A slow answer waits on gate before the remaining 99,000.
     */
    private void answer(HttpExchange exchange, int code, String type, boolean slow) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, AUDIO.length);

        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(AUDIO, 0, 1000);
            out.flush();
            reached.countDown();

            if (slow)
                gate.await();

            out.write(AUDIO, 1000, AUDIO.length - 1000);
        }
        catch (InterruptedException e)
        {
            // The handler may throw only IOException, so an interrupt is wrapped.
            throw new IOException(e);
        }
    }

    @Before
    public void setUp() throws IOException
    {
        // The sandbox outlives a test: drop the statics that a process would start without.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Drops both cached maps, so each test starts with no record in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio423433_cache.dat", null);
        // Port 0 lets the system pick a free port; url() reads back the one that was bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool keeps a /slow.ogg handler blocked on gate from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // The downloader must ask for audio.
        server.createContext("/a.ogg", e -> answer(e, "audio/*".equals(e.getRequestHeaders().getFirst("Accept")) ? 200 : 406, "audio/ogg", false));
        server.createContext("/slow.ogg", e -> answer(e, 200, "audio/ogg", true));
        // Serves the same bytes labelled as HTML, so only the content type can cause the refusal.
        server.createContext("/page", e -> answer(e, 200, "text/html; charset=utf-8", false));
        server.start();
        IntentFilter filter = new IntentFilter();

        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(A + "broadcast." + action);

        // An intent matches a filter only if the filter holds each of its categories, so this
        // admits broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Releases any handler still waiting on gate, so stop(0) does not leave a thread blocked.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService bind()
    {
        // The one-slot array lets the anonymous connection write the service; it stays null if
        // Host.run delivers no connection.
        Host.bindable(AudioCacheService.class, null);
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                bound[0] = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.run();
        return bound[0];
    }

    /** Runs the services (and their threads) until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException
    {
        // Gives up after 10 seconds, running Host before each check and sleeping 5 ms between
        // checks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
        {
            Host.run();

            if (condition.getAsBoolean())
                return;
        }

        fail("timed out");
    }

    private boolean got(String action, String key, String value)
    {
        // received is copy-on-write, so this loop can run while the receiver appends.
        for (Intent intent : received)
            if (intent.getAction().equals(A + "broadcast." + action) && value.equals(intent.getStringExtra(X + key)))
                return true;

        return false;
    }

    private Intent cacheIntent(String action, String key, String value)
    {
        return new Intent(A + "action." + action, null, app, AudioCacheService.class).putExtra(X + key, value);
    }

    @Test
    public void downloadRefusesHtmlAndDeletes() throws Exception
    {
        final AudioCacheService cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        final String uri = url("/a.ogg");
        // Autoplay is asked with a PendingIntent broadcasting "test.PLAY"; the first broadcast
        // intent checked below must be that one.
        app.startService(cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        until(() -> got("DOWNLOADED", "FROM_URI", uri));
        File file = new File(cache.getFilePath(uri));
        File directory = new File(app.getFilesDir(), "audio_cache");
        assertEquals(directory, file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).finished);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        final String page = url("/page");
        assertTrue(cache.startDownload(page, false, false, null));
        until(() -> cache.getItem(page).state == CacheItem.DownloadState.ERROR && got("ERROR", "ERROR_MESSAGE", "Unacceptable content type text/html; charset=utf-8"));
        // Only the audio file is in the directory; the refused page left no file behind.
        assertEquals(1, directory.list().length);

        // The current file changes before the delete ends: the delete's result goes to the map it was asked of.
        cache.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 1);
        cache.setCurrentFile("Audio423433_cache.dat");
        until(() -> got("DELETED", "TO_PATH", file.getPath()));
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
    }

    @Test
    public void aDownloadOfACachedTrackLeavesNoNotificationAndTheNextIsSaved() throws Exception
    {
        final AudioCacheService cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        final String uri = url("/a.ogg");
        cache.download(uri);
        until(() -> got("SAVED", "FILENAME", "audio_cache.dat"));
        // Downloading a uri that is already cached returns true and must leave the service out of
        // the foreground.
        assertTrue(cache.download(uri));
        Host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());

        received.clear();
        // Opened beforehand so /slow.ogg runs straight through to the save.
        gate.countDown();
        final String next = url("/slow.ogg");
        cache.download(next);
        until(() -> got("SAVED", "FILENAME", "audio_cache.dat"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath())).contains("slow.ogg"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        final AudioCacheService cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        final String uri = url("/slow.ogg");
        cache.startDownload(uri, false, false, null);
        // Waits for the partial data and the DOWNLOADING state, so the cancel lands mid-transfer;
        // gate opens afterwards so the handler can finish.
        until(() -> reached.getCount() == 0 && cache.getItem(uri).state == CacheItem.DownloadState.DOWNLOADING);
        cache.cancelDownload(uri);
        Host.run();
        gate.countDown();
        until(() -> cache.getItem(uri).state == CacheItem.DownloadState.CANCELLED);
        // A cancelled download leaves no file in the cache directory.
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    /**
     * A download started for a per-screen file ends after the switch to the shared file, so the
     * updater records it in the per-screen file; the merge brings it into the shared file, which
     * then survives a save and a load.
     */
    @Test
    public void perScreenFileIsUpdatedMergedSavedAndLoaded() throws Exception
    {
        final AudioCacheService cache = bind();
        cache.setCurrentFile("Audio423433_cache.dat");
        final String uri = url("/slow.ogg");
        cache.startDownload(uri, false, false, null);
        until(() -> reached.getCount() == 0);
        cache.setCurrentFile("audio_cache.dat");
        Host.run();
        gate.countDown();
        until(() -> got("DOWNLOADED", "FROM_URI", uri));
        // The shared map holds no record of the download, which went to the per-screen map.
        assertFalse(cache.isTracked(uri));

        // As in a new process: the per-screen map is only in its file.
        AudioCacheService.putCacheMap("Audio423433_cache.dat", null);
        cache.scheduleMerge("Audio423433_cache.dat");
        // The merge is done once the shared map has the uri and the per-screen file is deleted.
        until(() -> cache.isCached(uri) && !app.getFileStreamPath("Audio423433_cache.dat").exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));

        received.clear();
        // With no file name given, the SAVED broadcast names the current file, audio_cache.dat.
        app.startService(cacheIntent("SAVE_CACHE", "FILENAME", null));
        until(() -> got("SAVED", "FILENAME", "audio_cache.dat"));
        // The finished download in the file is kept against an unfinished record in memory.
        cache.setFinished(uri, false);
        app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        until(() -> got("LOADED", "FILENAME", "audio_cache.dat"));
        assertTrue(cache.isCached(uri));
    }
}
