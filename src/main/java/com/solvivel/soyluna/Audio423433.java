/*
 * Shows one playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives an AudioService and an AudioCacheService that are bound in onStart
 * and released in onStop. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio423433_PlaylistManager, which hands the result back through a static
 * current-playlist slot plus a local broadcast; each arrival is passed to the player through
 * syncServicePlaylist. Player state comes back through AudioServiceReceiver, which updates the
 * controls only while the service is playing this screen's playlist. Context menu entries carry
 * the track position as item id and the action as group id, and the ringtone actions pass a
 * write-settings step and a storage permission step before SetRingtoneService is started. Shuffle
 * and repeat choices are kept in shared preferences, which take priority over whatever a loaded
 * playlist carries.
 */
package com.solvivel.soyluna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvivel.soyluna.CacheItem.DownloadState;
import com.solvivel.soyluna.Playlist.ShuffleMode;
import com.solvivel.soyluna.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons, as the adapter's row-click listener and as its
 * context menu builder, so all three routes end in methods here that read and change the shared
 * playlist, audioService and cacheService fields.
 */
public class Audio423433 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.OnItemContextMenuListener
{
    /**
     * Created and registered on the local broadcast manager in onStart for the two result actions
     * of SetRingtoneService, and unregistered and dropped in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.solvivel.soyluna.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Created and registered in onStart for the five player actions and unregistered in onStop, so
     * player updates reach this screen only between those two calls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int position;
            String text;

            // The player service can be busy with a different playlist; its broadcasts are then
            // ignored here, so this screen's seek bar, title and buttons keep their idle state
            // instead of showing another list's track.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.solvivel.soyluna.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.solvivel.soyluna.extra.STATE");
                intent.getIntExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the sender has to put a constant name into the STATE extra.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState)
                {
                    case Paused:
                        // Paused keeps the track loaded: the play button comes back and the
                        // blinker starts toggling the elapsed-time text, which stopBlinking makes
                        // steady again once playback resumes or stops.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    case Preparing:
                        // A new track is about to start, so the title is taken from the service
                        // and the elapsed time goes back to 0:00; the pause button shows at once,
                        // before any audio is heard.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi rereads duration, position and title from the service
                        // and starts the one-second progress chain.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a stop that arrives before
                        // refreshPlaybackUi has run again has to look the view up itself.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real track title is blanked after a stop; if the screen already shows
                        // the no_track text it is kept, so the idle message set by
                        // refreshPlaybackUi is not erased.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // notifyDataSetChanged makes every visible row bind again so each one can reflect
                // the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solvivel.soyluna.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as getPosition and getDuration, which set
                    // the seek bar's range in refreshPlaybackUi, so it goes into setProgress
                    // without conversion.
                    position = intent.getIntExtra("com.solvivel.soyluna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Null or empty text becomes the no_track string. Non-empty text arriving while
                // the service is stopped is blanked unless no_track is shown; for example, "Song
                // A" arriving with the service Stopped and "Song A" on screen leaves an empty
                // title.
                text = intent.getStringExtra("com.solvivel.soyluna.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.solvivel.soyluna.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.solvivel.soyluna.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title; otherwise the error text takes the
                // title's place until the next title update replaces it.
                text = intent.getStringExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE");

                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist; loaded and expanded playlists are read from the manager's
     * static current playlist, not from the intent extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist currentPlaylist;
            PlaylistStatus status;
            String action = intent.getAction();
            String statusString;
            boolean playlistPlaying;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;

            if ("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before the field is replaced: the service
                // counts as playing this screen's list when it has no playlist yet or its playlist
                // matches the one shown until now.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                        playlistPlaying = true;
                    else
                        playlistPlaying = false;
                }
                else
                {
                    playlistPlaying = false;
                }

                // The modes come from preferences first, so the user's shuffle and repeat choice
                // overrides whatever the saved playlist file carries.
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                currentPlaylist = Audio423433_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh so the player's current track index is
                    // copied onto the new playlist before any row is bound.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the playlist back through the manager with the preference modes that
                    // were just applied to it.
                    savePlaylist();

                    // playlistPlaying is only true when audioService was non-null above, so this
                    // dereference is covered. startIndex is reset to 0 at this handover as at the
                    // other setPlaylist calls in this class.
                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A reload while paused has to restart the blinker, because the branch of
                    // refreshPlaybackUi that handles this playlist does not start it.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist came back, so the playlist is rebuilt from the resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED or as an ERROR with
                // ERROR_EXPANDING.
                expandPlaylist();
            }
            else if ("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED except that nothing is saved here:
                // expandPlaylist already asked the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                        playlistPlaying = true;
                    else
                        playlistPlaying = false;
                }
                else
                {
                    playlistPlaying = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                currentPlaylist = Audio423433_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist was produced, so the refresh animation started by
                // expandPlaylist does not stay on.
                stopRefreshAnimation();
            }
            else if ("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusString = intent.getStringExtra("com.solvivel.soyluna.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException on a status name that PlaylistStatus
                    // does not define.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        // Only expansion starts the refresh animation, so only its failure has to
                        // stop it; load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the player is doing now. doInBackground returns a Boolean
     * telling whether any record changed, and onPostExecute redraws the list only then. owner has
     * to be set before execute, as startCacheSync does, since every step reads the activity's
     * fields through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio423433 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            int count;
            int i;
            AudioItem item;
            String url;
            boolean isCurrentItem = false;
            boolean isPlayingCurrentItem = false;
            boolean isCacheEnabled;
            boolean isDownloadEnabled;
            boolean currentOK;
            CacheItem cacheItem;
            String path;
            DownloadState newState;

            boolean result = false;

            // Both the playlist and the bound cache service are needed; without them the result
            // stays false and the list is not redrawn.
            if (owner.playlist != null && owner.cacheService != null)
            {
                isCacheEnabled = CacheSettings.isCacheEnabled();
                isDownloadEnabled = CacheSettings.isAutoDownload();

                if (owner.audioService != null)
                {
                    // When the player holds another playlist, AudioItem.empty() is compared
                    // instead of a real item and isPlayingCurrentItem is false, so no row of this
                    // list is treated as the one playing.
                    isPlayingCurrentItem = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isPlayingCurrentItem ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    count = owner.playlist.size();

                    for (i = 0; i < count; i++)
                    {
                        // Checked before each item so the cancel(true) issued in onStop ends the
                        // loop at the next track rather than after the whole list.
                        if (isCancelled())
                            break;

                        item = owner.playlist.getItem(i);

                        if (item == null)
                            continue;

                        url = item.uri;
                        isCurrentItem = item.matches(currentAudioItem);

                        // Only items the cache service already tracks have records to correct;
                        // untracked items go straight to the player-state step below.
                        if (owner.cacheService.isTracked(url))
                        {
                            cacheItem = owner.cacheService.getItem(url);

                            // Check for finished downloads that have been deleted
                            // by the user, and make them not finished.

                            if (cacheItem.finished)
                            {
                                currentOK = true;

                                if (!isCacheEnabled || owner.cacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0)
                                {
                                    currentOK = false;
                                }
                                else
                                {
                                    // getFilePath turns the stored relative file path into the
                                    // path that is checked on disk.
                                    path = owner.cacheService.getFilePath(cacheItem.filePath);

                                    if (!(new File(path)).exists())
                                        currentOK = false;
                                }

                                if (!currentOK)
                                {
                                    owner.cacheService.setFinished(url,false);

                                    result = true;
                                }
                            }
                            else if (cacheItem.state == DownloadState.DOWNLOADED)
                            {
                                currentOK = true;

                                if (!isCacheEnabled || owner.cacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0)
                                {
                                    currentOK = false;
                                }
                                else
                                {
                                    path = owner.cacheService.getFilePath(cacheItem.filePath);

                                    if (!(new File(path)).exists())
                                        currentOK = false;
                                }

                                if (currentOK)
                                {
                                    owner.cacheService.setFinished(url, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(url,DownloadState.NONE);
                                }

                                result = true;
                            }

                            // Restart queued downloads when downloading is enabled.

                            DownloadState cacheState = cacheItem.state;

                            // Queued downloads are restarted only with auto-download on and only
                            // for cacheable items that are not live streams, the same test the
                            // context menu uses before offering a download.
                            if (isDownloadEnabled && cacheState == DownloadState.QUEUED)
                            {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                {
                                    owner.cacheService.download(item.uri);
                                }
                            }
                            else if (cacheState == DownloadState.PLAYING || cacheState == DownloadState.STREAMING)
                            {
                                // Reset playing or streaming states left on items that are not playing now.

                                if (!isPlayingCurrentItem || !isCurrentItem)
                                {
                                    owner.cacheService.setStatus(url, DownloadState.STOPPED);

                                    result = true;
                                }
                            }
                        }

                        // From here on only the item the player is on, within this playlist, gets
                        // its cache state written from the player; every other item is done.
                        if (!isPlayingCurrentItem || !isCurrentItem)
                            continue;

                        // Playing maps to STREAMING or PLAYING depending on the player's streaming
                        // flag, paused maps to PAUSED, and any other player state leaves the
                        // record as it is.
                        if (owner.audioService.isPlaying())
                        {
                            if (owner.audioService.isStreaming())
                            {
                                newState = DownloadState.STREAMING;
                            }
                            else
                            {
                                newState = DownloadState.PLAYING;
                            }
                        }
                        else if (owner.audioService.isPaused())
                        {
                            newState = DownloadState.PAUSED;
                        }
                        else
                        {
                            continue;
                        }

                        owner.cacheService.setStatus(url,newState);

                        result = true;
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; queued downloads and
                    // playback states are left for a pass that has the player available.
                    count = owner.playlist.size();

                    for (i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        item = owner.playlist.getItem(i);

                        if (item == null)
                            continue;

                        url = item.uri;

                        if (owner.cacheService.isTracked(url))
                        {
                            cacheItem = owner.cacheService.getItem(url);

                            // Check for finished downloads that have been deleted
                            // by the user, and make them not finished.

                            if (cacheItem.finished)
                            {
                                currentOK = true;

                                if (!isCacheEnabled || owner.cacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0)
                                {
                                    currentOK = false;
                                }
                                else
                                {
                                    path = owner.cacheService.getFilePath(cacheItem.filePath);

                                    if (!(new File(path)).exists())
                                        currentOK = false;
                                }

                                if (!currentOK)
                                {
                                    owner.cacheService.setFinished(url,false);

                                    result = true;
                                }
                            }
                            else if (cacheItem.state == DownloadState.DOWNLOADED)
                            {
                                currentOK = true;

                                if (!isCacheEnabled || owner.cacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0)
                                {
                                    currentOK = false;
                                }
                                else
                                {
                                    path = owner.cacheService.getFilePath(cacheItem.filePath);

                                    if (!(new File(path)).exists())
                                        currentOK = false;
                                }

                                if (currentOK)
                                {
                                    owner.cacheService.setFinished(url, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(url,DownloadState.NONE);
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Only a pass that changed at least one record makes the rows bind again, which avoids
            // a full redraw after every start.
            Boolean doRefresh = (Boolean)result;

            if (!isCancelled() && doRefresh && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared sentinel value -1. It means "no autoplay index" for autoPlayTrackIndex, and "nothing
     * pending" for pendingRequestCode and pendingRingtonePosition.
     */
    private static final int NO_TRACK_INDEX = -1;
    /**
     * Same value as NO_TRACK_INDEX; this is the name the ringtone code stores and compares for
     * pendingRequestCode and pendingRingtonePosition.
     */
    private static final int NO_TYPE = -1;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled again in onPrepareDialog each
     * time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it stays
     * apart from the 1 to 3 codes used for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Request codes for the storage permission; also the context menu groups.
    private static final int PICK_RINGTONE_REQUEST = 1;
    private static final int PICK_NOTIFICATION_REQUEST = 2;
    private static final int PICK_ALARM_REQUEST = 3;

