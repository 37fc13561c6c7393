package com.solvivel.soyluna;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The job checks that the four player screens share, each run by a screen's test with that screen's data (rows,
 * titles, expected texts); what one screen does its own way stays in its test.
 */
public final class ScreenJobs
{
    /**
     * Only static jobs; never instantiated.
     */
    private ScreenJobs()
    {
    }

    private static AudioService player()
    {
        return Host.service(AudioService.class);
    }

    /** The screen shows what is described (title, player line, rows), with its four controls in the toolbar's colour; no ad. */
    public static void opensWith(ScreenDriver<?> d, String described)
    {
        assertEquals(described, d.describe());
        assertTrue(d.shown(R.id.prev) && d.shown(R.id.next) && d.shown(R.id.indicator_shuffle) && d.shown(R.id.indicator_repeat));
        // The toolbar and the controls must have plain colour backgrounds, or the casts throw.
        int toolbar = ((ColorDrawable) d.view(R.id.toolbar).getBackground()).getColor();
        assertEquals(toolbar, ((ColorDrawable) d.view(R.id.music_controls).getBackground()).getColor());
        assertFalse(d.shown(R.id.contentAdLayout));
    }

    /** A second into the playing track, the screen shows what is described; the seek bar spans the track (1.5 s). */
    public static void thePlayerLineFollows(ScreenDriver<?> d, String described)
    {
        d.elapse(1000);
        assertEquals(described, d.describe());
        SeekBar bar = d.view(R.id.seekbar);
        // The test tracks last 1.5 s, so the bar's maximum is 1500 ms; progress may differ from
        // the elapsed second by 50 ms.
        assertEquals(1500, bar.getMax());
        assertEquals(1000, bar.getProgress(), 50);
    }

    /** The row plays and is paused for pausedMillis (1000 or more; the time blinks); play resumes where it paused. */
    public static void pauseBlinksTheTimeAndPlayResumes(ScreenDriver<?> d, int row, int pausedMillis)
    {
        AudioService player = player();
        d.tapRow(row);
        d.click(R.id.pause);
        int position = player.getPosition();
        assertTrue(player.isPaused() && d.shown(R.id.play) && !d.shown(R.id.pause));
        // The time blinks in halves of 500 ms: hidden after the first half, shown after the
        // second.
        d.elapse(500);
        assertFalse(d.shown(R.id.time_current));
        d.elapse(500);
        assertTrue(d.shown(R.id.time_current));
        // The rest of the pause; pausedMillis below 1000 would give a negative duration.
        d.elapse(pausedMillis - 1000);
        d.click(R.id.play);
        assertTrue(player.isPlaying() && d.shown(R.id.pause) && d.shown(R.id.time_current));
        // Paused, the position stays within 50 ms of where it stopped.
        assertEquals(position, player.getPosition(), 50);
    }

    /** After the last row has played to its end (repeat off), play starts the list again from its first row. */
    public static void playAfterTheEndStartsTheList(ScreenDriver<?> d, int lastRow)
    {
        d.tapRow(lastRow);
        // 1600 ms runs past the 1.5 s track's end.
        d.elapse(1600);
        assertTrue(player().isStopped());
        d.click(R.id.play);
        // The first row is compared by uri rather than by item instance.
        assertEquals(d.item(0).uri, player().getCurrentItem().uri);
    }

    /** With nothing playing, next and prev only move the mark in the rows (unmarked), prev not past the first; nothing plays. */
    public static void nextAndPrevWithNothingPlayingMoveTheMark(ScreenDriver<?> d, String rows)
    {
        String[] lines = rows.split("\n");
        d.click(R.id.next);
        // Next marks the second row only; for rows "A\nB\n" the result is "A\n> B\n". replace
        // marks every equal line, so the titles must differ.
        assertEquals(rows.replace(lines[1] + "\n", "> " + lines[1] + "\n"), d.rows());
        d.click(R.id.prev);
        // The second prev finds the mark on the first row already and leaves it there.
        d.click(R.id.prev);
        assertEquals("> " + rows, d.rows());
        assertTrue(player().isStopped());
        assertNull(player().getCurrentItem());
    }

    /** The row plays; a drag to 80% of the seek bar seeks there. */
    public static void draggingTheSeekBarSeeks(ScreenDriver<?> d, int row)
    {
        d.tapRow(row);
        d.drag(R.id.seekbar, 0.8f);
        // 80% of 1500 ms is 1200 ms, shown as "0:01" since seconds are cut off, not rounded.
        assertEquals(1200, player().getPosition(), 50);
        assertEquals("0:01", d.text(R.id.time_current));
    }

