/*
 * Handles playlist load, expand, save and cancel requests as an IntentService, so the work runs
 * one request at a time on a worker thread and each outcome is reported through local broadcasts.
 * The current playlist lives in a static field: loads and expands replace it, and saves write it
 * out. Each step records a PlaylistStatus in a volatile field and in private shared preferences,
 * so the static helpers can check progress from any context. A cancel is handled in onStartCommand
 * on the main thread, where it marks the active loader or expander so the running request ends
 * with a cancelled status.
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

public class Audio423433_PlaylistManager extends IntentService {
	public static final String EXTRA_FILENAME = "com.solvivel.soyluna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.solvivel.soyluna.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.solvivel.soyluna.PlaylistManager.extra.STATUS";
	public static final String ACTION_LOAD = "com.solvivel.soyluna.Audio423433.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_SAVE = "com.solvivel.soyluna.Audio423433.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = "com.solvivel.soyluna.Audio423433.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = "com.solvivel.soyluna.Audio423433.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = "com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.soyluna.Audio423433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	/**
	 * One day, 24 × 60 × 60 × 1000 ms, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	private static final String PREFS_NAME = "com.solvivel.soyluna.Audio423433.PlaylistManager"; //$NON-NLS-1$
	private static final String KEY_STATUS = "STATUS"; //$NON-NLS-1$
	private LocalBroadcastManager broadcaster;
	/**
	 * Reused for both loading and saving. It is written on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel sets this, it stays true for this service instance, so any later load or
	 * expand that this instance handles also ends cancelled.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;

	/**
	 * This prefix is shared by every ACTION_ and BROADCAST_ constant, but not by the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.solvivel.soyluna.Audio423433.PlaylistManager."; //$NON-NLS-1$
	}

	public Audio423433_PlaylistManager() {
		super("Audio423433_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * The literals match ACTION_LOAD and the two extra keys. A max age of 0 makes loadPlaylist
	 * accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.solvivel.soyluna.Audio423433.PlaylistManager.action.LOAD", null, context, Audio423433_PlaylistManager.class); //$NON-NLS-1$
		loadIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		loadIntent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //$NON-NLS-1$
		return loadIntent;
	}

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

	/**
	 * This check, like the two below it, reads the status that setStatus saved in preferences
	 * rather than the service's field. So it works from any component, and it can report a state
	 * left over after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (PlaylistStatus.EXPANDING == getStatus(context))
			return true;
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		if ((PlaylistStatus.LOADING == playlistStatus) || (PlaylistStatus.EXPANDING == playlistStatus))
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		if ((PlaylistStatus.SAVING == playlistStatus) || (PlaylistStatus.EXPANDING == playlistStatus))
			return true;
		return false;
	}

	/**
	 * Opens the file and gives up if the loader was cancelled or failed, or if the file is too
	 * old. Otherwise it reads the playlist, sets the status to FRESH and notifies AudioService.
	 * Each null return sets a status that says why, except a cancelled open, which leaves LOADING
	 * for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader newLoader = this.loader;
		if (newLoader != null)
			try {
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.open(this, filename);
				if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
					if (this.loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// The age rule only applies when the max age is positive. For example, now
				// 1,000,000 minus lastModified 900,000 gives an age of 100,000, which passes the
				// one-day default. A lastModified in the future gives a negative age, which is
				// treated as STALE.
				long age = currentTimeMillis - this.loader.lastModified;
				// a non-positive maximum age accepts any saved playlist
				if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. The stored name goes back through valueOf, which
	 * throws IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.solvivel.soyluna.Audio423433.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(KEY_STATUS)))
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an
	 * error broadcast. Success ends as SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			Playlist.PlaylistLoader saver = this.loader;
			if (saver == null)
				return;
			try {
				saver.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still running or pending is cancelled unless the status is SAVING, so a
		// loader in use for saving is left alone. An active expander is always cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)	&& ((this.loader.isRunning()) || (this.loader.isPending()))) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If this extra is missing, the one-day default applies. createLoadIntent always
				// sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if ((filename == null) || ("".equals(filename))) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over a returned playlist. A cancel that lands
					// after the read still gives CANCELLED_LOADING and an error broadcast, and
					// currentPlaylist is not replaced.
					if ((this.cancelled)
							|| ((this.loader != null) && (this.loader.isCancelled()))
							|| ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
							// The static field is set before the broadcast is sent, so receivers
							// that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
						// This carries the status left by loadPlaylist, such as STALE, NOT_FOUND
						// or ERROR_LOADING, so receivers can tell why nothing was loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(notLoadedIntent);
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist. If there is none, it ends as
				// ERROR_EXPANDING with an error broadcast that has neither extra.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// A missing resource-id extra defaults to 0. getStringArray rejects 0 with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, so with the
					// flag set, savePlaylist then fails and the status changes from EXPANDED to
					// ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// The expander is stored in the field before it does any work, so a
							// cancel in onStartCommand can reach it during expansion.
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.description = source.description;
								this.expander.artwork = source.artwork;
								this.expander.author = source.author;
								this.expander.created = source.created;
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancel during expansion wins
					// even if build returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(source);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs on the same worker thread after the expanded broadcast. It
						// moves the status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves whatever currentPlaylist holds. A null
				// playlist or filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work. The cancel intent is still passed to
		// super and queued, and onHandleIntent then does nothing with it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
