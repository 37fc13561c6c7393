package com.solvivel.soyluna;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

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
    private static final String REMOTE = "http://localhost:8765/tone_remote.ogg";
    private static final String ROWS = "G4 392 Hz\nE4 330 Hz (remote)\nTone Radio (live)\n";
    private ScreenDriver<Audio423435> d;
    private AudioService player;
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

    /** The info dialog as shown: title, then each shown section's text ("-" when hidden). */
    private String info()
    {
        Dialog dialog = d.dialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder(d.dialogText(dialog, R.id.title_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
            text.append(" | ").append(d.dialogText(dialog, id) != null ? d.dialogText(dialog, id) : "-");
        return text.toString();
    }

    @Test
    public void s1OpensWithTitleControlsAndTracks()
    {
        assertEquals("title: Mixed Tracks\nplayer: No track  0:00 / 0:00  [play]\nrows:\n> " + ROWS, d.describe());
        assertTrue(d.shown(R.id.prev) && d.shown(R.id.next) && d.shown(R.id.indicator_shuffle) && d.shown(R.id.indicator_repeat));
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void s2ATappedRowPlaysAndThePlayerLineFollows()
    {
        d.tapRow(1);
        assertTrue(player.isPlaying() && player.isStreaming());
        d.elapse(1000);
        assertEquals("title: Mixed Tracks\nplayer: E4 330 Hz (remote)  0:01 / 0:01  [pause]\nrows:\nG4 392 Hz\n> E4 330 Hz (remote)\nTone Radio (live)\n", d.describe());
        SeekBar bar = d.view(R.id.seekbar);
        assertEquals(1500, bar.getMax());
        assertEquals(1000, bar.getProgress(), 50);
    }

    @Test
    public void s3PauseBlinksTheTimeAndPlayResumes()
    {
        d.tapRow(0);
        d.click(R.id.pause);
        int position = player.getPosition();
        assertTrue(player.isPaused() && d.shown(R.id.play) && !d.shown(R.id.pause));
        d.elapse(500);
        assertFalse(d.shown(R.id.time_current));
        d.elapse(500);
        assertTrue(d.shown(R.id.time_current));
        d.click(R.id.play);
        assertTrue(player.isPlaying() && d.shown(R.id.pause) && d.shown(R.id.time_current));
        assertEquals(position, player.getPosition(), 50);
    }

    @Test
    public void s4NextAndPreviousPlayOrMoveTheSelection()
    {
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
        other.ownerClassName = "com.solvivel.soyluna.Audio423433";
        player.setPlaylist(other.build());
        d.click(R.id.prev);
        assertEquals("> " + ROWS, d.rows());
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());
    }

    @Test
    public void s5DraggingTheSeekBarSeeks()
    {
        d.tapRow(0);
        d.drag(R.id.seekbar, 0.8f);
        assertEquals(1200, player.getPosition(), 50);
        assertEquals("0:01", d.text(R.id.time_current));
    }

    @Test
    public void s6ShuffleByIndicatorAndMenu()
    {
        ImageView indicator = d.view(R.id.indicator_shuffle);
        Object off = indicator.getColorFilter();
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", d.toast());
        assertEquals("SHUFFLE", d.pref("PLAYLIST_MODE"));
        assertNotEquals("> " + ROWS, d.rows());
        assertNotEquals(off, indicator.getColorFilter());
        assertTrue(d.option(R.id.shuffle_mode_on).isChecked());

        d.select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", d.pref("PLAYLIST_MODE"));
        assertEquals(off, indicator.getColorFilter());
        assertTrue(d.option(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void s7RepeatCyclesAndIsHonouredAtATracksEnd()
    {
        ImageView indicator = d.view(R.id.indicator_repeat);
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", d.toast());
        assertEquals("ONE_TRACK", d.pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        d.tapRow(1);
        d.elapse(1600);
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());

        d.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", d.toast());
        d.click(R.id.next);
        d.elapse(1600);
        assertEquals("G4 392 Hz", d.text(R.id.track_title));

        d.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", d.toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        d.select(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", d.pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(d.option(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void s8StopFromTheOptions()
    {
        d.tapRow(2);
        d.elapse(1000);
        d.select(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("0:00", d.text(R.id.time_current));
        assertTrue(d.shown(R.id.play));
    }

    @Test
    public void s9ShareWhatPlaysOrARow()
    {
        d.select(R.id.share);
        assertEquals("Listening to G4 392 Hz", shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        d.tapRow(1);
        d.select(R.id.share);
        Intent send = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to E4 330 Hz (remote) " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
        d.contextSelect(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone Radio (live) http://localhost:8765/stream",
            shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void s10TrackInfoOfEachKindOfTrack() throws Exception
    {
        serve();
        d.tags("Audio423435/playlist_853818_702461_423435/tone_g4.ogg", "Sox", "Tones", "2024");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote tones");
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("G4 392 Hz | Sox | Tones | 2024 | - | A sine tone of 392 Hz shipped with the app.", info());
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        assertEquals("E4 330 Hz (remote) | - | Remote tones | - | - | A sine tone of 330 Hz from the media server; it can be downloaded.", info());
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertTrue(info(), info().matches("Tone Radio \\(live\\)\n\nTone Radio - .* \\| - \\| - \\| - \\| Stream online\nListeners: \\d+ \\(\\d+ unique\\)\n"
            + "Peak listeners: \\d+\nMaximum listeners: 32\nBitrate: 64 kbps \\| A live stream of changing tones from the media server."));
        ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        assertFalse(d.dialog().isShowing() || d.activity.showingTrackInfo);
    }

    @Test
    public void s11SetAsRingtoneAfterThePermissions()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) d.activity.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        d.contextSelect(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) d.dialog();
        assertEquals("To set the sound, the app needs permission to change system settings.",
            d.dialogText(ask, android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        Intent settings = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it in the system settings, then grants the storage permission asked for.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(d.activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(d.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(d.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        d.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_RINGTONE));

        // Granted once, the next sound is set at once; a live stream can't be one.
        d.contextSelect(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_ALARM));
        d.contextSelect(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", d.toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void s12TheRemoteRowIsDownloadedPlayedWhenReadyAndDeleted() throws Exception
    {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play when downloaded, Download, Play track", d.contextTitles(1));
        assertTrue(d.contextTitles(2).endsWith("Share, Play stream"));

        // A server that stalls after the first bytes keeps the download running until it is cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer slow = ScreenDriver.standIn(exchange ->
        {
            exchange.sendResponseHeaders(200, 4000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try
            {
                gate.await();
            }
            catch (InterruptedException ignored)
            {
            }
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        d.contextSelect(1, R.string.audio_context_menu_download);
        assertTrue(d.contextTitles(1).endsWith("Share, Cancel download, Play track, Reset position"));
        d.contextSelect(1, R.string.audio_context_menu_cancel_download);
        gate.countDown();
        d.until(() -> cache.getItem(REMOTE).state == CacheItem.DownloadState.CANCELLED);
        slow.stop(0);
        serve();
        d.contextSelect(1, R.string.audio_context_menu_download);
        d.until(() -> cache.isCached(REMOTE));
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());
        assertTrue(d.contextTitles(1).endsWith("Share, Play track, Reset position, Delete download"));
        d.contextSelect(1, R.string.audio_context_menu_delete_download);
        d.until(() -> !file.exists());

        d.contextSelect(1, R.string.audio_context_menu_play_when_ready);
        d.until(() -> player.isPlaying());
        assertEquals("E4 330 Hz (remote)", d.text(R.id.track_title));
        assertTrue(cache.isCached(REMOTE) && !player.isStreaming());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainOnTheNextStart() throws Exception
    {
        serve();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        d.contextSelect(1, R.string.audio_context_menu_download);
        d.until(() -> cache.isCached(REMOTE));
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        d.recreate();
        assertFalse(cache.isCached(REMOTE));
        assertTrue(d.contextTitles(1).endsWith("Share, Play when downloaded, Download, Play track, Reset position"));
    }

    @Test
    public void s12ThePlayerEntriesOfARow()
    {
        d.contextSelect(2, R.string.audio_context_menu_play_stream);
        assertEquals("Tone Radio (live)", player.getTrackTitle());
        assertTrue(d.contextTitles(2).endsWith("Share, Play stream, Pause, Stop, Reset position"));
        d.elapse(1000);
        d.contextSelect(2, R.string.audio_context_menu_reset_position);
        assertTrue(player.getPosition() < 100);
        d.contextSelect(2, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        d.contextSelect(2, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void s13AFixedListHasNoRefresh()
    {
        assertNull(d.option(R.id.refresh));
        assertEquals(PlaylistStatus.UNKNOWN, Audio423435_PlaylistManager.getStatus(d.activity));
    }

    @Test
    public void s14GoToCurrentTrackToasts()
    {
        d.select(R.id.goto_current_track);
        assertEquals("No current track", d.toast());
    }

    @Test
    public void s15RecreationKeepsListPlaybackAndTrackInfo() throws Exception
    {
        serve();
        d.tapRow(1);
        d.elapse(500);
        d.click(R.id.pause);
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        String shown = info();
        d.recreate();
        assertEquals("title: Mixed Tracks\nplayer: E4 330 Hz (remote)  0:00 / 0:01  [play]\nrows:\nG4 392 Hz\n> E4 330 Hz (remote)\nTone Radio (live)\n", d.describe());
        assertEquals(shown, info());

        // Recreated while it looks the info up, the screen looks it up again.
        ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.activity.onContextItemSelected(d.contextMenu(0).getItem(0));
        d.recreate();
        assertTrue(info().startsWith("G4 392 Hz | "));
    }

    @Test
    public void trackInfoErrorPaths() throws Exception
    {
        // The stream's status page can't be read: the info shows without it, and the stream isn't asked again.
        HttpServer broken = ScreenDriver.standIn(exchange ->
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        broken.stop(0);
        assertEquals("Tone Radio (live) | - | - | - | - | A live stream of changing tones from the media server.", info());
        serve();
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("Tone Radio (live) | - | - | - | - | A live stream of changing tones from the media server.", info());

        d.item(0).uri = "missing.ogg";
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("The track's file is missing from the app.", d.toast());
        assertEquals("G4 392 Hz | - | - | - | - | A sine tone of 392 Hz shipped with the app.", info());

        // A progress dialog without a pending track closes with its toasts.
        d.activity.showDialog(3);
        d.run();
        assertTrue(ShadowToast.showedToast("Could not get the selected track."));
        assertEquals("Unable to get track info.", d.toast());
        assertFalse(d.dialog().isShowing());
    }
}
