package com.solvivel.soyluna;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of screen Audio423439, whose list the playlist manager expands from an M3U entry on the media server
 * (localhost:8765: a live stream and a remote file) plus an asset track, driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio423439Test
{
    private static final String REMOTE = "http://localhost:8765/tone_remote.ogg";
    private static final String ROWS = "Tone Radio\nE4 330 Hz (remote)\nF4 349 Hz\n";
    private static final String LISTED = "Live stations listed by the media server.";
    private ScreenDriver<Audio423439> d;
    private AudioService player;
    private MediaServer server;
    private HttpServer standIn;

    @Before
    public void open() throws Exception
    {
        server = ScreenDriver.serve();
        d = new ScreenDriver<>(Audio423439.class);
        player = Host.service(AudioService.class);
    }

    @After
    public void stopServers()
    {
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
        server = null;
        standIn = ScreenDriver.standIn(exchange ->
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
    }

    @Test
    public void s1OpensWithTitleControlsAndTheExpandedTracks()
    {
        assertEquals("title: More Radio Streams\nplayer: No track  0:00 / 0:00  [play]\nrows:\n> " + ROWS, d.describe());
        assertTrue(d.shown(R.id.prev) && d.shown(R.id.next) && d.shown(R.id.indicator_shuffle) && d.shown(R.id.indicator_repeat));
        assertTrue(d.item(0).trackType.isLiveStream() && d.item(1).isCacheable() && d.item(2).isAsset());
        assertEquals(3, player.getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio423439_PlaylistManager.readStatus(d.activity));
        assertTrue(d.activity.getFileStreamPath("Audio423439_playlist.json").exists());
    }

    @Test
    public void s2ATappedRowPlaysEachKindAndThePlayerLineFollows()
    {
        d.tapRow(0);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals("http://localhost:8765/stream", player.getCurrentItem().uri);
        d.tapRow(1);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        d.tapRow(2);
        assertFalse(player.isStreaming());
        d.elapse(1000);
        assertEquals("title: More Radio Streams\nplayer: F4 349 Hz  0:01 / 0:01  [pause]\nrows:\nTone Radio\nE4 330 Hz (remote)\n> F4 349 Hz\n", d.describe());
        SeekBar bar = d.view(R.id.seekbar);
        assertEquals(1500, bar.getMax());
        assertEquals(1000, bar.getProgress(), 50);
    }

    @Test
    public void s3PauseBlinksTheTimeAndPlayResumes()
    {
        d.tapRow(2);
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
        assertEquals("F4 349 Hz", player.getTrackTitle());
        d.click(R.id.prev);
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());
        assertTrue(player.isPlaying());

        // While the player holds another screen's list, the buttons only move this list's selection.
        Playlist.Builder other = new Playlist.Builder(d.activity).withResources(d.activity, R.array.Audio423433_track_files,
            R.array.Audio423433_track_titles, R.array.Audio423433_track_descriptions, R.array.Audio423433_track_types);
        other.ownerClassName = "com.solvivel.soyluna.Audio423433";
        player.setPlaylist(other.build());
        d.click(R.id.next);
        assertEquals("Tone Radio\nE4 330 Hz (remote)\n> F4 349 Hz\n", d.rows());
        assertEquals("E4 330 Hz (remote)", player.getTrackTitle());
    }

    @Test
    public void s5DraggingTheSeekBarSeeks()
    {
        d.tapRow(1);
        d.drag(R.id.seekbar, 0.8f);
        assertEquals(1200, player.getPosition(), 50);
        assertEquals("0:01", d.text(R.id.time_current));
    }

    @Test
    public void s6ShuffleByIndicatorAndMenuAndTheRowsShowTheNewOrder()
    {
        ImageView indicator = d.view(R.id.indicator_shuffle);
        Object off = indicator.getColorFilter();
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", d.toast());
        assertEquals("SHUFFLE", d.pref("PLAYLIST_MODE"));
        assertNotEquals("> " + ROWS, d.rows());
        assertNotEquals(off, indicator.getColorFilter());
        assertTrue(d.option(R.id.shuffle_mode_on).isChecked());
        // A tapped row plays the track that the row shows.
        d.tapRow(2);
        assertEquals("> " + player.getTrackTitle(), d.rows().split("\n")[2]);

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
        d.tapRow(2);
        d.elapse(1600);
        assertEquals("F4 349 Hz", player.getTrackTitle());

        d.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", d.toast());
        d.elapse(1600);
        assertEquals("Tone Radio", d.text(R.id.track_title));

        d.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", d.toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        d.select(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", d.pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertTrue(d.option(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void s8StopFromTheOptions()
    {
        d.tapRow(0);
        d.elapse(1000);
        d.select(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("0:00", d.text(R.id.time_current));
        assertTrue(d.shown(R.id.play));
    }

    @Test
    public void s9ShareWhatPlaysOrARow()
    {
        d.tapRow(1);
        d.select(R.id.share);
        Intent send = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to E4 330 Hz (remote) " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
        d.contextSelect(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone Radio http://localhost:8765/stream", shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        d.contextSelect(2, R.string.audio_context_menu_share);
        assertEquals("Listening to F4 349 Hz", shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void s10TrackInfoOfEachKindOfTrack() throws Exception
    {
        d.tags("Audio423439/playlist_853818_702461_423439/tone_f4.ogg", "Sox", "Tones", "2024");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote tones");
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("F4 349 Hz | Sox | Tones | 2024 | - | A sine tone of 349 Hz shipped with the app.", d.info());
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        assertEquals("E4 330 Hz (remote) | - | Remote tones | - | - | " + LISTED, d.info());
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertTrue(d.info(), d.info().matches("Tone Radio\n\nTone Radio - .* \\| - \\| - \\| - \\| Stream online\nListeners: \\d+ \\(\\d+ unique\\)\n"
            + "Peak listeners: \\d+\nMaximum listeners: 32\nBitrate: 64 kbps \\| " + LISTED));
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
        d.contextSelect(2, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) d.dialog();
        assertEquals("To set the sound, the app needs permission to change system settings.", d.dialogText(ask, android.R.id.message));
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
        d.contextSelect(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_ALARM));
        d.contextSelect(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", d.toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void s12TheRemoteRowIsDownloadedCancelledPlayedWhenReadyAndDeleted() throws Exception
    {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play when downloaded, Download, Play track", d.contextTitles(1));
        assertTrue(d.contextTitles(0).endsWith("Share, Play stream, Reset position") && d.contextTitles(2).endsWith("Share, Play track"));

        // A server that stalls after the first bytes keeps the download running until it is cancelled.
        server.stop();
        server = null;
        CountDownLatch gate = new CountDownLatch(1);
        standIn = ScreenDriver.standIn(exchange ->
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
        standIn.stop(0);
        standIn = null;
        server = ScreenDriver.serve();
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
        d.contextSelect(0, R.string.audio_context_menu_play_stream);
        assertEquals("Tone Radio", player.getTrackTitle());
        assertTrue(d.contextTitles(0).endsWith("Share, Play stream, Pause, Stop, Reset position"));
        d.elapse(1000);
        d.contextSelect(0, R.string.audio_context_menu_reset_position);
        assertTrue(player.getPosition() < 100);
        d.contextSelect(0, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        d.contextSelect(0, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void s13RefreshExpandsSavesAndReloadsWithASpinnerMeanwhile()
    {
        Playlist shown = player.getPlaylist();
        MenuItem refresh = d.option(R.id.refresh);
        d.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        d.run();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(shown, player.getPlaylist());
        assertEquals("> " + ROWS, d.rows());
        assertEquals(PlaylistStatus.SAVED, Audio423439_PlaylistManager.readStatus(d.activity));

        // On return the saved list is loaded again.
        shown = player.getPlaylist();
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
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio423439_PlaylistManager.readStatus(d.activity));
        assertFalse(d.option(R.id.refresh).isActionViewExpanded());
        assertEquals("> " + ROWS, d.rows());
    }

    @Test
    public void s14GoToCurrentTrackToasts()
    {
        d.select(R.id.goto_current_track);
        assertEquals("No current track", d.toast());
    }

    @Test
    public void s15RecreationKeepsListPlaybackAndTrackInfo()
    {
        d.tapRow(1);
        d.elapse(500);
        d.click(R.id.pause);
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        String shown = d.info();
        d.recreate();
        assertEquals("title: More Radio Streams\nplayer: E4 330 Hz (remote)  0:00 / 0:01  [play]\nrows:\nTone Radio\n> E4 330 Hz (remote)\nF4 349 Hz\n", d.describe());
        assertEquals(shown, d.info());

        // Recreated while it looks an asset's info up, the screen shows it again, before its list is back (no tags).
        ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.activity.onContextItemSelected(d.contextMenu(2).getItem(0));
        d.recreate();
        assertEquals("F4 349 Hz | - | - | - | - | A sine tone of 349 Hz shipped with the app.", d.info());
    }

    @Test
    public void trackInfoErrorPaths() throws Exception
    {
        // The stream's status page can't be read: the info shows without it, and the stream isn't asked again.
        serverFails();
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone Radio | - | - | - | - | " + LISTED, d.info());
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
        d.run();
        assertEquals("Unable to get track info.", d.toast());
        assertFalse(d.dialog().isShowing());
    }
}
