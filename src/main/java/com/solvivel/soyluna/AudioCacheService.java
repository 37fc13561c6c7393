/*
 * Runs as an Android service that tracks cached audio downloads for one current cache file in
 * cacheMap, and hands loading, saving, updating and downloading to separate services, hearing back
 * only through in-process local broadcasts. Requests come in as onStartCommand actions or as
 * AudioCacheApi calls on the bound instance. The four receivers registered in onCreate match each
 * reply to the current file or a pending URI, update cacheMap, and re-broadcast the outcome under
 * this service's own actions. activeCount counts started downloads and keeps the service in the
 * foreground; when it drops to zero, unsaved changes are saved and the notification is removed. A
 * static filename-to-map registry holds the in-memory maps, and startSaver stores a map there
 * before passing only its filename to the saver.
 */
package com.solvivel.soyluna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to cacheMap, which every public query treats as
 * possibly null because onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    public AudioCacheService()
    {
    }

    /**
     * Name of the cache file that cacheMap belongs to; empty until a file is selected. It is
     * stamped into every download and cancel request, and a reply is treated as forCurrent only
     * when it carries this same name back.
     */
    private String currentFile = "";
    /**
     * When non-empty, this file is loaded as soon as the running save ends with SAVED, CANCELLED
     * or ERROR, and it is cleared once that load is requested.
     */
    private String queuedFile = "";
    /**
     * Set on every status change and after every load or merge; compared with lastSaveTime to
     * decide whether anything is unsaved.
     */
    private long lastChangeTime;
    /**
     * Only ever set to saveStartTime, not to the time SAVED arrives. Example: a save starts at
     * 1000, a status change lands at 1005, SAVED arrives at 1010; lastSaveTime becomes 1000, which
     * is below 1005, so the change still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * File the loader is working on, or empty when idle; a repeated request for the same file is
     * dropped, and CANCELLED, FILE_NOT_FOUND and ERROR replies count only when they name it.
     */
    private String loadingFile;
    /**
     * File the saver is writing, or empty when idle; a second save for the same file is dropped
     * until the saver replies for it.
     */
    private String savingFile;
    /**
     * Static, so the registry outlives any one service instance; it is created on the first
     * putCacheMap and stays null before that, which is why getCacheMap checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * URIs handed to the downloader that have not finished yet; reset to null whenever it becomes
     * empty, so isPending must handle null.
     */
    private Set<String>pendingDownloads;
    /**
     * Number of started downloads still running; never goes below zero because each decrement is
     * clamped, and reaching zero ends foreground mode.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A null map removes the entry for filename, and a null or empty filename leaves the registry
     * untouched.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Turns each map delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path and whose FILE extra holds the URI.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener()
    {

        @Override
        public final void onDeleteResult(final String from_uri, final String to_path, boolean success)
        {
            if (success) {
                broadcastDeleted(from_uri, to_path);
            } else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };

    /**
     * Created with only the delete listener; onCreate attaches statusListener, so status changes
     * are not reported before the service is created.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every state change moves lastChangeTime forward, which makes hasUnsavedChanges true until
     * a save started after it is confirmed by a SAVED broadcast for savingFile.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String from_uri, CacheItem.DownloadState state)
        {
            // Recording the time here is what makes hasUnsavedChanges true after any item changes
            // state.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant's name, not as the enum value.
            intent.putExtra("com.solvivel.soyluna.extra.STATUS", state.name());
            intent.putExtra("com.solvivel.soyluna.extra.FILE", from_uri);
            broadcastManager.sendBroadcast(intent);
            // The optional direct listener hears of each change only after the broadcast has been
            // sent.
            if (listener != null) {
                listener.onStatusChanged(from_uri, state);
            }
        }
    };

    /**
     * Starts a save of currentFile only when a change is newer than the last confirmed save;
     * startSaver then still skips an empty currentFile or a file already being saved.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in private preferences, under "notfound_" plus the file name, that this file should
     * not be merged again; scheduleMerge reads the same key.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stores the map in the registry under filename before starting the saver, then marks filename
     * as saving and notes the start time that SAVED will later copy into lastSaveTime. The request
     * is dropped while the same file is already saving, so changes made meanwhile stay unsaved
     * until a later save. On Android 8 and later, a service started this way has to call
     * startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.solvivel.soyluna.extra.FILENAME", filename);
            this.savingFile = filename;
            this.saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current. Without a stored map, a fresh empty map is registered and a load is
     * requested, so the file's real entries arrive later through LOADED. With a stored map, this
     * service's listeners are attached to it; when merge is set and it differs from cacheMap, the
     * outgoing map's entries are merged into it before it becomes current. Example: selecting "a"
     * with nothing stored gives an empty map, a loader request for "a", and currentFile "a".
     */
    private void selectFile(String filename, boolean merge)
    {
        AudioCacheMap map;
        map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Millisecond timestamps; equal values count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a merge load started by scheduleMerge. It returns false for a null, empty or current
     * filename, or when no map is stored under filename. Otherwise the current map's entries are
     * merged into the loaded map, which becomes cacheMap under currentFile. The merged file is
     * then deleted from internal storage in the background, marked not found and dropped from the
     * registry.
     */
    private boolean mergeAndDelete(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFile)) {
                AudioCacheMap map = getCacheMap(filename);
                if (map != null) {
                    if (map != null) {
                        map.deleteListener = deleteListener;
                        map.statusListener = statusListener;
                        if (map != cacheMap && cacheMap != null) {
                            map.mergeFrom(cacheMap);
                        }
                        cacheMap = map;
                        // Stored under currentFile, not filename, because the merged contents now
                        // belong to the current cache file.
                        putCacheMap(currentFile, cacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {

                            @Override
                            public void onDeleteResult(boolean success)
                            {
                                // The result of removing the merged file is not reported.
                            }
                        });
                        task.execute(path);
                    }
                    // Marked not found whether or not the file existed or its deletion succeeds,
                    // so scheduleMerge will not ask for this file again.
                    markNotFound(this, filename);
                    // Removing the old name leaves the merged map registered only under
                    // currentFile.
                    putCacheMap(filename, null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built once and reused, so PROGRESS updates and startDownload each change only the text and
     * progress on the same builder. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Callers bind to reach the AudioCacheApi methods on this instance directly.
     */
    @Override public IBinder onBind(final Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * Assigned in onCreate; every broadcast sent or received here goes through it, so none leaves
     * the app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Sets up the notification channel, makes sure a usable cacheMap has statusListener, and
     * registers the four receivers. Each receiver is registered only if its field is null, so
     * repeated setup does not register twice. Registering the saver and loader receivers also
     * clears savingFile and loadingFile, so a stale marker cannot block the first save or load.
     */
    @Override public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android 8, and on those versions a notification
        // needs an existing channel to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A null map, or the shared AudioCacheMap.defaultMap, is replaced by a new map for this
        // service before statusListener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.solvivel.soyluna.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.solvivel.soyluna.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.solvivel.soyluna.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.solvivel.soyluna.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.solvivel.soyluna.FileDownloader.broadcast.ERROR");
            // An intent's categories must all be listed in the filter for it to match, so adding
            // CATEGORY_DEFAULT lets broadcasts that carry it through.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.solvivel.soyluna.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.solvivel.soyluna.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.solvivel.soyluna.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.solvivel.soyluna.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.solvivel.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.solvivel.soyluna.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.solvivel.soyluna.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.solvivel.soyluna.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.solvivel.soyluna.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.solvivel.soyluna.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Unregisters all receivers first, so no reply reaches a service being torn down. It then
     * saves unsaved changes, with savingFile already reset so an earlier save marker cannot block
     * this one. Finally it detaches both listeners from the map, which can stay in the static
     * registry after this instance is gone.
     */
    @Override public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system will not recreate the
     * service after killing it unless new start requests arrive.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.solvivel.soyluna.AudioCache.action.START")) {
            // Starting only needs the service to be running.
        } else if (action.equals("com.solvivel.soyluna.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
            // A missing or empty filename falls back to currentFile; if both are empty, the value
            // stays empty and saveCache and loadFile ignore it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the last
            // confirmed save; by default the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.solvivel.soyluna.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.solvivel.soyluna.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.solvivel.soyluna.AudioCache.action.SET_ITEM")) {
            // Setting single items is not handled here.
        } else if (action.equals("com.solvivel.soyluna.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solvivel.soyluna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solvivel.soyluna.extra.AUTOPLAY", false);
            // The PendingIntent passes through to the downloader and is sent when a DOWNLOADED
            // reply carries AUTOPLAY true.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT");
            startDownload(from_uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.solvivel.soyluna.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
            deleteCache(from_uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Always saves the current map, whatever file name is given.
     */
    private void saveCache(String savingFilename)
    {
        startSaver(savingFilename, cacheMap);
    }

    /**
     * The set is created on first use, and adding a URI twice keeps one entry.
     */
    private void trackPending(String from_uri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(from_uri);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvivel.soyluna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String from_uri, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", from_uri);
        intent.putExtra("com.solvivel.soyluna.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String from_uri, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", from_uri);
        intent.putExtra("com.solvivel.soyluna.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvivel.soyluna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which file or URI
     * failed.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvivel.soyluna.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass either a URI or a file name as filename, and it is sent in the FILE extra.
     */
    void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solvivel.soyluna.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a repeated request for the file already loading is dropped. A different file replaces
     * loadingFile, so CANCELLED and error replies for the earlier file no longer match and are
     * ignored. A LOADED reply is matched against currentFile instead.
     */
    void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solvivel.soyluna.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A direct load of the queued file means the save handlers must not load it again.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    boolean isPending(String from_uri)
    {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     * Handles downloader replies. A reply is used when its AUDIO_CACHE_FILENAME equals currentFile
     * or when the current map tracks its URI. Each finished, cancelled or failed download that was
     * counted lowers activeCount, and the last one saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            final String filename = intent.getStringExtra("com.solvivel.soyluna.extra.AUDIO_CACHE_FILENAME");
            // A reply counts as forCurrent only when it names the file that is current now; if the
            // current file changed after the request, the reply is handled as another file's.
            boolean forCurrent = filename != null && filename.equals(currentFile);
            if ("com.solvivel.soyluna.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (forCurrent || cacheMap.isTracked(from_uri))) {
                    final String to_path = intent.getStringExtra("com.solvivel.soyluna.extra.TO_PATH");
                    cacheMap.setState(from_uri, CacheItem.DownloadState.DOWNLOADING);
                    // startDownload usually tracks the URI already, and the set ignores the
                    // repeat; this also covers downloads that were not started here.
                    trackPending(from_uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.solvivel.soyluna.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", from_uri);
                    downloadingIntent.putExtra("com.solvivel.soyluna.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.solvivel.soyluna.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (forCurrent || cacheMap.isTracked(from_uri)) {
                        final String to_path = intent.getStringExtra("com.solvivel.soyluna.extra.TO_PATH");
                        cacheMap.setFinished(from_uri, true);
                        cacheMap.setState(from_uri, CacheItem.DownloadState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.solvivel.soyluna.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                // If the PendingIntent was cancelled, autoplay is skipped and the
                                // download is still recorded.
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the URI is removed below, because removal would make
                        // isPending false.
                        boolean decrement = forCurrent || isPending(from_uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Counted downloads lower activeCount; at zero, unsaved changes are saved
                        // and stopForeground(true) also removes the notification.
                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map tracks the URI, so the download is
                    // recorded both in the current map and in the file it was requested for. When
                    // a later updater SAVED reply carries this URI as KEY, the URI is no longer
                    // pending, so that reply only re-broadcasts DOWNLOADED and does not lower
                    // activeCount again.
                    if (!forCurrent) {
                        // The download belongs to another cache file, so that file is updated separately.
                        final String to_path = intent.getStringExtra("com.solvivel.soyluna.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (from_uri != null && from_uri.length() > 0) {
                                if (to_path != null && to_path.length() > 0) {
                                    Intent mapIntent = new Intent("com.solvivel.soyluna.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying all of the downloader's extras keeps AUTOPLAY
                                        // and its PendingIntent with the request, and the named
                                        // extras added next overwrite any with the same key.
                                        mapIntent.putExtras(intent.getExtras());
                                    }
                                    mapIntent.putExtra("com.solvivel.soyluna.extra.AUDIO_CACHE_FILENAME", filename);
                                    mapIntent.putExtra("com.solvivel.soyluna.extra.KEY", from_uri);
                                    mapIntent.putExtra("com.solvivel.soyluna.extra.PATH", to_path);
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, mapIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.solvivel.soyluna.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (forCurrent || cacheMap.isTracked(from_uri)) {
                        long progress = intent.getLongExtra("com.solvivel.soyluna.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.solvivel.soyluna.extra.TOTAL_BYTES", 0);
                        String displayName = intent.getStringExtra("com.solvivel.soyluna.extra.TO_PATH");
                        if (displayName == null) {
                            displayName = "";
                        } else {
                            // Keeps only the last path segment for the notification, trying '/'
                            // before '\\'. Example: "/data/cache/song.mp3" gives "song.mp3", and a
                            // value without a separator is used whole.
                            int slashPos = displayName.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = displayName.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                displayName = displayName.substring(slashPos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // The same id as startForeground, so each update replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                        );
                    }
                }
            } else if ("com.solvivel.soyluna.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (forCurrent || cacheMap.isTracked(from_uri)) {
                        // The state changes for any matching reply, but activeCount falls only for
                        // a download that was counted for the current file or is still pending.
                        cacheMap.setState(from_uri, CacheItem.DownloadState.CANCELLED);
                        if (forCurrent || isPending(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.solvivel.soyluna.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (forCurrent || cacheMap.isTracked(from_uri)) {
                        cacheMap.setState(from_uri, CacheItem.DownloadState.ERROR);
                        // A non-empty message is forwarded without a FILE extra; otherwise the
                        // generic error with an empty FILE extra is sent.
                        final String message = intent.getStringExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.solvivel.soyluna.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (forCurrent || isPending(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies only when they name savingFile, so replies for an earlier or other
     * save are ignored. Every matching outcome clears savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            if ("com.solvivel.soyluna.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Taking the start time rather than now keeps changes made during the save
                    // counted as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solvivel.soyluna.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solvivel.soyluna.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.solvivel.soyluna.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.solvivel.soyluna.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A MERGE_AND_DELETE reply comes from scheduleMerge and is merged into
     * the current map. A plain LOADED reply is used only when it names currentFile, so a file
     * loaded after the user moved to another file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            if ("com.solvivel.soyluna.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
                // The merge path leaves loadingFile alone because scheduleMerge starts the loader
                // directly and never sets it.
                if (intent.getBooleanExtra("com.solvivel.soyluna.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    selectFile(filename, true);
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                    // Marks the loaded contents as changed, so the next saveIfChanged writes them
                    // back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if ("com.solvivel.soyluna.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.solvivel.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
                // A missing merge source is marked so that scheduleMerge will not request it
                // again.
                if (intent.getBooleanExtra("com.solvivel.soyluna.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.solvivel.soyluna.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.solvivel.soyluna.extra.FILENAME");
                // Errors on merge loads are not broadcast and leave no not-found mark, so a later
                // scheduleMerge tries the same file again.
                if (!intent.getBooleanExtra("com.solvivel.soyluna.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded into a file other than the current one,
     * matched by the KEY URI. Only a URI that is still pending lowers activeCount, so a download
     * already counted by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            if ("com.solvivel.soyluna.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    final String to_path = intent.getStringExtra("com.solvivel.soyluna.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.solvivel.soyluna.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    boolean decrement = isPending(from_uri);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URI that is no longer pending still gets its DOWNLOADED broadcast, but
                        // the count is left alone.
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            } else if ("com.solvivel.soyluna.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solvivel.soyluna.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                final String from_uri = intent.getStringExtra("com.solvivel.soyluna.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * False when no map is loaded.
     */
    public final boolean isTracked(String from_uri)
    {
        if (cacheMap != null) {
            return cacheMap.isTracked(from_uri);
        }
        return false;
    }

    public final boolean isCached(String from_uri)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(from_uri);
        }
        return false;
    }

    /**
     * Returns an empty string instead of null when no map is loaded.
     */
    public final String getFilePath(String from_uri)
    {
        if (cacheMap != null) {
            return cacheMap.getFilePath(from_uri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is loaded.
     */
    public final CacheItem getItem(String from_uri)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(from_uri);
        }
        return CacheItem.empty();
    }

    /**
     * Switches the current cache file. The same name does nothing. With another file current, the
     * current map is stored and saved under the old name, and the new file is selected without
     * merging, so the old entries stay with the old file. With no file current yet, the new file
     * is selected with merging, so entries gathered before any file was chosen join the new file's
     * map.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)  {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else if (currentFile != null && currentFile.length() > 0){
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            selectFile(filename, false);
        }
    }

    /**
     * Asks the loader to load the named cache file for merging into the current map. Files marked
     * not found, and the current file, are skipped. The outcome arrives as a MERGE_AND_DELETE
     * reply in AudioCacheLoaderReceiver.
     */
    public final void scheduleMerge(String from_uri)
    {
        if (from_uri.length() > 0)  {
            boolean notFound = false;
            if (from_uri != null && from_uri.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + from_uri, false);
                }
            }
            if (!notFound && !from_uri.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.solvivel.soyluna.extra.FILENAME", from_uri);
                intent.putExtra("com.solvivel.soyluna.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false when there is no map, the URI is empty, or caching is
     * disabled. A URI whose cached file is missing falls through to a new download.
     */
    public final boolean startDownload(final String from_uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isPending(from_uri)) {
            return true;
        }

        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // The overwrite flag only decides whether an existing cached copy ends the request
            // here; the downloader itself always receives OVERWRITE false.
            if (!overwrite && cacheMap.isCached(from_uri)) {
                final String path = cacheMap.getFilePath(from_uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(from_uri, CacheItem.DownloadState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.solvivel.soyluna.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", from_uri);
                    intent.putExtra("com.solvivel.soyluna.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // Only a download that really starts counts and takes the service to the foreground.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground, and each counted download lowers the count again
                // on its DOWNLOADED, CANCELLED or ERROR reply.
                activeCount++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(from_uri, CacheItem.DownloadState.QUEUED);
                File file = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // checked.
                file.mkdirs();
                // The path is assigned before the request is built, so TO_PATH below reads the new
                // path.
                cacheMap.setPath(from_uri, cacheMap.createPath(from_uri));

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", from_uri);
                intent.putExtra("com.solvivel.soyluna.extra.TO_PATH", cacheMap.getFilePath(from_uri));
                intent.putExtra("com.solvivel.soyluna.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", autoplay);
                // Replies carry this name back, and the downloader receiver compares it with
                // currentFile at that time to choose between the current map and the updater.
                intent.putExtra("com.solvivel.soyluna.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.solvivel.soyluna.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.solvivel.soyluna.extra.OVERWRITE", false);
                ArrayList<String> blocked_mimes = new ArrayList<>();
                blocked_mimes.add("text/html");
                intent.putStringArrayListExtra("com.solvivel.soyluna.extra.UNACCEPTABLE_MIME_TYPES", blocked_mimes);

                startService(intent);
                trackPending(from_uri);
                return true;
            }
        }
        return false;
    }

    public final boolean download(String from_uri)
    {
        return startDownload(from_uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state changes later, when the
     * downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String from_uri)
    {
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.DownloadState state = cacheMap.getState(from_uri);
            if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                Intent intent = new Intent("com.solvivel.soyluna.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", from_uri);
                intent.putExtra("com.solvivel.soyluna.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solvivel.soyluna.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, caching is disabled or the URI is not
     * cached. It returns true otherwise, even when the path is empty and nothing happens. A
     * missing file resets the item at once; an existing one is deleted in the background.
     */
    public final boolean deleteCache(final String from_uri)
    {
        if (cacheMap == null || from_uri == null || from_uri.length() <= 0
                || !CacheSettings.isCacheEnabled() || !cacheMap.isCached(from_uri)) {
            return false;
        }
        final String path = cacheMap.getFilePath(from_uri);
        // Captured so the callback changes the map the delete was asked of, even if cacheMap has
        // been replaced by then.
        final AudioCacheMap map = cacheMap;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {

                    @Override
                    public void onDeleteResult(boolean success)
                    {
                        // Runs when the background delete completes, and changes the map the
                        // delete was asked of, even when another is current by then.
                        if (success) {
                            map.setFinished(from_uri, false);
                            map.setState(from_uri, CacheItem.DownloadState.READY);
                            broadcastDeleted(from_uri, path);
                        } else {
                            broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
                return true;
            } else {
                cacheMap.setFinished(from_uri, false);
                cacheMap.setState(from_uri, CacheItem.DownloadState.READY);
            }
        }
        return true;
    }

    /**
     * Ignored when no map is loaded, like setStatus and setFinished below.
     */
    public final void setProgress(String from_uri, int percent)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(from_uri, percent);
        }
    }

    public final void setStatus(String from_uri, CacheItem.DownloadState state)
    {
        if (cacheMap != null) {
            cacheMap.setState(from_uri, state);
        }
    }

    public final void setFinished(String from_uri, boolean finished)
    {
        if (cacheMap != null) {
            cacheMap.setFinished(from_uri, finished);
        }
    }

}