    /**
     * Context menu group ids; each entry's item id is the track position, so onContextItemSelected
     * switches on the group to pick the action and uses the id as the row.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_WHEN_READY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the age limit given to loadPlaylist on a normal create
     * and on a restart after saving.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" argument.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Text last passed to setTrackTitle; compared with the no_track string to decide whether a
     * title may be replaced or blanked, and kept across recreation under "StatusText".
     */
    private String statusText;

    private int toolbarColor;
    /**
     * -1 means the label resource id has not been looked up; onCreate fills it from AppLabels, and
     * both share actions use it for the fallback text.
     */
    int labelResId = -1;
    /**
     * Switches for the context menu entries and for placing share on the action bar; the ringtone
     * entry also needs a device with telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Tints for active and inactive controls; applyThemeColors overwrites both during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; bindingRequested is set before bindService so
     * onStart and playTrackAt do not bind a second time while a connection is pending, and onStop
     * unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so it is true as soon as binding is accepted, before
     * the connection callback has run.
     */
    private boolean cacheBound;

    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Remembers a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * A URI that isNewHtml treats as already tried, so live-stream metadata lookups are skipped
     * for it; saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * pendingAutoPlay asks for playback from index 0 once both service and playlist are ready;
     * autoPlayTrackIndex names a specific track and takes priority when both are set.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = NO_TRACK_INDEX;

