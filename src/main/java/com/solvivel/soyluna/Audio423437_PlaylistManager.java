/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reports each outcome
 * with a local broadcast, and stores a status in shared preferences so other components can read
 * it through the static helpers. A load reads a file through a PlaylistLoader, checks its age and
 * stores the result in the static currentPlaylist. An expand uses that current playlist as a
 * template and fills it from four string-array resources, optionally saving the result, so a load
 * or setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand on the main
 * thread, which sets volatile fields that the worker checks after loading or expanding.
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

public class Audio423437_PlaylistManager extends IntentService {
	
	static final String ACTION_LOAD = "com.solvivel.soyluna.Audio423437.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.solvivel.soyluna.Audio423437.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.solvivel.soyluna.Audio423437.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.solvivel.soyluna.Audio423437.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = "com.solvivel.soyluna.Audio423437.PlaylistManager.broadcast.ERROR";
	
	static final String PREFS_NAME = "com.solvivel.soyluna.Audio423437.PlaylistManager";
	
	static final String PREF_STATUS = "STATUS";
	
	static final String EXTRA_FILENAME = "com.solvivel.soyluna.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLIS = "com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_STATUS = "com.solvivel.soyluna.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.solvivel.soyluna.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives any one service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class clears this flag, so any later intent handled by the same instance
	 * also sees it set.
	 */
	private volatile boolean cancelled;
	
	public Audio423437_PlaylistManager() {
		super("Audio423437_PlaylistManager");
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio423437_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; if the extra is missing,
		// onHandleIntent uses twenty-four hours instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);

		return intent;
	}

	/**
	 * The current status name is attached so receivers can tell which failure happened; filename
	 * and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio423437_PlaylistManager.PREF_STATUS)) {
				retVal = PlaylistStatus.valueOf(prefs.getString(
						Audio423437_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and the reason is left in
	 * status. If the loader is cancelled but has not failed, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening is not counted as file age.
				long nowMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMillis = nowMillis - loader.lastModified;
					// Example: now 10,000, lastModified 4,000 gives an age of 6,000; with a max of
					// 5,000 the file is STALE and null is returned. A negative age, meaning a
					// future timestamp, also counts as stale unless the max is 0 or less.
					if ((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))) {
						retVal = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(retVal);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING. The SAVING status is set before the
	 * write so that onDestroy does not cancel the loader in the middle of saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			{
				// The loader field is reused to wrap the playlist for writing, replacing any
				// loader left over from a load.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; a pending or running
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action. Each branch sets a starting status, does the work, and ends with
	 * either a success broadcast or broadcastError. CANCEL falls through because onStartCommand
	 * has already handled it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, AudioService.TWENTY_FOUR_HOURS_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read. The expander is checked too because it may be
					// left over from an earlier expand.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistTemplate = currentPlaylist;
				if (playlistTemplate == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					String playlistId = playlistTemplate.id;
					
					// A missing extra defaults to 0, which is not a valid resource id, so callers
					// must supply all four ids for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here. A null filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpand = ! "".equals(filename) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
								false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.id);
						return;
					} else if (playlistTemplate != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander constructor takes only id and title, so the
								// remaining template fields are copied here before expanding.
								expander.directory = playlistTemplate.directory;
								expander.sourceUrl = playlistTemplate.sourceUrl;
								expander.prefix = playlistTemplate.prefix;
								expander.version = playlistTemplate.version;
								
								playlist = expander.expand(files, trackTitles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// The expander can be cancelled from the main thread while expand runs, so
					// cancellation is checked before the result is used.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the template, not the expanded playlist.
						AudioService.onPlaylistExpanded(playlistTemplate);
						
						
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template, so a later SAVE writes
							// the expanded version.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current at the time the intent is handled, which may be null
				// if nothing has been loaded, giving ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work. The intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The status is written with commit, so it is on disk before the next broadcast goes out and
	 * getStatus in other components sees it; this blocks the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Matches the leading part of the action and broadcast names; the EXTRA names use a shorter
	 * form and do not start with it.
	 */
	public static String getPrefix() {
		return "com.solvivel.soyluna.Audio423437.PlaylistManager.";
	}
	
}
