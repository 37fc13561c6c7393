/*
 * Drives a screen that lists a playlist of audio tracks under a control bar, sends playback
 * commands to a bound AudioService as action intents, and mirrors the service's broadcasts in the
 * seek bar, times, title and buttons. onStart binds the player and cache services and registers
 * three local receivers; onStop saves the playlist, cancels the cache sync and undoes each binding
 * and registration. An expandable playlist comes from a playlist manager service, whose broadcasts
 * lead to syncServicePlaylist and refreshTrackList; otherwise it is built at once from resource
 * arrays. The activity, both connections, the receivers and CacheSyncTask share the playlist,
 * audioService and cacheService fields, which stay null until loading or binding completes.
 */
package com.solvivel.soyluna;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control bar buttons and the two AudioListAdapter
 * callbacks, so the adapter can report row taps and ask this class to build each row's context
 * menu.
 */
public class Audio423437 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    //
    // Constants
    //
    //request codes for runtime permissions
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    /**
     * These codes go to the permission API and come back in onRequestPermissionsResult; they are
     * also stored in pendingRequestCode. setSoundWithPermission maps them to the sound types: 1 to
     * ringtone, 2 to notification, 3 to alarm. The context menu groups below reuse the values 1 to
     * 3, but the two sets are read in different places.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
    //request codes for write settings permission
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    /**
     * The group ID of each context menu entry chooses the action in onContextItemSelected, while
     * the item ID carries the row position. Each group value must therefore differ from every
     * other one, and any group not listed in that switch is passed to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_WITH_PLAYBACK = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs for the managed dialogs. onCreateDialog builds each one, onPrepareDialog fills it on
     * every show, and removeDialog discards the progress dialog so the next showDialog builds it
     * again.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    //
    // Parameters
    //
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Read from the launching intent in onCreate on a first creation only. A value of -1 means no
     * track should start on its own.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    // Intent extras
    private static final String EXTRA_TRACK_INDEX = "com.solvivel.soyluna.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solvivel.soyluna.extra.PLAYER_TYPE";
    // Instance state
    private static final String STATE_TRACK_INFO_PENDING = "GettingTrackInfo";
    /**
     * Keys for the Bundle that onSaveInstanceState writes and onCreate reads back. Each key must
     * match between the two, or the restored value falls back to the Bundle default (false, null
     * or 0).
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_METADATA = "LastBad7Html";
    private static final String STATE_PROGRESS_REQUESTED = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_TITLE = "StatusText";
    // Saved preferences
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK go to
     * getPreferences(MODE_PRIVATE), the activity's own preference file. PREF_PLAYLIST_MODE and
     * PREF_REPEAT_MODE go to the named file opened by the no-argument getPreferences overload
     * below, so the two groups live in different files.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    // Analytics
    private static final String ANALYTICS_EVENT_CATEGORY = "Audio";
    //sound types
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * These values go to SetRingtoneService as RINGTONE_TYPE and to getSoundTypeName, which throws
     * IllegalArgumentException for any value other than 1, 2 or 4.
     */
    private static final int SOUND_TYPE_ALARM = 4;
    // Audio refresh delay
    private static final long AUDIO_REFRESH_DAYS = 1;
    private static final long AUDIO_MILLISECS_PER_DAY = 86400000L;
    /**
     * Works out to 1 × 86,400,000 = 86,400,000 ms, one day. loadPlaylist sends it as
     * MAX_AGE_MILLISECS both from onCreate and from onRestart.
     */
    private static final long AUDIO_REFRESH_MILLISECS = AUDIO_REFRESH_DAYS * AUDIO_MILLISECS_PER_DAY;
    //
    // Locals
    //
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is the place
     * that consults it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy. It stays null
     * before the connection arrives, so callers check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart and is set again when the connection
     * arrives. onStop calls unbindService for the cache only while this is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent sync task. startCacheSync replaces it only when it is null or FINISHED, and
     * onStop cancels it and sets it to null.
     */
    private Audio423437.CacheSyncTask cacheSyncTask;
    // Track info dialog
    private View trackInfoView;
    /**
     * Contents of the track info dialog. applyTrackInfo fills them, onPrepareDialog shows them,
     * and onSaveInstanceState with onCreate carry them across recreation together with the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being looked up. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown, saved as a Parcelable so a recreated screen knows a lookup was under way, and cleared
     * by showTrackInfo or by cancelling the progress dialog.
     */
    AudioItem pendingItem;
    /**
     * The lookup task in progress, kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile, so a write from one thread is seen by reads on another. isNewMetadata
     * compares stream URIs against it, and it is saved and restored with the instance state.
     */
    volatile String lastMetadataHtml;
    // Playlist expansion
    private boolean playlistExpandable;
    // Pending operations
    private boolean autoPlayPending;
    // Instance state detection
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but refreshMenuItem does not exist yet.
     * onCreateOptionsMenu sees it once the menu is built and calls showRefreshButton again.
     */
    private boolean progressRequested;
    /**
     * True for an expandable playlist. It decides whether onCreateOptionsMenu keeps the refresh
     * item or removes it.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate asks AppLabels for the label resource. The label ends up in share
     * text when nothing else can be said.
     */
    int labelResId = -1;
    // Pending request parameters
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // Playback and cache
    private PlayerType playerType = PlayerType.STREAM;
    // Toast
    private Toast toast = null;
    // Other
    private int lightColor = 0xDFFFFFFF;
    private int darkColor = 0xDFFFFFFF;
    /**
     * serviceStarted records that a player bind was requested and serviceBound that the connection
     * arrived. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress at onStop is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by the blinker on every tick to alternate the elapsed time between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * The track to start once both the playlist and the service exist; -1 means none. Whichever of
     * refreshTrackList or playerConnection finds both present consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks run on the main thread. On connect, the service is stored, the controls are
     * refreshed, the activity's playlist is reconciled with the service's, and any auto-play
     * waiting for the service is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;
            // The binder exposes the service through serviceReference; the checks that follow
            // allow the result to be null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Update the screen based on current state
            updatePlaybackUi();
            // While this playlist is paused in the service, the time display blinks, as it does
            // on every pause.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Resumes the pause blink that AudioServiceReceiver would have started had the
                // screen been bound when the pause happened.
                startBlinking();
            }
            // Set the playlist if we have been started with a blank service
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that matches ours is adopted as the shared object,
                // so the activity and the service see one current index. An empty or missing
                // service playlist receives ours instead. A non-empty one that does not match is
                // left untouched on both sides.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the playlist held by the service
                        playlist = servicePlaylist;
                        // Whenever the activity hands a playlist to the service, startIndex is set
                        // to 0 and auto-play is turned off; a track starts only through playTrack
                        // below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // We need to set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track from the launching intent takes priority over a plain auto-play request
                // that would start at 0. Each is cleared once acted on, so a later reconnect does
                // not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist or service, because getShuffleMode and getRepeatMode
            // fall back to the saved preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is stored, given its working file, asked to schedule a merge
     * of this screen's cache file, and a cache sync is started now that the service exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;
            // cacheBound is set again here because the binding is only confirmed once this
            // callback runs.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Set the current file
            cacheService.setCurrentFile("audio_cache.dat");
            // Schedule a merge
            cacheService.scheduleMerge("Audio423437_cache.dat");
            // The playlist may already be in place when the service connects; this call covers
            // that order, and refreshTrackList covers the reverse.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Toggles the visibility of the current time on each tick.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The view is set from the old flag and the flag is then inverted, so consecutive
                // ticks show, hide, show. stopBlinking and startBlinking force the view visible.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Process progress ticks.
     */
    private Runnable progressTicker = new Runnable() {
        // Reposts itself after 1000 ms through the seek bar while the service reports playing.
        // Once playback ends or onStop clears seekBar, the next tick does not repost and the chain
        // stops until updatePlaybackUi posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the top bar
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar is still handed
                    // -1, but the label shows 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00"); // no need to localize "0:00", it's universal
                    }
                    // Reposting only while playing means a paused or stopped player freezes the
                    // bar at its last value.
                    if (audioService.isPlaying()) {
                        // Continue with the ticker
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line: the title, then whichever of artist, album and year exist in
     * parentheses, then the URI when hasShareableUri is true. With no title the URI alone is used,
     * and with neither an empty track title goes into listening_to. For example title T, album B,
     * year Y and no artist give T (B, Y).
     */
    String getListeningText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            // A null or empty title skips the attribution entirely, even if artist, album or year
            // are present.
            if (title != null && title.length() > 0) {
                // Get the track attributes
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Check for attributes
                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                // Append the attribution if there is one or more attribute
                if (artistExists || albumExists || yearExists) {
                    // Append with parens: title (artist, album, year)
                    String attributed = title + " (";
                    // Artist
                    if (artistExists) {
                        // With an artist, the list is artist, then album and year as present, each
                        // after a comma. For example artist A and year Y give T (A, Y).
                        attributed += artist;
                        // Append album
                        if (albumExists) {
                            attributed += ", " + album;
                        }
                        if (yearExists) {
                            attributed += ", " + year;
                        }
                    }
                    // No artist, no album
                    else if (!albumExists) {
                        // With neither artist nor album, the parentheses hold the year alone: T
                        // (Y).
                        if (yearExists) {
                            attributed += year;
                        }
                    }
                    // No artist
                    else {
                        // With an album but no artist, the list starts at the album: T (B) or T
                        // (B, Y).
                        attributed += album;
                        // Append year
                        if (yearExists) {
                            attributed += ", " + year;
                        }
                    }
                    // Add parens
                    title = attributed + ")";
                }
                // Append the stream address
                if (audioItem.hasShareableUri()) {
                    // The title is not empty in this branch, so a space always separates it from
                    // the URI: T (B, Y) followed by a space and the URI.
                    trackTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    trackTitle = title;
                }
            }
            // No title
            else {
                // Falls back to the URI; if that is also empty, trackTitle stays the empty string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        // Create the "now playing - ..." string
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Set the ringtone only if the correct permissions are in place.
     *
     * @param requestCode permission request code for the sound type
     * @param trackIndex  track index
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored before any check because the answer arrives later, in the dialog
        // listener, onRequestPermissionsResult or onActivityResult, and those read
        // pendingRequestCode and pendingTrackIndex instead of parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Android 6+ permission check
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                //show the reason for the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons use this listener, so which tells them apart. Only
                        // the positive button goes on to the system permission request; the
                        // negative button and any other value clear the stored request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                //clear the pending permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio423437.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                return;
                            default:
                                //clear the pending permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale dialog without a button also clears the request, so
                    // a later onActivityResult does not resume it.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        //clear the pending permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The storage permission is already held, so the sound is set now. An unknown code does
        // nothing, and the pending request is cleared either way.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                setRingtoneFromItem(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                setRingtoneFromItem(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                setRingtoneFromItem(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        //clear the pending permission request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Send a playlist load message.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Create the load intent
        Intent loadIntent = new Intent("com.solvivel.soyluna.Audio423437.PlaylistManager.action.LOAD", null,
                this, Audio423437_PlaylistManager.class);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in
        // PlaylistManagerReceiver, which expands the playlist when loading fails. onCreate passes
        // 0 as the maximum age when track info is showing or pending, and one day otherwise.
        loadIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423437_playlist.json");
        loadIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Fill the track info fields from the item and its stream information.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Usable stream info (non-null and not the empty instance) puts the current song two line
        // separators below the item title, and fills the stream text with status, listeners, peak,
        // maximum and bitrate, one per line. Otherwise the item title stands alone and the stream
        // text is empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // getSongTitle must not return null here, since length() is called on it directly.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pending lookup is cleared at once. The dialog work is posted to handler, which was
     * created with the activity on its thread, so removeDialog and showDialog run there whichever
     * thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so the
                    // next lookup builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    // New info always opens scrolled to the top; only a recreated dialog restores
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only switches to the light tint. SEQUENTIAL and any
     * other value set the shuffle icon with the dark tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // The default branch returns after tinting, because color stays unassigned there.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = darkColor;
                    break;
                case SHUFFLE:
                    color = lightColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update our member variable and the service shuffle state, indicators, and saved mode.
     *
     * @param mode Playlist.ShuffleMode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String display) {
        // Set the member variable in the activity
        if (playlist != null) {
            // The activity's playlist is reshuffled on every switch to SHUFFLE, including a repeat
            // of the same mode, since nothing here compares the old mode with the new.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the service state
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when the activity has no playlist or the two
            // do not hold the same tracks. Switching back to SEQUENTIAL only changes the mode
            // field on both.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Update the UI
        updateShuffleIndicator(mode);
        // The rows show the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Save the mode
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name so getShuffleMode can read it back with valueOf; a renamed
                // constant would make that valueOf throw for values saved earlier.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (display != null && display.length() > 0) {
            showToast(display);
        }
    }

    /**
     * OFF shows the plain repeat icon dark, ONE_TRACK the repeat-one icon light, ALL_TRACKS the
     * plain repeat icon light; any other value gets the plain icon dark.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = darkColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = lightColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = lightColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the service and activity repeat state, UI indicators, and saved mode.
     *
     * @param mode Playlist.RepeatMode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String display) {
        // Set the service mode
        if (audioService != null) {
            // Repeat reaches the service through its setRepeatMode call, while shuffle is written
            // straight onto the service's playlist.
            audioService.setRepeatMode(mode);
        }
        // Set the activity mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update the UI
        updateRepeatIndicator(mode);
        // Save the mode
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (display != null && display.length() > 0) {
            showToast(display);
        }
    }

    /**
     * Show a dialog with the given message; both buttons go to the same listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The caller's listener tells the two buttons apart by comparing which with
        // BUTTON_POSITIVE and BUTTON_NEGATIVE. The cancel listener covers a dismissal that presses
        // neither button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Show the pause button while this playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough: the pause button shows only while the service plays this
        // screen's playlist, so another playlist playing leaves the play button visible here.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            // Both buttons are looked up on first use and cached; exactly one of the two is
            // visible after this method.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The stored path is resolved through the cache service before the file check. The result is
     * false when the service is not bound or the path is null or empty.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastMetadataHtml, including every non-null
     * value while lastMetadataHtml is still null.
     */
    private boolean isNewMetadata(String html) {
        return html != null && !html.equals(lastMetadataHtml);
    }

    /**
     * Ask for write settings permission
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        //set pending request codes
        pendingRequestCode = requestCode;
        // The answer arrives in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which
        // resumes through setSoundWithPermission with the code and index stored here, so the
        // storage check follows.
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        //clear pending request codes
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            //send request for write settings permission
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The data URI names the package whose write-settings switch the
                            // system screen opens.
                            intent.setData(Uri.parse("package:com.solvivel.soyluna"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            return;
                        }
                    default:
                        //clear pending request codes
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                //clear pending request codes
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hand the given playlist to the service, keeping the service's current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist that matches the new one, the service's
        // current track is carried over to the new object. The index is reused if it still points
        // at the service's current item; otherwise the item is found in the new list, first as an
        // item and then by URI. The new playlist then takes the service's state and goes to the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers pass the playlist field itself, so isSameAs here compares the service's
                // playlist with the new one.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playlist for different content is left in place; the new
                        // playlist is not handed over.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but item 3 is not the service's current
                    // item, or the index is -1. The current item is then searched in the new list;
                    // a miss leaves -1, and no index is applied.
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // Match by item first, then by URI
                            currentIndex = newPlaylist.indexOf(selectedItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(selectedItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Runs whenever the service has a playlist, even when it is already this one, so
                // the playlist records whether the service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a toast, reusing the same toast instance.
     *
     * @param message String
     */
    private void showToast(String message) {
        // A null or empty message shows nothing, and an existing toast is reused instead of
        // creating one per message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means no text color was supplied: the toolbar theme's primary text color is used, and
        // without that theme lightColor keeps its earlier value. A supplied color is used as is.
        if (swatchColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
                lightColor = swatchColor;
            }
        }
        else {
            // This is the swatch that was loaded
            lightColor = swatchColor;
        }
        // darkColor is derived from lightColor, so it must be computed after it; without a toolbar
        // theme both are the same color.
        darkColor = lightColor;
        int rampId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (rampId != 0) {
            darkColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, rampId), lightColor);
        }
        // Play button
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(lightColor);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(lightColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start dark here; updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to light.
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(lightColor);
        }
    }

    /**
     * Set the ringtone based on the selected item.
     *
     * @param trackIndex Track Index
     * @param type       Sound type
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        // Check for rights on storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Check for a valid playlist
            if (playlist != null) {
                // The checks run in order: mounted storage, a playlist, a valid index that yields
                // an item, not a live stream, and for ringtones a phone radio. Each failure shows
                // its own long toast, and only when all pass is SetRingtoneService started.
                AudioItem item;
                // Check for a valid track index
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Check for a live stream
                    if (item.trackType.isLiveStream()) {
                        // getSoundTypeName names the sound in the message and throws for a type
                        // other than 1, 2 or 4.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check for a non-telephony device
                    if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the type. Its outcome
                    // comes back as a RINGTONE_SET or ERROR broadcast, which SetRingtoneReceiver
                    // is registered for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.solvivel.soyluna.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        // The view is looked up once and cached. onStop does not clear this reference, unlike
        // trackTitleView and seekBar.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Select a track and ask the service to play it.
     */
    private void playTrack(int trackIndex) {
        // Marks the track current in the activity's playlist even when nothing can be played yet.
        // A start request goes out only when the adapter has an item at that index and the service
        // is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // recyclerView must already be set, since it is used without a check; onCreate assigns it.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service instead of keeping the old one.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                // When not bound yet, the same play intent is used to bind, and playerConnection
                // refreshes the controls on connect; a bound service refreshes them at once below.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The category is lower-cased and suffixed, so "Audio" gives audio_event.
     */
    private static String getEventName() {
        return ANALYTICS_EVENT_CATEGORY.toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int resId;

        // Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other type throws.
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it can be saved in
        // onSaveInstanceState and compared with the no-track text in updatePlaybackUi and
        // AudioServiceReceiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Start asynchronous expansion.
     */
    private void expandPlaylist() {
        // Asks the manager service to fill a playlist with this key, the current modes and this
        // class as owner from the four track resource arrays, then save it to the JSON file. The
        // manager reports back with PLAYLIST_EXPANDED or ERROR, and the refresh progress shows
        // until then.
        Intent expandIntent = new Intent("com.solvivel.soyluna.Audio423437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio423437_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio423437/playlist_853818_702461_423437";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // setCurrentPlaylist runs before startService, so the manager's current playlist is
        // already in place when the expand request is sent.
        Audio423437_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio423437_track_files);
        expandIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio423437_track_titles);
        expandIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio423437_track_descriptions);
        expandIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio423437_track_types);
        expandIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423437_playlist.json");
        expandIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the options menu does not exist yet, this only records the request, and
        // onCreateOptionsMenu shows the progress later.
        showRefreshButton();
    }

    /**
     * Set or update the list adapter and handle any pending auto-play.
     */
    /* package */ void refreshTrackList() {
        // Returns early when the list view is missing.
        if (recyclerView == null) {
            return;
        }
        // A cache sync starts on each refresh when the cache service is bound and no sync is
        // running, so a newly arrived playlist gets its cache states checked.
        startCacheSync();
        // Set adapter or update its playlist
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as context and as both listeners;
            // later calls only swap in the new playlist.
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio423437));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Move the list to the stored list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Scrolls back to the row saved by savePlaylistState, or to row 0 when nothing was saved.
        if (settings != null) {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the bound service; without the service the request
        // waits for playerConnection, which handles it on connect.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // The requested track is started only while the service is stopped, or while it
                // is paused on a different playlist. The request is consumed either way.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistMatches) {
                    // A requested track starts only when the service is stopped, or paused on
                    // another playlist. Example: autoPlayTrack 2 while the service plays another
                    // playlist starts nothing, yet the request is dropped.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method ends here; with one, track 0 is started
                // under the same service conditions as above.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Run the cache sync once both the playlist and the cache service are there, and again for
     * each playlist that arrives after the last run finished.
     */
    private void startCacheSync() {
        // A running task blocks a new one. The task receives this activity and reads its playlist,
        // audioService and cacheService fields on a background thread, repainting the list
        // afterwards on the main thread.
        if (playlist != null && cacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private SharedPreferences getPreferences() {
        // A file opened by name, unlike getPreferences(int), whose file belongs to this activity
        // class; the shuffle and repeat modes are kept here.
        return getSharedPreferences("com.solvivel.soyluna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Determine the current repeat mode: the saved mode, then the activity playlist, then the service.
     *
     * @return Playlist.RepeatMode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences settings = getPreferences();
        if (settings != null) {
            // getString falls back to OFF, so while preferences are available the result is the
            // saved mode or OFF, and the playlist and service fallbacks below apply only when
            // getSharedPreferences returns null. valueOf throws for a stored string that names no
            // RepeatMode.
            mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // There is no saved mode
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Determine the current shuffle mode: the saved mode, then the activity playlist, then the service.
     *
     * @return Playlist.ShuffleMode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences settings = getPreferences();
        if (settings != null) {
            // The same order as getRepeatMode, with SEQUENTIAL as the default; valueOf throws for
            // a stored string that names no ShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        // There is no saved mode
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save the UI state.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 from findFirstCompletelyVisibleItemPosition, returned when no row is fully
            // visible or the list is empty, is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        // The player state is stored by enum name, and the current index is stored
                        // as returned, -1 included.
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determine if we are currently playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing; otherwise Playlist.matches
        // decides whether the service plays this screen's content.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Check whether the app may write the system settings (always true before Android M).
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on, so the version check keeps older devices
        // from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshButton() {
        boolean requested;
        // With the menu item present its action view is expanded now. Otherwise progressRequested
        // records the wish, and onCreateOptionsMenu calls this method again once refreshMenuItem
        // exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            requested = false;
        } else {
            requested = true;
        }
        progressRequested = requested;
    }

    private void resetSeekBar() {
        // Also resets the elapsed-time label to 0:00, even when no seek bar is found.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshButton() {
        // Also clears progressRequested, so a menu built later does not bring the progress back.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Update the state of the playback UI (currentTime, totalTime, indicators, title).
     */
    private void updatePlaybackUi() {
        // Set up the seek bar
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up on every call, because onStop drops the cached reference. The
        // controls are live only while the service plays this screen's playlist.
        if (seekBar != null) {
            // Controls are live only while the service plays this playlist. In every other case
            // they reset to 0:00, the no-track title and a steady time.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded the bar is enabled at 0, but the times and the title keep
                // their previous text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Get the current status text from the player
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int current = audioService.getPosition();
                    String currentText;
                    // A position of -1 means none is known; the bar goes to 0 and the label shows
                    // 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentText = TimeFormatter.format(current);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    int total = audioService.getDuration();
                    // A duration of -1 shows as 0:00 in the total.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Continue the ticker
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress chain that progressTicker keeps going
                        // while the service plays.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Allow seeking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the ticker and from
                        // broadcasts arrive with fromUser false and are ignored. The label follows
                        // the drag even if the service has moved to another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Every other case resets the controls: bar disabled at 0, play button shown, both
            // times at 0:00, the no-track title, blinking stopped and steady.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Repaint the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The rows are repainted so they reflect that this playlist is not playing.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // Saves to the same JSON file that loadPlaylist reads, with the activity's playlist handed
        // to the manager first as its current playlist.
        Intent saveIntent = new Intent("com.solvivel.soyluna.Audio423437.PlaylistManager.action.SAVE", null,
                this, Audio423437_PlaylistManager.class);
        saveIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423437_playlist.json");
        // The manager replies with PLAYLIST_SAVED or ERROR; PlaylistManagerReceiver takes no
        // action for a successful save.
        Audio423437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        // Nothing happens before the time view has been looked up; otherwise the label is left
        // visible after the blinker stops.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // The label is made visible as blinking starts, and the blinker's ticks alternate it from
        // there.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both modes come through the fallback chain of saved preference, then the playlist, then
        // the service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative positions from the adapter are ignored; any other position goes to playTrack,
        // which checks it against the adapter.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item ID and the action as its group ID, the
        // pair that onContextItemSelected decodes. Nothing is added for an invalid position, so
        // the menu is then empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The download and player entries, each only where onContextItemSelected can act on
            // this row.
            String uri = playlist.getItemUri(position);
            // downloadable means a cacheable item that is not a live stream; cached means the
            // cache service reports the URI cached; activeRow means the service plays this
            // playlist and this row is its current track.
            boolean downloadable = audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream();
            boolean cached = cacheService != null && cacheService.isCached(uri);
            // cacheService.getItem must return an item for any URI, since its state is read
            // without a null check.
            CacheItem.DownloadState cacheState = cacheService != null ? cacheService.getItem(uri).state
                    : CacheItem.DownloadState.NONE;
            boolean activeRow = audioService != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // A downloadable item not yet cached gets both entries: download then play, or
            // download only.
            if (downloadable && !cached) {
                menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_WITH_PLAYBACK, position, 0, R.string.audio_context_menu_play_when_ready);
                menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheState == CacheItem.DownloadState.QUEUED || cacheState == CacheItem.DownloadState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play entries need the bound service; a live stream is offered as a stream and other
            // tracks as a track, and both lead to playTrack.
            if (audioItem != null && audioService != null) {
                if (audioItem.trackType.isLiveStream()) {
                    menu.add(CONTEXT_MENU_GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_play_stream);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play_track);
                }
            }
            // Pause appears only on the active row while playing, and stop on the active row
            // unless the service is stopped.
            if (activeRow && audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (activeRow && !audioService.isStopped()) {
                menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // && binds tighter than ||, so reset appears on the active row, or on any row whose
            // URI the cache tracks while both services are bound.
            if (activeRow || audioService != null && cacheService != null && cacheService.isTracked(uri)) {
                menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_reset_position);
            }
            // Deleting the download is offered only for items the cache service reports as cached.
            if (cached) {
                menu.add(CONTEXT_MENU_GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio423437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the String array of parent class names.
     * @return The String array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: the grant is read through canWriteSettings
        // instead of resultCode. A stored request resumes through setSoundWithPermission, which
        // checks the storage permission next; without the grant the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist. Pause and stop send the service's own actions. Prev and
            // next go to the service only while it plays this playlist; otherwise they move the
            // activity playlist's position and repaint the rows without starting playback.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index may be -1 when the playlist has no current track; it is sent as
                    // is.
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // isPlayingThisPlaylist already confirms audioService is non-null, so the
                    // calls below it are safe from a null service.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between the two shuffle modes, reading the current one through the
                    // preference fallback chain.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                    // OFF, each with a toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the track position set in onCreateTrackContextMenu. The group ID chooses the
        // action.
        int trackIndex = item.getItemId();
        // An item ID of -1 goes straight to the superclass. Any other ID is taken as a row
        // position, and once past the switch the method returns true even when no action ran.
        if (trackIndex != -1) {
            // Get the group ID instead of the item ID
            int groupId = item.getGroupId();
            // Track info is handled outside the switch. A listed group whose checks fail breaks
            // out to the return true below, while an unlisted group reaches super through the
            // default branch.
            if (groupId != CONTEXT_MENU_GROUP_ID_TRACK_INFO) {
                switch (groupId) {
                    case CONTEXT_MENU_GROUP_ID_RINGTONE:
                        if (ringtoneEnabled) {
                            // Setting a sound needs two permissions in order: writing system
                            // settings first, through the system screen, and then external storage
                            // inside setSoundWithPermission.
                            if (canWriteSettings()) {
                                setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, trackIndex);
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, trackIndex);
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, trackIndex);
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_SHARE:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    // The share text is the listening line for the item; an empty
                                    // line is replaced by the listening text for the app label.
                                    String listeningText = getListeningText(audioItem);
                                    // Have to have something
                                    String shareText = listeningText.length() == 0
                                            ? getString(R.string.listening_to, AppLabels.getLabel(this, labelResId))
                                            : listeningText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_DOWNLOAD_WITH_PLAYBACK:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                // The play intent is wrapped in a PendingIntent and handed to the
                                // cache service, which holds it for use when the download is
                                // ready. It carries the track, the playlist ID, the manager
                                // prefix, the title, and a second PendingIntent that loads the
                                // saved playlist. Fresh request codes from IdGenerator keep the
                                // two PendingIntents distinct from each other and from earlier
                                // ones.
                                int playRequest = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // Create the play intent
                                Intent playIntent = new Intent("com.solvivel.soyluna.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio423437_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.solvivel.soyluna.extra.TITLE", title);
                                }
                                // Create the pending intent for loading a playlist
                                Intent loadIntent = Audio423437_PlaylistManager.buildLoadIntent(this,
                                        "Audio423437_playlist.json");
                                // The load intent reaches the playlist manager through the saved
                                // JSON file, so a process that no longer holds this playlist can
                                // rebuild it before playing.
                                playIntent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // Create the pending intent for playing the audio
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequest, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    // If we are bound to the cache, call it directly instead of through intents
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                    }
                                    else {
                                        // Without a bound cache service the same request goes as a
                                        // DOWNLOAD intent with AUTOPLAY set and the pending play
                                        // intent attached.
                                        Intent cacheIntent = new Intent("com.solvivel.soyluna.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY false starts the service, which is the only
                                // difference from the entry above.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.solvivel.soyluna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                        // Cancelling needs the bound cache service; unlike download and delete, it
                        // has no intent fallback.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_PLAY:
                    case CONTEXT_MENU_GROUP_ID_STREAM:
                        // Plain playback goes through playTrack, which binds the service first if
                        // needed.
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case CONTEXT_MENU_GROUP_ID_PAUSE:
                        // Pause and stop act only on the row that is still the service's current
                        // track of this playlist; a menu left open while playback moved on falls
                        // to the return true below without sending anything.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_STOP:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_REWIND:
                        // For the active row the player seeks to 0 and the saved cache progress is
                        // zeroed. For any other row only the cache progress is zeroed, and only
                        // with a bound cache service. rewound gates the repaint, and the method
                        // returns true either way.
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                                }
                                rewound = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ID_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts the cache service with the URI.
                                if (cacheService != null) {
                                    cacheService.deleteCache(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.solvivel.soyluna.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Allow the activity to handle the menu item
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    // pendingItem must be set before showDialog, since onPrepareDialog reads it to
                    // choose the lookup.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Activity onCreate.
     * Create the layout and set click handlers.
     * Load any saved state and set up the playlist.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must exist once super.onCreate returns, since the toolbar,
        // stub and buttons are found right after it.
        super.onCreate(savedInstanceState);
        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up the toolbar
        setToolbarTitle(R.string.Audio423437_activity_title);
        // Inflates the control bar from its stub. NO_ID keeps the inflated view's own ID from its
        // layout, and a null result hides the stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Set button click listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Now that the layout and buttons are ready, set up the list
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label is looked up only once, while labelResId still holds its initial -1.
        if (labelResId == -1) {
            labelResId = AppLabels.getLabelResId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the dialog was showing or a lookup was under way, which
        // changes the age limit passed to loadPlaylist below.
        if (savedInstanceState != null) {
            // Restoring
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastMetadataHtml = savedInstanceState.getString(STATE_LAST_METADATA);
            pendingItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_PENDING);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);
            // The saved title is shown at once, before any service connection supplies a fresh
            // one.
            statusText = savedInstanceState.getString(STATE_TRACK_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the menu state; a first creation sets refreshNeeded and
            // playlistExpandable further down instead.
            progressRequested = savedInstanceState.getBoolean(STATE_PROGRESS_REQUESTED);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        // Get the auto-play parameter, on the first create only: a recreated screen does not
        // play it again
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Clear any pending auto-play
        autoPlayPending = false;
        // Get the playlist
        if (!Audio423437_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio423437_track_types,
                    R.array.Audio423437_track_files);
            // An expandable playlist arrives asynchronously from the manager, and refreshNeeded
            // keeps the refresh item in the menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load an existing playlist; skip the age limit while track info is shown or pending
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? AUDIO_REFRESH_MILLISECS : 0L);
            }
            else {
                // No expansion is necessary
                Playlist.Builder builder = new Playlist.Builder(this);
                // A playlist that needs no expansion is built at once from the four resource
                // arrays with the saved modes, and the list is shown right away.
                builder.key = "Audio423437/playlist_853818_702461_423437";
                Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Audio423437_track_files,
                        R.array.Audio423437_track_titles,
                        R.array.Audio423437_track_descriptions,
                        R.array.Audio423437_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // The file is being loaded by the PlaylistManager
            if (savedInstanceState == null) {
                // A load or expansion is already running, so its broadcast will deliver the
                // playlist. The flags are derived here only on a first creation, because a restore
                // already read them from the Bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio423437_track_types,
                        R.array.Audio423437_track_files);
            }
            // If the Playlist Manager is processing a request, show the progress
            if (Audio423437_PlaylistManager.isExpanding(this)) {
                // The progress shows for an expansion only, not for a plain load.
                showRefreshButton();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ad
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
        // Get the screen orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once until removeDialog discards it; onPrepareDialog fills it on
        // every show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog by the button or by cancel clears
                        // showingTrackInfo, so it is not saved as still showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Indeterminate because the lookups report no progress; it stays up until
                    // showTrackInfo removes it.
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner cancels the running lookup with interruption,
                            // clears the pending state and discards the dialog.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return progress;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes an always-shown action with its icon when shareMenuVisible; otherwise the
        // item is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist and becomes refreshMenuItem. A
        // progress request recorded before the menu existed is shown now; otherwise
        // refreshMenuItem is cleared so showRefreshButton records requests instead.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same container that onCreate used.
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info request
        if (pendingTask != null) {
            // The info lookup is cancelled with interruption before the activity goes away.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Disconnect from the player service
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items handled here return true, and unhandled items go to the superclass. The shuffle
        // items call setShuffleMode but leave handled false, so the superclass also receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item shows a toast only.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // Save the current state, then expand again
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                // Each repeat item needs a playlist; without one it goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    // With a service track, the text is the listening line for the service title,
                    // unless that is the no-track text, followed by the shareable URI. Otherwise
                    // the activity's current item goes through getListeningText. An empty result
                    // falls back to the listening text for the app label.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                    // No track is playing
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getListeningText(playlist.getCurrentItem());
                    }
                    // Have to have something
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppLabels.getLabel(this, labelResId)) : shareText;
                    // A plain-text ACTION_SEND lets the user pick any app that accepts shared
                    // text.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // The menu items change shuffle silently, with a null display string, unlike the
                // indicator button's toasts.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop counts as handled even without a bound service, though no intent is sent
                // then.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on each pause, so refreshTrackList can
        // scroll back to the same row later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each of the five sections (artist, album, year, stream info and
        // description) shows its heading, divider and text only when its string is non-empty;
        // otherwise all three views are gone. The title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // applyTrackInfo sets artist, album and year to empty strings, so after a fresh
                // lookup these three sections are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would measure against the old content.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, this starts the lookup chosen by item kind. A live stream
            // gets a metadata lookup when its URI differs from lastMetadataHtml, otherwise empty
            // stream info at once. An asset is read from the APK assets. Any other URI gets a
            // ShoutcastInfoTask. With no pending item the error task is posted.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Each task receives a callback built with this activity and the item, which it
                // uses to report the result.
                if (item.trackType.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        Audio423437MetadataListener streamCallback = new Audio423437MetadataListener(this, item);
                        MetadataLookupTask streamTask = new MetadataLookupTask(streamCallback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback fileCallback = new Audio423437TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves the uri unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and
                        // Audio423437ShowTrackInfoTask is posted with the item instead.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio423437ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is looked up by its URI.
                ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(fileCallback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to look up, and Audio423437TrackInfoErrorTask is
            // posted.
            if (handler != null) {
                handler.post(new Audio423437TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * onPrepareOptionsMenu.
     * Set the current repeat and shuffle modes.
     *
     * @param menu Menu
     * @return boolean True to display the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode setting = getShuffleMode();
                // SEQUENTIAL checks the off entry and every other mode the on entry; the menu is
                // re-checked each time it is prepared.
                int settingId = setting == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(settingId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode setting = getRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int settingId = R.id.repeat_mode_off;
                switch (setting) {
                    case ONE_TRACK:
                        settingId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        settingId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(settingId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called once the permission request has been accepted or denied by the user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //get the result and dispatch
        switch (requestCode) {
            // Only a grant for one of the three storage codes sets a sound, using the stored track
            // index; a denial or an empty results array does nothing. The stored request is
            // cleared after every result, including codes handed to the superclass.
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                // grantResults is checked for length before index 0 is read, since the array can
                // be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        //reset the pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed when the screen returns: status EXPANDED starts
        // a new expansion and SAVED a reload with the one-day limit, while other statuses do
        // nothing. The ad banner is refreshed in the same case.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio423437_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AUDIO_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the UI state.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending item is saved so onCreate knows a lookup was under way and loads the playlist
        // with a maximum age of 0.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_TRACK_INFO_PENDING, pendingItem);
        }
        // Save metadata
        savedInstanceState.putString(STATE_LAST_METADATA, lastMetadataHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Save title, artist, description strings
        savedInstanceState.putString(STATE_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        // Save menu and control state
        savedInstanceState.putBoolean(STATE_PROGRESS_REQUESTED, progressRequested);
        savedInstanceState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Save status text
        savedInstanceState.putString(STATE_TRACK_TITLE, statusText);
    }

    /**
     * Bind to the service and register the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Get the current player type preference
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the service
        if (!serviceBound && !serviceStarted) {
            // Binds only when no player bind is outstanding. The bind intent carries the START
            // action and player type 0, and serviceStarted is set first so onStop releases the
            // bind even before it connects.
            serviceStarted = true;
            Intent intent = new Intent("com.solvivel.soyluna.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache bind happens in the same branch, so it is skipped while a player bind is
            // outstanding; its return value goes to cacheBound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Keep notified whenever the AudioService state changes
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field to null, so each start and stop pair registers it
            // once.
            IntentFilter audioFilter = new IntentFilter("com.solvivel.soyluna.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solvivel.soyluna.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solvivel.soyluna.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solvivel.soyluna.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Keep notified whenever the set ringtone service completes/errors
        if (ringtoneReceiver == null) {
            // The ringtone service reports either a set sound or an error through these two
            // actions.
            IntentFilter ringtoneFilter = new IntentFilter("com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solvivel.soyluna.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Keep notified whenever the playlist manager completes/errors
        if (playlistReceiver == null) {
            // The playlist manager reports load, failed load, save, expansion and errors through
            // these five actions.
            IntentFilter pmFilter = new IntentFilter("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, pmFilter);
            }
        }
        // Refreshes the controls from whatever is known now; if the service is not bound yet,
        // playerConnection refreshes them again on connect.
        updatePlaybackUi();
    }

    /**
     * Unbind from the AudioService and unregister the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio423437_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel sync task
        if (cacheSyncTask != null) {
            // The sync task is cancelled so it stops using the services being unbound below; its
            // loops check isCancelled on each row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from the service
        if (serviceBound || serviceStarted) {
            // Unbinding also covers a bind that was requested but never connected, matching the
            // bindService in onStart or playTrack.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // The cache connection is unbound only while cacheBound holds.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped and looked up again later. With seekBar
        // null, a pending progress tick finds no bar and does not repost, which ends the tick
        // chain.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color: the control bar keeps its background, and only the text color
        // goes on to applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // textColor may itself be -1, in which case applyThemeColors takes the toolbar theme's
        // primary text color.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives notifications from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solvivel.soyluna.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives notifications from the playlist manager and handles them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // reassignService starts true and is cleared when the service is missing or holds a
            // playlist that does not match the current one. It is decided before playlist is
            // replaced, so it compares against the old playlist, and it is true only while
            // audioService is non-null.
            boolean reassignService = true;
            if ("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    reassignService = false;
                }
                // Get the modes so we can set them in the reloaded list
                Playlist.RepeatMode restoreRepeatMode = getRepeatMode();
                // The modes are read before the swap, because getShuffleMode and getRepeatMode can
                // fall back to the playlist field.
                Playlist.ShuffleMode restoreShuffleMode = getShuffleMode();
                // Get the playlist from the manager
                Playlist loadedPlaylist = Audio423437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes read before the swap are copied onto the new object, so the saved
                    // settings win over those it was stored with.
                    playlist.repeatMode = restoreRepeatMode;
                    playlist.shuffleMode = restoreShuffleMode;
                    // Called with the playlist field itself, so the service's current track
                    // carries over before the list is redrawn.
                    syncServicePlaylist(playlist);
                    // Update the view
                    refreshTrackList();
                    updateModeIndicators();
                    // Save the playlist for loading by other processes
                    savePlaylist();
                    // A service that was already on this content takes the loaded object directly.
                    if (reassignService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the UI
                    updatePlaybackUi();
                    // A service paused on this playlist restarts the blink after a reload,
                    // matching what playerConnection does on connect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file can't be loaded, so expand the playlist
                expandPlaylist();
                return;
            }
            if ("com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, except the playlist is not saved again and the refresh
                // progress is hidden at the end.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    reassignService = false;
                }
                // Get the modes so we can set them in the reloaded list
                Playlist.RepeatMode restoreRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoreShuffleMode = getShuffleMode();
                // Get the playlist from the manager
                Playlist expandedPlaylist = Audio423437_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = restoreRepeatMode;
                    playlist.shuffleMode = restoreShuffleMode;
                    syncServicePlaylist(playlist);
                    // Update the view
                    refreshTrackList();
                    updateModeIndicators();
                    if (reassignService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Turn off the progress bar
                hideRefreshButton();
                return;
            }
            // PLAYLIST_SAVED needs no action. ERROR reads the status extra, and valueOf throws for
            // a string that names no PlaylistStatus.
            if (!"com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.solvivel.soyluna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // An expansion error hides the refresh progress; save and load errors leave
                    // the screen as it is.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Turn off the progress bar
                            hideRefreshButton();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives notifications from the AudioService and handles them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another playlist's events do not touch these controls.
            String action = intent.getAction();
            // Do nothing if we aren't playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solvivel.soyluna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solvivel.soyluna.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A null or unknown state string makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title, the pause button and a steady time at
                    // 0:00 with the bar reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and the buttons and clears the title, unless the
                    // no-track text is showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Refresh the current list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are repainted after every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solvivel.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the broadcast is ignored before the seek bar
                // has been looked up.
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.solvivel.soyluna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                }
                return;
            }
            if ("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.solvivel.soyluna.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A text that arrives while
                // the service is stopped becomes an empty title, unless the no-track text is what
                // is showing.
                if (title != null && title.length() != 0) {
                    // Stopped: clear the title
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR message replaces the title.
            if (!"com.solvivel.soyluna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solvivel.soyluna.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Inner class given its activity through the activity field. doInBackground reads the
     * activity's playlist and services on a background thread, and onPostExecute repaints the list
     * on the main thread when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio423437 activity;

        /**
         * Sync the cache states with the playlist.
         *
         * @return Boolean: true if a cache item changed, false otherwise.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and the cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                // The cache settings are read once per run and apply to every row.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // playlistItemIsCurrent is used only together with playlistMatches, so rows
                    // count as current only while the service plays this playlist.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Each row re-checks isCancelled, so onStop's cancel stops the loop at the
                    // next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean playlistItemIsCurrent = playlistItem.matches(currentItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A finished item stays finished only while caching is on and its file
                            // exists; otherwise it is marked unfinished. A DOWNLOADED item not yet
                            // finished becomes finished when its file is there, or drops to NONE.
                            if (cacheItem.finished) {
                                // Mark the item unfinished if its file is gone
                                if (!(keepCache && activity.cacheFileExists(cacheItem.filePath))) {
                                    activity.cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                if (keepCache && activity.cacheFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setFinished(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.DownloadState state = cacheItem.state;
                            // Start a queued download
                            if (autoDownload && state == CacheItem.DownloadState.QUEUED) {
                                // Auto-download starts a queued item only when it is cacheable and
                                // not a live stream.
                                if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                                    activity.cacheService.download(playlistItem.uri);
                                }
                            }
                            // Stop playing and streaming items that aren't current
                            else if ((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING)
                                    && (!playlistMatches || !playlistItemIsCurrent)) {
                                // A row marked PLAYING or STREAMING that the service is not on, or
                                // that belongs to another playlist, goes to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.DownloadState.STOPPED);
                                changed = true;
                            }
                        }
                        // Set the status of the current item
                        if (playlistMatches && playlistItemIsCurrent) {
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the row is
                            // skipped and not counted as a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadState.PLAYING);
                                }
                            }
                            else {
                                // A stopped or preparing service leaves the current row's status
                                // as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, CacheItem.DownloadState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                // There is no service, so only check the downloaded files
                else {
                    // Without the player service only file presence is checked, with the same
                    // finished and DOWNLOADED rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A finished item whose file is still there with caching on is
                            // skipped; otherwise it becomes unfinished and counts as a change.
                            if (cacheItem.finished) {
                                if (keepCache && activity.cacheFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setFinished(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCache && activity.cacheFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setFinished(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // true means at least one cache status was written, which makes onPostExecute repaint
            // the list.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Repaints only when a change was reported and the activity still has its list view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
