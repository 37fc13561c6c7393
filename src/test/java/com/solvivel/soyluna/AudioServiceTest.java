/*
 * Exercises the real AudioService under Robolectric through the start intents and binding its
 * clients use. setUp has Host register the service's own binder, binds to it, records each local
 * broadcast as a short string, and gives the service a playlist built from the Audio423433
 * resource arrays. Tests send commands with start(), which Host.run() delivers to onStartCommand.
 * They advance the main looper clock with elapse(), then check the service's state and the
 * recorded events. Host.playableMedia() makes every data source a 1.5 s track, so 1600 ms of
 * elapsed time passes exactly one track end.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService as the screens, the cache's play-when-ready intent and the playlist managers use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String ACTION = "com.solvivel.soyluna.audio.action.";
    private static final String EXTRA = "com.solvivel.soyluna.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the broadcast action without its prefix, followed by the values of any known
     * extras, e.g. "STATE_CHANGED Paused" or "POSITION_CHANGED 500".
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Robolectric resets the media info provider for each test, so it is set again before
        // anything prepares a player.
        Host.playableMedia();
        // Must come before bindService below: it routes a bind intent with this action to the
        // service's real onBind binder, and keeps Host.run() from delivering that intent as a
        // start.
        Host.bindable(AudioService.class, ACTION + "START");
        app.bindService(new Intent(ACTION + "START", null, app, AudioService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                service = (AudioService) ((LocalBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper; without this idle, service would
        // still be null when setPlaylist is called below.
        shadowOf(getMainLooper()).idle();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.solvivel.soyluna.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // 31 is the length of the broadcast action prefix, so an action ending in
                // STATE_CHANGED is recorded as "STATE_CHANGED".
                String event = intent.getAction().substring(31);
                // Extras are appended in this fixed order, whatever order the service put them in.
                for (String extra : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
                {
                    if (intent.hasExtra(EXTRA + extra))
                        event += " " + intent.getExtras().get(EXTRA + extra);
                }
                events.add(event);
            }
        }, filter);

        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio423433_track_files,
            R.array.Audio423433_track_titles, R.array.Audio423433_track_descriptions, R.array.Audio423433_track_types);
        builder.key = "Audio423433/playlist_853818_702461_423433";
        builder.ownerClassName = "com.solvivel.soyluna.Audio423433";
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    /**
     * Host.run() delivers the intent and runs the work it posts before this returns; PAUSE passes
     * -1 as its index.
     */
    private void start(String action, int trackIndex)
    {
        app.startService(new Intent(ACTION + action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        Host.run();
    }

    private void play(int trackIndex)
    {
        start("PLAY", trackIndex);
        // Drops the events of starting the track, so a test sees only what follows.
        events.clear();
    }

    private void elapse(int millis)
    {
        // The test expects the shadow player's position to follow this clock: 500 ms of playing
        // reads back as position 500.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pausesAndResumesWhereItWas()
    {
        play(0);
        elapse(500);
        start("PAUSE", -1);
        elapse(500);
        // The 500 ms that passed while paused must not count.
        assertEquals(500, service.getPosition());

        start("PLAY", 0);

        // No Preparing comes between Paused and Playing, so PLAY on the paused track resumes it
        // rather than preparing it again.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 500", "STATE_CHANGED Playing"), events);
        assertEquals(500, service.getPosition());
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode()
    {
        play(1);
        // 1600 ms is past the 1.5 s length, so track 1 ends and track 2, with this title, plays.
        elapse(1600);
        assertEquals("E5 659 Hz", service.getTrackTitle());
        // Track 2 is the last of the three; under the default repeat mode its end stops the
        // service and sets the index to -1.
        elapse(1600);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        elapse(1600);
        assertEquals("C5 523 Hz", service.getTrackTitle());
        // ONE_TRACK replays track 1, and the replay goes through Preparing.
        assertTrue(events.contains("STATE_CHANGED Preparing"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        elapse(1600);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aRemoteFilePlaysFromTheCacheOnceDownloaded() throws IOException
    {
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio423435_track_files,
            R.array.Audio423435_track_titles, R.array.Audio423435_track_descriptions, R.array.Audio423435_track_types);
        service.setPlaylist(builder.build());
        String uri = service.getPlaylist().getItemUri(1);
        // Only this data source fails, so the first play(1) ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("offline"));
        play(1);
        assertTrue(service.isStopped());

        // An empty file is enough, because the media provider set in setUp treats any data source
        // as playable.
        File file = new File(app.getFilesDir(), "tone_remote.ogg");
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, file.getPath());
        map.setFinished(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        play(1);
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        assertTrue(service.isPlaying());
        // The track plays from the cached file instead of the URL.
        assertFalse(service.isStreaming());
    }

    /** The cache's play-when-ready intent names a playlist the service doesn't hold: it is loaded, then played. */
    @Test
    public void playWhenReadyLoadsThePlaylistThenPlays()
    {
        service.setPlaylist(null);
        PendingIntent load = PendingIntent.getBroadcast(app, 0, new Intent("LOAD"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2)
            .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        Host.run();
        // The one recorded broadcast is the load intent being sent; nothing plays until the
        // playlist arrives.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertTrue(service.isStopped());

        // An expansion of that playlist asks for the load once more (the manager saves, then loads), once only.
        AudioService.onPlaylistExpanded(playlist);
        AudioService.onPlaylistExpanded(playlist);
        Host.run();
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());

        // Once loaded, the service plays the track the first intent asked for (index 2).
        AudioService.onPlaylistLoaded(playlist);
        Host.run();

        assertEquals(playlist, service.getPlaylist());
        assertEquals("E5 659 Hz", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }
}