    /** The indicator turns shuffle on (the rows leave their order); returns the indicator's filter while off. */
    public static ColorFilter shuffleOnByIndicator(ScreenDriver<?> d, String rowsInOrder)
    {
        ImageView indicator = d.view(R.id.indicator_shuffle);
        // Captured before the tap, so both the change and the return to it can be checked.
        ColorFilter off = indicator.getColorFilter();
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", d.toast());
        assertEquals("SHUFFLE", d.pref("PLAYLIST_MODE"));
        assertNotEquals(rowsInOrder, d.rows());
        assertNotEquals(off, indicator.getColorFilter());
        assertTrue(d.option(R.id.shuffle_mode_on).isChecked());
        return off;
    }

    /** The menu turns shuffle off; the indicator takes its filter while off again. */
    public static void shuffleOffByMenu(ScreenDriver<?> d, ColorFilter off)
    {
        d.select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", d.pref("PLAYLIST_MODE"));
        assertEquals(off, ((ImageView) d.view(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(d.option(R.id.shuffle_mode_off).isChecked());
    }

    /** The indicator's first tap repeats the current track; the row, tapped, plays again after its end. */
    public static void repeatOneByIndicator(ScreenDriver<?> d, int row, String title)
    {
        ImageView indicator = d.view(R.id.indicator_repeat);
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", d.toast());
        assertEquals("ONE_TRACK", d.pref("REPEAT_MODE"));
        // The drawable is identified by the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        d.tapRow(row);
        // Past the 1.5 s end the same track starts again, so its title still plays.
        d.elapse(1600);
        assertEquals(title, player().getTrackTitle());
    }

    /** The indicator's second tap repeats all tracks: after the last row's end, the first row (its title) plays. */
    public static void repeatAllByIndicator(ScreenDriver<?> d, String firstTitle)
    {
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", d.toast());
        // 1600 ms ends the current track; the first row follows only when that track is the list's
        // last.
        d.elapse(1600);
        assertEquals(firstTitle, d.text(R.id.track_title));
    }

    /** The indicator's third tap turns repeat off. */
    public static void repeatOffByIndicator(ScreenDriver<?> d)
    {
        ImageView indicator = d.view(R.id.indicator_repeat);
        d.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", d.toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    /** The menu item's repeat mode is saved, taken by the player and checked. */
    public static void repeatFromTheMenu(ScreenDriver<?> d, int item, Playlist.RepeatMode mode)
    {
        d.select(item);
        assertEquals(mode.name(), d.pref("REPEAT_MODE"));
        assertEquals(mode, player().getRepeatMode());
        assertTrue(d.option(item).isChecked());
    }

    /** A second into the row, stop from the options stops the player and shows 0:00 and play. */
    public static void stopFromTheOptions(ScreenDriver<?> d, int row)
    {
        d.tapRow(row);
        d.elapse(1000);
        d.select(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", d.text(R.id.time_current));
        assertTrue(d.shown(R.id.play));
    }

    /** Share from the options while the row plays sends the text. */
    public static void sharesWhatPlays(ScreenDriver<?> d, int row, String text)
    {
        d.tapRow(row);
        d.select(R.id.share);
        Intent send = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Share from the row's context menu sends the text. */
    public static void sharesTheRow(ScreenDriver<?> d, int row, String text)
    {
        d.contextSelect(row, R.string.audio_context_menu_share);
        assertEquals(text, shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The row, set as ringtone, asks for the settings permission, then for storage; granted, the ringtone is set. */
    public static void setAsRingtoneAfterThePermissions(ScreenDriver<?> d, int row)
    {
        Activity activity = d.activity;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // The settings permission is denied, so the screen has to ask for it first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        d.contextSelect(row, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) d.dialog();
        assertEquals("To set the sound, the app needs permission to change system settings.", d.dialogText(ask, android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it in the system settings, then grants the storage permission asked for.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result arrives after the mode is allowed, so the screen's check passes and it goes
        // on to the storage request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granted in the application too, so the screen's own permission check agrees with the
        // result passed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        d.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /** Granted once, the row is set as alarm sound at once; the stream's row can't be the notification sound. */
    public static void theNextSoundIsSetAtOnceButNotAStream(ScreenDriver<?> d, int row, int streamRow)
    {
        // Relies on the permissions granted by setAsRingtoneAfterThePermissions in the same test;
        // no question shows.
        d.contextSelect(row, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_ALARM));
        d.contextSelect(streamRow, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", d.toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * On a stand-in server (on the data's port, which must be free) that stalls after the first bytes, the row's
     * download runs until it is cancelled.
     */
    public static void aStalledDownloadIsCancelled(ScreenDriver<?> d, int row, String uri) throws Exception
    {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer stalling = ScreenDriver.standIn(exchange ->
        {
            // The content length promises 4000 bytes, but only 1000 come before the handler
            // blocks, so the download can't finish before the cancel.
            exchange.sendResponseHeaders(200, 4000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try
            {
                // An interruption ends the wait early; the rest is written anyway.
                gate.await();
            }
            catch (InterruptedException ignored)
            {
            }
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });

        try
        {
            d.contextSelect(row, R.string.audio_context_menu_download);
            assertTrue(d.contextTitles(row).endsWith("Share, Cancel download, Play track, Reset position"));
            d.contextSelect(row, R.string.audio_context_menu_cancel_download);
            // Released only after the cancel, so the remaining bytes reach a download already
            // asked to stop.
            gate.countDown();
            d.until(() -> cache.getItem(uri).state == CacheItem.DownloadState.CANCELLED);
        }
        finally
        {
            // Released again in case an assertion failed first, so the handler thread does not
            // block forever; a second countDown does nothing.
            gate.countDown();
            // Delay 0 stops at once and frees the port for the next server.
            stalling.stop(0);
        }
    }

    /**
     * The row is downloaded and the download deleted; played when ready, it is downloaded again and played from
     * the file.
     */
    public static void downloadedDeletedThenPlayedWhenReady(ScreenDriver<?> d, int row, String uri, String title) throws InterruptedException
    {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        AudioService player = player();
        d.contextSelect(row, R.string.audio_context_menu_download);
        d.until(() -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        assertTrue(d.contextTitles(row).endsWith("Share, Play track, Reset position, Delete download"));
        d.contextSelect(row, R.string.audio_context_menu_delete_download);
        // Deletion happens off the main thread, so the file is waited for.
        d.until(() -> !file.exists());

        d.contextSelect(row, R.string.audio_context_menu_play_when_ready);
        // Play when ready starts only once the download has finished.
        d.until(() -> player.isPlaying());
        assertEquals(title, d.text(R.id.track_title));
        // Not streaming shows the track plays from the downloaded file.
        assertTrue(cache.isCached(uri) && !player.isStreaming());
    }

    /** A download whose file is deleted outside the app is offered again when the screen starts anew. */
    public static void aDownloadWhoseFileIsGoneIsOfferedAgainOnTheNextStart(ScreenDriver<?> d, int row, String uri) throws InterruptedException
    {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        d.contextSelect(row, R.string.audio_context_menu_download);
        d.until(() -> cache.isCached(uri));
        // Deleted outside the app; the assertion also proves the file was there.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        // The new instance checks the cached files as it starts.
        d.recreate();
        assertFalse(cache.isCached(uri));
        assertTrue(d.contextTitles(row).endsWith("Share, Play when downloaded, Download, Play track, Reset position"));
    }

    /** The row's play entry plays it and brings the player entries, which act on the player. */
    public static void thePlayerEntriesOfARow(ScreenDriver<?> d, int row, int playEntry, String title, String entriesEnd)
    {
        d.contextSelect(row, playEntry);
        assertEquals(title, player().getTrackTitle());
        assertTrue(d.contextTitles(row).endsWith(entriesEnd));
        resetPositionPauseAndStop(d, row);
    }

    /** A second into the playing row, its entries reset the position, pause and stop the player. */
    public static void resetPositionPauseAndStop(ScreenDriver<?> d, int row)
    {
        AudioService player = player();
        d.elapse(1000);
        d.contextSelect(row, R.string.audio_context_menu_reset_position);
        // Right after the reset the position is under 100 ms.
        assertTrue(player.getPosition() < 100);
        d.contextSelect(row, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        d.contextSelect(row, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    /** With no track played yet, go to current track toasts so. */
    public static void goToCurrentTrackToasts(ScreenDriver<?> d)
    {
        d.select(R.id.goto_current_track);
        assertEquals("No current track", d.toast());
    }

    /**
     * The row plays half a second and is paused, and another row's info shows; recreated, the screen shows what
     * is described and the same info.
     */
    public static void recreationKeepsPlaybackAndTrackInfo(ScreenDriver<?> d, int playRow, int infoRow, String described)
    {
        d.tapRow(playRow);
        d.elapse(500);
        d.click(R.id.pause);
        d.contextSelect(infoRow, R.string.audio_context_menu_track_info);
        String shown = d.shownInfo();
        d.recreate();
        assertEquals(described, d.describe());
        assertEquals(shown, d.shownInfo());
    }

    /**
     * The screen, opened to play launchRow (the launch extra AutoPlayTrack), plays it; then tappedRow is tapped,
     * and recreated, the screen lets that row play on.
     */
    public static void aRecreationDoesNotReplayTheLaunchTrack(ScreenDriver<?> d, int launchRow, int tappedRow)
    {
        assertSame(d.item(launchRow), player().getCurrentItem());
        d.tapRow(tappedRow);
        d.recreate();
        assertTrue(player().isPlaying());
        assertSame(d.item(tappedRow), player().getCurrentItem());
    }

    /** The info dialog is closed and the row's info looked up; recreated meanwhile, the screen shows this info. */
    public static String infoAfterARecreationWhileLookingUp(ScreenDriver<?> d, int row)
    {
        ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Selected directly, without run(), so the lookup is still pending when the screen is
        // recreated.
        d.activity.onContextItemSelected(d.contextMenu(row).getItem(0));
        d.recreate();
        return d.shownInfo();
    }
}
