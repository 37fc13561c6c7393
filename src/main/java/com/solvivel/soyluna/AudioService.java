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

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
