/*
 * Drives screen Audio423435 as a user would, and checks what the screen shows and what the
 * AudioService does. open() makes a fresh driver for each test. stopServer() closes that driver
 * and stops the media server only if the test started it through serve(). Some tests first act
 * while no server runs and only then call serve(), so the server is never started for them in
 * open(). Shared steps come from ScreenJobs with this list's rows and titles. The remaining tests
 * check track info for each kind of row, the ways that lookup fails, and the download entries.
 */
package com.solvivel.soyluna;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of screen Audio423435, whose fixed list holds an asset track, a remote file and a live stream (both from
 * the media server on localhost:8765), driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio423435Test
{
    /**
     * Row 1's URL. It keys the remote file's fake tags and its cache entry, and it ends the shared
     * text.
     */
    private static final String REMOTE = "http://localhost:8765/tone_remote.ogg";
    /**
     * The three row titles with none marked. Putting "> " before them gives the rows with row 0
     * selected.
     */
    private static final String ROWS = "G4 392 Hz\nE4 330 Hz (remote)\nTone Radio (live)\n";
    private ScreenDriver<Audio423435> d;
    private AudioService player;
    /**
     * Stays null until serve() runs, so the cleanup stops only a server this test started.
     */
    private MediaServer server;

    @Before
    public void open()
    {
        d = new ScreenDriver<>(Audio423435.class);
        player = Host.service(AudioService.class);
    }

    @After
    public void stopServer()
    {
        d.close();
        if (server != null)
            server.stop();
    }

    private void serve() throws Exception
    {
        server = ScreenDriver.serve();
    }

    @Test
    public void opensWithTitleControlsAndTracks()
    {
        ScreenJobs.opensWith(d, "title: Mixed Tracks\nplayer: No track  0:00 / 0:00  [play]\nrows:\n> " + ROWS);
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void aTappedRowPlaysAndThePlayerLineFollows()
    {
        d.tapRow(1);
        // Row 1 is the remote file, so the service is both playing and streaming.
        assertTrue(player.isPlaying() && player.isStreaming());
        ScreenJobs.thePlayerLineFollows(d, "title: Mixed Tracks\nplayer: E4 330 Hz (remote)  0:01 / 0:01  [pause]\nrows:\nG4 392 Hz\n> E4 330 Hz (remote)\nTone Radio (live)\n");
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        ScreenJobs.pauseBlinksTheTimeAndPlayResumes(d, 0, 1000);
    }

    @Test
    public void nextAndPreviousPlayOrMoveTheSelection()
    {
        // From G4, next plays the remote file and then the live stream, and prev goes back to the
        // remote file.
        ScreenJobs.nextAndPrevWithNothingPlayingMoveTheMark(d, ROWS);
        d.tapRow(0);
        d.click(R.id.next);
        assertEquals("E4 330 Hz (remote)", d.text(R.id.track_title));
        d.click(R.id.next);
        assertEquals("Tone Radio (live)", player.getTrackTitle());
        assertTrue(player.isPlaying());
        d.click(R.id.prev);
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());

        // While the player holds another screen's list, the buttons only move this list's selection.
        Playlist.Builder other = new Playlist.Builder(d.activity).withResources(d.activity, R.array.Audio423433_track_files,
            R.array.Audio423433_track_titles, R.array.Audio423433_track_descriptions, R.array.Audio423433_track_types);
        // Naming Audio423433 as the owner makes the service's list another screen's.
        other.ownerClassName = "com.solvivel.soyluna.Audio423433";
        player.setPlaylist(other.build());
        d.click(R.id.prev);
        // Prev moves the mark from the remote file up to G4 (row 0), while the service keeps
        // playing the remote title.
        assertEquals("> " + ROWS, d.rows());
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        ScreenJobs.draggingTheSeekBarSeeks(d, 0);
    }

    @Test
    public void shuffleByIndicatorAndMenu()
    {
        ColorFilter off = ScreenJobs.shuffleOnByIndicator(d, "> " + ROWS);
        ColorFilter on = d.<ImageView>view(R.id.indicator_shuffle).getColorFilter();
        d.recreate();
        assertEquals(on, d.<ImageView>view(R.id.indicator_shuffle).getColorFilter());
        ScreenJobs.shuffleOffByMenu(d, off);
    }

    @Test
    public void repeatCyclesAndIsHonouredAtATracksEnd()
    {
        ScreenJobs.repeatOneByIndicator(d, 1, "E4 330 Hz (remote)");

        // The second tap of the indicator turns on repeat for all tracks. Next moves to the last
        // row, the stream, and 1600 ms later the list has wrapped round to G4, the first row.
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", d.toast());
        d.click(R.id.next);
        d.elapse(1600);
        assertEquals("G4 392 Hz", d.text(R.id.track_title));

        ScreenJobs.repeatOffByIndicator(d);
        ScreenJobs.repeatFromTheMenu(d, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void stopFromTheOptions()
    {
        ScreenJobs.stopFromTheOptions(d, 2);
    }

    @Test
    public void shareWhatPlaysOrARow()
    {
        d.select(R.id.share);
        // With nothing played, the share option names G4, the marked row. As an asset, it gets no
        // URL.
        assertEquals("Listening to G4 392 Hz", shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Remote and stream rows add their URL after the title.
        ScreenJobs.sharesWhatPlays(d, 1, "Listening to E4 330 Hz (remote) " + REMOTE);
        ScreenJobs.sharesTheRow(d, 2, "Listening to Tone Radio (live) http://localhost:8765/stream");
    }

    @Test
    public void trackInfoOfEachKindOfTrack() throws Exception
    {
        serve();
        // The asset gets full tags by its path. The remote file gets only an album, keyed by its
        // URL.
        d.tags("Audio423435/playlist_853818_702461_423435/tone_g4.ogg", "Sox", "Tones", "2024");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote tones");
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        // shownInfo joins title, artist, album, year, stream status and description with " | ",
        // and "-" stands for an empty field.
        assertEquals("G4 392 Hz | Sox | Tones | 2024 | - | A sine tone of 392 Hz shipped with the app.", d.shownInfo());
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        assertEquals("E4 330 Hz (remote) | - | Remote tones | - | - | A sine tone of 330 Hz from the media server; it can be downloaded.", d.shownInfo());
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        // The stream has no tags, only its status. Listener counts are matched loosely, while the
        // maximum of 32 and the 64 kbps must be exact.
        assertTrue(d.shownInfo(), d.shownInfo().matches("Tone Radio \\(live\\)\n\nTone Radio - .* \\| - \\| - \\| - \\| Stream online\nListeners: \\d+ \\(\\d+ unique\\)\n"
            + "Peak listeners: \\d+\nMaximum listeners: 32\nBitrate: 64 kbps \\| A live stream of changing tones from the media server."));
        ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        // Both the dialog and the activity's showingTrackInfo flag must be cleared by OK.
        assertFalse(d.dialog().isShowing() || d.activity.showingTrackInfo);
    }

    @Test
    public void aStreamsStatusComesBackWithTheServer() throws Exception
    {
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        // With no server, the status is missing. The next lookup, after serve(), has it, so an
        // unreachable server is not remembered.
        assertFalse(d.shownInfo(), d.shownInfo().contains("Stream online"));
        ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        serve();
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertTrue(d.shownInfo(), d.shownInfo().contains("Stream online"));
    }

    @Test
    public void setAsRingtoneAfterThePermissions()
    {
        ScreenJobs.setAsRingtoneAfterThePermissions(d, 0);
        // Row 0, the asset, is set at once; row 2, the stream, is refused.
        ScreenJobs.theNextSoundIsSetAtOnceButNotAStream(d, 0, 2);
    }

    @Test
    public void theRemoteRowIsDownloadedPlayedWhenReadyAndDeleted() throws Exception
    {
        // The remote row offers download entries, while the stream row offers only play stream
        // after Share.
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play when downloaded, Download, Play track", d.contextTitles(1));
        assertTrue(d.contextTitles(2).endsWith("Share, Play stream"));

        // With no server, the download stalls and is cancelled. Once the server runs, download,
        // delete and play-when-ready all go through.
        ScreenJobs.aStalledDownloadIsCancelled(d, 1, REMOTE);
        serve();
        ScreenJobs.downloadedDeletedThenPlayedWhenReady(d, 1, REMOTE, "E4 330 Hz (remote)");
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainOnTheNextStart() throws Exception
    {
        serve();
        ScreenJobs.aDownloadWhoseFileIsGoneIsOfferedAgainOnTheNextStart(d, 1, REMOTE);
    }

    @Test
    public void thePlayerEntriesOfARow()
    {
        ScreenJobs.thePlayerEntriesOfARow(d, 2, R.string.audio_context_menu_play_stream, "Tone Radio (live)", "Share, Play stream, Pause, Stop, Reset position");
    }

    @Test
    public void aFixedListHasNoRefresh()
    {
        assertNull(d.option(R.id.refresh));
        assertEquals(PlaylistStatus.UNKNOWN, Audio423435_PlaylistManager.getStatus(d.activity));
    }

    @Test
    public void goToCurrentTrackToasts()
    {
        ScreenJobs.goToCurrentTrackToasts(d);
    }

    @Test
    public void recreationKeepsListPlaybackAndTrackInfo() throws Exception
    {
        serve();
        // In the expected text, the remote file is paused at 0:00 of 0:01, with play offered.
        ScreenJobs.recreationKeepsPlaybackAndTrackInfo(d, 1, 2,
            "title: Mixed Tracks\nplayer: E4 330 Hz (remote)  0:00 / 0:01  [play]\nrows:\nG4 392 Hz\n> E4 330 Hz (remote)\nTone Radio (live)\n");

        // Recreated while it looks the info up, the screen looks it up again.
        assertTrue(ScreenJobs.infoAfterARecreationWhileLookingUp(d, 0).startsWith("G4 392 Hz | "));

        d.close();
        d = new ScreenDriver<>(Audio423435.class, 0);
        ScreenJobs.aRecreationDoesNotReplayTheLaunchTrack(d, 0, 1);
    }

    @Test
    public void trackInfoErrorPaths() throws Exception
    {
        // The stream's status page can't be read: the info shows without it, and the stream isn't asked again.
        HttpServer broken = ScreenDriver.standIn(exchange ->
        {
            // Length -1 sends the 404 with no body, so the status page can't be read.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        broken.stop(0);
        assertEquals("Tone Radio (live) | - | - | - | - | A live stream of changing tones from the media server.", d.shownInfo());
        serve();
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("Tone Radio (live) | - | - | - | - | A live stream of changing tones from the media server.", d.shownInfo());

        // Row 0's asset path is made to point at a file that does not exist.
        d.item(0).uri = "missing.ogg";
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        // The missing asset is reported by a toast, and the info then shows without tags.
        assertEquals("The track's file is missing from the app.", d.toast());
        assertEquals("G4 392 Hz | - | - | - | - | A sine tone of 392 Hz shipped with the app.", d.shownInfo());

        // A progress dialog without a pending track closes with its toasts.
        d.activity.showDialog(3);
        d.run();
        // Two toasts appear. d.toast() reads the latest, and showedToast finds the earlier one.
        assertTrue(ShadowToast.showedToast("Could not get the selected track."));
        assertEquals("Unable to get track info.", d.toast());
        assertFalse(d.dialog().isShowing());
    }
}