    /**
     * The playlist this screen shows; replaced on load and expansion, and replaced by the object
     * the service returns when the two match on connect.
     */
    private Playlist playlist;

    private AudioCacheApi pendingCall;
    /**
     * One Toast is kept and reused by showToast, with only its text replaced between messages.
     */
    private Toast toast = null;

    /**
     * Non-null while a sync pass exists for this start; cleared in onStop so the next start can
     * run a fresh one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views are looked up lazily by the setter methods; onStop clears trackTitleView and seekBar
     * so later calls look them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track info dialog state: pendingItem is the row whose details are being fetched,
     * trackInfoTask the running lookup, and the strings, flag and scroll offset are what the
     * dialog shows; all but the task are saved across recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Each run flips the elapsed-time text between visible and invisible, with blinkVisible
     * telling which way the next run goes.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting false means the first run hides the text and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from showTrackInfo and
     * the asset error path run on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private int pendingRequestCode = NO_TYPE;
    private int pendingRingtonePosition = NO_TYPE;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;

    /**
     * On connect the service is taken from the binder, the controls are redrawn, playlists are
     * reconciled and any autoplay request runs; the mode indicators are redrawn last from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // An empty or missing service playlist is replaced by this one. When the service
            // already holds a matching playlist, this screen takes the object the service returned
            // and points the adapter at it, so rows show the player's index.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (audioListAdapter != null)
                        audioListAdapter.setPlaylist(servicePlaylist);
                }

                // If autoplay track index is valid, play at that index.
                // Otherwise, if auto play is pending, play at start index 0.

                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    // Both requests are cleared after use so a later reconnect does not start
                    // playback a second time.
                    autoPlayTrackIndex = NO_TRACK_INDEX;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is given the shared cache file name and this screen's own cache
     * file for scheduleMerge, then a sync pass starts in case the playlist is already present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.scheduleMerge("Audio423433_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // pendingCall is dropped together with the bound flag when the cache service goes
            // away.
            cacheBound = false;
            pendingCall = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time once, then reposts itself on the seek bar every 1000
     * ms while the service is playing; a pause or stop ends the chain at the following run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            String text;
            int currentPosition;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    currentPosition = audioService.getPosition();

                    // -1 means the service has no position to report, and the elapsed text shows
                    // 0:00 in that case.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        text = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);

                        text = "0:00";
                        setCurrentTimeText(text);
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge in
     * milliseconds as the age limit; the answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.solvivel.soyluna.Audio423433.PlaylistManager.action.LOAD",
            null, this, Audio423433_PlaylistManager.class);

        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423433_playlist.json");
        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Builds a playlist with this screen's key, current modes and owner class, stores it in the
     * manager's static slot before the service starts, and passes the resource array ids for
     * files, titles, descriptions and track types. The manager expands it, saves it because of
     * SAVE_AFTER_EXPANDING, and reports PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solvivel.soyluna.Audio423433.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio423433_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.key = "Audio423433/playlist_853818_702461_423433";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();

        Audio423433_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio423433_track_files);
        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio423433_track_titles);
        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio423433_track_descriptions);
        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio423433_track_types);
        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423433_playlist.json");
        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise points the existing one at the current playlist,
     * then starts a cache sync, restores the scroll row saved by savePlaylistState and handles any
     * autoplay request still pending.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter audioListAdapter = new AudioListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio423433);

            recyclerView.setAdapter(audioListAdapter);
        }
        else
        {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (audioListAdapter != null)
                audioListAdapter.setPlaylist(playlist);
        }

        startCacheSync();

        // getPreferences is this activity's own file, separate from the named file getPrefs
        // returns; the saved row defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            Playlist servicePlaylist;
            boolean isCurrentPlaylist;

            // Autoplay starts only when the service is stopped, or is paused on another
            // playlist. It never interrupts this playlist's own paused or playing track. The
            // request is cleared either way.
            if (autoPlayTrackIndex >= 0)
            {
                servicePlaylist = audioService.getPlaylist();
                isCurrentPlaylist = playlist.matches(servicePlaylist);

                // Play the pending index if the service is stopped,
                // or is paused on a different playlist.

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(autoPlayTrackIndex);

                autoPlayTrackIndex = NO_TRACK_INDEX;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                servicePlaylist = audioService.getPlaylist();
                isCurrentPlaylist = playlist.matches(servicePlaylist);

                // Play at start index 0 if the service is stopped,
                // or is paused on a different playlist.

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(0);

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Runs the cache pass once both the playlist and the cache service are there; once per start.
     */
    private void startCacheSync()
    {
        if (playlist != null && cacheService != null && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands newPlaylist to the player. When the player holds a playlist that is not the same as
     * this screen's but matches newPlaylist, its current track is carried over first; when it
     * holds an unrelated playlist, nothing is changed at all.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.checkState();

            if (!servicePlaylist.isSameAs(playlist))
            {
                // A playlist that does not match is left in the player untouched, so another
                // screen's playback is not replaced.
                if (!servicePlaylist.matches(newPlaylist))
                    return;

                // Carry the service's current track over to the new playlist.

                int index = servicePlaylist.getCurrentIndex();

                // The player's own index is kept when the item at that index is the one it is
                // playing. Otherwise the current item is searched in newPlaylist by item, then by
                // URI. Example: index -1 with the playing item at row 5 of newPlaylist gives index
                // 5.
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1)
                            index = newPlaylist.indexOf(currentItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index of -1 or past the end leaves newPlaylist's current index as it was.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The player's state is stored on the playlist object, where savePlaylistState later
            // reads it for the "playerState" preference.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * One preference file shared by name for the shuffle and repeat modes, unlike the per-activity
     * file that getPreferences returns.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.solvivel.soyluna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws if the stored name is not a RepeatMode
     * constant, so only setRepeatMode's mode.name() values belong there; the playlist, service and
     * OFF fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            String prefRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefRepeatMode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        ShuffleMode playlistMode = null;

        if (prefs != null)
        {
            String prefPlaylistMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // As with REPEAT_MODE, only ShuffleMode.name() values may be stored under
            // PLAYLIST_MODE.
            playlistMode = Playlist.ShuffleMode.valueOf(prefPlaylistMode);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously, so the values are on disk
     * before this returns.
     */
    private void savePlaylistState()
    {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist matches this screen's; most control updates
     * check it before touching the seek bar or buttons.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 changing system sounds needs the user's grant, which Settings.System.canWrite
     * reports; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     * Used to hide the ringtone entry and to refuse setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on every call because onStop clears it; when the service is missing or playing another
     * playlist, all controls return to the idle state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && this.isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown yet or the no_track
                // text is shown, so a title set by a broadcast is not overwritten here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());

                String text;
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);

                    text = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(text);
                }
                else
                {
                    seekBar.setProgress(0);

                    text = "0:00";
                    setCurrentTimeText(text);
                }

                // A duration of -1 shows 0:00 as the total time.
                int totalTime = audioService.getDuration();

                if (totalTime != -1)
                {
                    text = TimeFormatter.format(totalTime);
                    setTotalTimeText(text);
                }
                else
                {
                    text = "0:00";
                    setTotalTimeText(text);
                }

                // Starts the progress chain described at progressUpdater.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call; a drag seeks the service only while this
            // playlist is playing, but the elapsed text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    if (fromTouch && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the current playlist into the manager's static slot and asks the manager to save it;
     * the outcome is reported as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solvivel.soyluna.Audio423433.PlaylistManager.action.SAVE",
            null, this, Audio423433_PlaylistManager.class);

        intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423433_playlist.json");

        Audio423433_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * type is a PICK_*_REQUEST code and doubles as the permission request code. The track position
     * is kept in pendingRingtonePosition for onRequestPermissionsResult.
     */
    private void requestPermissionAndSetSound(int type, final int position)
    {
        pendingRequestCode = type;
        pendingRingtonePosition = position;

        // With the storage permission granted the sound is set at once in the else branch;
        // otherwise the system permission dialog is used, preceded by an explanation when the
        // platform says one should be shown.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds type here, so the result reaches
                                // onRequestPermissionsResult with the same PICK code.
                                ActivityCompat.requestPermissions(Audio423433.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request; the cancel listener below
                                // does the same when the dialog is dismissed.
                                pendingRequestCode = NO_TYPE;
                                pendingRingtonePosition = NO_TYPE;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingRequestCode = NO_TYPE;
                        pendingRingtonePosition = NO_TYPE;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);

                // For callback, see onRequestPermissionsResult
            }
        }
        else
        {
            // Each PICK code maps to its RingtoneManager type; any other code does nothing.
            switch (type)
            {
                case PICK_RINGTONE_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PICK_NOTIFICATION_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PICK_ALARM_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pending pair is cleared because no callback waits for it on this path.
            pendingRequestCode = NO_TYPE;
            pendingRingtonePosition = NO_TYPE;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, position is a valid
     * row, the track is not a live stream, and a ringtone is not being set on a device without
     * telephony; each failure shows a toast and stops. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void startSetRingtone(final int position, final int type)
    {
        String label;

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            label = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, label, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream())
        {
            label = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
            Toast.makeText(this, label, Toast.LENGTH_LONG).show();
            return;
        }

        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solvivel.soyluna.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Receives the lookup result; clears the task and pending item, then on the handler's thread
     * closes the progress dialog, fills the trackInfo fields and shows the info dialog, which
     * onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String status;

                    // removeDialog dismisses and discards the progress dialog, so the next
                    // DIALOG_GETTING_METADATA is built anew.
                    removeDialog(DIALOG_GETTING_METADATA);

                    // With stream info, the title gets the current song after a blank line and the
                    // status text lists online or offline, listeners, peak, maximum and bitrate on
                    // separate lines; without it only the item title and description are filled.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the mode on this screen's playlist and the service's, shuffles where SHUFFLE is
     * chosen, redraws the indicator and rows, saves the mode name under PLAYLIST_MODE and shows
     * msg when given.
     */
    private void setShuffleMode(final ShuffleMode mode, final String msg)
    {
        // Copy the mode into our playlist, if there is one.

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Copy the mode into the service's playlist; shuffle it
        // unless it has the same content as ours.

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The rows show the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Set the preference so we preserve the user's setting
        // even when it no longer matches what is in the player.

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and saves the mode
     * name under REPEAT_MODE, where getRepeatMode expects a constant name.
     */
    private void setRepeatMode(final RepeatMode mode, final String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Set the preference so we preserve the user's setting
        // even when it no longer matches what is in the player.

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint; every other mode sets the
     * shuffle drawable and the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton view = findViewById(R.id.indicator_shuffle);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only in tint; ONE_TRACK uses the
     * repeat-one drawable. The SRC_IN filter after the switch sets the final tint in every case.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play and pause are shown in turn: pause only when playing is true and the service is on this
     * playlist, play in every other case. Both buttons are looked up lazily when not yet found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null or for the URI recorded in lastBadHtml, true for anything else.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    private void showToast(String text)
    {
        // Null or empty text shows no toast.
        if (text == null || text.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and sends the play action with
     * TRACK_INDEX; nothing happens without an adapter item at that index or a service.
     * trackTitleView is cleared so the next title update looks the view up again. When the player
     * is not bound yet, the play intent also serves as the bind intent.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem item = (audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // Bind to the player service if not bound yet.

            if (!serviceBound)
            {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // Recorded even when the view is missing, so comparisons and the saved instance state see
        // the text.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // The blinker may have left the time hidden, so it is made visible after stopping.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        // Analytics event name and title; nothing is logged.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio423433_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        // Class names of the parent activities come from the activity_000_classes array.
        String[] result = resources.getStringArray(R.array.activity_000_classes);

        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        boolean canWriteSettings;

        // Returning from the write-settings screen: if the grant now holds and a ringtone request
        // is pending, it continues to the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            canWriteSettings = canWriteSettings();

            if (canWriteSettings)
            {
                if (pendingRequestCode != NO_TYPE && pendingRingtonePosition != NO_TYPE)
                    requestPermissionAndSetSound(pendingRequestCode, pendingRingtonePosition);
            }
            else
            {
                pendingRequestCode = NO_TYPE;
                pendingRingtonePosition = NO_TYPE;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds entries for one row; each entry uses the row position as item id and its action's group
     * id. Nothing is added without a playlist or for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony; the notification and alarm
            // entries need only their flags.
            boolean enableRingtoneMenu = this.ringtoneMenuEnabled && this.hasTelephony();

            if (enableRingtoneMenu)
                menu.add(PICK_RINGTONE_REQUEST, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(PICK_NOTIFICATION_REQUEST, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(PICK_ALARM_REQUEST, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

            // The download and player entries (groups 11 to 19), each only where its handler in
            // onContextItemSelected can act on this row.
            String uri = playlist.getItemUri(position);
            boolean downloadable = (item != null && item.isCacheable() && !item.trackType.isLiveStream());
            boolean cached = (cacheService != null && cacheService.isCached(uri));
            DownloadState cacheState = (cacheService != null ? cacheService.getItem(uri).state : DownloadState.NONE);
            // activeRow is the row the player is on within this playlist; the pause, stop and
            // reset entries depend on it.
            boolean activeRow = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

            // A cacheable, non-live item without a cached copy offers both play-when-ready and
            // download.
            if (downloadable && !cached)
            {
                menu.add(MENU_GROUP_PLAY_WHEN_READY, position, Menu.NONE, R.string.audio_context_menu_play_when_ready);
                menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }

            if (cacheState == DownloadState.QUEUED || cacheState == DownloadState.DOWNLOADING)
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

            if (item != null && audioService != null)
            {
                if (item.trackType.isLiveStream())
                    menu.add(MENU_GROUP_PLAY_STREAM, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                else
                    menu.add(MENU_GROUP_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play_track);
            }

            if (activeRow && audioService.isPlaying())
                menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);

            if (activeRow && !audioService.isStopped())
                menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

            // Reset is offered for the active row, or for any tracked item while both services are
            // bound.
            if (activeRow || (audioService != null && cacheService != null && cacheService.isTracked(uri)))
                menu.add(MENU_GROUP_RESET_POSITION, position, Menu.NONE, R.string.audio_context_menu_reset_position);

            if (cached)
                menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        int id;
        Intent intent;
        int currentTrackIndex;
        RecyclerView.Adapter adapter;

        // Routes the control buttons by view id; a null view is ignored.
        if (v == null)
            return;

        id = v.getId();

        if (id == R.id.play)
        {
            // Play hands this playlist to the service and starts its current index, or index 0
            // without a playlist, even when the player held another playlist before.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While this playlist is playing the service moves the track; otherwise only the
            // playlist's current index moves and the rows are redrawn.
            if (this.isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE from the stored preference and shows a toast
            // naming the new state.
            ShuffleMode shuffleMode = this.getPlaylistMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode repeatMode = this.getRepeatMode();

            switch (repeatMode)
            {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position; an id of -1 goes to the superclass, as does any
        // unknown group below.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        boolean logEvent = false;
        String url;
        AudioItem audioItem;
        int groupId = item.getGroupId();
        String subject;
        String text;
        Intent intent;
        RecyclerView.Adapter adapter;
        Intent loadPendingIntent;
        PendingIntent pendingIntent;
        PendingIntent clickHandler;

        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
                // Only records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GETTING_METADATA starts the actual lookup.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;

            case PICK_RINGTONE_REQUEST:
                if (ringtoneMenuEnabled)
                {
                    // Settings access is checked first; without it the user is sent to the system
                    // screen, and the storage step follows from onActivityResult.
                    if (canWriteSettings())
                        requestPermissionAndSetSound(PICK_RINGTONE_REQUEST, position);
                    else
                        requestWriteSettingsPermission(PICK_RINGTONE_REQUEST, position);
                }
                break;

            case PICK_NOTIFICATION_REQUEST:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestPermissionAndSetSound(PICK_NOTIFICATION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(PICK_NOTIFICATION_REQUEST, position);
                }
                break;

            case PICK_ALARM_REQUEST:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestPermissionAndSetSound(PICK_ALARM_REQUEST, position);
                    else
                        requestWriteSettingsPermission(PICK_ALARM_REQUEST, position);
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            subject = buildNowPlayingText(audioItem);

                            // An empty description falls back to the text built from the app
                            // label.
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, AppLabels.getLabel(this, labelResId));

                            text = subject;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case MENU_GROUP_PLAY_WHEN_READY:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable()
                        && !audioItem.trackType.isLiveStream())
                    {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones, since PendingIntents whose intents differ only in
                        // extras would otherwise be shared with the first one's extras.
                        int requestCode = IdGenerator.next();

                        String title = audioItem.title;

                        intent = new Intent("com.solvivel.soyluna.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", position);
                        intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_ID", playlist.id);

                        intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio423433_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.solvivel.soyluna.extra.TITLE", title);
                        }

                        // A second PendingIntent that starts the manager's load of the playlist
                        // file travels inside the play intent as PLAYLIST_LOAD_INTENT.
                        loadPendingIntent = Audio423433_PlaylistManager.createLoadIntent(this,
                            "Audio423433_playlist.json");

                        pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPendingIntent, 0);
                        intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        clickHandler = PendingIntent.getService(this, requestCode, intent, 0);

                        // The play PendingIntent goes to startDownload on the bound cache service,
                        // or as AUTOPLAY_INTENT in a DOWNLOAD intent with AUTOPLAY set when the
                        // service is not bound.
                        if (clickHandler != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, clickHandler);
                            }
                            else
                            {
                                intent = new Intent("com.solvivel.soyluna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", true);
                                intent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT", clickHandler);

                                startService(intent);
                            }

                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable()
                        && !audioItem.trackType.isLiveStream())
                    {
                        // Uses the bound cache service when present, else starts AudioCacheService
                        // with a DOWNLOAD intent and AUTOPLAY off.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.solvivel.soyluna.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_STREAM:
                // Both play entries start the row through playTrackAt, which also binds the player
                // when needed.
                playTrackAt(position);
                logEvent = true;
                break;

            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the player is on this row of this playlist, the
                    // same test that added the entries.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_RESET_POSITION:
            {
                boolean serviceReset = false;

                // The player's row is rewound by seeking to 0 and its stored progress cleared; any
                // other row only has its stored progress cleared, which needs the cache service.
                if (audioService != null && playlist != null)
                {
                    // Only seek the player back if it is playing this item.

                    if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(position), 0);

                        serviceReset = true;
                    }
                    else if (cacheService != null)
                    {
                        url = playlist.getItemUri(position);

                        cacheService.setProgress(url, 0);

                        serviceReset = true;
                    }

                    if (serviceReset)
                    {
                        adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case MENU_GROUP_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deleted through the bound service, or with a DELETE intent to
                        // AudioCacheService when it is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.solvivel.soyluna.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores dialog and refresh state, reads an autoplay
        // request and gets a playlist: built directly from resources when not expandable, loaded
        // through the manager when expandable, or awaited when the manager is already busy.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio423433_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            // Hide the stub if nothing was inflated.

            View musicControls = stub.inflate();

            if (musicControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        boolean showingOrGettingTrackInfo = false;
        recyclerView = findViewById(R.id.recycler);
        // The list's size does not change with adapter contents, which lets RecyclerView skip some
        // layout passes on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1)
            labelResId = AppLabels.getLabelResId(this);

        if (savedInstanceState != null)
        {
            // showingOrGettingTrackInfo also turns true when a lookup was pending, and then forces
            // a load with no age limit below.
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingOrGettingTrackInfo;
            // The key has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                showingOrGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The AutoPlayTrack extra is read on the first create only, so a recreation does not play
        // it again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", NO_TRACK_INDEX);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio423433_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager; the others are built synchronously from
            // the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio423433_track_types, R.array.Audio423433_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload regardless of age when track info is being shown or fetched.

                if (!this.showingTrackInfo && !showingOrGettingTrackInfo)
                    loadPlaylist(ONE_DAY_MILLISECS);
                else
                    loadPlaylist(0L);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.key = "Audio423433/playlist_853818_702461_423433";

                builder = builder.withResources(this, R.array.Audio423433_track_files,
                    R.array.Audio423433_track_titles, R.array.Audio423433_track_descriptions,
                    R.array.Audio423433_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a recreation the saved expandable and refresh flags are kept as restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio423433_track_types, R.array.Audio423433_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the animation for an expansion still running, such as after a recreation.
            boolean isExpanding = Audio423433_PlaylistManager.isExpanding(this);

            if (isExpanding)
                startRefreshAnimation();
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnClickListener clickListener;
        ProgressDialog progressDialog;

        Dialog result = null;

        // Managed dialogs: each id is built once here, then onPrepareDialog refills it on every
        // showDialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                dialog = null;

                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK or cancel marks the dialog closed, so the saved state no longer
                        // reports it open and onPrepareDialog stops filling it.
                        Audio423433.this.showingTrackInfo = false;
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio423433.this.showingTrackInfo = false;
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener);

                dialog = builder.create();
                result = dialog;
                break;

            case DIALOG_GETTING_METADATA:
                dialog = null;
                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup task, forgets the pending item and removes
                        // the dialog so it is built anew next time.
                        if (Audio423433.this.trackInfoTask != null)
                        {
                            Audio423433.this.trackInfoTask.cancel(true);
                            Audio423433.this.trackInfoTask = null;

                            Audio423433.this.pendingItem = null;

                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener);

                dialog = progressDialog;
                result = dialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareOnActionBar is set the share item is forced onto the bar with its icon,
        // otherwise it is removed.
        if (shareOnActionBar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a pending animation starts here
        // now that the item is available.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the lookup keeps its result from arriving after the activity is gone; the
        // service reference is dropped too.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu choices for modes, refresh, stop and share; items not marked handled fall through
        // to the superclass.
        boolean handled = false;
        String text;
        Intent intent;
        AudioItem audioItem;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; shuffle choices apply even without one.
                if (playlist != null)
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row and player state before rebuilding the playlist from
                // resources.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                text = "";

                // The player's own track wins when it has one: its title is used unless it is the
                // no_track text, and a shareable URI is appended after a space. Otherwise the
                // playlist's current item is described, and with no text at all the app label is
                // used.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, labelResId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);

            if (handled)
                return true;
            else
                return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll row and player state each time the screen leaves the foreground.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        AudioItem item;
        TextView textView;
        View view;
        ScrollView scrollView;
        View headingView;
        View lineView;

        super.onPrepareDialog(id, dialog);

        // Each section is shown with its heading and divider only when its text is non-empty; an
        // empty title shows the track_has_no_title text instead.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
        {
            view = trackInfoView;

            textView = view.findViewById(R.id.title_text);

            if (textView != null)
            {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                textView.setText(title);
            }

            headingView = view.findViewById(R.id.artist_heading);
            lineView = view.findViewById(R.id.artist_line);
            textView = view.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = view.findViewById(R.id.album_heading);
            lineView = view.findViewById(R.id.album_line);
            textView = view.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = view.findViewById(R.id.year_heading);
            lineView = view.findViewById(R.id.year_line);
            textView = view.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = view.findViewById(R.id.shoutcast_heading);
            lineView = view.findViewById(R.id.shoutcast_line);
            textView = view.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = view.findViewById(R.id.description_heading);
            lineView = view.findViewById(R.id.description_line);
            textView = view.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the dialog lays out its new text;
                    // trackInfoScrollY comes from saved state or is 0.
                    scrollView = view.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };

                        scrollView.post(runnable);
                    }
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_METADATA)
        {
            item = pendingItem;

            if (item != null)
            {
                // Live streams use MetadataLookupTask unless the URI is the one in lastBadHtml;
                // other tracks are read from an asset or looked up from their URL.
                if (item.trackType.isLiveStream())
                {
                    boolean shouldGet;
                    MetadataLookupTask task;

                    shouldGet = isNewHtml(item.uri);

                    if (shouldGet)
                    {
                        pendingItem = item;

                        MetadataLookupTask.TrackListener infoCallback = new Audio423433MetadataListener(this, item);

                        task = new MetadataLookupTask(infoCallback);
                        trackInfoTask = task;

                        String url = item.uri;

                        task.execute(new String[] {url});
                    }
                    else
                    {
                        // Show the item without stream details.

                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    String mediaUrl = item.uri;

                    TrackInfoCallback infoCallback = new Audio423433TrackInfoCallback(this, item);

                    // Assets are opened by name below the playlist's folder; for example folder
                    // "music" and URI "a.mp3" open "music/a.mp3", and an empty folder opens the
                    // URI as given.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        trackInfoTask = task;

                        try
                        {
                            // Assets live in the playlist's folder under the assets root.

                            String assetName;
                            String assetFolder;

                            mediaUrl = item.uri;
                            assetName = mediaUrl;
                            assetFolder = playlist.folder;

                            if (assetFolder != null && !"".equals(assetFolder))
                                assetName = assetFolder + "/" + assetName;

                            final AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);

                            task.execute(new AssetFileDescriptor[] {fileDescriptor});
                        }
                        catch (IOException exception)
                        {
                            // On a failed open the lookup is abandoned, an error message is shown
                            // and Audio423433ShowTrackInfoTask is posted to the handler.
                            exception.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                Runnable messageRunnable = new Audio423433ShowTrackInfoTask(this, item);
                                String message = getString(R.string.error_showing_track_info, item.title);
                                AndroidUtils.showMessageInfinite(Audio423433.this, message, android.R.string.ok, null);

                                handler.post(messageRunnable);
                            }
                        }
                    }
                    else
                    {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(infoCallback);
                        trackInfoTask = task;

                        task.execute(new String[] {mediaUrl});
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to look up, so an error message is shown
                // and Audio423433TrackInfoErrorTask is posted.
                if (handler != null)
                {
                    Runnable messageRunnable = new Audio423433TrackInfoErrorTask(this);
                    String message = getString(R.string.error_showing_track_info, "");
                    AndroidUtils.showMessageInfinite(Audio423433.this, message, android.R.string.ok, null);

                    handler.post(messageRunnable);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        int resId;
        SubMenu subMenu;

        // Checks the submenu item that matches the stored mode, so the menu reflects preferences
        // rather than the playlist.
        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                ShuffleMode shuffleMode = this.getPlaylistMode();

                resId = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(resId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                RepeatMode repeatMode = this.getRepeatMode();

                resId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(resId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PICK_RINGTONE_REQUEST:
            case PICK_NOTIFICATION_REQUEST:
            case PICK_ALARM_REQUEST:
                // Only a grant continues; the PICK code is turned back into a RingtoneManager
                // type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int requestType;

                    switch (requestCode)
                    {
                        case PICK_ALARM_REQUEST:
                            requestType = RingtoneManager.TYPE_ALARM;
                            break;

                        case PICK_NOTIFICATION_REQUEST:
                            requestType = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case PICK_RINGTONE_REQUEST:
                        default:
                            requestType = RingtoneManager.TYPE_RINGTONE;
                            break;
                    }

                    // pendingRingtonePosition holds the track position stored in
                    // requestPermissionAndSetSound.
                    startSetRingtone(pendingRingtonePosition, requestType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, granted or not.
        pendingRequestCode = NO_TYPE;
        pendingRingtonePosition = NO_TYPE;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists a restart checks the manager's status: an EXPANDED playlist is
        // expanded again and a SAVED one is reloaded with the one-day limit.
        if (playlistExpandable)
        {
            AdBanner.refresh();

            PlaylistStatus status = Audio423433_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the pending lookup item, the track info fields with the dialog's live scroll
        // offset, and the refresh and title state that onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        AudioItem item;
        View view;

        item = pendingItem;

        if (item != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        // -1 means no swatch color; the music controls keep their background then, but the accent
        // still goes to applyThemeColors.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        IntentFilter filter;
        Intent intent;

        // The stored player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START intent and the cache service, unless a player binding
        // already exists or is pending. cacheBound takes the bind result directly.
        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            intent = new Intent("com.solvivel.soyluna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so a repeated
        // onStart does not register twice.
        if (audioReceiver == null)
        {
            filter = new IntentFilter("com.solvivel.soyluna.broadcast.STATE_CHANGED");
            filter.addAction("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvivel.soyluna.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvivel.soyluna.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvivel.soyluna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvivel.soyluna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the controls right away; onServiceConnected redraws them once the player connects.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart: saves an expandable playlist when the manager is idle, cancels the sync
        // pass, unbinds both services, unregisters the receivers, forgets cached views and stops
        // the refresh animation.
        super.onStop();

        if (this.playlistExpandable)
        {
            if (!Audio423433_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Builds the share text for an item: title with artist, album and year in parentheses, then
     * the URI if shareable; an item without a title gives its URI. Example: title "T", artist "A",
     * no album, year "Y" gives "T (A, Y)". The result goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String result = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            if (title != null && title.length() > 0)
            {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;

                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                result = title;

                if (audioItem.hasShareableUri())
                {
                    if (result.length() > 0)
                        result += " ";

                    result += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                result = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void requestWriteSettingsPermission(int type, final int position)
    {
        // Stores the pending type and row, then asks the user to allow settings access; declining
        // or dismissing clears the pending pair.
        pendingRequestCode = type;
        pendingRingtonePosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this package; the answer
                        // returns through onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
                        writeIntent.setData(Uri.parse("package:com.solvivel.soyluna"));
                        Audio423433.this.startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = NO_TYPE;
                        pendingRingtonePosition = NO_TYPE;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                pendingRequestCode = NO_TYPE;
                pendingRingtonePosition = NO_TYPE;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void applyThemeColors(int color)
    {
        int theme;

        // -1 takes the primary text color of the toolbar theme as the active tint, any other value
        // is used as given; the inactive tint is derived from it when the toolbar theme exists and
        // otherwise equals it. Playback buttons and texts get the active tint, shuffle and repeat
        // the inactive one.
        if (color == -1)
        {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        int resId;
        ImageView imageView;

        resId = R.id.play;
        imageView = findViewById(resId);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        resId = R.id.pause;
        imageView = findViewById(resId);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        resId = R.id.track_title;
        textView = findViewById(resId);

        if (textView != null)
            textView.setTextColor(activeColor);

        resId = R.id.time_current;
        textView = findViewById(resId);

        if (textView != null)
            textView.setTextColor(activeColor);

        resId = R.id.prev;
        imageView = findViewById(resId);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        resId = R.id.next;
        imageView = findViewById(resId);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        resId = R.id.indicator_shuffle;
        imageView = findViewById(resId);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        resId = R.id.indicator_repeat;
        imageView = findViewById(resId);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        resId = R.id.time_total;
        textView = findViewById(resId);

        if (textView != null)
            textView.setTextColor(activeColor);
    }
}
