package com.solvivel.soyluna;

import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;

/**
 * The jobs of screen Audio423439, whose list the playlist manager expands from an M3U entry on the media server
 * (localhost:8765: a live stream and a remote file) plus an asset track, driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio423439Test
{
    /**
     * URI of the middle row; the same string keys the metadata shadow in the track-info test and
     * ends the shared text.
     */
    private static final String REMOTE = "http://localhost:8765/tone_remote.ogg";
    /**
     * Row titles in list order: stream, remote file, asset. Tests prefix "> " to mark the first
     * row as selected.
     */
    private static final String ROWS = "Tone Radio\nE4 330 Hz (remote)\nF4 349 Hz\n";
    /**
     * Description expected for both rows listed by the media server, the stream and the remote
     * file.
     */
    private static final String LISTED = "Live stations listed by the media server.";
    private ScreenDriver<Audio423439> d;
    private AudioService player;
    private MediaServer server;
    private HttpServer standIn;

    @Before
    public void open() throws Exception
    {
        // Served before the driver is built, so the screen's expansion of the M3U entry when it
        // opens can reach it.
        server = ScreenDriver.serve();
        d = new ScreenDriver<>(Audio423439.class);
        player = Host.service(AudioService.class);
    }

    @After
    public void stopServers()
    {
        // Closes the screen before stopping the servers; a null field means the test already
        // stopped that server.
        d.close();
        if (server != null)
            server.stop();
        if (standIn != null)
            standIn.stop(0);
    }

    /** Stops the media server; a stand-in takes its port and answers every request with an HTTP error. */
    private void serverFails() throws Exception
    {
        server.stop();
        // Nulled so stopServers does not stop a server that is already down.
        server = null;
        standIn = ScreenDriver.standIn(exchange ->
        {
            // A length of -1 sends headers with no response body, so every request ends in a bare
            // 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
    }

    @Test
    public void opensWithTitleControlsAndTheExpandedTracks()
    {
        ScreenJobs.opensWith(d, "title: More Radio Streams\nplayer: No track  0:00 / 0:00  [play]\nrows:\n> " + ROWS);
        // Indexes follow ROWS, so this checks that each row kind came out of the expansion in the
        // expected position.
        assertTrue(d.item(0).trackType.isLiveStream() && d.item(1).isCacheable() && d.item(2).isAsset());
        assertEquals(3, player.getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio423439_PlaylistManager.readStatus(d.activity));
        assertTrue(d.activity.getFileStreamPath("Audio423439_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysEachKindAndThePlayerLineFollows()
    {
        d.tapRow(0);
        // Both server rows count as streaming while they play; the asset at row 2 does not.
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals("http://localhost:8765/stream", player.getCurrentItem().uri);
        d.tapRow(1);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        d.tapRow(2);
        assertFalse(player.isStreaming());
        ScreenJobs.thePlayerLineFollows(d, "title: More Radio Streams\nplayer: F4 349 Hz  0:01 / 0:01  [pause]\nrows:\nTone Radio\nE4 330 Hz (remote)\n> F4 349 Hz\n");
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        ScreenJobs.pauseBlinksTheTimeAndPlayResumes(d, 2, 1000);
        ScreenJobs.playAfterTheEndStartsTheList(d, 2);
    }

    @Test
    public void nextAndPreviousPlayOrMoveTheSelection()
    {
        // Runs before any row is tapped, so next and previous can only move the selection mark.
        ScreenJobs.nextAndPrevWithNothingPlayingMoveTheMark(d, ROWS);
        d.tapRow(0);
        // With row 0 playing, next plays row 1, and the player line's title follows.
        d.click(R.id.next);
        assertEquals("E4 330 Hz (remote)", d.text(R.id.track_title));
        d.click(R.id.next);
        assertEquals("F4 349 Hz", player.getTrackTitle());
        d.click(R.id.prev);
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());
        assertTrue(player.isPlaying());

        // While the player holds another screen's list, the buttons only move this list's selection.
        Playlist.Builder other = new Playlist.Builder(d.activity).withResources(d.activity, R.array.Audio423433_track_files,
            R.array.Audio423433_track_titles, R.array.Audio423433_track_descriptions, R.array.Audio423433_track_types);
        // An owner class of another screen marks the player's list as foreign to this screen.
        other.ownerClassName = "com.solvivel.soyluna.Audio423433";
        player.setPlaylist(other.build());
        d.click(R.id.next);
        // The mark moves from row 1 to row 2, while the player stays on the remote track.
        assertEquals("Tone Radio\nE4 330 Hz (remote)\n> F4 349 Hz\n", d.rows());
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        ScreenJobs.draggingTheSeekBarSeeks(d, 1);
    }

    @Test
    public void shuffleByIndicatorAndMenuAndTheRowsShowTheNewOrder()
    {
        ColorFilter off = ScreenJobs.shuffleOnByIndicator(d, "> " + ROWS);
        // A tapped row plays the track that the row shows.
        d.tapRow(2);
        // The third line of the rows is the tapped row; after the shuffle it must carry the mark
        // and the title that now plays.
        assertEquals("> " + player.getTrackTitle(), d.rows().split("\n")[2]);
        ScreenJobs.shuffleOffByMenu(d, off);
    }

    @Test
    public void repeatCyclesAndIsHonouredAtATracksEnd()
    {
        ScreenJobs.repeatOneByIndicator(d, 2, "F4 349 Hz");
        ScreenJobs.repeatAllByIndicator(d, "Tone Radio");
        ScreenJobs.repeatOffByIndicator(d);
        ScreenJobs.repeatFromTheMenu(d, R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void stopFromTheOptions()
    {
        ScreenJobs.stopFromTheOptions(d, 0);
    }

    @Test
    public void shareWhatPlaysOrARow()
    {
        ScreenJobs.sharesWhatPlays(d, 1, "Listening to E4 330 Hz (remote) " + REMOTE);
        ScreenJobs.sharesTheRow(d, 0, "Listening to Tone Radio http://localhost:8765/stream");
        ScreenJobs.sharesTheRow(d, 2, "Listening to F4 349 Hz");
    }

    @Test
    public void trackInfoOfEachKindOfTrack() throws Exception
    {
        // Tags for the asset's path; fields with no value show as "-".
        d.tags("Audio423439/playlist_853818_702461_423439/tone_f4.ogg", "Sox", "Tones", "2024");
        // The remote file gets only an album, looked up by its URI in the metadata shadow.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote tones");
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("F4 349 Hz | Sox | Tones | 2024 | - | A sine tone of 349 Hz shipped with the app.", d.info());
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        assertEquals("E4 330 Hz (remote) | - | Remote tones | - | - | " + LISTED, d.info());
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        // The status-page figures vary from run to run, so the regex accepts any digits; only the
        // maximum listeners and the bitrate are fixed.
        assertTrue(d.info(), d.info().matches("Tone Radio\n\nTone Radio - .* \\| - \\| - \\| - \\| Stream online\nListeners: \\d+ \\(\\d+ unique\\)\n"
            + "Peak listeners: \\d+\nMaximum listeners: 32\nBitrate: 64 kbps \\| " + LISTED));
        ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        assertFalse(d.dialog().isShowing() || d.activity.showingTrackInfo);
    }

    @Test
    public void setAsRingtoneAfterThePermissions()
    {
        ScreenJobs.setAsRingtoneAfterThePermissions(d, 2);
        ScreenJobs.theNextSoundIsSetAtOnceButNotAStream(d, 1, 0);
    }

    @Test
    public void theRemoteRowIsDownloadedCancelledPlayedWhenReadyAndDeleted() throws Exception
    {
        // Only the remote row offers the download entries; the stream and the asset end with their
        // own play entries.
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play when downloaded, Download, Play track", d.contextTitles(1));
        assertTrue(d.contextTitles(0).endsWith("Share, Play stream, Reset position") && d.contextTitles(2).endsWith("Share, Play track"));

        // The media server gives way to a stand-in that stalls the download.
        server.stop();
        // Nulled so that stopServers skips it; a fresh server is served before the next job needs
        // one.
        server = null;
        ScreenJobs.aStalledDownloadIsCancelled(d, 1, REMOTE);
        server = ScreenDriver.serve();
        ScreenJobs.downloadedDeletedThenPlayedWhenReady(d, 1, REMOTE, "E4 330 Hz (remote)");
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainOnTheNextStart() throws Exception
    {
        ScreenJobs.aDownloadWhoseFileIsGoneIsOfferedAgainOnTheNextStart(d, 1, REMOTE);
    }

    @Test
    public void thePlayerEntriesOfARow()
    {
        ScreenJobs.thePlayerEntriesOfARow(d, 0, R.string.audio_context_menu_play_stream, "Tone Radio", "Share, Play stream, Pause, Stop, Reset position");
    }

    @Test
    public void refreshExpandsSavesAndReloadsWithASpinnerMeanwhile()
    {
        Playlist shown = player.getPlaylist();
        MenuItem refresh = d.option(R.id.refresh);
        // Called directly, without running queued work, so the spinner can be seen while the
        // expansion is pending.
        d.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        d.run();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(shown, player.getPlaylist());
        assertEquals("> " + ROWS, d.rows());
        // After the refresh, the status reads SAVED and the rows match the first expansion.
        assertEquals(PlaylistStatus.SAVED, Audio423439_PlaylistManager.readStatus(d.activity));

        // On return the saved list is loaded again.
        shown = player.getPlaylist();
        // Takes the screen through stop and restart, so on return it loads the saved list into a
        // new playlist.
        d.controller.pause().stop().restart().start().resume();
        d.run();
        assertNotSame(shown, player.getPlaylist());
        assertEquals("> " + ROWS, d.rows());
    }

    @Test
    public void aListThatCannotBeExpandedStopsTheSpinnerAndKeepsTheRows() throws Exception
    {
        serverFails();
        d.select(R.id.refresh);
        // A failed expansion records ERROR_EXPANDING, while the rows from the saved list stay on
        // screen.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio423439_PlaylistManager.readStatus(d.activity));
        assertFalse(d.option(R.id.refresh).isActionViewExpanded());
        assertEquals("> " + ROWS, d.rows());
    }

    @Test
    public void goToCurrentTrackToasts()
    {
        ScreenJobs.goToCurrentTrackToasts(d);
    }

    @Test
    public void recreationKeepsListPlaybackAndTrackInfo()
    {
        ScreenJobs.recreationKeepsPlaybackAndTrackInfo(d, 1, 0,
            "title: More Radio Streams\nplayer: E4 330 Hz (remote)  0:00 / 0:01  [play]\nrows:\nTone Radio\n> E4 330 Hz (remote)\nF4 349 Hz\n");

        // Recreated while it looks an asset's info up, the screen shows it again, before its list is back (no tags).
        assertEquals("F4 349 Hz | - | - | - | - | A sine tone of 349 Hz shipped with the app.", ScreenJobs.infoAfterARecreationWhileLookingUp(d, 2));
    }

    @Test
    public void trackInfoErrorPaths() throws Exception
    {
        // The stream's status page can't be read: the info shows without it, and the stream isn't asked again.
        serverFails();
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone Radio | - | - | - | - | " + LISTED, d.info());
        // The real server is back, but the second lookup still shows no status lines.
        standIn.stop(0);
        standIn = null;
        server = ScreenDriver.serve();
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone Radio | - | - | - | - | " + LISTED, d.info());

        // An asset that can't be opened shows its info without tags.
        d.item(2).uri = "missing.ogg";
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("F4 349 Hz | - | - | - | - | A sine tone of 349 Hz shipped with the app.", d.info());

        // A progress dialog without a pending track closes with a toast.
        d.activity.showDialog(3);
        // Runs queued work so the dialog can find no pending track and close.
        d.run();
        assertEquals("Unable to get track info.", d.toast());
        assertFalse(d.dialog().isShowing());
    }
}
