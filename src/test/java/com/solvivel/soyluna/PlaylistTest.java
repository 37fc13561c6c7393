/*
 * Tests Playlist on its own, without the services. One test expands the Audio423437 resource
 * arrays, whose first entry is an M3U, against a MediaServer on a free port. It also checks that a
 * missing M3U or a cancelled expander builds nothing. The other test walks the three-track
 * Audio423433 playlist through each repeat mode and shuffles it, checking the current index after
 * each step.
 */
package com.solvivel.soyluna;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        // substring(5) drops "Audio" from the screen name to form the key's last part.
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
    public void expandsTheM3uServedOnLocalhost() throws Exception
    {
        // Port 0 lets the system choose a free port, so this test needn't wait for port 8765.
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), 0);
        server.start();
        try
        {
            String base = "http://localhost:" + server.getPort() + "/";
            String[] files = this.context.getResources().getStringArray(R.array.Audio423437_track_files);
            // The M3U entry names the fixed port; rewriting it points the expander at this
            // server's real port.
            files[0] = files[0].replace("http://localhost:" + MediaServer.PORT + "/", base);
            String[] titles = this.context.getResources().getStringArray(R.array.Audio423437_track_titles);
            String[] descriptions = this.context.getResources().getStringArray(R.array.Audio423437_track_descriptions);
            String[] types = this.context.getResources().getStringArray(R.array.Audio423437_track_types);
            Playlist expanded = new Playlist.PlaylistExpander("owner", "Audio423437/key")
                .expand(files, titles, descriptions, types).build();
            // The key passed to the expander becomes the playlist's folder.
            assertEquals("Audio423437/key", expanded.folder);
            assertEquals(3, expanded.size());
            assertEquals(base + "stream", expanded.getItemUri(0));
            assertTrue(expanded.getItem(0).trackType.isLiveStream());
            assertEquals(base + "tone_remote.ogg", expanded.getItemUri(1));
            assertTrue(expanded.getItem(1).isCacheable());
            assertTrue(expanded.getItem(2).isAsset());

            files[0] = base + "missing.m3u";
            // An M3U that can't be fetched makes build() return null instead of a partial
            // playlist.
            assertNull(new Playlist.PlaylistExpander("owner", "key").expand(files, titles, descriptions, types).build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("owner", "key");
            cancelled.cancel();
            // Cancelling before expand() also gives null.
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
        // Three tracks: indexes outside 0..2 give null.
        assertNull(playlist.getItem(3));
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Without repeat, a manual step past the last track stays there, while an automatic one
        // ends at -1 and the next starts again at 0.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK repeats only on automatic advance; a manual step still moves on.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // ALL_TRACKS wraps both ways: back from 0 to 2 and forward from 2 to 0.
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
        // After the shuffle the order differs from a fresh playlist, so hasSameTracks fails, yet
        // matches still holds.
        assertFalse(playlist.hasSameTracks(tones()));
        assertTrue(playlist.matches(tones()));
    }
}
