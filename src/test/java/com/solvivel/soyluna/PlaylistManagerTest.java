/*
 * Runs the four screens' playlist manager services through the same tests, with one parameter row
 * per screen. Each row gives the screen name, the service class, and that manager's static
 * playlist setter, getter and status reader. The last row uses setLastPlaylist, getLastPlaylist
 * and readStatus instead. Each test puts a playlist (or null) in the manager's slot and sends
 * start intents named with the screen's prefix. Host.run() delivers them and runs the worker
 * looper, and the test then compares the local broadcasts that came back and the status the
 * manager reports. The expand test also needs the media server on port 8765, which tearDown stops.
 */
package com.solvivel.soyluna;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The four playlist managers, driven by the start intents their screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The extra prefix is the same for every manager, while actions and broadcasts carry the
     * screen name (prefix()).
     */
    private static final String EXTRA = "com.solvivel.soyluna.PlaylistManager.extra.";

    /**
     * The name pattern "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        return Arrays.asList(
            row("Audio423433", Audio423433_PlaylistManager.class, Audio423433_PlaylistManager::setCurrentPlaylist,
                Audio423433_PlaylistManager::getCurrentPlaylist, Audio423433_PlaylistManager::getStatus),
            row("Audio423435", Audio423435_PlaylistManager.class, Audio423435_PlaylistManager::setCurrentPlaylist,
                Audio423435_PlaylistManager::getCurrentPlaylist, Audio423435_PlaylistManager::getStatus),
            row("Audio423437", Audio423437_PlaylistManager.class, Audio423437_PlaylistManager::setCurrentPlaylist,
                Audio423437_PlaylistManager::getCurrentPlaylist, Audio423437_PlaylistManager::getStatus),
            row("Audio423439", Audio423439_PlaylistManager.class, Audio423439_PlaylistManager::setLastPlaylist,
                Audio423439_PlaylistManager::getLastPlaylist, Audio423439_PlaylistManager::readStatus));
    }

    /**
     * The array's order must match the constructor's parameter order, as the runner passes the row
     * to it positionally.
     */
    private static Object[] row(String screen, Class<? extends Service> manager, Consumer<Playlist> set,
        Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status)
    {
        return new Object[] {screen, manager, set, get, status};
    }

    private final String screen;
    private final Class<? extends Service> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> getStatus;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; send() clears it before each batch.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PlaylistManagerTest.this.broadcasts.add(intent);
        }
    };
    /**
     * Started only by tests that call startServer(), and stopped in tearDown so the next test can
     * bind the port.
     */
    private MediaServer server;

    public PlaylistManagerTest(String screen, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
        Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> getStatus)
    {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.getStatus = getStatus;
    }

    @Before
    public void setUp()
    {
        // The slot is reached through a static method, so it can still hold the previous test's
        // playlist; clearing it makes SAVE without a shell fail as the second test expects.
        this.setPlaylist.accept(null);
        IntentFilter filter = new IntentFilter();
        // One action per outcome a manager broadcasts, each under the screen's own prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Unregistering keeps this receiver from collecting the next test's broadcasts through the
        // shared LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
        if (this.server != null)
            this.server.stop();
    }

    private String prefix()
    {
        // For screen Audio423433 this gives the package, then "Audio423433.PlaylistManager.", to
        // which "action." or "broadcast." and a name are added.
        return "com.solvivel.soyluna." + this.screen + ".PlaylistManager.";
    }

    private String filename()
    {
        // Also the FILENAME that assertBroadcast expects back, e.g. "Audio423433_playlist.json".
        return this.screen + "_playlist.json";
    }

    private Intent intent(String action)
    {
        // Every intent names the manager class explicitly and carries the playlist file name.
        return new Intent(prefix() + "action." + action, null, this.context, this.manager)
            .putExtra(EXTRA + "FILENAME", filename());
    }

    private Intent load(long maxAge)
    {
        // The age limit is in milliseconds: 0 is used where a test expects no playlist to load, 10
        // against a file 20 ms old gives STALE.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The shell playlist a screen hands over before EXPAND and SAVE. */
    private Playlist shell()
    {
        Playlist.Builder builder = new Playlist.Builder(this.context);
        // substring(5) drops "Audio", so screen Audio423433 gives the key
        // "Audio423433/playlist_853818_702461_423433".
        builder.key = this.screen + "/playlist_853818_702461_" + this.screen.substring(5);
        builder.ownerClassName = "com.solvivel.soyluna." + this.screen;
        return builder.build();
    }

    private int array(String name)
    {
        // Looks up the screen's array by name, e.g. "Audio423433_track_files"; getIdentifier
        // returns 0 when no such array exists.
        return this.context.getResources().getIdentifier(this.screen + "_track_" + name, "array", this.context.getPackageName());
    }

    /** Sends the intents as the screen does and returns the broadcasts that came back. */
    private List<Intent> send(Intent... intents)
    {
        this.broadcasts.clear();
        for (Intent intent : intents)
            this.context.startService(intent);
        Host.run();
        // A copy, so a later clear() of the field doesn't empty the list a test holds.
        return new ArrayList<>(this.broadcasts);
    }

    private void assertBroadcast(Intent broadcast, String name, PlaylistStatus status, boolean withFilename, String playlistId)
    {
        assertEquals(prefix() + "broadcast." + name, broadcast.getAction());
        // A null status means the broadcast must carry no STATUS extra at all; the same holds for
        // a null playlist id.
        assertEquals(status == null ? null : status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(withFilename ? filename() : null, broadcast.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(playlistId, broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    private PlaylistStatus status()
    {
        // Function takes a ContextWrapper, which the application is, so the cast holds.
        return this.getStatus.apply((ContextWrapper)this.context);
    }

    private void startServer() throws Exception
    {
        if (this.server == null)
            this.server = ScreenDriver.serve();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsWithTheSameTracks() throws Exception
    {
        // The screen whose first file is an M3U has it fetched from the server during EXPAND.
        startServer();
        // The expected PLAYLIST_ID is the same string shell() sets as ownerClassName.
        String id = "com.solvivel.soyluna." + this.screen;
        this.setPlaylist.accept(shell());
        // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, EXPANDED and then SAVED.
        List<Intent> expanding = send(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
            .putExtra(EXTRA + "TITLES_RES_ID", array("titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(2, expanding.size());
        assertBroadcast(expanding.get(0), "PLAYLIST_EXPANDED", null, false, id);
        assertBroadcast(expanding.get(1), "PLAYLIST_SAVED", null, true, null);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = this.getPlaylist.get();
        String[] files = this.context.getResources().getStringArray(array("files"));
        // an M3U entry becomes the radio's live stream and the remote file it lists
        boolean expandable = files[0].endsWith(".m3u");
        // An M3U first entry yields three items (the stream, the remote file it lists, and an
        // asset); any other screen keeps one item per file.
        assertEquals(expandable ? 3 : files.length, expanded.size());
        assertEquals(expandable, expanded.getItem(0).trackType.isLiveStream());
        assertEquals(expandable ? "http://localhost:8765/stream" : files[0], expanded.getItemUri(0));

        // With the slot empty, the loaded playlist can only come from the saved file.
        this.setPlaylist.accept(null);
        List<Intent> loading = send(load(AudioService.TWENTY_FOUR_HOURS_IN_MILLIS));
        assertEquals(1, loading.size());
        assertBroadcast(loading.get(0), "PLAYLIST_LOADED", null, true, id);
        // A file saved moments ago is well within 24 hours, so the status is FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = this.getPlaylist.get();
        // Both checks are needed: matches() alone also holds for a playlist whose tracks are in
        // another order (see PlaylistTest).
        assertTrue(loaded.matches(expanded) && loaded.hasSameTracks(expanded));
        assertEquals(expanded.folder, loaded.folder);
    }

    @Test
    public void saveThenLoadByAgeOrAbsentFile() throws Exception
    {
        // With an age limit of 0 the result still says NOT_FOUND, not STALE, when no file is
        // there.
        List<Intent> missing = send(load(0L));
        assertBroadcast(missing.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, true, null);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // setUp left the slot empty, so SAVE has nothing to write and reports ERROR_SAVING.
        assertBroadcast(send(intent("SAVE")).get(0), "ERROR", PlaylistStatus.ERROR_SAVING, true, null);

        this.setPlaylist.accept(shell());
        assertBroadcast(send(intent("SAVE")).get(0), "PLAYLIST_SAVED", null, true, null);
        // 20 ms of sleep puts the file's age past the 10 ms limit below.
        Thread.sleep(20);
        List<Intent> stale = send(load(10L));
        assertEquals(1, stale.size());
        assertBroadcast(stale.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, true, null);
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void cancelTurnsAQueuedLoadAndALaterExpandIntoCancelled() throws Exception
    {
        this.setPlaylist.accept(shell());
        // A saved file gives the queued LOAD something it could read if the cancel didn't stop it.
        send(intent("SAVE"));
        this.setPlaylist.accept(null);
        this.broadcasts.clear();
        Service service = Host.service(this.manager);
        // The IntentService's private worker looper, read by reflection as Host does.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // While paused, LOAD and CANCEL both wait on the worker, so the cancel comes before the
        // load is handled; Host.run() would idle the worker between them.
        shadowOf(worker).pause();
        service.onStartCommand(load(0L), 0, 1);
        service.onStartCommand(intent("CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // The manager's broadcasts are delivered on the main looper, so it must run too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, this.broadcasts.size());
        assertBroadcast(this.broadcasts.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING, true, null);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // The cancelled load must leave the slot empty.
        assertNull(this.getPlaylist.get());

        // An expand handled after the cancel ends there too: one broadcast, the status cancelled.
        Playlist shell = shell();
        this.setPlaylist.accept(shell);
        this.broadcasts.clear();
        // No FILENAME goes with EXPAND here: the broadcast carries the shell's id but no file
        // name.
        service.onStartCommand(intent("EXPAND"), 0, 3);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, this.broadcasts.size());
        assertBroadcast(this.broadcasts.get(0), "ERROR", PlaylistStatus.CANCELLED_EXPANDING, false, shell.id);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
