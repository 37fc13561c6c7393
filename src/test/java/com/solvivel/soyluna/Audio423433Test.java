package com.solvivel.soyluna;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
    private static final String FOLDER = "Audio423433/playlist_853818_702461_423433/";
    private ScreenDriver<Audio423433> d;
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
        d.close();
    }

    @Test
    public void s1OpensWithTitleControlsAndTracks()
    {
        assertEquals("title: Tones\nplayer: No track  0:00 / 0:00  [play]\nrows:\n> A4 440 Hz\nC5 523 Hz\nE5 659 Hz\n", d.describe());
        assertTrue(d.shown(R.id.prev) && d.shown(R.id.next) && d.shown(R.id.indicator_shuffle) && d.shown(R.id.indicator_repeat));
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void s2ATappedRowPlaysAndThePlayerLineFollows()
    {
        d.tapRow(1);
        assertTrue(player.isPlaying());
        d.elapse(1000);
        assertEquals("title: Tones\nplayer: C5 523 Hz  0:01 / 0:01  [pause]\nrows:\nA4 440 Hz\n> C5 523 Hz\nE5 659 Hz\n", d.describe());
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
        d.elapse(1000);
        d.click(R.id.play);
        assertTrue(player.isPlaying() && d.shown(R.id.pause) && d.shown(R.id.time_current));
        assertEquals(position, player.getPosition(), 50);
    }

    @Test
    public void s4NextAndPreviousPlayOrMoveTheSelection()
    {
        d.tapRow(0);
        d.click(R.id.next);
        assertEquals("C5 523 Hz", d.text(R.id.track_title));
        assertTrue(player.isPlaying());
        d.click(R.id.prev);
        assertEquals("A4 440 Hz", player.getTrackTitle());

        // While the player holds another screen's list, the buttons only move this list's selection.
        Playlist.Builder other = new Playlist.Builder(d.activity).withResources(d.activity, R.array.Audio423435_track_files,
            R.array.Audio423435_track_titles, R.array.Audio423435_track_descriptions, R.array.Audio423435_track_types);
        other.ownerClassName = "com.solvivel.soyluna.Audio423435";
        player.setPlaylist(other.build());
        d.click(R.id.next);
        d.click(R.id.next);
        assertEquals("A4 440 Hz\nC5 523 Hz\n> E5 659 Hz\n", d.rows());
        assertEquals("A4 440 Hz", player.getTrackTitle());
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
        String order = d.rows();
        ImageView indicator = d.view(R.id.indicator_shuffle);
        ColorFilter off = indicator.getColorFilter();
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", d.toast());
        assertEquals("SHUFFLE", d.pref("PLAYLIST_MODE"));
        assertNotEquals(order, d.rows());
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
        d.tapRow(2);
        d.elapse(1600);
        assertEquals("E5 659 Hz", player.getTrackTitle());

        d.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", d.toast());
        d.elapse(1600);
        assertEquals("A4 440 Hz", d.text(R.id.track_title));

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
        assertEquals("Listening to C5 523 Hz", send.getStringExtra(Intent.EXTRA_TEXT));
        d.contextSelect(2, R.string.audio_context_menu_share);
        assertEquals("Listening to E5 659 Hz", shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void s10TrackInfoShowsTheFilesTags() throws IOException
    {
        d.tags(FOLDER + "tone_a4.ogg", "Sox Tone Generator", "Test Tones", "2024");
        d.contextSelect(0, R.string.audio_context_menu_track_info);
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        Dialog info = d.dialog();
        assertTrue(info.isShowing());
        assertNull(shadowOf(d.activity).getDialogById(3));
        assertEquals("A4 440 Hz", d.dialogText(info, R.id.title_text));
        assertEquals("Sox Tone Generator", d.dialogText(info, R.id.artist_text));
        assertEquals("Test Tones", d.dialogText(info, R.id.album_text));
        assertEquals("2024", d.dialogText(info, R.id.year_text));
        assertNull(d.dialogText(info, R.id.shoutcast_text));
        assertEquals("A sine tone of 440 Hz, one and a half seconds long.", d.dialogText(info, R.id.description_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        assertFalse(info.isShowing());
    }

    @Test
    public void s11SetAsRingtoneAfterThePermissions()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) d.activity.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        d.contextSelect(1, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) d.dialog();
        assertEquals("To set the sound, the app needs permission to change system settings.", d.dialogText(ask, android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        Intent settings = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it in the system settings, then grants the storage permission asked for.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(d.activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(d.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(d.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        d.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_RINGTONE));

        // Granted once, the next sound is set at once.
        d.contextSelect(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void s12ThePlayerEntriesOfARow()
    {
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play track", d.contextTitles(1));
        d.contextSelect(1, R.string.audio_context_menu_play_track);
        assertEquals("C5 523 Hz", player.getTrackTitle());
        assertTrue(d.contextTitles(1).endsWith("Share, Play track, Pause, Stop, Reset position"));
        d.elapse(1000);
        d.contextSelect(1, R.string.audio_context_menu_reset_position);
        assertTrue(player.getPosition() < 100);
        d.contextSelect(1, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        d.contextSelect(1, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void s13AFixedListHasNoRefresh()
    {
        assertNull(d.option(R.id.refresh));
        assertEquals(PlaylistStatus.UNKNOWN, Audio423433_PlaylistManager.getStatus(d.activity));
    }

    @Test
    public void s14GoToCurrentTrackToasts()
    {
        d.select(R.id.goto_current_track);
        assertEquals("No current track", d.toast());
    }

    @Test
    public void s15RecreationKeepsListPlaybackAndTrackInfo() throws IOException
    {
        d.tags(FOLDER + "tone_c5.ogg", "Sox Tone Generator", "Test Tones", "2024");
        d.tapRow(1);
        d.elapse(500);
        d.click(R.id.pause);
        d.contextSelect(1, R.string.audio_context_menu_track_info);
        d.recreate();
        assertEquals("title: Tones\nplayer: C5 523 Hz  0:00 / 0:01  [play]\nrows:\nA4 440 Hz\n> C5 523 Hz\nE5 659 Hz\n", d.describe());
        Dialog info = d.dialog();
        assertTrue(info.isShowing());
        assertEquals("Test Tones", d.dialogText(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfAStreamOrOfAMissingFile() throws IOException
    {
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), 0);
        server.start();
        d.item(2).trackType = AudioItem.TrackType.STREAM;
        d.item(2).uri = "http://localhost:" + server.getPort() + "/stream";
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertTrue(d.dialogText(d.dialog(), R.id.shoutcast_text).startsWith("Stream online\nListeners: 0 (0 unique)"));
        assertTrue(d.dialogText(d.dialog(), R.id.title_text).startsWith("E5 659 Hz\n\nTone Radio - "));
        // Robolectric's showDialog prepares a managed dialog only when it creates it, and its removeDialog
        // dismisses none: the dialog's fields and the managed dialogs are read.
        server.stop();
        d.contextSelect(2, R.string.audio_context_menu_track_info);
        assertEquals("E5 659 Hz", d.activity.trackInfoTitle);
        assertEquals("", d.activity.trackInfoShoutcast);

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
        remote.trackType = AudioItem.TrackType.FILE;
        remote.uri = "http://localhost:" + server.getPort() + "/tone_remote.ogg";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(d.contextTitles(1).endsWith("Share, Play when downloaded, Download, Play track"));
        d.contextSelect(1, R.string.audio_context_menu_download);
        d.until(() -> cache.isCached(remote.uri));
        assertTrue(d.contextTitles(1).endsWith("Share, Play track, Reset position, Delete download"));

        // A download deleted outside the app is found missing when the screen comes back.
        assertTrue(new File(cache.getFilePath(remote.uri)).delete());
        d.controller.pause().stop().restart().start().resume();
        d.run();
        assertTrue(d.contextTitles(1).endsWith("Share, Play when downloaded, Download, Play track, Reset position"));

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
        ShadowMediaPlayer.addException(DataSource.toDataSource(d.activity.getAssets().openFd(FOLDER + "tone_e5.ogg")), new IOException("not audio"));
        d.tapRow(2);
        assertEquals("Unable to play E5 659 Hz.", d.text(R.id.track_title));
        assertTrue(d.shown(R.id.play));
    }
}
