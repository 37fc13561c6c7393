package com.solvivel.soyluna;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The screens start it with the track
 * (AUDIO_ITEM), its playlist's asset folder (AUDIO_FOLDER) and the RingtoneManager type (RINGTONE_TYPE); it copies
 * the asset or the remote file into the shared folder for sounds of that type, registered with the media store (which
 * makes the file itself since Android 10), sets it as the default, and broadcasts RINGTONE_SET, or ERROR when a step
 * fails.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means the ringtone, and any type other than notification or alarm gets
        // the ringtone folder and flag.
        int type = intent.getIntExtra("com.solvivel.soyluna.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays RINGTONE_SET unless setSound throws; any exception, not only an IOException, turns
        // it into ERROR.
        String result = "com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET";

        try
        {
            this.setSound(item, folder, type);
        }
        catch (Exception e)
        {
            result = "com.solvivel.soyluna.SetRingtoneService.ERROR";
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;

        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }

        // The shared file takes the last path segment of the track's URI as its name, and that
        // name's extension picks the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // The track is opened before any media store entry exists, so a missing asset or a failed
        // download fails with nothing registered.
        InputStream in = this.open(item, folder);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // An extension with no known MIME type is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Since Android 10 the media store makes the file in the shared folder, and the copy is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // A null uri skips the copy; the check below then closes the stream and fails.
            if (uri != null)
                this.copy(in, resolver.openOutputStream(uri));
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            // The mkdirs result is not read; a folder that can't be made shows up as the
            // FileOutputStream failing.
            dir.mkdirs();
            this.copy(in, new FileOutputStream(file));
            // Before Android 10 the file is written first, then registered by its path in DATA.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }

        // copy closes the stream whenever it runs; this close matters for the Android 10 branch,
        // where a null uri skips the copy.
        if (uri == null)
        {
            in.close();
            throw new IOException("the media store did not take " + name);
        }

        // Reached only with a registered entry, so the default points at the media store uri, not
        // at a file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Opens the track: an asset of the playlist's folder, or a remote file from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // A null or empty folder opens the item's uri as the asset path; otherwise the path is
        // folder/uri.
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();

        // Any status other than 200 fails the whole job, which then broadcasts ERROR.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);

        return connection.getInputStream();
    }

    private void copy(InputStream in, OutputStream out) throws IOException
    {
        // Both streams are closed on every path, so callers hand over ownership of in and out.
        try (InputStream input = in; OutputStream output = out)
        {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
    }
}
