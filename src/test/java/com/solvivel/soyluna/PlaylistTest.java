package com.solvivel.soyluna;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build(String screen, int files, int titles, int descriptions, int types)
    {
        Playlist.Builder builder = new Playlist.Builder(this.context).withResources(this.context, files, titles, descriptions, types);
        builder.key = screen + "/playlist_853818_702461_" + screen.substring(5);
        builder.ownerClassName = "com.solvivel.soyluna." + screen;
        return builder.build();
    }

    private Playlist tones()
    {
        return build("Audio423433", R.array.Audio423433_track_files, R.array.Audio423433_track_titles,
            R.array.Audio423433_track_descriptions, R.array.Audio423433_track_types);
    }

    private static List<String> uris(Playlist playlist)
    {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getItemUri(i));
        return uris;
    }

    @Test
    public void buildsEachScreensPlaylistFromItsArrays() throws Exception
    {
        Playlist[] playlists = {tones(),
            build("Audio423435", R.array.Audio423435_track_files, R.array.Audio423435_track_titles,
                R.array.Audio423435_track_descriptions, R.array.Audio423435_track_types),
            build("Audio423437", R.array.Audio423437_track_files, R.array.Audio423437_track_titles,
                R.array.Audio423437_track_descriptions, R.array.Audio423437_track_types),
            build("Audio423439", R.array.Audio423439_track_files, R.array.Audio423439_track_titles,
                R.array.Audio423439_track_descriptions, R.array.Audio423439_track_types)};
        int[][] types = {{R.array.Audio423433_track_types, R.array.Audio423433_track_files},
            {R.array.Audio423435_track_types, R.array.Audio423435_track_files},
            {R.array.Audio423437_track_types, R.array.Audio423437_track_files},
            {R.array.Audio423439_track_types, R.array.Audio423439_track_files}};
        int[] sizes = {3, 3, 1, 1};
        for (int p = 0; p < 4; p++)
        {
            Playlist playlist = playlists[p];
            assertEquals(sizes[p], playlist.size());
            assertEquals(p >= 2, Playlist.isExpandable(this.context, types[p][0], types[p][1]));
            assertEquals(0, playlist.getCurrentIndex());
            for (int i = 0; i < playlist.size(); i++)
            {
                AudioItem item = playlist.getItem(i);
                assertNotNull(item.title);
                if (item.isAsset())
                    assertTrue(this.context.getAssets().openFd(playlist.folder + "/" + item.uri).getLength() > 1000);
            }
        }
        AudioItem remote = playlists[1].getItem(1);
        AudioItem live = playlists[1].getItem(2);
        assertTrue(remote.isCacheable() && remote.hasShareableUri() && !remote.trackType.isLiveStream());
        assertTrue(live.trackType.isLiveStream() && live.hasShareableUri() && !live.isCacheable());
        assertFalse(playlists[1].getItem(0).hasShareableUri());
    }

    @Test
    public void savedPlaylistLoadsTheSame() throws Exception
    {
        Playlist playlist = tones();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(this.context, "Audio423433_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(this.context, "Audio423433_playlist.json");
        assertTrue(loader.lastModified >= before && loader.lastModified == saver.lastModified);
        Playlist loaded = loader.read(this.context);
        assertTrue(loaded.matches(playlist) && loaded.hasSameTracks(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(playlist.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        try
        {
            new Playlist.PlaylistLoader().open(this.context, "none.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.open(this.context, "Audio423433_playlist.json");
        assertTrue(cancelled.isCancelled() && cancelled.lastModified == 0);
    }

    @Test
    public void expandsTheM3uServedOnLocalhost() throws Exception
    {
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), 0);
        server.start();
        try
        {
            String base = "http://localhost:" + server.getPort() + "/";
            String[] files = this.context.getResources().getStringArray(R.array.Audio423437_track_files);
            files[0] = files[0].replace("http://localhost:" + MediaServer.PORT + "/", base);
            String[] titles = this.context.getResources().getStringArray(R.array.Audio423437_track_titles);
            String[] descriptions = this.context.getResources().getStringArray(R.array.Audio423437_track_descriptions);
            String[] types = this.context.getResources().getStringArray(R.array.Audio423437_track_types);
            Playlist expanded = new Playlist.PlaylistExpander("owner", "Audio423437/key")
                .expand(files, titles, descriptions, types).build();
            assertEquals("Audio423437/key", expanded.folder);
            assertEquals(3, expanded.size());
            assertEquals(base + "stream", expanded.getItemUri(0));
            assertTrue(expanded.getItem(0).trackType.isLiveStream());
            assertEquals(base + "tone_remote.ogg", expanded.getItemUri(1));
            assertTrue(expanded.getItem(1).isCacheable());
            assertTrue(expanded.getItem(2).isAsset());

            files[0] = base + "missing.m3u";
            assertNull(new Playlist.PlaylistExpander("owner", "key").expand(files, titles, descriptions, types).build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("owner", "key");
            cancelled.cancel();
            assertNull(cancelled.expand(files, titles, descriptions, types).build());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void navigationFollowsRepeatModeAndShuffleKeepsTheCurrentTrack()
    {
        Playlist playlist = tones();
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        List<String> order = uris(playlist);
        playlist.shuffle();
        assertNotEquals(order, uris(playlist));
        assertSame(current, playlist.getCurrentItem());
        assertTrue(playlist.isCurrentIndex(playlist.indexOf(current.uri)));
        assertFalse(playlist.hasSameTracks(tones()));
        assertTrue(playlist.matches(tones()));
    }
}
