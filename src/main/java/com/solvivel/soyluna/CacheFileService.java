package com.solvivel.soyluna;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: one request at a time on the
 * worker thread, a cache file in the app's files read and written as JSON, the local broadcasts
 * that answer a request (each echoes the request's extras), CANCELLED for the requests still
 * waiting when the service goes, and the foreground notification of the services started with
 * startForegroundService.
 */
abstract class CacheFileService extends IntentService
{
    private final String cancelledAction;
    private final int notificationId;
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    /** A notificationId of 0 means the service is not started in the foreground. */
    CacheFileService(String name, String cancelledAction, int notificationId)
    {
        super(name);
        this.cancelledAction = cancelledAction;
        this.notificationId = notificationId;
    }

    abstract void handle(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (this.notificationId != 0)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));

            startForeground(this.notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build());
        }

        this.waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        if (this.waiting.remove(intent))
            handle(intent);
    }

    @Override
    public void onDestroy()
    {
        synchronized (this.waiting)
        {
            for (Intent intent : this.waiting)
                broadcast(this.cancelledAction, intent, null);

            this.waiting.clear();
        }

        super.onDestroy();
    }

    /** Sends action with the request's extras, and the error message when there is one. */
    void broadcast(String action, Intent request, String errorMessage)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);

        if (errorMessage != null)
            intent.putExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE", errorMessage);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The map held in the named file of the app's files, or null when there is no such file. */
    AudioCacheMap readMap(String filename) throws IOException, JSONException
    {
        File file = getFileStreamPath(filename);

        if (!file.exists())
            return null;

        byte[] bytes = new byte[(int) file.length()];

        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(bytes);
        }

        return AudioCacheMap.fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException, JSONException
    {
        byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);

        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
        {
            out.write(bytes);
        }
    }
}
