/*
 * Drives SetRingtoneService through the intent the screens send: run puts an asset track, its
 * folder and a sound type into the start intent, starts the service and reads back the broadcast
 * it sends. The receiver registered before each test keeps the last part of each broadcast action
 * in results, and run expects exactly one. One test makes each of the three sound types the
 * default and checks the copied bytes and the media row; the other checks that a missing track
 * ends in an error.
 */
package com.solvivel.soyluna;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SetRingtoneService through its start intent, as the screens send it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Both the start intent's folder extra and the asset the first test compares against come from
     * this folder.
     */
    private static final String FOLDER = "Audio423433/playlist_853818_702461_423433";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter("com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.solvivel.soyluna.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the text after the last dot, so "...SetRingtoneService.RINGTONE_SET"
                // is stored as "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Starts the service as the screens do; returns the one broadcast that comes back. */
    private String run(String file, int type)
    {
        // Clearing first means a broadcast from an earlier call can't count toward this one.
        results.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_ITEM", new AudioItem(file, "A4", null, AudioItem.TrackType.ASSET));
        intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.solvivel.soyluna.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        Host.run();
        // A missing or duplicate broadcast fails the test here, before any result is returned.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void eachTypeBecomesTheDefaultSound() throws Exception
    {
        byte[] tone = read(app.getAssets().open(FOLDER + "/tone_a4.ogg"));
        // These three arrays go in step, so index i pairs one sound type with its MediaStore flag
        // and standard folder.
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

        for (int i = 0; i < types.length; i++)
        {
            assertEquals("RINGTONE_SET", run("tone_a4.ogg", types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(tone, read(app.getContentResolver().openInputStream(sound)));

            // The projection order fixes the indexes read below: 0 is the type flag, 1 the title,
            // 2 the relative path.
            try (Cursor cursor = app.getContentResolver().query(sound, new String[] {flags[i], MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null))
            {
                assertTrue(cursor.moveToFirst());
                assertEquals(1, cursor.getInt(0));
                // "A4" is the title run gives the AudioItem, so this shows it reached the media
                // row.
                assertEquals("A4", cursor.getString(1));
                assertTrue(cursor.getString(2).startsWith(folders[i]));
            }
        }
    }

    private static byte[] read(InputStream in) throws Exception
    {
        // The try-with-resources closes the stream even when reading throws.
        try (InputStream input = in)
        {
            return input.readAllBytes();
        }
    }

    @Test
    public void unreadableTrackEndsInError()
    {
        assertEquals("ERROR", run("no_such_tone.ogg", RingtoneManager.TYPE_ALARM));
    }
}
