package com.solvivel.soyluna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Playback service. The screens bind it with action START and start it with the play, pause,
 * stop, previous and next actions; it plays the playlist that setPlaylist gave it with a
 * MediaPlayer (an asset of the playlist's folder, a downloaded file from the cache, a remote file
 * or a live stream) and reports as local broadcasts. Positions and durations are in ms, the seek
 * bar's units.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    public static final long TWENTY_FOUR_HOURS_IN_MILLIS = 86400000L;

    private static final String ACTION = "com.solvivel.soyluna.audio.action.";
    private static final String BROADCAST = "com.solvivel.soyluna.broadcast.";
    private static final String EXTRA = "com.solvivel.soyluna.extra.";
    private static final int POSITION_INTERVAL_MILLIS = 1000;
    /** The download cache's current file, whose map tells which tracks are on disk. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The created service, for the playlist managers' hooks; used on the main thread only. */
    private static AudioService running;

    /** The index that a hand-over (setPlaylist) plays when auto-play is on. */
    public int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;
    private PendingIntent playlistLoadIntent;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            sendPosition();

            if (AudioService.this.state == PlaybackState.Playing)
                AudioService.this.handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /**
     * A playlist manager's load arrived (worker thread). A PLAY waiting for this playlist (by id)
     * gets it handed over, which plays its TRACK_INDEX.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (running != null && running.isWaitingFor(playlist))
                    running.setPlaylist(playlist);
            }
        });
    }

    /**
     * A playlist manager's expansion is done (worker thread); it passes the playlist as it was
     * before. A PLAY waiting for this playlist sends its load intent once more: the manager
     * saves the expanded list and then handles that load, which hands the list over.
     */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (running != null && running.isWaitingFor(playlist))
                {
                    PendingIntent loadIntent = running.playlistLoadIntent;
                    running.playlistLoadIntent = null;
                    running.send(loadIntent);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();

        if (running == this)
            running = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action))
        {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
            play(intent);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stopPlayback();
        }
        else if (getPrevAction().equals(action) && this.playlist != null)
        {
            this.playlist.previous();
            moveTo(this.playlist.getCurrentIndex());
        }
        else if (getNextAction().equals(action) && this.playlist != null)
        {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            moveTo(this.playlist.getCurrentIndex());
        }

        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION + "PREV";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist()
    {
        return this.playlist;
    }

    /** Takes the playlist (null for none); with auto-play on it then plays startIndex. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        if (isWaitingFor(playlist))
        {
            this.autoPlay = false;
            this.pendingPlaylistId = null;
            this.playlistLoadIntent = null;
            playIndex(this.startIndex);
        }
    }

    /** Whether the next hand-over of a playlist plays startIndex. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    public String getTrackTitle()
    {
        return this.currentItem != null ? this.currentItem.title : null;
    }

    public PlaybackState getState()
    {
        return this.state;
    }

    public boolean hasTrack()
    {
        return this.currentItem != null && this.state != PlaybackState.Stopped;
    }

    public boolean isPlaying()
    {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return this.state == PlaybackState.Stopped;
    }

    /** Whether the current track plays from the network. */
    public boolean isStreaming()
    {
        return this.currentItem != null && this.streaming;
    }

    private boolean isPrepared()
    {
        return this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused);
    }

    /** Position in ms; -1 when no track is prepared. */
    public int getPosition()
    {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 when unknown. */
    public int getDuration()
    {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        if (isPrepared())
            this.player.seekTo(millis);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
    }

    private boolean isWaitingFor(Playlist playlist)
    {
        return this.autoPlay && playlist != null
            && (this.pendingPlaylistId == null || this.pendingPlaylistId.equals(playlist.id));
    }

    /**
     * PLAY: a playlist named by PLAYLIST_ID that is not the one held is asked for with the
     * PLAYLIST_LOAD_INTENT and played on hand-over; otherwise TRACK_INDEX (default: the current
     * index, or the first track when none is current) plays.
     */
    private void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id)))
        {
            this.startIndex = index;
            this.pendingPlaylistId = playlistId;
            this.playlistLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            this.autoPlay = true;
            send(this.playlistLoadIntent);
            return;
        }

        int current = this.playlist != null ? this.playlist.getCurrentIndex() : -1;
        playIndex(index != -1 ? index : Math.max(current, 0));
    }

    /**
     * PREV/NEXT moved the playlist's index: a track playing or paused goes on to it; with the player
     * stopped nothing starts, and STATE_CHANGED repaints the screens' mark.
     */
    private void moveTo(int index)
    {
        if (this.state == PlaybackState.Stopped)
            stopPlayback();
        else
            playIndex(index);
    }

    /** Plays a track of the playlist; the track already held resumes when paused, else goes on. */
    private void playIndex(int index)
    {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;

        if (item == null)
            return;

        if (item.matches(this.currentItem) && this.state != PlaybackState.Stopped)
        {
            this.playlist.setCurrentIndex(index);

            if (this.state == PlaybackState.Paused)
            {
                this.player.start();
                setState(PlaybackState.Playing);
            }
        }
        else
        {
            startTrack(index);
        }
    }

    private void startTrack(int index)
    {
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = this.playlist.getItem(index);
        this.broadcaster.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        this.broadcaster.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));

        MediaPlayer mediaPlayer = new MediaPlayer();
        this.player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                onTrackEnd();
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
                sendPosition();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                fail();
                return true;
            }
        });

        try
        {
            setDataSource(mediaPlayer, this.currentItem);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            fail();
        }
    }

    /** An asset from the playlist's folder, a file the cache holds, else the track's URL. */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
        this.streaming = !item.isAsset() && (path == null || !new File(path).isFile());

        if (item.isAsset())
        {
            try (AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + item.uri))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mediaPlayer.setDataSource(fd);
                else
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        }
        else
        {
            mediaPlayer.setDataSource(this.streaming ? item.uri : path);
        }
    }

    /** At a track's end the playlist moves on by its repeat mode; past its end playback stops. */
    private void onTrackEnd()
    {
        if (this.playlist != null)
            this.playlist.advance(Playlist.AdvanceMode.AUTOMATIC);

        if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
            startTrack(this.playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    private void pause()
    {
        if (this.state == PlaybackState.Playing)
        {
            this.player.pause();
            setState(PlaybackState.Paused);
            sendPosition();
        }
    }

    private void stopPlayback()
    {
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** The track can't be played: playback stops and ERROR tells why. */
    private void fail()
    {
        AudioItem item = this.currentItem;
        stopPlayback();
        String name = item.title != null ? item.title : item.uri;
        this.broadcaster.sendBroadcast(newBroadcast("ERROR")
            .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, name)));
    }

    private void releasePlayer()
    {
        this.handler.removeCallbacks(this.positionTicker);

        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        this.state = newState;

        if (this.playlist != null)
            this.playlist.playerState = newState;

        this.handler.removeCallbacks(this.positionTicker);

        if (newState == PlaybackState.Playing)
            this.handler.postDelayed(this.positionTicker, POSITION_INTERVAL_MILLIS);

        this.broadcaster.sendBroadcast(newBroadcast("STATE_CHANGED")
            .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
    }

    private void sendPosition()
    {
        if (isPrepared())
            this.broadcaster.sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    private Intent newBroadcast(String name)
    {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(PendingIntent intent)
    {
        try
        {
            if (intent != null)
                intent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            e.printStackTrace();
        }
    }
}
