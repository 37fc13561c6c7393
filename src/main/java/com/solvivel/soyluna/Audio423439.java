/*
 * Shows one fixed audio playlist as a scrollable list with a play, pause and seek control bar, and
 * drives playback through a bound player service, a bound download-cache service and a
 * playlist-manager service. The playlist is either built at once from track resource arrays or,
 * when expandable, loaded or expanded by the playlist manager. The manager's broadcasts then
 * replace the field playlist, hand it to the player service and refresh the list. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired. Context-menu actions, menu options and permission
 * results lead to playTrack, the cache service or a ringtone-setting service, while a background
 * task reconciles each track's cache state with the player.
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
 * Implements the adapter's click and context-menu callbacks, so the list reports taps to
 * onTrackClick and long presses to onCreateTrackContextMenu.
 */
public class Audio423439 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.OnItemContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Text last shown as the track title. setTrackTitle keeps it in step with the view, it
	 * survives recreation under the StatusText key, and the receivers compare it with the no-track
	 * string.
	 */
	private String statusText;
	/**
	 * Set only when the swatch callback reports a vibrant color, then painted onto the control bar
	 * background.
	 */
	private int toolbarColor;
	/**
	 * The list shown on screen. After the player connects, it is swapped for the service's own
	 * instance when the two match, so shuffle and repeat changes reach the player directly.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so a
	 * second onStart does not bind again while the first bind is still pending.
	 */
	private boolean serviceBindRequested = false;

	/* View for displaying track information */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled. It is saved across
	 * recreation and, when set, makes onCreate pass a playlist max age of 0.
	 */
	boolean showingTrackInfo;

    /**
     * Asks for track 0 to play once both a playlist and the service are present. onCreate clears
     * it unconditionally, and both places that act on it clear it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

	/**
	 * Held only while the refresh action is in the menu. While it is null, an indicator request is
	 * deferred through showRefreshProgress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
	 * is saved across recreation.
	 */
	private boolean refreshActionReady;
	/**
	 * Remembers an indicator request that arrived before the menu item existed.
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean showRefreshProgress;

	/**
	 * Each flag gates both adding its context-menu entry and acting on that entry in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/* Share is in the options menu, but can be disabled */
	private boolean shareActionEnabled = true;

	/**
	 * -1 means the app label resource has not been looked up yet. onCreate fills it once, and both
	 * share paths use it for the fallback listening-to text.
	 */
	int labelResId = -1;

	/* Track info */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. It is saved only while the dialog and its view exist,
	 * and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True when the track resources describe a playlist the manager must load or expand. It
	 * decides whether onCreate builds in place or uses the manager, and whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * These views are looked up lazily by the setters. trackTitleView is also cleared in onStop
	 * and playTrack, so the next setTrackTitle looks it up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/* Get track info */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup and its track. showTrackInfo clears both when a result arrives, while the
	 * progress dialog's cancel listener and onDestroy cancel the task.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Metadata URL of the last failed lookup. isNewMetadataHtml compares against it, so
	 * onPrepareDialog does not fetch that URL again; it is kept across recreation.
	 */
	volatile String lastBadHtml;

	/* Background task to sync the cache states of the playlist items */
	private CacheSyncTask cacheTask;
	/**
	 * Set by cacheConnection and null until the cache service connects. While it is null, download
	 * and delete requests go out as service intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheBinder;

	/* Broadcast receiver to handle events from PlaylistManager service */
	private PlaylistManagerReceiver playlistReceiver;
	/* Broadcast receiver to handle events from AudioService */
	private AudioServiceReceiver audioServiceReceiver;
	/* Broadcast receiver to handle events from SetRingtoneService */
	private SetRingtoneReceiver ringtoneReceiver;
	/* Broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/* Color for toolbar items */
	private int activeColor_buttons = 0xdfffffff;
	/**
	 * Starts equal to the active color and is derived from the toolbar theme in applyToolbarTheme.
	 * The shuffle and repeat indicators use it while their mode is off.
	 */
	private int inactiveColor_buttons = 0xdfffffff;

	/* Saved activity state used to track a permission that is being requested */
	private int pendingPermissionType = -1;
	/**
	 * The permission type is 1 for ringtone, 2 for notification and 3 for alarm, the same values
	 * as the context-menu groups and the permission request codes. -1 in either field means
	 * nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	private int displayRotation = -1;

	/**
	 * A vibrant value of -1 means no swatch color, so the control bar keeps its background.
	 * contrast is passed on even when it is -1, which makes applyToolbarTheme fall back to the
	 * toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int contrast) {
		if (vibrant != -1)
	   {
		   	toolbarColor = vibrant;
                      LinearLayout controlsLayout = findViewById(R.id.music_controls);
                      if (controlsLayout != null) {
                          controlsLayout.setBackgroundColor(toolbarColor);
		     }
	   }
		applyToolbarTheme(contrast);
	}

	/* Applies the toolbar colors to the player controls; -1 takes the color from the toolbar theme */
	private void applyToolbarTheme(int color) {
		// With -1 and a toolbar theme, the active color becomes that theme's primary text color.
		// With no theme resource, the active color keeps its previous value.
		if (color == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				activeColor_buttons = color;
			}
		}
		else {
			activeColor_buttons = color;
		}
		// Shuffle and repeat get the inactive color as a starting point here; updateIndicators
		// later recolors them according to their mode.
		inactiveColor_buttons = activeColor_buttons;
		final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor_buttons = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId),
					activeColor_buttons);
		}

		final ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor_buttons, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor_buttons, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor_buttons);
		}
		final TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor_buttons);
		}
		final ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor_buttons, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor_buttons, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor_buttons, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor_buttons, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor_buttons);
		}
	}

	/**
	 * Routes every control-bar click by view id. Prev and next act on the service only when it
	 * plays this playlist; otherwise they just move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();

			if (viewId == R.id.play) {
				// Handing the playlist over first makes the service use the current shuffle and
				// repeat state. Playback then starts at the playlist's current index, or at 0 when
				// there is no playlist.
				if (audioService != null) {
					/* Ensure that changes to repeat/shuffle are handled correctly */
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					final Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// While another playlist is playing, only the highlighted track moves and the list
				// is redrawn; no playback starts.
				if (isPlayingThisPlaylist()) {
					/* Delegate to player service */
					final Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					/* Notify adapter that data has changed */
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					/* Delegate to player service */
					final Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					/* Notify adapter that data has changed */
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between the two modes. Any mode other than SEQUENTIAL counts as
				// on, so the next click turns it off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
				// click, with a toast naming the new mode.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/* Blinks the current time while playback is paused */
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current time's visibility, so repeated runs alternate it between shown
	 * and hidden. stopBlinking forces it visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() { @Override public void run() {
		if (currentTimeView != null) {
			currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}});

	/**
	 * The group id says which action was chosen and the item id carries the track index, both set
	 * by onCreateTrackContextMenu. Handled groups return true, and unknown groups go to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// -1 is not a track index, so such items go straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			/* Ringtone */
			if (ringtoneMenuEnabled) {
				// Without the write-settings grant, the settings screen is requested first, and
				// the type and index are kept for onActivityResult to finish the job.
				if (canWriteSettings()) {
					checkPermissionAndSetSound(1, itemId);
				}
				else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;

		case 2:
			/* Notification sound */
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(2, itemId);
				}
				else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;

		case 3:
			/* Alarm sound */
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(3, itemId);
				}
				else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;

		case 4:
			/* Share */
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// If the description comes back empty, the app label fills the
						// listening-to text instead.
						String link = buildTrackDescription(audioItem);
						if (link.length() == 0) {
							link = getString(R.string.listening_to,
									AppLabels.getLabel(this, labelResId));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 11:
			/* Download and play */
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				// Only cacheable, non-live tracks qualify, which is the same condition under which
				// the menu offered this entry.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
					// A fresh request code per download keeps each play-after-download
					// PendingIntent distinct, because PendingIntent.getService treats intents that
					// differ only in their extras as the same.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;

					/* Start the player after the download is done */
					final Intent intent = new Intent("com.solvivel.soyluna.audio.action.PLAY",
							null, this, AudioService.class);
					intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					String playlistPrefix = Audio423439_PlaylistManager.getPrefix();
                    intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.solvivel.soyluna.extra.TITLE", title);
					}
					
					// A pending intent for loading this screen's playlist file is attached to the
					// play intent as an extra, next to the playlist id and manager prefix.
					final Intent loadIntent = Audio423439_PlaylistManager.createLoadIntent(
							this, "Audio423439_playlist.json");
					final PendingIntent pendingLoad = PendingIntent.getService(this,
							IdGenerator.next(), loadIntent, 0);
					intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
					
					final PendingIntent afterDownload = PendingIntent.getService(this,
							requestCode, intent, 0);
					// If the cache service is bound it is called directly. Otherwise a DOWNLOAD
					// intent with autoplay on carries the same pending play intent to it.
					if (afterDownload != null) {
						/* Start the download */
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, afterDownload);
						}
						else {
							/* Ask the cache service to download */
							final Intent cacheIntent = new Intent(
									"com.solvivel.soyluna.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT", afterDownload);
							startService(cacheIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;

		case 12:
			/* Download */
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
					// Same as group 11, but with autoplay off and no play intent, so the track is
					// only stored.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					}
					else {
						/* Ask the cache service to download */
						final Intent cacheIntent = new Intent(
								"com.solvivel.soyluna.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		case 13:
			/* Cancel download */
			if (playlist != null && audioCacheService != null) {
				// Cancelling needs the bound cache service. While it is unbound, this choice does
				// nothing but still returns true.
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Groups 14 and 15 both play the track. The menu uses 15 for live streams only to pick a
		// different label.
		case 14:
		case 15:
			/* Play the track */
			playTrack(itemId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop apply only when the service plays this playlist and the chosen row is its
		// current track; other rows are ignored.
		case 16:
			/* Pause the track */
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
			break;

		case 17:
			/* Stop the track */
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
			break;

		case 18:
			/* Reset the track progress to 0 */
            if (audioService != null && playlist != null) {
                // For the playing track, the player seeks to 0 and the stored progress is cleared.
                // For any other track, only the cache service's stored progress is cleared, which
                // needs the cache service bound.
                boolean reset = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    /* Stop the current track */
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    reset = true;
                }

                // The list is redrawn only when something was reset, so its rows show the cleared
                // position.
                if (reset) {
                    /* Refresh the adapter */
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
			break;

		case 19:
			/* Delete download */
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					}
					else {
						/* Ask the cache service to delete */
						final Intent cacheIntent = new Intent(
								"com.solvivel.soyluna.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;

		// The item is stored before showDialog because onPrepareDialog reads pendingTrackItem to
		// start the lookup.
		case 6:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					final boolean isLiveStream = audioItem.trackType.isLiveStream();

					/* Show the dialog while getting track info is scheduled */
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio423439_activity_title);

		// The control bar is inflated from a stub; if inflation yields no view, the stub is
		// hidden.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the inflated layout's own id, so the music_controls
			// lookup finds the layout.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility. The other buttons only need the click listener.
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
		

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		/* Setup recycler view */
		recyclerView = findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that item changes do not change the list view's own size,
		// which spares a relayout on each update.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1) {
			labelResId = AppLabels.getLabelResId(this);
		}

		// These record whether track info was showing or being fetched before recreation. Either
		// one makes the playlist max age 0 below.
		boolean savedShowingTrackInfo = false;
		boolean savedPendingTrack = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			savedPendingTrack = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final boolean hasShownTrackInfo = savedShowingTrackInfo || savedPendingTrack;

		/* Save info to play track after player service connects; a recreated screen does not
		 * read it again */
		final Intent intent = getIntent();
		// -1 from the AutoPlayTrack extra means no track was requested.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, this screen starts the work itself. Otherwise it only restores
		// the flags and shows the refresh indicator while an expansion runs.
		if (!Audio423439_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio423439_track_types, R.array.Audio423439_track_files);
			if (playlistExpandable) {
				refreshActionReady = true;

				// A fresh start accepts a cached playlist up to 24 hours old (MILLISECS_IN_A_DAY
				// = 86,400,000 ms); when track info was showing or pending before a restore, a max
				// age of 0 is passed instead.
				final long maxAgeMillis = ((!showingTrackInfo && !hasShownTrackInfo)) ? Audio423439_PlaylistManager.MILLISECS_IN_A_DAY : 0;

				/* Load from cache or expand if cached playlist expired or max age exceeded */
				startPlaylistLoad(maxAgeMillis);
			}
			else {
				/* Build the playlist from the track resources */
				final Playlist.Builder builder = new Playlist.Builder(this);
				// The same folder key is used by expandPlaylist, so both paths describe the same
				// playlist.
				final String folder = "Audio423439/playlist_853818_702461_423439";
				builder.key = folder;
				final Playlist.Builder tracksBuilder = builder.withResources(
						this,
						R.array.Audio423439_track_files,
						R.array.Audio423439_track_titles,
						R.array.Audio423439_track_descriptions,
						R.array.Audio423439_track_types
						);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The modes come from the saved preferences, so a rebuilt list keeps the user's
				// shuffle and repeat choices.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();

				// refreshPlaylistAdapter then shows the list, starts a cache sync and handles any
				// pending auto play.
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// A restored screen keeps its saved flags; only a fresh start computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio423439_track_types, R.array.Audio423439_track_files);
				refreshActionReady = playlistExpandable;
			}

			/* Playlist manager is already expanding the playlist - indicate that it is running */
			if (Audio423439_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);

		// The rotation at creation is stored in displayRotation.
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes the controls take their colors from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Binding and receiver registration run on every start, and each step is guarded so that it
	 * happens once per start-stop cycle.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		/* Start and bind the service */
		if (!serviceBound && !serviceBindRequested) {
			// The START intent creates the player service through BIND_AUTO_CREATE. The cache
			// service is bound alongside, and its bindService result is recorded as
			// cacheServiceBound.
			serviceBindRequested = true;
			final Intent intent = new Intent("com.solvivel.soyluna.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		/* Listen for events from the audio service */
		if (audioServiceReceiver == null) {
			// Each receiver is created only when its field is null. onStop unregisters it and
			// nulls the field, so every register has one matching unregister.
			final IntentFilter audioServiceFilter = new IntentFilter(
											"com.solvivel.soyluna.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		/* Listen for events after setting a ringtone */
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.solvivel.soyluna.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		/* Listen for events from the playlist manager */
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// Draws the current player state, or the idle state while the service is not yet
		// connected.
		bindPlaybackUi();
	}

	/**
	 * Stops receiving broadcasts and releases both services while the screen is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is handed to the manager to save, unless the manager reports that
		// it is already saving or expanding.
		if (playlistExpandable && !Audio423439_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		/* Cancel the background cache sync */
		if (cacheTask != null) {
			// Clearing the field lets the next startCacheSync begin a fresh sync.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again. A bind still in flight is
		// released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		/* Stop listening for intents from the audio service */
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		/* Stop listening for intents from SetRingtoneService */
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		/* Stop listening for intents from Audio423439_PlaylistManager */
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cleared views are looked up again by the next bindPlaybackUi and setTrackTitle.
		trackTitleView = null;
		seekBar = null;

		// This also drops an indicator request that was still waiting for the menu.
		stopRefreshIndicator();
	}

	/**
	 * A running track-info lookup is cancelled, and the pending item and the service reference are
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/** Initializes the audio service connection */
	private boolean serviceBound = false;
	/**
	 * On connect, takes the service from the local binder, draws the player state, shares or hands
	 * over the playlist and plays any requested track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceReference.get();

			/* Indicate that this activity is connected to the audio service */
			serviceBound = true;

			/* Bind UI */
			bindPlaybackUi();
			isDebugLoggingEnabled();

			/* Blink if the player is paused on this activity's playlist */
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// When the service already holds a matching non-empty playlist, this screen adopts
			// that instance. When it holds none or an empty one, this screen's playlist is given
			// to it.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						/* If the playlists are the same then switch to using the
						 * playlist from the audio service. This helps connect the
						 * Prev and Next buttons to shuffle and repeat.
						 */
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();
						final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					/* The service has no playlist yet */
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				/* Play the track requested by the launching intent */
				if (autoPlayTrackIndex >= 0) {
					// A launch-requested index takes precedence over autoPlayPending. Each is
					// cleared after use, so it plays only once.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			/* Update shuffle and repeat indicators */
			updateIndicators();
		}
		
		// Only the flag is cleared; audioService keeps its last value.
		@Override
public final void onServiceDisconnected(ComponentName className) {
	serviceBound = false;
}
	};

	/** Initializes the cache service connection */
	private boolean cacheServiceBound = false;
	/**
	 * Once the cache service connects, its data file names are set and the background sync starts,
	 * since startCacheSync waits for both the playlist and this service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();

			/* Indicate that this activity is connected to the cache service */
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.scheduleMerge("Audio423439_cache.dat");
			isCacheSyncEnabled();
			startCacheSync();
		}
		
		@Override
public final void onServiceDisconnected(ComponentName className) {
	cacheServiceBound = false;
	cacheBinder = null;
	isCacheSyncEnabled();
}
	};

	/** Saves playlist status and current position */
	@Override
	protected void onPause() {
		// The scroll position and playlist state are written on every pause.
		super.onPause();

		savePlaybackState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again for a configuration
		// change.
		retainingConfig = false;
	}

	/** Restore state */
	@Override
	protected void onRestart() {
		super.onRestart();

		// When returning to an expandable playlist, the manager's stored status decides what
		// happens. EXPANDED starts a new expand, SAVED reloads the file accepting up to a day of
		// age, and any other status does nothing.
		if (playlistExpandable) {
			AdBanner.refresh();
			final PlaylistStatus status = Audio423439_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				/* Reload playlist from cache */
				startPlaylistLoad(Audio423439_PlaylistManager.MILLISECS_IN_A_DAY);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * -1 means no launch request. Otherwise the index plays once both the service and the playlist
	 * are ready.
	 */
	private int autoPlayTrackIndex = -1;
	private SeekBar seekBar;

	/**
	 * Dialog ids for showDialog and onCreateDialog: 2 is the info display and 3 is the progress
	 * dialog shown while the info is fetched.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/* Called when the context menu for this view is about to be shown */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's group id is what onContextItemSelected switches on, and its item id is the
		// track index. Invalid indexes get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			final AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				/* Add a track info link */
				menu.add(6, itemIndex, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			/* Add the sound and share options */
			if (ringtoneMenuEnabled && hasCellularRadio()) {
				// The ringtone entry appears only on devices with a phone radio, the same check
				// setAsRingtoneOrSound repeats.
				menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}

			/* Add the download and playback options that can act on this track */
			if (audioItem != null) {
				final boolean isLiveStream = audioItem.trackType.isLiveStream();
				// Without the cache service, an empty cache item stands in so the checks below can
				// still read a state.
				final CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
				final boolean downloading = (cacheItem.state == CacheItem.DownloadState.QUEUED || cacheItem.state == CacheItem.DownloadState.DOWNLOADING);
				// isCurrent can only be true when isPlayingThisPlaylist found a service, so the
				// isPlaying and isStopped calls below run only with audioService set.
				final boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex);
				// Download entries appear only for cacheable, non-live tracks that are neither
				// finished nor queued or downloading. While a download runs, the cancel entry
				// appears instead.
				if (audioItem.isCacheable() && !isLiveStream && !cacheItem.finished && !downloading) {
					menu.add(11, itemIndex, Menu.NONE, R.string.audio_context_menu_play_when_ready);
					menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				// Live streams get group 15 and the stream label, and other tracks get group 14;
				// both groups play the track.
				if (audioService != null) {
					menu.add(isLiveStream ? 15 : 14, itemIndex, Menu.NONE,
							isLiveStream ? R.string.audio_context_menu_play_stream : R.string.audio_context_menu_play_track);
				}
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (isCurrent && !audioService.isStopped()) {
					menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
				}
				// Reset is offered for the current track, or for any track the cache service
				// tracks; the latter needs the player connected too.
				if (isCurrent || (audioService != null && audioCacheService != null && audioCacheService.isTracked(audioItem.uri))) {
					menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_reset_position);
				}
				if (cacheItem.finished) {
					menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) {
			return;
		}
		
		playTrack(itemIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/* Get description of the track for sharing */
	private String buildTrackDescription(AudioItem item) {
		// Example: title Song, album A, artist B and no year gives Song (A, B), and a title with
		// only a year gives Song (year). A shareable URI is appended after a space. The result is
		// always wrapped in the listening-to text.
		final StringBuilder description = new StringBuilder();

		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String releaseDate = item.year;

				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (releaseDate != null && releaseDate.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String titleWithDetails = title + " (";
					if (hasAlbum) {
						titleWithDetails += album;
						if (hasArtist) {
							titleWithDetails += ", ";
							titleWithDetails += artist;
						}
						if (hasYear) {
							titleWithDetails += ", ";
							titleWithDetails += releaseDate;
						}
					}
					else {
						if (hasArtist) {
							titleWithDetails += artist;
							if (hasYear) {
								titleWithDetails += ", ";
								titleWithDetails += releaseDate;
							}
						}
						else if (hasYear) {
							titleWithDetails += releaseDate;
						}
					}
					titleWithDetails += ")";

					description.append(titleWithDetails);
				}
				else {
					description.append(title);
				}

				if (item.hasShareableUri()) {
					/* Include the stream URI */
					if (description.length() > 0) {
						description.append(" ");
					}
					description.append(item.uri);
				}
				
			}
			else {
				// An untitled track is described by its URI alone, without details.
				final String streamUri = item.uri;
				if (streamUri != null && streamUri.length() > 0) {
					description.append(item.uri);
				}
			}
		}

		// A null item still yields the listening-to text, with an empty description.
		return getString(R.string.listening_to, description.toString());
	}

	/* Handle permission requests from onContextItemSelected */
	private void checkPermissionAndSetSound(int permissionType, int trackIndex) {
		/* Write permission is required to set a ringtone */
		pendingPermissionType = permissionType;
		// Both values are stored before any request so the permission callbacks can finish the
		// job. The permission type also serves as the request code.
		pendingTrackIndex = trackIndex;
		// Storage write permission is needed. If it is missing, a rationale dialog or the system
		// prompt follows, and onRequestPermissionsResult sets the sound once it is granted.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			/* Should we show an explanation? */
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				/* Explain why the app needs this permission */
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						/* Try again - this time if the user selects Never Ask Again
						 * then the permission request won't be displayed
						 */
						ActivityCompat.requestPermissions(Audio423439.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						/* Cancel */
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}}
				, new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
					/* Cancel */
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}});
			}
			else {
				/* The app can try to request the permission here - if Never Ask Again is
				 * selected then permission requests will be ignored.
				 */
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
		else {
			/* The app has permission to set a ringtone */
			switch (permissionType) {
			case 1:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared after a direct set, so a later callback does not reuse them.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/* Starts the service that sets the track as ringtone, notification or alarm sound */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		// The checks run in order: storage mounted, playlist present, valid item, not a live
		// stream, and a phone radio for ringtones. The first failure shows its toast and returns.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// isValidIndex is checked first so an out-of-range index yields the could-not-get-item
				// toast instead of a lookup.
				final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist folder and the RingtoneManager
					// type, and reports back through the RINGTONE_SET or ERROR broadcast.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.solvivel.soyluna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types this screen uses have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * A missing telephony service counts as having a radio. Otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasCellularRadio() {
		final TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tel != null) {
			final int phoneType = tel.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Writing system settings needs a runtime grant from API 23 on; older versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * With the menu item present, its action view expands now. Otherwise the request is stored for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
		else {
			showRefreshProgress = true;
		}
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/* Loads the playlist through the playlist manager */
	private void startPlaylistLoad(long maxAgeMillis) {
		// The manager answers with a broadcast that PlaylistManagerReceiver handles;
		// PLAYLIST_NOT_LOADED leads on to expandPlaylist.
		final Intent intent = new Intent("com.solvivel.soyluna.Audio423439.PlaylistManager.action.LOAD", null, this,
				Audio423439_PlaylistManager.class);
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423439_playlist.json");
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/* Asks the playlist manager to expand and save the playlist */
	private void expandPlaylist() {
		// A template playlist with the current modes is left with the manager, and the track
		// resource ids travel as extras. SAVE_AFTER_EXPANDING asks the manager to write the
		// result, and PLAYLIST_EXPANDED or an expanding error ends the indicator.
		final Intent intent = new Intent("com.solvivel.soyluna.Audio423439.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio423439_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio423439/playlist_853818_702461_423439";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio423439_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio423439_track_files);
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio423439_track_titles);
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio423439_track_descriptions);
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio423439_track_types);
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423439_playlist.json");
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/* Asks the playlist manager to save the current playlist */
	private void savePlaylist() {
		// The playlist itself goes through the manager's static slot rather than the intent; only
		// the file name travels as an extra.
		final Intent intent = new Intent("com.solvivel.soyluna.Audio423439.PlaylistManager.action.SAVE", null, this,
				Audio423439_PlaylistManager.class);
		intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423439_playlist.json");
		Audio423439_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/* Shows the playlist in the list and plays a pending auto play track */
	private void refreshPlaylistAdapter() {
		// The adapter is created once; later calls only give it the new playlist.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio423439));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		/* Restore scroll position */
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The scroll position comes from savePlaybackState's listIndex, defaulting to 0.
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto play needs both a playlist and the service. Without the service, the requests stay
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Because && binds tighter than ||, playback starts when the player is stopped, or
				// when it is paused on another playlist. If it is paused on this playlist, it is
				// left alone. The launch index is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/* Saves the scroll position and playlist state */
	private void savePlaybackState() {
		// -1 means no row is fully visible and is stored as 0. commit writes synchronously, so the
		// values are stored before onPause returns.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Much of the UI and broadcast handling is gated on this: a connected service whose playlist
	 * matches this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/** Handle selected item from options menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();

		// Repeat items count as handled only when there is a playlist. Shuffle items are never
		// marked handled, so they also reach the base class.
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Saving first keeps the scroll position for when the expanded playlist is redrawn.
		case R.id.refresh:
			/* Save scroll position */
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.share:
			String title = "";
			// The service's current title and URI are preferred. With no track in the service, the
			// playlist's current item is described, and an empty result becomes the app-label
			// text.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getTrackTitle();
				
				// The no-track placeholder is treated as having no title.
				if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track))) {
					title = "";
				}
				else {
					title = getString(R.string.listening_to, title);
				}
				
				/* Include the stream URI */
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				/* Description including track URL */
				title = buildTrackDescription(playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = getString(R.string.listening_to,
						AppLabels.getLabel(this, labelResId));
			}

			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		/* Update service */
		if (audioService != null) {
			// The mode goes to the service, the playlist, the indicator and the REPEAT_MODE
			// preference so all of them stay in step. A null or empty message shows no toast.
			audioService.setRepeatMode(repeatMode);
		}

		/* Update playlist */
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		/* Save repeat mode */
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins and defaults to OFF. The playlist, service and OFF fallbacks
	 * apply only when the preferences object is null. The stored name must be a RepeatMode
	 * constant name for valueOf to accept it.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		/* Restore repeat mode */
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Entering shuffle always reshuffles this playlist. The service's playlist is reshuffled only
	 * when it holds different tracks or this screen has no playlist. The list is then redrawn and
	 * the mode stored as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		/* Update playlist */
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			/* Set a shuffled list for shuffle mode */
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		boolean shuffleChanged = false;
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			/* Update the service playlist's shuffled list */
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				/* If tracks don't match, shuffle */
				if (playlist != null) {
					shuffleChanged = !servicePlaylist.hasSameTracks(playlist);
				}
				else {
					shuffleChanged = true;
				}
				if (shuffleChanged) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		/* Show the new order */
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		/* Save shuffle mode */
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist, service and SEQUENTIAL
	 * fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		/* Restore shuffle mode */
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SEQUENTIAL gets the plain icon and the inactive color; SHUFFLE keeps the current icon and
	 * takes the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor_buttons;
				break;
			case SHUFFLE:
				color = activeColor_buttons;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor_buttons, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
	 * differ only by color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor_buttons;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor_buttons;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = activeColor_buttons;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor_buttons, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/* Updates the shuffle and repeat indicators */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A named preferences file for the modes, separate from the per-activity file that
	 * getPreferences uses for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.solvivel.soyluna.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Every key written here is read back in onCreate. The scroll position is written only while
	 * the info dialog and its view exist; otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", refreshActionReady);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Fills the track info fields and shows the track info dialog
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// The lookup is over, so its task and item are cleared first. The dialog work is posted to
		// the handler, which runs it on the main thread because the handler was created with the
		// activity.
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() { @Override public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);

				String shoutcastText = "";

				// With no stream info, only the track title is shown. Otherwise the song title is
				// appended after a blank line, and the online status, listener counts and bitrate
				// become one text block, each on its own line.
				if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
					/* No stream metadata */
					trackInfoTitle = item.title;
				}
				else {
					final String lineSep = System.getProperty("line.separator");
					final StringBuilder sb = new StringBuilder();

					if (shoutcastInfo.getSongTitle().length() > 0) {
						/* Live stream metadata */
						trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
					}
					else {
						trackInfoTitle = item.title;
					}

					final String onlineStatus = getString(
							(shoutcastInfo.online != 0) ? R.string.metadata_status_online :
							R.string.metadata_status_offline); 
					sb.append(onlineStatus)
					.append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
							.append(lineSep)
							.append(getString(R.string.metadata_peak_listeners,
									shoutcastInfo.peakListeners))
									.append(lineSep)
									.append(getString(R.string.metadata_max_listeners,
											shoutcastInfo.maxListeners))
											.append(lineSep)
											.append(getString(R.string.metadata_bitrate,
													shoutcastInfo.bitrate));
					shoutcastText = sb.toString();
				}

				// Artist, album and year are cleared, so onPrepareDialog hides those sections.
				trackInfoShoutcast = shoutcastText;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);

				isNewMetadataHtml(item.uri);
			}});
		}
	}

	/** Updates the seekbar and current time */
	private Runnable progressUpdater = new Runnable() { @Override public void run() {
		// Reposts itself every 1000 ms while the service is playing, and is simply not posted
		// again once playback stops. A position of -1 shows 0:00.
		if (audioService != null) {
			/* Update seekbar */
			if (seekBar != null) {
				final int milliSeconds = audioService.getPosition();
				if (milliSeconds != -1) {
					seekBar.setProgress(milliSeconds);
					setCurrentTimeText(TimeFormatter.format(milliSeconds));
				}
				else {
					seekBar.setProgress(milliSeconds);
					setCurrentTimeText("0:00");
				}

				/* Keep updating while playing */
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				isDebugLoggingEnabled();
			}
		}
	}};

	/* Posts UI updates to the main thread */
	private final Handler handler = new Handler();

	/*
	 * Checks whether the metadata URL differs from the last one that failed
	 * so that it doesn't try to download it again
	 */
	private boolean isNewMetadataHtml(String url) {
		// A null URL counts as not new.
		return (url != null && !url.equals(lastBadHtml));
	}

	private Toast toast = null;
	/**
	 * A single Toast is reused, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private void showToast(String message) {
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

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; back presses
	 * and outside touches go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/* Shows the pause button while playing this playlist, else the play button */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and on this playlist; otherwise the play
		// button shows.
		final boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time visible, since the last blink may have left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/* Checks whether the cached file with the given name exists */
	private boolean isCachedFileExisting(String fileName) {
		// Needs the cache service to resolve the path; a null or empty name counts as missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/* Adopts the current track of the service playlist and hands the new playlist to the service */
	private void adoptServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different instance that matches the new playlist, the playing
		// track's position carries over. The service's index is used if its item is still the
		// current one; otherwise the new list is searched by item and then by URI. Example: if
		// index 3 no longer holds the current item and the search finds it at 5, the new index
		// becomes 5. A non-matching service playlist makes the method return without handing over.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the service already holds this screen's
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/* Runs the cache sync once both the playlist and the cache service are there */
	private void startCacheSync() {
		// Runs only when both the playlist and the cache service exist and no task is set. The
		// field stays set after the task ends, so the next sync waits until onStop clears it.
		if (playlist != null && audioCacheService != null && cacheTask == null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/* Fixed flags checked at various points of the playback flow */
	private static boolean isProgressTrackingEnabled() {
		return true;
	}

	private static boolean isDebugLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again into the same layout when the base class signals a delayed load.
		super.onDelayedAdLoad();

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);
	}

	private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
		/* Saved activity state used to track a permission that is being requested */
		pendingPermissionType = permissionType;
		// The values stay set while the system settings screen is open. onActivityResult with
		// request code 50 picks them up, and every cancel path clears them.
		pendingTrackIndex = trackIndex;

		/* Write permission is required to set a ringtone */
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				/* Request the permission */
				final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// The settings screen opens for this app's package, so the user can grant the
				// permission there directly.
				intent.setData(Uri.parse("package:com.solvivel.soyluna"));
				Audio423439.this.startActivityForResult(intent, 50);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
			default:
				/* Cancel */
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
				break;
			}
		}},
		new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
			/* Cancel */
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 50 is the code used when opening the write-settings screen. If the grant was given, the
		// stored request continues through checkPermissionAndSetSound, which may still ask for
		// storage permission; otherwise the pending values are dropped.
		case 50:
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					checkPermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the permission types passed to requestPermissions. An empty
		// result array counts as denied. The pending values are cleared after every result,
		// including codes this screen does not own.
		switch (requestCode) {
		case 1:
			/* Set the ringtone if the permission was granted */
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			/* Set the notification sound if the permission was granted */
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			/* Set the alarm sound if the permission was granted */
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		/* Reset shared variables */
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/** Plays audio for the selected track */
	private void playTrack(int index) {
		/* Update the playlist immediately */
		if (playlist != null) {
			// The index is set first, so the list highlights the chosen row even when playback
			// cannot start. If the adapter has no item at the index, nothing plays.
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		final AudioItem playItem = (adapter != null) ? adapter.getItem(index) : null;

		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			/* Start playing the selected track */
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", index);
			startService(intent);

			/* Clear track title */
			trackTitleView = null;

			/* Connect to service to keep it active */
			if (!serviceBound) {
				// When the service is unbound, the play intent also serves as the bind intent, and
				// onServiceConnected draws the UI later; otherwise the UI is drawn now.
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			bindPlaybackUi();
		}
	}

	/* Connects the seekbar, times and buttons to the player state */
	private void bindPlaybackUi() {
		// The seekbar's max is the track duration in the same units getPosition returns, which
		// progressUpdater treats as milliseconds. Progress therefore maps straight to seekTo: with
		// a max of 180000, a drag to 90000 seeks halfway.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed when it was never shown, is unknown, or is the
					// no-track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					final int position = audioService.getPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					final int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; progress set by code
						// triggers no seek.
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
			// When this playlist is not playing, the bar is disabled and every field returns to
			// the idle state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * statusText records the text even before the view exists, and onSaveInstanceState keeps it
	 * for recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks that the activity is retained for a configuration change
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause clears this flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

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
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio423439_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// refreshMenuItem is captured here for the indicator, and a progress request stored before
		// the menu existed is replayed now.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		/* Share */
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		/* Refresh */
		if (refreshActionReady) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				startRefreshIndicator();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items for the current modes each time the menu opens, reading the
		// modes from preferences.
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				final int shuffleModeId =
							(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
								R.id.shuffle_mode_on;
				final MenuItem shuffleSelectedItem = shuffleMenu.findItem(shuffleModeId);
				if (shuffleSelectedItem != null) {
					shuffleSelectedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode(); 

				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				}

				final MenuItem repeatSelectedItem = repeatMenu.findItem(repeatId);
				if (repeatSelectedItem != null) {
					repeatSelectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			/* View handling */
			final LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is inflated once per dialog creation and kept for onPrepareDialog and
			// onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			/* Open the Dialog */
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
				showingTrackInfo = false;
			}})
			.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			}})
			.create();

		case DIALOG_GET_TRACK_INFO:
			final ProgressDialog getInfoDialog = new ProgressDialog(this);
			getInfoDialog.setMessage(getString(R.string.getting_track_info));
			getInfoDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// the next request creates it again.
			getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
				/* Cancel getting track info */
				if (pendingTask != null) {
					pendingTask.cancel(true);
					pendingTask = null;
					pendingTrackItem = null;
					removeDialog(DIALOG_GET_TRACK_INFO);
				}
			}});
			return getInfoDialog;
		}

		/* Invalid ID */
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing: for the info dialog it fills the sections, and for the
		// progress dialog it starts the lookup.
		super.onPrepareDialog(id, dialog);

		TextView textView;

		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each section after the title is shown with its heading and line only when its text
			// is non-empty, and hidden otherwise. The title falls back to a no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				textView = trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it applies after the description text has been
						// laid out.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { @Override public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GET_TRACK_INFO:
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				final boolean isLiveStream = item.trackType.isLiveStream();

				// For non-live tracks, asset files are read through an asset descriptor and other
				// URIs through the stream info task; both report to the same callback.
				if (!isLiveStream) {
					/*
					 * Look this up on another thread - StrictMode complains about
					 * HTTP and file accesses on the main thread
					 */
					pendingTrackItem = item;
					final TrackInfoCallback infoHandler = new Audio423439TrackInfoCallback(this, item);


					final String pathOrUrl = item.uri;
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
						pendingTask = assetInfoTask;
						try {
							// Example: folder f and uri a.mp3 give the asset path f/a.mp3, while a
							// null or empty folder leaves the uri as it is.
							String assetPath = pathOrUrl;
							final String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							final AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetInfoTask.execute(afd);
						}
						catch (final IOException e) {
							// If the asset cannot be opened, the lookup is abandoned and the
							// show-info task for this item is posted instead.
							e.printStackTrace();
							/* Can't get info about the asset */
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio423439ShowTrackInfoTask(this, item));
							}
						}
					}

					else {
						final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(infoHandler);
						pendingTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(pathOrUrl);
					}
				}
				else {
					/*
					 * Don't try to load the metadata again if it already failed
					 * for this URL
					 */
					if (isNewMetadataHtml(item.uri)) {
						// For live streams, metadata is fetched unless this URL failed before; in
						// that case the info shows with empty stream details.
						pendingTrackItem = item;
						final MetadataLookupTask.TrackListener metadataListener = new Audio423439MetadataListener(this, item);

						/* HTTP call in separate thread */
						final MetadataLookupTask metadataTask = new MetadataLookupTask(metadataListener);
						pendingTask = metadataTask;
						metadataTask.execute(item.uri);
					}

					/* Can't get shoutcast metadata */
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
			}
			else if (handler != null) {
				// With no item to look up, the error task is posted.
				handler.post(new Audio423439TrackInfoErrorTask(this));
			}
		}
	}

	/* Handle events from SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solvivel.soyluna.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/* Handle events from the playlist manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results: a loaded or expanded playlist replaces this screen's and
		 * is handed to the player, a missing file triggers expansion, and an expansion error ends
		 * the indicator.
		 */
		@Override
