/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * SharedPreferences, so other components can query progress through getStatus and the is...()
 * helpers without holding the service. The static currentPlaylist is set by a successful load or
 * expand, or by setCurrentPlaylist, and EXPAND and SAVE work on it, so one of those must come
 * first. CANCEL intents are caught in onStartCommand on the main thread, which flags and cancels
 * the running loader or expander while the worker is busy.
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

/**
 * Loads, expands and saves a {@link Playlist} on the background thread of this
 * {@link IntentService}, started via {@linkplain Context#startService(Intent)}.
 * <p>
 * Results and problems are sent back to the application as local broadcasts.
 */
public class Audio423435_PlaylistManager extends IntentService {

	/**
	 * setStatus writes the status to this SharedPreferences file and getStatus reads it back.
	 * getPrefsName returns this name with a dot appended, while the status itself is stored under
	 * the name without the dot.
	 */
	private static final String PREFS_NAME = "com.solvivel.soyluna.Audio423435.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String __TAG = "Audio423435_PlaylistManager";
	
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is also acted on in onStartCommand
	 * before it is queued.
	 */
	private static final String ACTION_LOAD = "com.solvivel.soyluna.Audio423435.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solvivel.soyluna.Audio423435.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solvivel.soyluna.Audio423435.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solvivel.soyluna.Audio423435.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions, each sent through the local broadcaster with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = "com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.solvivel.soyluna.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.solvivel.soyluna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solvivel.soyluna.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Last value passed to setStatus, starting at UNKNOWN; broadcastError and the NOT_LOADED
	 * broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker, hence volatile; once set
	 * it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Most recent loader and expander, kept so onStartCommand and onDestroy can cancel them from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate, before any intent is handled; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio423435_PlaylistManager() {
		super(__TAG);
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	/**
	 * Create {@link Intent} to load a {@link Playlist} regardless of its age.
	 * @see #loadPlaylistFile(String, long)
	 * @see #ACTION_LOAD
	 */
	static Intent createLoadIntent(Context c, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylistFile; the default age
		// applies only when this extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio423435_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load and parse a saved {@link Playlist} <i>filename</i>.
	 * 
	 * @param filename	of playlist to load
	 * @param maxAgeMillisecs	if &gt; 0 and the file is older than this (or dated in the future)
	 * 							then do <b>NOT</b> load. The default is <code>86400000</code>
	 * 							but if <code>0</code> then just load it anyway.
	 * @return	Failed: <code>null</code>
	 */
	private static final long default_maxAgeMillisecs = 86400000;
	/**
	 * Status is set to STALE, NOT_FOUND, ERROR_LOADING or FRESH here; a cancelled load returns
	 * null and leaves the status as LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		// Stays null on any failure, cancellation or stale file, which onHandleIntent treats as
		// not loaded.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before open, so the age is measured from when this load started.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled open returns without changing the status, leaving LOADING;
			// onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			long lastModified = loader.lastModified;
			// Example: with maxAgeMillisecs 1000 and a file modified 5000 ms ago, the age is 5000
			// > 1000, giving STALE. A file dated 200 ms in the future gives an age of -200 < 0,
			// also STALE. With maxAgeMillisecs 0 the check is skipped.
			long ageMillisecs = now - lastModified;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;				
			}
			
			// The file is read only after the age check passes.
			playlist = loader.read(this);
			
			setStatus(PlaylistStatus.FRESH);

			// AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this catch must stay first for a missing
			// file to report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; it reads the persisted value, not this
	 * instance's field.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings == null) {
			status = PlaylistStatus.UNKNOWN;
			
		} else {
			if (settings.contains(PREFS_STATUS_KEY)) {
				String storedName = settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(storedName);
			}
		}
		return status;
	}
	
	/**
	 * Lets callers provide the playlist that a later EXPAND or SAVE works on without loading it
	 * first.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Save a {@link Playlist} with {@link Playlist.PlaylistLoader#save save}.
	 * <p>
	 * If all goes well broadcast an {@link #ACTION_PLAYLIST_SAVED} Intent and the {@link #status}
	 * will be {@link PlaylistStatus#SAVED SAVED}.
	 * <p>
	 * Else broadcast an {@link #ACTION_ERROR} Intent.
	 * 
	 * @param playlist	to save
	 * @param filename
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		
		// A null or empty filename or a null playlist fails at once with ERROR_SAVING; a null
		// filename is left out of the error broadcast.
		if (playlist == null 
				|| filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set here as well, because the expand path reaches this method directly;
		// onDestroy checks it so that it does not cancel a loader that is saving.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename); 
			// SAVED is set only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * EXTRA_STATUS carries the current status, so callers set the error status before calling
	 * this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so any component with a Context can check progress.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file is not cut short; the expander is
		// cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Holds the filename extra for LOAD and SAVE.
    	String actionParam = null;
    	if (intent != null) {
    		final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
            	actionParam = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               			default_maxAgeMillisecs);

            	// A missing or empty filename ends the request with ERROR_LOADING before any file
            	// is opened.
            	if (actionParam == null || "".equals(actionParam)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(actionParam, null);               		
                    return;
            	}
             
            	Playlist loaded = loadPlaylistFile(actionParam, maxAgeMillisecs);
            	
            	// Cancellation from any of the three sources wins over the load result, because
            	// loadPlaylistFile returns null on cancel just as it does on failure.
            	if (cancelled || (loader != null && loader.isCancelled()) 
            					|| (expander != null && expander.isCancelled()) ){
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(actionParam, null);
                    return;
            	}
            	// The loaded playlist becomes the static current playlist before PLAYLIST_LOADED
            	// is sent.
            	if (loaded != null) {
					if (loaded != null) {
						Intent ibroadcast = new Intent();
						ibroadcast.setAction(ACTION_PLAYLIST_LOADED);
						ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loaded;
						ibroadcast.putExtra(EXTRA_FILENAME, actionParam);
						ibroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcaster.sendBroadcast(ibroadcast);
					}
            	} else {
					// EXTRA_STATUS tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent ibroadcast = new Intent();
					ibroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					ibroadcast.putExtra(EXTRA_STATUS, status.name());
					ibroadcast.putExtra(EXTRA_FILENAME, actionParam);
					broadcaster.sendBroadcast(ibroadcast);
            	}    
                return;
            }
            
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once, so a setCurrentPlaylist call during expansion does
                // not affect this run.
                final Playlist existing = currentPlaylist;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
        		Playlist expanded = null;
        		String expandedPlaylistId = null;
            	boolean saveAfterExpanding = false;
            	if (existing != null) {
            		expandedPlaylistId = existing.id;
                	// Resource ids default to 0 when the intent lacks them.
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs the flag and a filename other than ""; a null filename still
                	// passes here and is then rejected by savePlaylistFile with ERROR_SAVING.
                	saveAfterExpanding = !"".equals(filename) 
                					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	} else {
            		// With no current playlist there is nothing to expand, so the error broadcast
            		// has neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            	}
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
            	} else if (existing != null) {
            		Resources r = getResources();
            		if (r != null) {
            			this.expander = new Playlist.PlaylistExpander(existing.id, existing.title);
            			if (this.expander != null) {
                			// The arrays come from the resource ids in the intent, while the
                			// expander's own id fields are copied from the existing playlist.
                			String[] files = r.getStringArray(filesResId);
                			String[] titles = r.getStringArray(titlesResId);
                			String[] descriptions = r.getStringArray(descriptionsResId);
                			String[] types = r.getStringArray(trackTypesResId);
                			expander.filesResId = existing.filesResId;
                			expander.titlesResId = existing.titlesResId;
                			expander.descriptionsResId = existing.descriptionsResId;
                			expander.trackTypesResId = existing.trackTypesResId;
                			expanded = expander.expand(files, titles, descriptions, types).build();
            			}
            		}
            		
            	}
            	// Cancellation during expand() is checked before the result is used.
            	if (this.expander != null && this.expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
            	} 
            	
            	if (expanded != null) {
            		setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService gets the playlist from before the expansion, because
                	// currentPlaylist is replaced only afterwards.
                	AudioService.onPlaylistExpanded(existing);

            		if (expanded != null) {
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(expandedBroadcast);
            		}
            		// The save runs after PLAYLIST_EXPANDED is sent; it moves the status on to
            		// SAVING and then SAVED or ERROR_SAVING, and it sends its own broadcast.
            		if (saveAfterExpanding) {
            			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            			savePlaylistFile(expanded, saveFilename);
            		}
            		return;
            	} else {
            		// Reached when expand produced nothing, including when getResources() returned
            		// null.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);        		
            	}
            	return;
            }
            
                
	            if (ACTION_SAVE.equals(action)) {
	                // Saves whatever currentPlaylist is at this moment; if none is set,
	                // savePlaylistFile reports ERROR_SAVING.
	                setStatus(PlaylistStatus.SAVING);
	                final Playlist toSave = currentPlaylist;
	            	actionParam = intent.getStringExtra(EXTRA_FILENAME);
	            	savePlaylistFile(toSave, actionParam);
	            	return;
	            }

	            // cancelling is handled in onStartCommand
	            if (ACTION_CANCEL.equals(action)) {
	            	return;
	            }
	    	}
		}


	/**
	 * Handle {@link #ACTION_CANCEL} immediately; every Intent is then queued for
	 * {@link #onHandleIntent(Intent)}.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
		// earlier intent.
		if (intent != null) {
    		final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued,
                // and onDestroy then cancels the loader and expander again.
                stopSelf();
            }
		}
		// The intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	

}
