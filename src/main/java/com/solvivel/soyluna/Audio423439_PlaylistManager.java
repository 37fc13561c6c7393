/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * to other components through local broadcasts. LOAD, EXPAND and SAVE intents run one at a time on
 * the service's worker thread; CANCEL is handled earlier, on the calling thread, so it can stop
 * work already under way. The last loaded or expanded playlist is kept in a static field, so
 * EXPAND and SAVE only have something to act on after a successful LOAD. Every step records a
 * PlaylistStatus both in memory and in shared preferences, where the static query helpers read it
 * back.
 */
package com.solvivel.soyluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio423439_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent updates it on the worker thread while onDestroy reads it on
     * the main thread. broadcastError and the not-loaded broadcast copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across service instances: LOAD and EXPAND replace it, EXPAND reads it as the base
     * playlist, and SAVE writes it out.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Set by a CANCEL intent and never cleared here, so it affects every later LOAD or EXPAND
     * handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save. Volatile so onStartCommand and onDestroy on the main thread
     * see the current one when they mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    static final String PREFIX =
            "com.solvivel.soyluna.Audio423439" + ".PlaylistManager.";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Extras use a shorter namespace than the actions and broadcasts.
    static final String EXTRA_FILENAME = "com.solvivel.soyluna.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.solvivel.soyluna.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.solvivel.soyluna.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String PREFS_KEY = "com.solvivel.soyluna.Audio423439.PlaylistManager";
    static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int before widening to long. It is the
     * default maximum age when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long MILLISECS_IN_A_DAY = (1000 * 60 * 60 * 24);

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so a readable file is always loaded.
     */
    static Intent createLoadIntent(Context context, String sourceFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio423439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the source file, rejects it as STALE if it is too old, and otherwise reads it and
     * reports it to AudioService. Returns null whenever no playlist was read: when stale, not
     * found, failed, or cancelled while opening.
     */
    private Playlist loadPlaylist(String sourceFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.open(this, sourceFilename);
                // If the loader was cancelled or failed while opening, null is returned; the status
                // stays at LOADING when cancelled and is ERROR_LOADING when failed.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Age is measured from the file's last-modified time. For example, with maxAge
                    // 86,400,000 and a file changed two days ago, the age is 172,800,000, so the
                    // result is STALE and null. A negative age, meaning the file is dated in the
                    // future, also counts as stale.
                    long playlistAge = now - playlistStore.lastModified;
                    if ((maxAgeMillisecs > 0) && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so code outside this service can check progress.
     * A missing key gives UNKNOWN; any stored text must be a PlaylistStatus constant name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio423439_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Writes the playlist to targetFilename and broadcasts SAVED on success. A null playlist, or a
     * null or empty filename, gives ERROR_SAVING and an error broadcast without touching storage.
     */
    private void savePlaylist(Playlist playlist, String targetFilename) {
        if ((playlist != null) && (targetFilename != null) && (!"".equals(targetFilename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    // SAVED and its broadcast are sent only if save() returns without an
                    // IOException.
                    playlistStore.save(this, targetFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, targetFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(targetFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
        }
    }

    // The status is also persisted so other components can query it.
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences write, so broadcastError, which reads the field,
        // always reports the status just set.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, this.status.name());
                // commit() writes synchronously, so readStatus callers see the new value before
                // any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status. Callers set the failure status first. The
     * filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String targetFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (targetFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, targetFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it answers from the last
     * recorded state even when the service isn't running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio423439_PlaylistManager() {
        super("Audio423439_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because a usable Context exists only once
        // onCreate runs. Every broadcast method depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so a save that is already running
        // is not marked cancelled. The expander is still cancelled in all cases.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            // LOAD: missing or empty filename → ERROR_LOADING; cancellation during or after
            // loading → CANCELLED_LOADING; a playlist read → LOADED broadcast; otherwise a
            // NOT_LOADED broadcast carrying the status loadPlaylist set, such as STALE or
            // NOT_FOUND.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String sourceFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = workIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_A_DAY);
                if ((sourceFilename != null) && (!"".equals(sourceFilename))) {
                    Playlist playlist = loadPlaylist(sourceFilename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, because CANCEL can arrive on the main
                    // thread while the load runs. Any one of the three cancellation signals
                    // discards the result.
                    if (!cancelled
                            && ((playlistStore == null) || !playlistStore.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that then call
                                // getLastPlaylist get the playlist that was just loaded.
                                Audio423439_PlaylistManager.lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the base playlist's id and metadata plus four
                // string-array resources named by the intent extras. The resource ids default to
                // 0, so each extra must name a real string array.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = Audio423439_PlaylistManager.lastPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String targetFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag then depends only
                    // on the extra. In that case savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(targetFilename))
                            && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before expansion started ends the request at once,
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                        basePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descrResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the base playlist onto the expander
                                    // before expand(), so the built playlist carries it over.
                                    playlistExpander.description = basePlaylist.description;
                                    playlistExpander.category = basePlaylist.category;
                                    playlistExpander.author = basePlaylist.author;
                                    playlistExpander.language = basePlaylist.language;
                                    playlist = playlistExpander.expand(filenames, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a playlist built after CANCEL arrived is
                    // discarded rather than published.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // playlist, not the base one.
                            Audio423439_PlaylistManager.lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the expanded broadcast, on the same worker
                        // thread, so receivers hear EXPANDED before SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, targetFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever lastPlaylist holds at this moment. If nothing was loaded
                // yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio423439_PlaylistManager.lastPlaylist;
                String targetFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, targetFilename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    // The loader's state is set directly, which makes its isCancelled() checks in
                    // loadPlaylist and onHandleIntent return true.
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // loader or expander a second time.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
