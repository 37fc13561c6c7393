package com.solvivel.soyluna;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service. Only the player states are here so far, for Playlist.playerState; the
 * playback itself is issue 5's.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    public static final long TWENTY_FOUR_HOURS_IN_MILLIS = 86400000L;

    /** A playlist manager's load arrived (worker thread). */
    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    /** A playlist manager's expansion is done (worker thread). */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
