/*
 * Drives screen Audio423437 as a user would, and checks what the screen, the AudioService and the
 * cache do. open() starts the media server before the screen opens, since the list comes from
 * expanding the server's M3U entry. close() closes the screen and then stops the server; tests
 * that need the server gone stop it themselves. rows() builds the row text with one row marked.
 * fields() joins the activity's track-info fields for lookups after the first, whose dialog views
 * are not refreshed. Besides the shared ScreenJobs steps, the tests cover the expansion and its
 * saved file, refresh, downloads and their cancelling, and track info for each kind of row.
 */
package com.solvivel.soyluna;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of screen Audio423437, driven as a user drives them. Its list is expandable: the M3U entry of the
 * media server expands into a live stream (row 0) and a remote file (row 1), followed by an asset (row 2).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio423437Test
{
    /**
     * URL of row 0, the live stream.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String REMOTE = "http://localhost:8765/tone_remote.ogg";
    /**
     * Row titles in list order: the stream, the remote file, then the asset.
     */
    private static final String ROWS = "Tone Radio\nE4 330 Hz (remote)\nD5 587 Hz\n";
    /**
     * Started for every test. A test may stop it early, and close() stops it again.
     */
    private MediaServer server;
    private ScreenDriver<Audio423437> d;
    private AudioService player;

    @Before
    public void open() throws Exception
    {
        // The server must be up before the screen opens, or the first expansion has nothing to
        // fetch.
        server = ScreenDriver.serve();
        d = new ScreenDriver<>(Audio423437.class);
        player = Host.service(AudioService.class);
    }

    @After
    public void close()
    {
        d.close();
        server.stop();
    }

    private String rows(int marked)
    {
        // Puts "> " before the marked row's title; for example, rows(1) gives "Tone Radio\n> E4
        // 330 Hz (remote)\nD5 587 Hz\n". replace changes every match, and this holds only because
        // no title here is part of another.
        return ROWS.replace(ROWS.split("\n")[marked], "> " + ROWS.split("\n")[marked]);
    }

    @Test
    public void opensWithTheListTheManagerExpanded()
    {
        ScreenJobs.opensWith(d, "title: Radio Streams\nplayer: No track  0:00 / 0:00  [play]\nrows:\n" + rows(0));
        assertEquals(STREAM, d.item(0).uri);
        assertTrue(d.item(0).trackType.isLiveStream());
        assertEquals(REMOTE, d.item(1).uri);
        assertTrue(d.item(1).isCacheable());
        assertTrue(d.item(2).isAsset());
        // expanded once, then saved for the next start
        assertEquals(PlaylistStatus.SAVED, Audio423437_PlaylistManager.getStatus(d.activity));
        // The expanded list is written to Audio423437_playlist.json in the app's files dir.
        assertTrue(new File(d.activity.getFilesDir(), "Audio423437_playlist.json").exists());
    }

    @Test
    public void aTappedRowOfEachKindPlays()
    {
        // Each row kind plays, and only the asset is not streamed. The seek bar maximum of 1500 is
        // the tone's length in ms, which m:ss shows as 1500 / 1000 = 1 second, so the line reads
        // 0:01 of 0:01.
        for (int row = 0; row < 3; row++)
        {
            d.tapRow(row);
            assertTrue(player.isPlaying());
            assertEquals(d.item(row).uri, player.getCurrentItem().uri);
            assertEquals(!d.item(row).isAsset(), player.isStreaming());
            d.elapse(1000);
            assertEquals("title: Radio Streams\nplayer: " + d.item(row).title + "  0:01 / 0:01  [pause]\nrows:\n" + rows(row), d.describe());
            assertEquals(1500, ((SeekBar) d.view(R.id.seekbar)).getMax());
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        ScreenJobs.pauseBlinksTheTimeAndPlayResumes(d, 2, 1000);
        // the time stays steady while playing
        d.elapse(500);
        assertTrue(d.shown(R.id.time_current));
        d.elapse(500);
        assertTrue(d.shown(R.id.time_current));
        ScreenJobs.playAfterTheEndStartsTheList(d, 2);
    }

    @Test
    public void nextAndPrevious()
    {
        ScreenJobs.nextAndPrevWithNothingPlayingMoveTheMark(d, ROWS);
        // From the remote row, next plays D5 and two prevs reach the stream. The mark follows the
        // playing row back to row 0.
        d.tapRow(1);
        d.click(R.id.next);
        assertEquals("D5 587 Hz", d.text(R.id.track_title));
        d.click(R.id.prev);
        d.click(R.id.prev);
        assertEquals(STREAM, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertEquals(rows(0), d.rows());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        ScreenJobs.draggingTheSeekBarSeeks(d, 2);
    }

    @Test
    public void shuffleByIndicatorAndMenu()
    {
        ColorFilter off = ScreenJobs.shuffleOnByIndicator(d, rows(0));
        // The indicator's change must reach the service, not only the icon.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        ScreenJobs.shuffleOffByMenu(d, off);
    }

    @Test
    public void repeatCyclesAndIsHonouredAtATracksEnd()
    {
        ScreenJobs.repeatOneByIndicator(d, 2, "D5 587 Hz");
        assertTrue(player.isPlaying());
        // With repeat all, the end of D5 wraps to the first row, the stream.
        ScreenJobs.repeatAllByIndicator(d, "Tone Radio");
        ScreenJobs.repeatOffByIndicator(d);
        ScreenJobs.repeatFromTheMenu(d, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void stopFromTheOptions()
    {
        ScreenJobs.stopFromTheOptions(d, 0);
    }

    @Test
    public void shareWhatPlaysOrARow()
    {
        // The stream and the remote file share their URLs, while the asset shares only its title.
        ScreenJobs.sharesWhatPlays(d, 0, "Listening to Tone Radio " + STREAM);
        ScreenJobs.sharesTheRow(d, 1, "Listening to E4 330 Hz (remote) " + REMOTE);
        ScreenJobs.sharesTheRow(d, 2, "Listening to D5 587 Hz");
    }

    @Test
    public void trackInfoOfTheStreamTheRemoteFileAndTheAsset() throws IOException
    {
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        Dialog info = d.dialog();
        assertTrue(info.isShowing());
        assertNull(shadowOf(d.activity).getDialogById(3));
        // The title view holds the row title, a blank line and the stream's current title. The
        // (?s) flag lets .* span the status lines between the listener line and the bitrate.
        assertTrue(d.dialogText(info, R.id.title_text).startsWith("Tone Radio\n\nTone Radio - "));
        assertTrue(d.dialogText(info, R.id.shoutcast_text).matches("(?s)Stream online\nListeners: 0 \\(0 unique\\)\n.*\nBitrate: 64 kbps"));
        assertNull(d.dialogText(info, R.id.artist_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        assertFalse(info.isShowing());

        // Robolectric prepares a managed dialog only when it creates it: the next ones are read from the fields.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        // The URL with an empty header map matches the setDataSource call ShoutcastInfoTask makes,
        // so the retriever finds these tags.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Media Server");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        // Only artist and year were given, so album is null. TrackInfo.read still returns info, as
        // it drops it only when all three tags are null. The empty last field is the status, which
        // a file does not have.
        assertEquals("E4 330 Hz (remote)|Media Server|null|2025|", fields());
        d.tags(folder() + "tone_d5.ogg", "Sox", "Tones", "2024");
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        // The asset's tags come from its path in the playlist's folder.
        assertEquals("D5 587 Hz|Sox|Tones|2024|", fields());
        assertEquals(d.item(2).description, d.activity.trackInfoDescription);
    }

    private String folder()
    {
        // Built from the service's playlist, so the list must be loaded before the path is built.
        return Host.service(AudioService.class).getPlaylist().folder + "/";
    }

    private String fields()
    {
        Audio423437 a = d.activity;
        // A null field prints as "null", so a missing tag and an empty one read differently.
        return a.trackInfoTitle + "|" + a.trackInfoArtist + "|" + a.trackInfoAlbum + "|" + a.trackInfoYear + "|" + a.trackInfoShoutcast;
    }

    @Test
    public void trackInfoWhenItCantBeHad()
    {
        // The server can't be reached: the stream shows without status, and its URL is asked again next time.
        server.stop();
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone Radio||||", fields());
        // No page was read, so lastMetadataHtml stays null.
        assertNull(d.activity.lastMetadataHtml);
        assertNull(shadowOf(d.activity).getDialogById(3));

        // An asset that can't be opened shows the track without tags.
        d.item(2).uri = "missing.ogg";
        // A stale artist is planted to show that the failed lookup clears the fields of the
        // earlier one.
        d.activity.trackInfoArtist = "stale";
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("D5 587 Hz||||", fields());
        assertTrue(d.dialog().isShowing());
        assertNull(shadowOf(d.activity).getDialogById(3));

        // A progress dialog without a pending track closes with a toast.
        d.activity.showDialog(3);
        d.run();
        assertEquals("Unable to get track info.", d.toast());
        assertNull(shadowOf(d.activity).getDialogById(3));
    }

    @Test
    public void setAsRingtoneAfterThePermissions()
    {
        ScreenJobs.setAsRingtoneAfterThePermissions(d, 2);

        // A live stream can't be a sound.
        d.contextSelect(0, R.string.audio_context_menu_alarm_sound);
        // The refusal comes as a toast, and the alarm sound stays unset.
        assertEquals("A live stream can't be set as the alarm sound.", d.toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theRemoteFileIsDownloadedPlayedWhenReadyAndDeleted() throws Exception
    {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(d.contextTitles(0).endsWith("Share, Play stream, Reset position"));
        assertTrue(d.contextTitles(1).endsWith("Share, Play when downloaded, Download, Play track"));
        assertTrue(d.contextTitles(2).endsWith("Share, Play track"));
        d.contextSelect(1, R.string.audio_context_menu_download);
        d.until(() -> cache.isCached(REMOTE));
        assertTrue(d.contextTitles(1).endsWith("Share, Play track, Reset position, Delete download"));
        File file = new File(cache.getFilePath(REMOTE));
        // The downloaded file must hold data, not just exist.
        assertTrue(file.length() > 0);
        d.contextSelect(1, R.string.audio_context_menu_delete_download);
        d.until(() -> !cache.isCached(REMOTE));
        assertFalse(file.exists());

        // After the delete, play when downloaded fetches the file again, so it is cached once
        // playing starts.
        d.contextSelect(1, R.string.audio_context_menu_play_when_ready);
        d.until(() -> player.isPlaying());
        assertEquals("E4 330 Hz (remote)", d.text(R.id.track_title));
        assertTrue(cache.isCached(REMOTE));
        // While the file plays, Pause and Stop join its menu, and Delete download stays last.
        assertTrue(d.contextTitles(1).endsWith("Share, Play track, Pause, Stop, Reset position, Delete download"));
        ScreenJobs.resetPositionPauseAndStop(d, 1);

        // A download deleted outside the app is found missing when the screen comes back.
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        // The activity is taken away and back without a recreation.
        d.controller.pause().stop().restart().start().resume();
        d.run();
        assertTrue(d.contextTitles(1).endsWith("Share, Play when downloaded, Download, Play track, Reset position"));
    }

    @Test
    public void cancelADownload()
    {
        // Item 6 of row 1's menu is the Download entry.
        MenuItem download = d.contextMenu(1).getItem(6);
        assertEquals("Download", download.getTitle());
        // chosen before the downloader starts: the entry to cancel it is offered
        d.activity.onContextItemSelected(download);
        assertTrue(d.contextTitles(1).contains("Cancel download"));
        MenuItem cancel = d.contextMenu(1).getItem(7);
        assertEquals("Cancel download", cancel.getTitle());
        d.activity.onContextItemSelected(cancel);
        // The first service started is FileDownloader, from the download, and the next carries its
        // CANCEL action.
        Intent start = shadowOf(d.activity.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), start.getComponent().getClassName());
        assertEquals("com.solvivel.soyluna.FileDownloader.action.CANCEL", shadowOf(d.activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void refreshExpandsAgainWithASpinner()
    {
        d.tapRow(2);
        MenuItem refresh = d.option(R.id.refresh);
        // The action view is expanded as a spinner until the expansion ends, and running the
        // looper lets it end.
        d.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        d.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio423437_PlaylistManager.getStatus(d.activity));
        // Refreshing keeps the mark and playback on row 2, and the list keeps its three tracks.
        assertEquals(rows(2), d.rows());
        assertTrue(player.isPlaying());
        assertEquals(3, player.getPlaylist().size());

        // On return the saved list is loaded again.
        d.controller.pause().stop().restart().start().resume();
        // The saved list is loaded again, with D5 still shown as the track.
        d.run();
        assertEquals(rows(2), d.rows());
        assertEquals("D5 587 Hz", d.text(R.id.track_title));

        // The radio list can't be fetched: the spinner stops and the list stays.
        server.stop();
        d.activity.onOptionsItemSelected(refresh);
        d.run();
        assertFalse(refresh.isActionViewExpanded());
        // The failure is recorded as ERROR_EXPANDING, while the old rows stay.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio423437_PlaylistManager.getStatus(d.activity));
        assertEquals(rows(2), d.rows());
    }

    @Test
    public void aRemoteFileThatCantBePlayedShowsTheError() throws IOException
    {
        // Robolectric's media player throws for the remote URL, so tapping row 1 fails and play
        // comes back.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
        d.tapRow(1);
        assertEquals("Unable to play E4 330 Hz (remote).", d.text(R.id.track_title));
        assertTrue(d.shown(R.id.play));
    }

    @Test
    public void goToCurrentTrackToasts()
    {
        ScreenJobs.goToCurrentTrackToasts(d);
    }

    @Test
    public void recreationKeepsListPlaybackAndTrackInfo()
    {
        d.tapRow(2);
        d.click(R.id.pause);
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        // The status is kept from before the recreation. The recreated dialog must show the same
        // text, without the server's counts changing it.
        String status = d.activity.trackInfoShoutcast;
        d.recreate();
        assertEquals("title: Radio Streams\nplayer: D5 587 Hz  0:00 / 0:01  [play]\nrows:\n" + rows(2), d.describe());
        Dialog info = d.dialog();
        assertTrue(info.isShowing());
        assertEquals(status, d.dialogText(info, R.id.shoutcast_text));
        assertTrue(d.dialogText(info, R.id.title_text).startsWith("Tone Radio\n\n"));
    }
}
