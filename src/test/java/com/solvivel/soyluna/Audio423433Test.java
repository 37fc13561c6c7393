/*
 * Drives screen Audio423433 through a ScreenDriver as a user would, and checks what the screen
 * shows and what the AudioService does. Each test gets a fresh driver and the service in open(),
 * and close() closes the driver afterwards. Most steps come from ScreenJobs, which is given this
 * list's rows, titles and times. The other tests check the track-info dialog, the sound entries,
 * the download entries and the error line of an unplayable track. Two tests start a local
 * MediaServer for a stream or a remote file and stop it at their end.
 */
package com.solvivel.soyluna;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of screen Audio423433 (a fixed list of asset tracks), driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio423433Test
{
    /**
     * Asset folder of the three tone files. Fake tags and a forced playback failure are both keyed
     * by a path under it, so it must be where the list's files lie.
     */
    private static final String FOLDER = "Audio423433/playlist_853818_702461_423433/";
    /**
     * Built anew before each test. One test replaces it with a driver that launches track 0, so
     * close() always closes the current driver.
     */
    private ScreenDriver<Audio423433> d;
    /**
     * The service the screen plays through. Tests read its playlist and state from it, and one
     * test hands it another screen's list behind the screen's back.
     */
    private AudioService player;

    @Before
    public void open()
    {
        d = new ScreenDriver<>(Audio423433.class);
        player = Host.service(AudioService.class);
    }

    @After
    public void close()
    {
        // Ends the screen after every test, so dialogs, toasts and selection do not carry into the
        // next test.
        d.close();
    }

    @Test
    public void opensWithTitleControlsAndTracks()
    {
        // In the expected text, "> " marks the selected row. The screen opens with nothing playing
        // and row 0 marked, and the service already holds all three tracks.
        ScreenJobs.opensWith(d, "title: Tones\nplayer: No track  0:00 / 0:00  [play]\nrows:\n> A4 440 Hz\nC5 523 Hz\nE5 659 Hz\n");
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void aTappedRowPlaysAndThePlayerLineFollows()
    {
        // Row 1 is C5. Once the player line has followed, it reads 0:01 of 0:01 with a pause
        // button, and the mark has moved to the tapped row.
        d.tapRow(1);
        assertTrue(player.isPlaying());
        ScreenJobs.thePlayerLineFollows(d, "title: Tones\nplayer: C5 523 Hz  0:01 / 0:01  [pause]\nrows:\nA4 440 Hz\n> C5 523 Hz\nE5 659 Hz\n");
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        ScreenJobs.pauseBlinksTheTimeAndPlayResumes(d, 0, 2000);
        // After play has run to the end of the list, pressing play starts the list again.
        ScreenJobs.playAfterTheEndStartsTheList(d, 2);
    }

    @Test
    public void nextAndPreviousPlayOrMoveTheSelection()
    {
        // With nothing playing, next and prev only move the mark over these rows. Once row 0
        // plays, next plays C5 and prev goes back to A4.
        ScreenJobs.nextAndPrevWithNothingPlayingMoveTheMark(d, "A4 440 Hz\nC5 523 Hz\nE5 659 Hz\n");
        d.tapRow(0);
        d.click(R.id.next);
        assertEquals("C5 523 Hz", d.text(R.id.track_title));
        assertTrue(player.isPlaying());
        d.click(R.id.prev);
        assertEquals("A4 440 Hz", player.getTrackTitle());

        // While the player holds another screen's list, the buttons only move this list's selection.
        Playlist.Builder other = new Playlist.Builder(d.activity).withResources(d.activity, R.array.Audio423435_track_files,
            R.array.Audio423435_track_titles, R.array.Audio423435_track_descriptions, R.array.Audio423435_track_types);
        // Naming Audio423435 as the owner makes the service's list belong to another screen,
        // although the tracks come from that screen's resources.
        other.ownerClassName = "com.solvivel.soyluna.Audio423435";
        player.setPlaylist(other.build());
        d.click(R.id.next);
        d.click(R.id.next);
        // Prev left the mark on A4, so two clicks of next move it to E5, while the service keeps
        // its own title, A4.
        assertEquals("A4 440 Hz\nC5 523 Hz\n> E5 659 Hz\n", d.rows());
        assertEquals("A4 440 Hz", player.getTrackTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        ScreenJobs.draggingTheSeekBarSeeks(d, 0);
    }

    @Test
    public void shuffleByIndicatorAndMenu()
    {
        // The returned filter is the indicator's colour while shuffle is off. The on colour must
        // survive a recreation, and turning shuffle off from the menu is checked against the off
        // colour.
        ColorFilter off = ScreenJobs.shuffleOnByIndicator(d, d.rows());
        ColorFilter on = d.<ImageView>view(R.id.indicator_shuffle).getColorFilter();
        d.recreate();
        assertEquals(on, d.<ImageView>view(R.id.indicator_shuffle).getColorFilter());
        ScreenJobs.shuffleOffByMenu(d, off);
    }

    @Test
    public void repeatCyclesAndIsHonouredAtATracksEnd()
    {
        // The indicator steps repeat through one track, all tracks and off, and each mode is
        // checked at a track's end against the title expected then. The menu sets all tracks
        // directly.
        ScreenJobs.repeatOneByIndicator(d, 2, "E5 659 Hz");
        ScreenJobs.repeatAllByIndicator(d, "A4 440 Hz");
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
        // An asset track is shared by its title alone, with no URL after it.
        ScreenJobs.sharesWhatPlays(d, 1, "Listening to C5 523 Hz");
        ScreenJobs.sharesTheRow(d, 2, "Listening to E5 659 Hz");
    }

    @Test
    public void trackInfoShowsTheFilesTags() throws IOException
    {
        // These fake tags are read when A4's info is asked for.
        d.tags(FOLDER + "tone_a4.ogg", "Sox Tone Generator", "Test Tones", "2024");
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        // While the tags are read, a progress dialog is the first dialog shown.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        Dialog info = d.dialog();
        assertTrue(info.isShowing());
        // Dialog id 3 is the progress dialog, and it is removed once the info dialog is up.
        assertNull(shadowOf(d.activity).getDialogById(3));
        assertEquals("A4 440 Hz", d.dialogText(info, R.id.title_text));
        assertEquals("Sox Tone Generator", d.dialogText(info, R.id.artist_text));
        assertEquals("Test Tones", d.dialogText(info, R.id.album_text));
        assertEquals("2024", d.dialogText(info, R.id.year_text));
        // An asset has no stream status, so that view is null.
        assertNull(d.dialogText(info, R.id.shoutcast_text));
        assertEquals("A sine tone of 440 Hz, one and a half seconds long.", d.dialogText(info, R.id.description_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click takes effect only after the looper has run.
        d.run();
        assertFalse(info.isShowing());
    }

    @Test
    public void setAsRingtoneAfterThePermissions()
    {
        ScreenJobs.setAsRingtoneAfterThePermissions(d, 1);

        // Granted once, the next sound is set at once.
        d.contextSelect(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void thePlayerEntriesOfARow()
    {
        // An asset row that is not playing offers these six entries. While C5 plays, the shared
        // step expects Pause, Stop and Reset position as well.
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play track", d.contextTitles(1));
        ScreenJobs.thePlayerEntriesOfARow(d, 1, R.string.audio_context_menu_play_track, "C5 523 Hz", "Share, Play track, Pause, Stop, Reset position");
    }

    @Test
    public void aFixedListHasNoRefresh()
    {
        // A fixed list is never expanded, so it offers no refresh and its manager's status stays
        // UNKNOWN.
        assertNull(d.option(R.id.refresh));
        assertEquals(PlaylistStatus.UNKNOWN, Audio423433_PlaylistManager.getStatus(d.activity));
    }

    @Test
    public void goToCurrentTrackToasts()
    {
        ScreenJobs.goToCurrentTrackToasts(d);
    }

    @Test
    public void recreationKeepsListPlaybackAndTrackInfo() throws IOException
    {
        d.tags(FOLDER + "tone_c5.ogg", "Sox Tone Generator", "Test Tones", "2024");
        d.tapRow(1);
        // The track is paused after 500 ms. Shown as m:ss, that is 500 / 1000 = 0 seconds, so
        // after the recreation the line reads 0:00 of 0:01 with play offered.
        d.elapse(500);
        d.click(R.id.pause);
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        d.recreate();
        assertEquals("title: Tones\nplayer: C5 523 Hz  0:00 / 0:01  [play]\nrows:\nA4 440 Hz\n> C5 523 Hz\nE5 659 Hz\n", d.describe());
        // The info dialog that was open before the recreation shows again, with the same tags.
        Dialog info = d.dialog();
        assertTrue(info.isShowing());
        assertEquals("Test Tones", d.dialogText(info, R.id.album_text));

        d.close();
        // The second argument launches the screen with track 0. The shared step checks that a
        // recreation does not play that track again.
        d = new ScreenDriver<>(Audio423433.class, 0);
        ScreenJobs.aRecreationDoesNotReplayTheLaunchTrack(d, 0, 1);
    }

    @Test
    public void trackInfoOfAStreamOrOfAMissingFile() throws IOException
    {
        // The server starts on port 0, and the port it really uses is read back with getPort to
        // build the stream URL.
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), 0);
        server.start();
        // Row 2 is turned into a stream in place, so its info also carries the server's status.
        d.item(2).trackType = AudioItem.TrackType.STREAM;
        d.item(2).uri = "http://localhost:" + server.getPort() + "/stream";
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertTrue(d.dialogText(d.dialog(), R.id.shoutcast_text).startsWith("Stream online\nListeners: 0 (0 unique)"));
        // The title view holds the row title, a blank line, then the stream's current title.
        assertTrue(d.dialogText(d.dialog(), R.id.title_text).startsWith("E5 659 Hz\n\nTone Radio - "));
        // Robolectric's showDialog prepares a managed dialog only when it creates it, and its removeDialog
        // dismisses none: the dialog's fields and the managed dialogs are read.
        server.stop();
        // With the server stopped, the lookup still gives the row title but an empty status. These
        // are read from the activity's fields, as the existing comment explains.
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("E5 659 Hz", d.activity.trackInfoTitle);
        assertEquals("", d.activity.trackInfoShoutcast);

        // A row whose file is missing gets an error message naming the track. The info dialog
        // still shows, with that row's title.
        d.item(1).uri = "missing.ogg";
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("Unable to show track info. C5 523 Hz", d.dialogText(shown.get(shown.size() - 3), android.R.id.message));
        assertEquals("C5 523 Hz", d.activity.trackInfoTitle);
        assertTrue(d.dialog().isShowing());
        assertNull(shadowOf(d.activity).getDialogById(3));

        // A progress dialog without a pending track closes with a toast.
        d.activity.showDialog(3);
        d.run();
        assertEquals("Unable to get track info.", d.toast());
        assertNull(shadowOf(d.activity).getDialogById(3));
    }

    @Test
    public void aRemoteRowIsDownloadedPlayedWhenReadyAndDeleted() throws Exception
    {
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), 0);
        server.start();
        AudioItem remote = d.item(1);
        // Row 1 becomes a remote file, so its menu offers play-when-downloaded and download until
        // the cache holds it. After that it offers reset and delete instead.
        remote.trackType = AudioItem.TrackType.FILE;
        remote.uri = "http://localhost:" + server.getPort() + "/tone_remote.ogg";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(d.contextTitles(1).endsWith("Share, Play when downloaded, Download, Play track"));
        d.contextSelect(1, R.string.audio_context_menu_download);
        d.until(() -> cache.isCached(remote.uri));
        assertTrue(d.contextTitles(1).endsWith("Share, Play track, Reset position, Delete download"));

        // A download deleted outside the app is found missing when the screen comes back.
        assertTrue(new File(cache.getFilePath(remote.uri)).delete());
        // These calls take the activity away and back without recreating it.
        d.controller.pause().stop().restart().start().resume();
        d.run();
        // Reset position is listed here, where it was not before the download.
        assertTrue(d.contextTitles(1).endsWith("Share, Play when downloaded, Download, Play track, Reset position"));

        // Play when downloaded fetches the file again, and the track only starts once the download
        // is done.
        d.contextSelect(1, R.string.audio_context_menu_play_when_ready);
        d.until(() -> player.isPlaying());
        assertEquals("C5 523 Hz", d.text(R.id.track_title));
        d.contextSelect(1, R.string.audio_context_menu_delete_download);
        d.until(() -> !cache.isCached(remote.uri));
        server.stop();
    }

    @Test
    public void anUnplayableTrackShowsTheError() throws IOException
    {
        // Robolectric's media player throws for E5's asset descriptor, so tapping row 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(d.activity.getAssets().openFd(FOLDER + "tone_e5.ogg")), new IOException("not audio"));
        d.tapRow(2);
        // The failure is shown in place of the title, and the play button comes back.
        assertEquals("Unable to play E5 659 Hz.", d.text(R.id.track_title));
        assertTrue(d.shown(R.id.play));
    }
}