public void onReceive(Context context, Intent intent) {
	final String action = intent.getAction();

	if ("com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		/* Is the player using this activity's playlist? */
		boolean isActivePlaylist = true;
		// Checked before the playlist is replaced. The playlist is active only when the service is
		// connected and either holds no playlist or holds one matching the old list, so
		// audioService is set whenever isActivePlaylist is true.
		if (Audio423439.this.audioService == null
				|| Audio423439.this.audioService.getPlaylist() != null
				&& !Audio423439.this.audioService.getPlaylist().matches(Audio423439.this.playlist)) {
			isActivePlaylist = false;
		}

		// The saved modes are applied to the new playlist, so the user's choices survive the
		// replacement.
		final Playlist.RepeatMode repeatMode = getRepeatMode();
		final Playlist.ShuffleMode shuffleMode = getShuffleMode();

		final Playlist managerPlaylist = Audio423439_PlaylistManager.getLastPlaylist();
		if (managerPlaylist != null) {
			Audio423439.this.playlist = managerPlaylist;
			Audio423439.this.playlist.repeatMode = repeatMode;
			Audio423439.this.playlist.shuffleMode = shuffleMode;

			// adoptServicePlaylist carries the playing track over before the list is redrawn.
			Audio423439.this.adoptServicePlaylist(Audio423439.this.playlist);

			/* Refresh the displayed list */
			Audio423439.this.refreshPlaylistAdapter();

			/* Update shuffle and repeat indicators */
			Audio423439.this.updateIndicators();

			/* Save the playlist */
			Audio423439.this.savePlaylist();

			// This hands the playlist over again, also when adoptServicePlaylist returned early.
			if (isActivePlaylist) {
				Audio423439.this.audioService.setPlaylist(Audio423439.this.playlist);
				Audio423439.this.audioService.startIndex = 0;
			}

			isProgressTrackingEnabled();
			Audio423439.this.bindPlaybackUi();
			isDebugLoggingEnabled();

			/* Blink if the player is paused on this activity's playlist */
			if (Audio423439.this.audioService != null && Audio423439.this.isPlayingThisPlaylist() &&
					Audio423439.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio423439.this.startBlinking();
			}
			isCacheSyncEnabled();
		}
	}
	else if ("com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		/* Expand and save playlist */
		expandPlaylist();
	}
	else if ("com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		/* Is the player using this activity's playlist? */
		boolean isActivePlaylist = true;
		if (Audio423439.this.audioService == null
				|| Audio423439.this.audioService.getPlaylist() != null
				&& !Audio423439.this.audioService.getPlaylist().matches(Audio423439.this.playlist)) {
			isActivePlaylist = false;
		}

		final Playlist.RepeatMode repeatMode = getRepeatMode();
		final Playlist.ShuffleMode shuffleMode = getShuffleMode();

		final Playlist managerPlaylist = Audio423439_PlaylistManager.getLastPlaylist();
		if (managerPlaylist != null) {
			Audio423439.this.playlist = managerPlaylist;
			Audio423439.this.playlist.repeatMode = repeatMode;
			Audio423439.this.playlist.shuffleMode = shuffleMode;

			Audio423439.this.adoptServicePlaylist(Audio423439.this.playlist);

			/* Refresh the displayed list */
			Audio423439.this.refreshPlaylistAdapter();

			/* Update shuffle and repeat indicators */
			Audio423439.this.updateIndicators();

			// Unlike a load, an expansion is not saved here, because expandPlaylist already asked
			// the manager to save after expanding.
			if (isActivePlaylist) {
				Audio423439.this.audioService.setPlaylist(Audio423439.this.playlist);
				Audio423439.this.audioService.startIndex = 0;
			}
			isCacheSyncEnabled();
		}
		// The indicator stops once an expansion is reported, even when the manager had no playlist
		// to give.
		stopRefreshIndicator();
	}
	else if ("com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		/* Playlist was saved */
	}
	else if ("com.solvivel.soyluna.Audio423439.PlaylistManager.broadcast.ERROR".equals(action)) {
		final String status = intent.getStringExtra("com.solvivel.soyluna.PlaylistManager.extra.STATUS");
		if (status != null) {
			// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING acts, by ending
			// the indicator; load and save errors are ignored.
			final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
			switch (playlistStatus) {
			case ERROR_LOADING:
				break;

			case ERROR_SAVING:
				break;

			case ERROR_EXPANDING:
				/* Expansion failed */
				stopRefreshIndicator();
				break;

			default:

			}
		}
	}
}
	}

	/** Handle broadcasts from the playback service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts for another playlist are dropped first, so every branch below may assume the
		 * service plays this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				/* Don't process service intents if not playing this playlist */
				return;
			}

			if ("com.solvivel.soyluna.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, since valueOf below parses
				// it.
				final String state = intent.getStringExtra("com.solvivel.soyluna.extra.STATE");
				intent.getIntExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);

				/* Change playing/stopped UI */
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Paused:
					/* Show the play button and blink the current time */
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);

					stopBlinking();

					/* Reset progress */
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					/* Start the progress bar update and change the play button to pause */
					isProgressTrackingEnabled();
					bindPlaybackUi();
					
					updatePlayPauseButtons(true);
					
					stopBlinking();
					break;
				// Stopped resets the bar and clears a real title to empty, leaving the no-track
				// placeholder as it is.
				case Stopped:
					resetSeekBar();

					/* Show the play button */
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;
				}
				
				/* Refresh, mostly for streams */
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solvivel.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					/* Update the seekbar position if seeking or playing */
					final int position = intent.getIntExtra("com.solvivel.soyluna.extra.SEEK_POSITION", 0);
					// SEEK_POSITION defaults to 0 when the extra is missing.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					isDebugLoggingEnabled();
				}
			}
			else if ("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				/* Update the track title */
				String trackTitle = intent.getStringExtra("com.solvivel.soyluna.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A text that arrives after a stop clears a
				// real title instead of showing it.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					/* Clear the track title after stopping */
					trackTitle = "";
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.solvivel.soyluna.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.solvivel.soyluna.broadcast.ERROR".equals(action)) {
				// An error replaces the title line with its message.
				final String message = intent.getStringExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/** Handle broadcasts from the cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	/* Syncs the cache states of the playlist items in the background */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by startCacheSync before execute; the task reads the playlist and both services
		 * through it on a worker thread.
		 */
		Audio423439 activity;

		@Override
		protected void onPostExecute(Object result) {
			/* Refresh the list if any cache state changed */
			final Boolean refresh = (Boolean)result;

			// result is the Boolean from doInBackground; a cancelled task or a missing list
			// redraws nothing.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
			/* Nothing to do */
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Reconciles each tracked track. A finished track missing from the cache becomes
			// unfinished, and a DOWNLOADED one becomes finished when its file exists, else NONE.
			// With caching disabled no file counts as present, so every finished track is reset.
			boolean refreshUI = false;
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean keepCache = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownload();
				// With the player connected, queued downloads restart under auto-download, and
				// playing or streaming marks on other tracks become STOPPED. The current track of
				// this playlist gets PLAYING, STREAMING or PAUSED.
				if (activity.audioService != null) {
					/* Synchronize cache status with player status */
					final boolean isPlayingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = (isPlayingThisList) ? activity.audioService.getCurrentItem() :
								AudioItem.empty();

					final int trackCount = activity.playlist.size();
					// The loop also ends early once the task is cancelled.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String trackUri = item.uri;
							final boolean isCurrentTrack = item.matches(currentItem);
							if (activity.audioCacheService.isTracked(trackUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.finished) {
									final boolean isInCache = keepCache && activity.isCachedFileExisting(cacheItem.filePath);
											if (!isInCache) {
												activity.audioCacheService.setFinished(trackUri, false);
												refreshUI = true;
											}
								}
								else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
									final boolean isInCache = keepCache && activity.isCachedFileExisting(cacheItem.filePath);
											if (isInCache) {
												activity.audioCacheService.setFinished(trackUri, true);
											}
											else {
												activity.audioCacheService.setStatus(trackUri, CacheItem.DownloadState.NONE);
											}
											refreshUI = true;
								}
								final CacheItem.DownloadState status = cacheItem.state;

								// status was read from the cache item fetched above, before the
								// changes just made to it.
								if (autoDownload &&
										(status == CacheItem.DownloadState.QUEUED)) {
									/* Restart download */
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.DownloadState.PLAYING ||
										status == CacheItem.DownloadState.STREAMING) &&
										(!isPlayingThisList || !isCurrentTrack)) {
									/* Stop background playbacks */
									activity.audioCacheService.setStatus(trackUri, CacheItem.DownloadState.STOPPED);
									refreshUI = true;
								}
							}

							if (isPlayingThisList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(trackUri, CacheItem.DownloadState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(trackUri, CacheItem.DownloadState.PLAYING);
									}
									refreshUI = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(trackUri, CacheItem.DownloadState.PAUSED);
									refreshUI = true;
								}
							}
						}
					}
				}
				else {
					/* Audio service isn't connected */
					final int trackCount = activity.playlist.size();
					// Without the player, only the file-based checks run and no playback status is
					// written.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String trackUri = item.uri;
							if (activity.audioCacheService.isTracked(trackUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.finished) {
									final boolean isInCache = keepCache && activity.isCachedFileExisting(cacheItem.filePath);
											if (!isInCache) {
												activity.audioCacheService.setFinished(trackUri, false);
												refreshUI = true;
											}
								}
								else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
									final boolean isInCache = keepCache && activity.isCachedFileExisting(cacheItem.filePath);
											if (isInCache) {
												activity.audioCacheService.setFinished(trackUri, true);
											}
											else {
												activity.audioCacheService.setStatus(trackUri, CacheItem.DownloadState.NONE);
											}
											refreshUI = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed for onPostExecute, which unboxes it to decide on a redraw.
			return new Boolean(refreshUI);
		}
	}

	/**
	 * Returns audio_event, the lower-cased type name plus a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
}
