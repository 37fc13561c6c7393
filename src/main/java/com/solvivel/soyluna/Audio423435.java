/*
 * Shows one screen's audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its state in a control bar: seek bar, time labels, title, play/pause
 * buttons and shuffle/repeat indicators. The playlist is either built at once from resource arrays
 * or, when those arrays need expanding, loaded or expanded by Audio423435_PlaylistManager. The
 * manager answers with a local broadcast, and PlaylistManagerReceiver installs the result and
 * hands it to the service. Commands go to the services as start intents, while state comes back
 * through the bound service objects and AudioServiceReceiver broadcasts. A second bound
 * AudioCacheService handles downloads, and CacheSyncTask reconciles its records with files on disk
 * and with what is playing. onStart binds both services and registers three receivers, onStop
 * undoes all of it, and every path that uses a service first checks it for null.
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
 * Serves as the click listener for the control bar buttons and as the adapter's row-click and
 * row-context-menu listener, so taps on rows and on controls all land in methods of this class.
 */
public class Audio423435 extends AndromoActivity
   implements View.OnClickListener,
              AudioListAdapter.TrackClickListener,
              AudioListAdapter.OnItemContextMenuListener {
   private static boolean debugFlag = true;
   /**
    * A single helper shared by every instance; isParentReachable asks it whether the parent screen
    * can be navigated to.
    */
   private static AndromoActivity.NavigationHelper appHelper = new AndromoActivity.NavigationHelper();
   /**
    * Each receiver field is null exactly while its receiver is unregistered. onStart creates and
    * registers a receiver only when its field is null, and onStop unregisters it and sets the
    * field back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Set in onCreate and used for all three receivers, so they only hear broadcasts sent through
    * LocalBroadcastManager inside this app process.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Filled by serviceConnection from the binder's service reference and cleared in onDestroy. A
    * disconnect only resets serviceBound, so the checks throughout the class test this field for
    * null.
    */
   private AudioService audioService;
   /**
    * Filled when cacheConnection connects. Many context-menu actions fall back to starting
    * AudioCacheService with an intent while this is null.
    */
   private AudioCacheService audioCacheService;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * serviceBound means the connection callback has arrived; bindRequested means bindService was
    * already called. Together they stop onStart from binding twice while a connection is pending
    * and let onStop unbind a binding that never connected.
    */
   private boolean serviceBound = false;
   private boolean bindRequested;
   private ServiceConnection serviceConnection;
   /**
    * Holds the return value of bindService, so it turns true as soon as the bind is accepted,
    * before cacheConnection reports the service.
    */
   private boolean cacheServiceBound;
   private ServiceConnection cacheConnection;
   /**
    * Set to true when the activity is retained across a configuration change and reset to false in
    * onPause.
    */
   private boolean configChanging;
   /**
    * True when the track resource arrays need expanding through the playlist manager. It gates
    * saving in onStop and reloading in onRestart, and it survives recreation through the saved
    * state.
    */
   private boolean playlistExpandable;
   /**
    * The inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
    * can read its scroll position.
    */
   private View trackInfoView;
   /**
    * True from the moment dialog 2 is filled until it is dismissed with OK or cancelled. It is
    * saved across recreation and then makes onCreate ask for a maximum playlist age of zero.
    */
   boolean showingTrackInfo;
   /**
    * Row whose details are being fetched for dialog 3. Non-null means a lookup is under way, so it
    * is parcelled into the saved state and makes onCreate treat track info as pending.
    */
   AudioItem trackInfoItem;
   /**
    * Text shown in dialog 2. showTrackInfo fills these fields, and they are saved and restored so
    * the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the description area. It is read from the live dialog when state is saved
    * and applied again once the description is laid out.
    */
   int trackInfoScrollY;
   /**
    * The lookup started by onPrepareDialog for dialog 3. Cancelling the progress dialog or
    * destroying the activity cancels it, and showTrackInfo clears it when results arrive.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A uri for which onPrepareDialog skips the live-stream metadata lookup and shows empty stream
    * details straight away. It is volatile, so a value written on one thread is seen on the
    * others.
    */
   volatile String lastBadHtml;
   /**
    * At most one sync runs per start. startCacheSync creates a task only while this is null, and
    * onStop cancels the task and resets the field so the next start syncs again.
    */
   private CacheSyncTask cacheTask;
   /**
    * The toolbar refresh item, present only when needRefreshAction is true. refreshVisible
    * remembers a request to show progress made before the menu existed, and onCreateOptionsMenu
    * honours that request.
    */
   private MenuItem refreshMenuItem;
   private boolean needRefreshAction;
   private boolean refreshVisible;
   /**
    * Track index taken from the launching intent, or -1 for none. It is consumed once both
    * playlist and service are present, by whichever of onServiceConnected or
    * refreshPlaylistAdapter gets there first, and is then reset to -1.
    */
   private int autoPlayTrack;
   private Playlist playlist;
   /**
    * When true, track 0 is played once both playlist and service are present; each consumer clears
    * it.
    */
   private boolean pendingPlaylistSync;
   /**
    * Carry a sound request (1 ringtone, 2 notification sound, 3 alarm sound) and its row through
    * the rationale dialog, the system permission prompt and the write-settings screen. -1 in
    * either field means nothing is pending.
    */
   private int pendingRequestCode;
   private int pendingTrackIndex;
   /**
    * Last title put in the control bar, recorded even when the view is missing. It is saved across
    * recreation and compared with the no_track string to decide whether the service's title should
    * replace it.
    */
   private String statusText;
   /**
    * Refreshed from PodcastPreferences on each start.
    */
   private PlayerType playerType;
   /**
    * One Toast reused by showToast, so a new message replaces the text on screen instead of
    * queuing another toast.
    */
   private Toast toast;
   /**
    * accentColor tints active controls and dimColor tints inactive indicators; applyThemeColors
    * replaces both.
    */
   private int swatchColor;
   private int accentColor;
   private int dimColor;
   /**
    * Feature switches, all set to true by the constructor. Each one gates its context-menu entry
    * and the matching handler in onContextItemSelected.
    */
   private boolean ringtoneEnabled;
   private boolean notificationSoundEnabled;
   private boolean alarmSoundEnabled;
   private boolean shareEnabled;
   /**
    * Resource id of the app label, resolved once in onCreate while it is still -1 and used for the
    * fallback share text.
    */
   int labelResId;
   /**
    * When false, onCreateOptionsMenu removes the share action.
    */
   private boolean shareVisible;
   /**
    * Repeatedly runs the visibility toggle built in the constructor. It is started while our
    * playlist is paused and stopped through stopBlinking.
    */
   private Blinker blinker;
   /**
    * Refreshes the seek bar and elapsed time once a second while the service is playing, and stops
    * rescheduling itself otherwise.
    */
   private Runnable progressUpdater;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private boolean blinkOn;
   /**
    * Created in the constructor, so work posted to it runs on the thread that built the activity.
    * Dialog changes that come from lookup results are posted through it.
    */
   private final Handler handler;
   /**
    * Display rotation read in onCreate, -1 until then.
    */
   private int displayRotation;
   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheApi activeCacheTask;

   /**
    * Sets the defaults, then builds the connection callbacks and runnables as inner objects. They
    * reach fields through Audio423435.this, so they act on whatever service, playlist and views
    * are current when they run.
    */
   public Audio423435() {
      this.labelResId = -1;
      this.autoPlayTrack = -1;
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.accentColor = -536870913;
      this.dimColor = -536870913;
      this.bindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationSoundEnabled = true;
      this.alarmSoundEnabled = true;
      this.shareEnabled = true;
      this.shareVisible = true;
      this.blinkOn = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      // When the service connects, the activity records it and refreshes the controls. It resumes
      // blinking if our playlist is paused, reconciles playlists with the service, and finally
      // plays any pending track.
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder; the service is reached through its
            // serviceReference, so audioService can still be null here and every later use checks for
            // it.
            Audio423435.this.audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            Audio423435.this.serviceBound = true;
            // Runs before the playlists are reconciled. isPlayingCurrentPlaylist compares by
            // matches, so the activity's own object already counts as playing when its tracks
            // match the service's.
            Audio423435.this.updateSeekBarState();
            if(Audio423435.this.audioService != null && Audio423435.this.isPlayingCurrentPlaylist() && Audio423435.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio423435.this.blinker != null) {
               Audio423435.this.blinker.start();
            }

            // Without a playlist the reconciliation waits; PlaylistManagerReceiver or
            // refreshPlaylistAdapter does it when the playlist arrives.
            if(Audio423435.this.playlist != null && Audio423435.this.audioService != null) {
               Playlist serviceList = Audio423435.this.audioService.getPlaylist();
               if(serviceList != null && serviceList.size() != 0) {
                  // A non-empty service list that matches ours replaces the activity's object, so
                  // both sides share one Playlist carrying the service's current index and player
                  // state. A non-empty list that does not match is left alone and keeps playing.
                  if(Audio423435.this.playlist.matches(serviceList)) {
                     Audio423435.this.playlist = serviceList;
                     Audio423435.this.audioService.startIndex = 0;
                     Audio423435.this.audioService.setAutoPlay(false);
                     AudioListAdapter adapter = (AudioListAdapter)Audio423435.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(serviceList);
                     }
                  }
               } else {
                  Audio423435.this.audioService.setPlaylist(Audio423435.this.playlist);
                  Audio423435.this.audioService.startIndex = 0;
                  Audio423435.this.audioService.setAutoPlay(false);
               }

               // autoPlayTrack wins over pendingPlaylistSync. Both are cleared so a later
               // reconnect does not start playback again.
               if(Audio423435.this.autoPlayTrack >= 0) {
                  Audio423435.this.playTrack(Audio423435.this.autoPlayTrack);
                  Audio423435.this.autoPlayTrack = -1;
                  Audio423435.this.pendingPlaylistSync = false;
               } else if(Audio423435.this.pendingPlaylistSync) {
                  Audio423435.this.playTrack(0);
                  Audio423435.this.pendingPlaylistSync = false;
               }
            }

            // The indicators are taken from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            Audio423435.this.updateShuffleIndicator(Audio423435.this.getShuffleMode());
            Audio423435.this.updateRepeatIndicator(Audio423435.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio423435.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service gets its two file names before the sync starts, so it is
            // configured when CacheSyncTask first queries it. The sync runs only if the playlist
            // is already loaded; otherwise refreshPlaylistAdapter starts it later.
            Audio423435.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            Audio423435.this.cacheServiceBound = true;
            Audio423435.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio423435.this.audioCacheService.scheduleMerge("Audio423435_cache.dat");
            Audio423435.this.startCacheSync();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio423435.this.cacheServiceBound = false;
            Audio423435.this.activeCacheTask = null;
         }
      };
      // Each tick applies blinkOn and then flips it. With blinkOn starting false, the first tick
      // hides the elapsed time, the next shows it, and so on. stopBlinking forces the label
      // visible without resetting blinkOn.
      this.blinker = new Blinker(new Runnable() {
         @Override
         public final void run() {
            if(Audio423435.this.currentTimeView != null) {
               if(Audio423435.this.blinkOn) {
                  Audio423435.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio423435.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio423435.this.blinkOn = !Audio423435.this.blinkOn;
            }

         }
      });
      // The service reports -1 when it has no position. The label then shows 0:00, and SeekBar
      // clamps setProgress(-1) to its minimum.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio423435.this.audioService != null && Audio423435.this.seekBar != null) {
               int position = Audio423435.this.audioService.getPosition();
               if(position != -1) {
                  Audio423435.this.seekBar.setProgress(position);
                  Audio423435.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio423435.this.seekBar.setProgress(position);
                  Audio423435.this.setCurrentTimeText("0:00");
               }

               // Rescheduling only while playing makes the loop end by itself after a pause or
               // stop; updateSeekBarState or a Playing broadcast restarts it.
               if(Audio423435.this.audioService.isPlaying()) {
                  Audio423435.this.seekBar.postDelayed(Audio423435.this.progressUpdater, 1000L);
               }
            }

         }
      };
   }

   /**
    * Builds the share line "title (artist, album, year)" from the parts that are non-empty, then
    * appends the uri when the item has a shareable one. An item with no title falls back to its
    * uri alone. For title "Song", no artist, album "Live" and year "2001", the inner text is "Song
    * (Live, 2001)". The result always goes through R.string.listening_to, even when the inner text
    * is empty.
    */
   private String formatNowPlaying(AudioItem item) {
      String nowPlayingText = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // With no artist, album or year, the parentheses are dropped and the title stands
            // alone.
            if(haveArtist || haveAlbum || haveYear) {
               nowPlayingText = title + " (";
               // Parts are joined with ", " only after the first part present, so no leading comma
               // appears whichever parts are missing.
               if(haveArtist) {
                  nowPlayingText = nowPlayingText + artist;
                  if(haveAlbum) {
                     nowPlayingText = nowPlayingText + ", " + album;
                  }

                  if(haveYear) {
                     nowPlayingText = nowPlayingText + ", " + year;
                  }
               } else if(haveAlbum) {
                  nowPlayingText = nowPlayingText + album;
                  if(haveYear) {
                     nowPlayingText = nowPlayingText + ", " + year;
                  }
               } else if(haveYear) {
                  nowPlayingText = nowPlayingText + year;
               }

               nowPlayingText = nowPlayingText + ")";
            } else {
               nowPlayingText = title;
            }

            if(item.hasShareableUri()) {
               if(nowPlayingText.length() > 0) {
                  nowPlayingText = nowPlayingText + " ";
               }

               nowPlayingText = nowPlayingText + item.uri;
            }
         } else {
            title = item.uri;
            if(title != null && title.length() > 0) {
               nowPlayingText = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
   }

   /**
    * Final step before setting a sound: it remembers the request, applies it at once if storage
    * write permission is held, and otherwise asks for the permission. When a rationale is due, the
    * user first confirms a dialog. The system prompt's answer comes back in
    * onRequestPermissionsResult under the same request code, and that method reads
    * pendingTrackIndex.
    */
   private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // showConfirmDialog gives this one listener to both buttons, so the button code
                  // decides between requesting the permission and dropping the pending request.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio423435.this.pendingRequestCode = -1;
                     Audio423435.this.pendingTrackIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     // Uses the stored request code so onRequestPermissionsResult routes the
                     // answer to the same sound type.
                     ActivityCompat.requestPermissions(Audio423435.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio423435.this.pendingRequestCode);
                     break;
                  default:
                     Audio423435.this.pendingRequestCode = -1;
                     Audio423435.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio423435.this.pendingRequestCode = -1;
                  Audio423435.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Request codes follow the context-menu groups, but alarm sounds are type 4 for
         // setTrackAsSound and getSoundTypeName, where 3 throws. Code 3 therefore maps to 4: group
         // 3 on row 7 becomes setTrackAsSound(7, 4).
         switch(requestCode) {
         case 1:
            this.setTrackAsSound(trackIndex, 1);
            break;
         case 2:
            this.setTrackAsSound(trackIndex, 2);
            break;
         case 3:
            this.setTrackAsSound(trackIndex, 4);
         }

         // The request was served here, so nothing stays pending.
         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Asks the playlist manager to load this screen's saved playlist file, passing a maximum age in
    * milliseconds. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
    * the latter makes the receiver expand the playlist from resources.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent intent = new Intent("com.solvivel.soyluna.Audio423435.PlaylistManager.action.LOAD", null, this, Audio423435_PlaylistManager.class);
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423435_playlist.json");
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      this.startService(intent);
   }

   /**
    * Called with lookup results. Clearing trackInfoTask and trackInfoItem first marks the lookup
    * as done, so a state save no longer records it as pending. The dialog work is posted to the
    * handler; it removes progress dialog 3, fills the fields and shows dialog 2.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio423435.this.removeDialog(3);
               String shoutcast = "";
               // Compares by reference with the instance ShoutcastInfo.empty() returns, so only a
               // real lookup result adds stream details.
               if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                  String lineEnding = System.getProperty("line.separator");
                  if(shoutcastInfo.getSongTitle().length() > 0) {
                     // With a current song title, the dialog title becomes the track title, a
                     // blank line, then the song title.
                     Audio423435.this.trackInfoTitle = item.title + lineEnding + lineEnding + shoutcastInfo.getSongTitle();
                  } else {
                     Audio423435.this.trackInfoTitle = item.title;
                  }

                  int typeResId = shoutcastInfo.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline;
                  // Five lines joined with the platform line separator: online status, current and
                  // unique listeners, peak, maximum and bitrate.
                  shoutcast = getString(typeResId) + lineEnding + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + lineEnding + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + lineEnding + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + lineEnding + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
               } else {
                  Audio423435.this.trackInfoTitle = item.title;
               }

               Audio423435.this.trackInfoShoutcast = shoutcast;
               // Artist, album and year are blanked so onPrepareDialog hides those sections, and
               // the scroll starts at the top for the new content.
               Audio423435.this.trackInfoArtist = "";
               Audio423435.this.trackInfoAlbum = "";
               Audio423435.this.trackInfoYear = "";
               Audio423435.this.trackInfoDescription = item.description;
               Audio423435.this.trackInfoScrollY = 0;
               Audio423435.this.showingTrackInfo = true;
               Audio423435.this.showDialog(2);
               Audio423435.this.differsFromLastBadHtml(item.uri);
            }
         });
      }

   }

   /**
    * Shuffle on keeps the current drawable and tints it with the accent colour. Sequential and any
    * other mode reset the drawable and use the dim colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         switch(mode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies the mode to the activity's playlist and then to the service's. The service's list is
    * reshuffled only when there is no activity playlist or hasSameTracks says the two differ; when
    * both fields refer to one object, the shuffle above has already reordered it. The mode is
    * stored so getShuffleMode returns it later, and the list is redrawn.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameTracks(this.playlist):true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // recyclerView is set in onCreate and used here without a null check; the adapter redraw
      // shows the new order.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if(adapter != null) {
         adapter.notifyDataSetChanged();
      }

      // Stored as the enum name under PLAYLIST_MODE. getShuffleMode parses it with valueOf, so
      // renaming an enum constant would make stored values throw.
      SharedPreferences preferences = this.getPreferences2();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Taps on the indicator pass a message; options-menu changes pass null and show no toast.
      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Repeat one uses the repeat-one icon and repeat all the plain repeat icon, both in the accent
    * colour. Off and any other mode use the plain icon in the dim colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView indicator = this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         switch(mode) {
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Sets the mode on the service and on the activity's playlist, redraws the indicator, and
    * stores the enum name under REPEAT_MODE, which getRepeatMode reads first.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getPreferences2();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Both buttons share okListener, so it must handle BUTTON_POSITIVE and BUTTON_NEGATIVE.
    * cancelListener covers dismissal by back or by an outside touch.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The service counts as playing only while it plays this screen's playlist, and exactly one of
    * play and pause is visible. The views are looked up once and cached.
    */
   private void updatePlayPauseButtons(boolean servicePlaying) {
      boolean playing = servicePlaying && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * False for a null uri or one equal to lastBadHtml; onPrepareDialog then skips the network
    * lookup.
    */
   private boolean differsFromLastBadHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   // True when the cache service knows a path for the file and that file exists.
   private boolean cacheFileExists(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(this.audioCacheService.getFilePath(fileName))).exists();
   }

   /**
    * Asks the user to allow changing system settings. OK opens the system screen for this package
    * with request code 50, and onActivityResult resumes the chain into
    * checkStoragePermissionThenSet if the permission was granted.
    */
   private void requestWriteSettingsPermission(int requestCode, int listIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = listIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio423435.this.pendingRequestCode = -1;
               Audio423435.this.pendingTrackIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.solvivel.soyluna"));
               Audio423435.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio423435.this.pendingRequestCode = -1;
               Audio423435.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            Audio423435.this.pendingRequestCode = -1;
            Audio423435.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Empty or null messages are ignored.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * A base colour of -1 means none was supplied, so the accent is taken from the primary text
    * colour of the toolbar theme; with no toolbar theme the accent keeps its previous value. The
    * dim colour is the toolbar theme's inactive variant of the accent, or the accent itself when
    * there is no toolbar theme. Transport controls, title and times take the accent, and both
    * indicators take the dim colour.
    */
   private void applyThemeColors(int baseColor) {
      if(baseColor == -1) {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            baseColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            this.accentColor = baseColor;
         }
      } else {
         this.accentColor = baseColor;
      }

      this.dimColor = this.accentColor;
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
      }

      ImageView imageView = this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

      textView = this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

      imageView = this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
      }

      textView = this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

   }

   /**
    * Needs mounted external storage and a valid row. Live streams are refused, and so is a
    * ringtone (type 1) on a device without a phone radio. Otherwise SetRingtoneService gets the
    * item, the playlist's folder and the type, and reports back with RINGTONE_SET or ERROR
    * broadcasts. Callers pass types 1, 2 or 4, all of which getSoundTypeName accepts.
    */
   private void setTrackAsSound(int trackIndex, int soundType) {
      String status = Environment.getExternalStorageState();
      if("mounted".equals(status)) {
         AudioItem item = null;
         if(this.playlist != null) {
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               if(item.trackType.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
               } else if(!this.isGsmPhone() && soundType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.solvivel.soyluna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.solvivel.soyluna.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String timeString) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(timeString);
      }

   }

   /**
    * Marks the row as current, hands the whole playlist to the service and sends a play intent
    * with the row index. The item comes from the adapter, so an index the adapter does not know
    * yields null and nothing plays; without a connected service nothing plays either.
    */
   private void playTrack(int listIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(listIndex);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         item = adapter.getItem(listIndex);
      }

      if(item != null) {
         if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", listIndex);
            this.startService(intent);
            // Forgetting the title view makes updateSeekBarState look it up again and write the
            // service's title into it.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent. When already bound, the controls are
            // refreshed now; otherwise onServiceConnected refreshes them.
            if(!this.serviceBound) {
               this.bindRequested = true;
               this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
               this.updateSeekBarState();
            }
         }

      }
   }

   private void setCurrentTimeText(String timeString) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeString);
      }

   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return ("Audio").toLowerCase() + "_" + "event";
   }

   /**
    * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and
    * every other value throw IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      int resId = 0;
      switch(soundType) {
      case 1:
         resId = R.string.ringtone;
         break;
      case 2:
         resId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      case 4:
         resId = R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   /**
    * Records the title even when the view is missing, so it is saved with the state and later
    * comparisons with no_track still work.
    */
   private void setTrackTitle(String message) {
      this.statusText = message;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(message);
      }

   }

   /**
    * Starts a fresh expansion from the resource arrays. The playlist descriptor carries this
    * screen's key, the stored shuffle and repeat modes and the owner class. It is handed over
    * through the manager's static current playlist before the service starts, and the manager is
    * told to save after expanding. Refresh progress shows until a PLAYLIST_EXPANDED or
    * ERROR_EXPANDING broadcast hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.solvivel.soyluna.Audio423435.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio423435_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.key = "Audio423435/playlist_853818_702461_423435";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio423435_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio423435_track_files);
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio423435_track_titles);
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio423435_track_descriptions);
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio423435_track_types);
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423435_playlist.json");
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshProgress();
   }

   /**
    * Called whenever the playlist object changes. It starts the cache sync, creates or updates the
    * adapter, scrolls to the row saved by savePlaylistState and consumes any pending autoplay. A
    * pending track plays only if the service is stopped, or paused on a different playlist. If the
    * service is playing another list, the pending track is dropped unplayed.
    */
   private void refreshPlaylistAdapter() {
      this.startCacheSync();
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio423435));
         } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // Activity-private preferences, separate from the shared file that holds shuffle and
         // repeat modes.
         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            int defaultIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(defaultIndex);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean playingList = this.playlist.matches(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !playingList) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // With no pending sync there is nothing to clear.
               if(!this.pendingPlaylistSync) {
                  return;
               }

               boolean playingList = this.playlist.matches(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !playingList) {
                  this.playTrack(0);
               }
            }

            this.pendingPlaylistSync = false;
         }

      }
   }

   // Runs the cache pass once both the playlist and the cache service are there, once per start.
   private void startCacheSync() {
      if(this.playlist != null && this.audioCacheService != null && this.cacheTask == null) {
         this.cacheTask = new CacheSyncTask();
         this.cacheTask.activity = this;
         this.cacheTask.execute(new Object[0]);
      }
   }

   /**
    * A shared-preferences file with a fixed name, unlike getPreferences, which is private to this
    * activity class. Shuffle and repeat modes are stored here.
    */
   private SharedPreferences getPreferences2() {
      return this.getSharedPreferences("com.solvivel.soyluna.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * getString supplies OFF when nothing is stored, so the result comes from preferences whenever
    * they exist. The playlist, service and OFF fallbacks apply only when preferences are null, and
    * an unknown stored name makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = this.getPreferences2();
      if(preferences != null) {
         String repeat = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeat);
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same rules as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode playMode = null;
      SharedPreferences preferences = this.getPreferences2();
      if(preferences != null) {
         String shuffle = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         playMode = Playlist.ShuffleMode.valueOf(shuffle);
      }

      if(playMode == null) {
         if(this.playlist != null) {
            playMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            playMode = this.audioService.getShuffleMode();
         } else {
            playMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return playMode;
   }

   /**
    * Stores the first fully visible row (0 when none is fully visible), the playlist's player
    * state and its current track in the activity preferences. refreshPlaylistAdapter scrolls back
    * to the stored row.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  int track = this.playlist.getCurrentIndex();
                  editor.putInt("currentTrack", track);
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Uses matches rather than identity, so a reloaded copy of the same playlist still counts as
    * playing.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 apps need no runtime approval to write settings, so this returns true there.
    */
   private boolean canWriteSettings() {
      boolean permissionGranted = true;
      if(Build.VERSION.SDK_INT >= 23) {
         permissionGranted = Settings.System.canWrite(this);
      }

      return permissionGranted;
   }

   // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // If the service's list is the activity's current one (isSameAs), only the player state is
      // copied. If it matches the new list, the current track is carried over; if it does not, the
      // method returns and the service keeps its own list. With no service list, the new one is
      // simply handed over.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.checkState();
            if(!servicePlaylist.isSameAs(this.playlist)) {
               if(!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               // The service's index is kept when the item at that index is still the service's
               // current item. Otherwise the current item is searched for in the new list, first
               // as an item, then by uri. A current item at old index 3 that sits at index 5 in
               // the new list gives 5; an item not found gives -1, and the new list's index is
               // left unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.checkStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands our playlist to the service and asks it to play the playlist's current row (0
    * without a playlist), which switches the service to this screen's list. Prev and next go to
    * the service only while it plays our list; otherwise they move the highlighted row locally
    * without playing. The shuffle indicator toggles, and the repeat indicator cycles OFF,
    * ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int track = 0;
               if(this.playlist != null) {
                  track = this.playlist.getCurrentIndex();
               }

               intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", track);
               intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = this.getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // A stored ONE_TRACK, for example, becomes ALL_TRACKS with the repeating_all_songs
            // toast.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            }
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int listIndex = item.getItemId();
      if(listIndex == -1) {
         return super.onContextItemSelected(item);
      } else {
         int itemGroupId = item.getGroupId();
         AudioItem audioItem;
         switch(itemGroupId) {
         // Sound groups first need permission to write system settings, then storage permission,
         // then setTrackAsSound; the group number travels as the request code through those steps.
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.checkStoragePermissionThenSet(1, listIndex);
               } else {
                  this.requestWriteSettingsPermission(1, listIndex);
               }

               return true;
            }
            break;
         case 2:
            if(this.notificationSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.checkStoragePermissionThenSet(2, listIndex);
               } else {
                  this.requestWriteSettingsPermission(2, listIndex);
               }

               return true;
            }
            break;
         case 3:
            if(this.alarmSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.checkStoragePermissionThenSet(3, listIndex);
               } else {
                  this.requestWriteSettingsPermission(3, listIndex);
               }

               return true;
            }
            break;
         case 4:
            // Shares the formatted line for the chosen row as plain text through a SEND intent. A
            // missing row or playlist shows an error toast instead.
            if(this.shareEnabled) {
               Intent shareIntent = null;
               if(this.playlist != null) {
                  audioItem = this.playlist.getItem(listIndex);
                  if(audioItem != null) {
                     String shareText = this.formatNowPlaying(audioItem);
                     if(shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.labelResId)});
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
                  return true;
               }
            }
            break;
         // Stores the row and shows progress dialog 3; onPrepareDialog starts the lookup, which
         // ends in showTrackInfo.
         case 6:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(listIndex);
               if(audioItem != null) {
                  audioItem.trackType.isLiveStream();
                  this.trackInfoItem = audioItem;
                  this.showDialog(3);
               }
            }
            break;
         // Download with autoplay: a PendingIntent that plays this row is built and handed to the
         // download, to be sent when the file is ready. It carries the row index, the playlist id,
         // the manager's preferences name, the title and a nested PendingIntent that reloads the
         // playlist file. Each PendingIntent gets a new request code from IdGenerator, because
         // PendingIntents that differ only in extras would otherwise resolve to the same one.
         case 11:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(listIndex);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;
                  Intent intent = new Intent("com.solvivel.soyluna.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.solvivel.soyluna.extra.TRACK_INDEX", listIndex);
                  intent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                     intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_MANAGER_PREFIX", Audio423435_PlaylistManager.getPrefsName());
                  if(title != null && !title.isEmpty()) {
                     intent.putExtra("com.solvivel.soyluna.extra.TITLE", title);
                  }

                  Intent plIntent = Audio423435_PlaylistManager.createLoadIntent(this, "Audio423435_playlist.json");
                  intent.putExtra("com.solvivel.soyluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
                  PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                  if(playIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // Uses the bound cache service when present; otherwise it starts
                  // AudioCacheService with a DOWNLOAD intent carrying the same data.
                  if(this.audioCacheService != null) {
                     this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                  } else {
                     Intent svc = new Intent("com.solvivel.soyluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     svc.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                     svc.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", true);
                     svc.putExtra("com.solvivel.soyluna.extra.AUTOPLAY_INTENT", playIntent);
                     this.startService(svc);
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
                  return true;
               }
            }
            break;
         // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
         case 12:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(listIndex);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(audioItem.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.solvivel.soyluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.solvivel.soyluna.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }

                  return true;
               }
            }
            break;
         // Cancelling needs the bound cache service; without it the item is still reported as
         // handled and nothing happens.
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               audioItem = this.playlist.getItem(listIndex);
               if(audioItem != null) {
                  this.audioCacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            break;
         // Both play entries, track and stream, do the same thing.
         case 14:
         case 15:
            this.playTrack(listIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
         // Pause and stop act only on the row the service is currently playing from our list,
         // which is the same condition used to add these entries.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
               return true;
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
               return true;
            }
            break;
         // Reset position: on the playing row the service seeks to 0 and the stored cache progress
         // is zeroed. On another row only the stored progress is zeroed, which needs the cache
         // service. The list is redrawn only if something changed.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getItemUri(listIndex), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getItemUri(listIndex), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached copy through the bound service or a DELETE intent.
         case 19:
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(listIndex);
               if(audioItem != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteCache(audioItem.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.solvivel.soyluna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.solvivel.soyluna.extra.FROM_URI", audioItem.uri);
                     this.startService(deleteIntent);
                  }

                  return true;
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         // Reached after a break, so the item counts as handled even when no action was taken.
         return true;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio423435_activity_title);
      ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
      if(musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id defined in the inflated layout instead of overriding the root's id.
         musicControlsStub.setInflatedId(View.NO_ID);
         View inflated = musicControlsStub.inflate();
         if(inflated == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      this.recyclerView = this.findViewById(R.id.recycler);
      // Several methods call recyclerView.getAdapter() without a null check and rely on this
      // lookup succeeding.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.labelResId == -1) {
         this.labelResId = AppLabels.getLabelResId(this);
      }

      boolean trackInfoPending = false;
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Saved-state keys must match the ones written in onSaveInstanceState, spelling included.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.trackInfoItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = this.getIntent();
      // The AutoPlayTrack extra is read on the first create only, so a recreation does not play it
      // again.
      if(startIntent != null && savedInstanceState == null) {
         this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      this.pendingPlaylistSync = false;
      // While a load or expansion is already running, no new one is started; the running one's
      // broadcast is awaited.
      if(!Audio423435_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio423435_track_types, R.array.Audio423435_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // One day, 86,400,000 ms, is the default maximum age of the saved playlist.
            long oneDay = 1000L * 60L * 60L * 24L;
            boolean skipCache = false;
            // When track info was showing or being fetched before recreation, the maximum age is 0
            // instead of one day.
            if(this.showingTrackInfo || trackInfoPending) {
               skipCache = true;
            }

            long maxAgeMilliseconds = oneDay;
            if(skipCache) {
               maxAgeMilliseconds = 0L;
            }

            this.loadPlaylist(maxAgeMilliseconds);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays with
            // the stored modes and then shown, so no broadcast is involved.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.key = "Audio423435/playlist_853818_702461_423435";
            Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio423435_track_files, R.array.Audio423435_track_titles, R.array.Audio423435_track_descriptions, R.array.Audio423435_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // Only a first create computes the flags here; after recreation they come from the saved
         // state.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio423435_track_types, R.array.Audio423435_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio423435_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is shown.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
      AdBanner.load(this, adLayout);
      WindowManager windowManager = (WindowManager)this.getSystemService("window");
      Display display = windowManager.getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady may
      // apply others later.
      this.applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio423435.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio423435.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         String message = this.getString(R.string.getting_track_info);
         progressDialog.setMessage(message);
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio423435.this.trackInfoTask != null) {
                  Audio423435.this.trackInfoTask.cancel(true);
                  Audio423435.this.trackInfoTask = null;
                  Audio423435.this.trackInfoItem = null;
                  Audio423435.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * The share action is shown in the toolbar when enabled, or removed otherwise. The refresh item
    * is kept only when needRefreshAction is set, and a progress request made before the menu
    * existed is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareVisible) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if(shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshVisible) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Hands the inflater and menu to the superclass overload, with false as the third argument.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
      AdBanner.load(this, adLayout);
   }

   /**
    * Cancels a running lookup and drops the service reference before the superclass tears down.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled = false;
      if(itemId == R.id.goto_current_track) {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      } else if(itemId == R.id.shuffle_mode_on) {
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
      } else if(itemId == R.id.shuffle_mode_off) {
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
      } else if(itemId == R.id.repeat_mode_off) {
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      } else if(itemId == R.id.repeat_mode_all) {
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if(itemId == R.id.repeat_mode_single) {
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      } else if(itemId == R.id.refresh) {
         this.savePlaylistState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
      } else if(itemId == R.id.stop) {
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }

         handled = true;
      } else if(itemId == R.id.share) {
         String text = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getTrackTitle();
            // The service's title counts only if it is not the no_track placeholder.
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasShareableUri()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.formatNowPlaying(this.playlist.getCurrentItem());
         }

         if(text.length() == 0) {
            text = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.labelResId)});
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", text);
         this.startActivity(shareIntent);
         handled = true;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.configChanging = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      String displayText;
      TextView textView;
      View headerView;
      View lineView;
      switch(id) {
      case 2:
         if(this.showingTrackInfo && this.trackInfoView != null) {
            textView = this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               String title = "";
               if(this.trackInfoTitle != null) {
                  title = this.trackInfoTitle;
               }

               if(title.length() > 0) {
                  displayText = title;
               } else {
                  displayText = this.getString(R.string.track_has_no_title);
               }

               textView.setText(displayText);
            }

            headerView = this.trackInfoView.findViewById(R.id.artist_heading);
            lineView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(headerView != null) {
                  headerView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headerView != null) {
                  headerView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headerView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(headerView != null) {
                  headerView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headerView != null) {
                  headerView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headerView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(headerView != null) {
                  headerView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headerView != null) {
                  headerView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(headerView != null) {
                  headerView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headerView != null) {
                  headerView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headerView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(headerView != null) {
                  headerView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Posted so the scroll is applied after layout, when the content height is
                     // known.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio423435.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(headerView != null) {
                  headerView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Returning here skips the break; when dialog 2 is not marked as showing, nothing is
            // filled.
            return;
         }
         break;
      case 3:
         final AudioItem item = this.trackInfoItem;
         if(item != null) {
            // A live stream whose uri equals lastBadHtml gets empty stream details instead of a
            // lookup.
            if(item.trackType.isLiveStream()) {
               if(this.differsFromLastBadHtml(item.uri)) {
                  this.trackInfoItem = item;
                  MetadataLookupTask lookupTask = new MetadataLookupTask(new Audio423435MetadataListener(this, item));
                  this.trackInfoTask = lookupTask;
                  lookupTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            this.trackInfoItem = item;
            TrackInfoCallback metadataCallback = new Audio423435TrackInfoCallback(this, item);
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
               this.trackInfoTask = assetTask;

               try {
                  String fileName = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // Bundled files sit under the playlist's folder: folder "audio" and uri "a.mp3"
                  // open "audio/a.mp3", and a null or empty folder opens "a.mp3".
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.trackInfoItem = null;
                  if(this.handler != null) {
                     String errorText = this.getString(R.string.audio_missing_file_include);
                     Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                     this.handler.post(new Audio423435ShowTrackInfoTask(this, item));
                  }
               }

               return;
            }

            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(metadataCallback);
            this.trackInfoTask = infoTask;
            infoTask.execute(new String[]{item.uri});
            return;
         } else if(this.handler != null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            this.handler.post(new Audio423435TrackInfoErrorTask(this));
         }
      }

   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
    * shows.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if(shuffleMenu != null) {
         SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
         if(shuffleSubMenu != null) {
            MenuItem item = null;
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               item = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
            } else {
               item = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
            }

            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if(repeatMenu != null) {
         SubMenu repeatSubMenu = repeatMenu.getSubMenu();
         if(repeatSubMenu != null) {
            Playlist.RepeatMode repeat = this.getRepeatMode();
            int specificRepeatMode = R.id.repeat_mode_off;
            switch(repeat) {
            case ALL_TRACKS:
               specificRepeatMode = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               specificRepeatMode = R.id.repeat_mode_single;
               break;
            default:
               break;
            }

            MenuItem repeatModeMenuItem = repeatSubMenu.findItem(specificRepeatMode);
            if(repeatModeMenuItem != null) {
               repeatModeMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      int trackIndex;
      switch(requestCode) {
      case 1:
         trackIndex = this.pendingTrackIndex;
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAsSound(trackIndex, 1);
         }
         break;
      case 2:
         trackIndex = this.pendingTrackIndex;
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAsSound(trackIndex, 2);
         }
         break;
      case 3:
         trackIndex = this.pendingTrackIndex;
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAsSound(trackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdBanner.refresh();
         PlaylistStatus status = Audio423435_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(1000L * 60L * 60L * 24L);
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
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshVisible);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent serviceIntent = new Intent("com.solvivel.soyluna.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
         this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheServiceBound) {
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter audioServiceFilter = new IntentFilter("com.solvivel.soyluna.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.solvivel.soyluna.broadcast.ERROR");
         audioServiceFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter receiverFilter = new IntentFilter("com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET");
         receiverFilter.addAction("com.solvivel.soyluna.SetRingtoneService.ERROR");
         receiverFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, receiverFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerReceiverFilter.addAction("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerReceiverFilter.addAction("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerReceiverFilter.addAction("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerReceiverFilter.addAction("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.ERROR");
         playlistManagerReceiverFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerReceiverFilter);
         }
      }

      this.updateSeekBarState();
   }

   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio423435_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // A null title view makes updateSeekBarState rewrite the title from the service on the next
      // refresh.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
      if(swatchColor != -1) {
         this.swatchColor = swatchColor;
         LinearLayout musicControls = this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.swatchColor);
         }
      }

      this.applyThemeColors(accentColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * True unless the device reports PHONE_TYPE_NONE, and a missing TelephonyManager counts as a
    * phone. The result hides the ringtone entry and blocks ringtones in setTrackAsSound.
    */
   private boolean isGsmPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view while the manager works. Before the menu exists, the
    * request is kept in refreshVisible for onCreateOptionsMenu.
    */
   private void showRefreshProgress() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshVisible = false;
      } else {
         this.refreshVisible = true;
      }

   }

   /**
    * Also clears any remembered request, so a later menu build does not show stale progress.
    */
   private void hideRefreshProgress() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshVisible = false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio423435_activity_title);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Passes the "material" style to the shared helper.
      return appHelper.isParentReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Finds the seek bar again on each call. While the service plays our playlist, the bar is
    * enabled, sized to the track duration and set to the position; the title comes from the
    * service when none is shown, the progress loop starts if playing, and user drags seek.
    * Otherwise the controls reset to no_track at 0:00, blinking stops and the list is redrawn.
    */
   private void updateSeekBarState() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's title replaces the shown one only when no view is cached, nothing
               // has been shown yet, or the no_track placeholder is up.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  String nowPlaying = this.audioService.getTrackTitle();
                  this.setTrackTitle(nowPlaying);
               }

               int position = this.audioService.getPosition();
               String timeText;
               // -1 means the service has no position or duration, shown as 0:00.
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTimeText(timeText);
               position = this.audioService.getDuration();
               if(position != -1) {
                  timeText = TimeFormatter.format(position);
               } else {
                  timeText = "0:00";
               }

               this.setTotalTimeText(timeText);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags act; a drag while another playlist plays moves the label
                  // without seeking.
                  if(fromUser && Audio423435.this.audioService != null) {
                     if(Audio423435.this.isPlayingCurrentPlaylist()) {
                        Audio423435.this.audioService.seekTo(progress);
                     }

                     Audio423435.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * The playlist reaches the manager through its static current playlist, not through the intent,
    * so it is set before the service is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.solvivel.soyluna.Audio423435.PlaylistManager.action.SAVE", null, this, Audio423435_PlaylistManager.class);
      intent.putExtra("com.solvivel.soyluna.PlaylistManager.extra.FILENAME", "Audio423435_playlist.json");
      Audio423435_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Needs the time view, and leaves it visible whatever phase the blink was in.
    */
   private void stopBlinking() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public final void onTrackClick(int listIndex) {
      if(listIndex >= 0) {
         this.playTrack(listIndex);
         getEventName();
         this.getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
      if(this.playlist != null && this.playlist.isValidIndex(listIndex)) {
         AudioItem audioItem = this.playlist.getItem(listIndex);
         if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.isGsmPhone()) {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
         }

         // The download entries (groups 11 to 19), each only where its handler can act on the row.
         String uri = this.playlist.getItemUri(listIndex);
         boolean downloadable = audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream();
         boolean cached = this.audioCacheService != null && this.audioCacheService.isCached(uri);
         // Without a bound cache service the row counts as state NONE; otherwise the state comes
         // from getItem.
         CacheItem.DownloadState cacheState = this.audioCacheService != null ? this.audioCacheService.getItem(uri).state : CacheItem.DownloadState.NONE;
         boolean pending = cacheState == CacheItem.DownloadState.QUEUED || cacheState == CacheItem.DownloadState.DOWNLOADING;
         boolean activeRow = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(listIndex);
         // Play-when-ready and download appear only for downloadable rows that are neither cached
         // nor queued or downloading; a pending row offers cancel instead.
         if(downloadable && !cached && !pending) {
            menu.add(11, listIndex, 0, R.string.audio_context_menu_play_when_ready);
            menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
         }

         if(pending) {
            menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
         }

         if(audioItem != null && this.audioService != null) {
            if(audioItem.trackType.isLiveStream()) {
               menu.add(15, listIndex, 0, R.string.audio_context_menu_play_stream);
            } else {
               menu.add(14, listIndex, 0, R.string.audio_context_menu_play_track);
            }
         }

         // activeRow is true only when audioService is non-null, so these calls always have a
         // service to ask.
         if(activeRow && this.audioService.isPlaying()) {
            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
         }

         if(activeRow && !this.audioService.isStopped()) {
            menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
         }

         // Reset position needs either the row being played or a cache record for its uri.
         if(activeRow || this.audioService != null && this.audioCacheService != null && this.audioCacheService.isTracked(uri)) {
            menu.add(18, listIndex, 0, R.string.audio_context_menu_reset_position);
         }

         if(cached) {
            menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
         }
      }

   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.solvivel.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.solvivel.soyluna.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Installs playlists announced by the playlist manager. LOADED and EXPANDED replace the
    * activity's playlist, reapply the stored shuffle and repeat modes, sync it with the service
    * and refresh the list and indicators. LOADED also saves and refreshes the controls, while
    * EXPANDED hides the refresh progress. NOT_LOADED starts an expansion from resources, and an
    * ERROR with status ERROR_EXPANDING hides the progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean wasPlaying = true;
            // Computed before the playlist is replaced: true when a service exists and has either
            // no playlist or one matching the old playlist. No service gives false, and a service
            // with a null playlist gives true.
            if(Audio423435.this.audioService == null || Audio423435.this.audioService.getPlaylist() != null && !Audio423435.this.audioService.getPlaylist().matches(Audio423435.this.playlist)) {
               wasPlaying = false;
            }

            Playlist.RepeatMode repeatMode = Audio423435.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio423435.this.getShuffleMode();
            Playlist loadedPlaylist = Audio423435_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio423435.this.playlist = loadedPlaylist;
               // The stored modes override the ones in the loaded file, so the preferences stay
               // the source of truth.
               Audio423435.this.playlist.repeatMode = repeatMode;
               Audio423435.this.playlist.shuffleMode = shuffleMode;
               Audio423435.this.syncServicePlaylist(Audio423435.this.playlist);
               Audio423435.this.refreshPlaylistAdapter();
               Audio423435.this.updateShuffleIndicator(Audio423435.this.getShuffleMode());
               Audio423435.this.updateRepeatIndicator(Audio423435.this.getRepeatMode());
               Audio423435.this.savePlaylist();
               // When the service was on the old list or had none, it is given the new object.
               if(wasPlaying) {
                  Audio423435.this.audioService.setPlaylist(Audio423435.this.playlist);
                  Audio423435.this.audioService.startIndex = 0;
               }

               Audio423435.this.updateSeekBarState();
               if(Audio423435.this.audioService != null && Audio423435.this.isPlayingCurrentPlaylist() && Audio423435.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio423435.this.blinker != null) {
                  Audio423435.this.blinker.start();
               }
            }
         } else if("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio423435.this.expandPlaylist();
         } else if("com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlaying = true;
            if(Audio423435.this.audioService == null || Audio423435.this.audioService.getPlaylist() != null && !Audio423435.this.audioService.getPlaylist().matches(Audio423435.this.playlist)) {
               wasPlaying = false;
            }

            Playlist.RepeatMode repeatMode = Audio423435.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio423435.this.getShuffleMode();
            Playlist expandedPlaylist = Audio423435_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio423435.this.playlist = expandedPlaylist;
               Audio423435.this.playlist.repeatMode = repeatMode;
               Audio423435.this.playlist.shuffleMode = shuffleMode;
               Audio423435.this.syncServicePlaylist(Audio423435.this.playlist);
               Audio423435.this.refreshPlaylistAdapter();
               Audio423435.this.updateShuffleIndicator(Audio423435.this.getShuffleMode());
               Audio423435.this.updateRepeatIndicator(Audio423435.this.getRepeatMode());
               if(wasPlaying) {
                  Audio423435.this.audioService.setPlaylist(Audio423435.this.playlist);
                  Audio423435.this.audioService.startIndex = 0;
               }
            }

            Audio423435.this.hideRefreshProgress();
         } else if(!"com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.solvivel.soyluna.Audio423435.PlaylistManager.broadcast.ERROR".equals(action)) {
            // valueOf throws for a status name that PlaylistStatus does not define.
            String statusName = intent.getStringExtra("com.solvivel.soyluna.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio423435.this.hideRefreshProgress();
                  break;
               default:
                  break;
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
    * Mirrors the service's broadcasts in the control bar, but only while the service plays this
    * screen's playlist; other broadcasts are dropped. State changes update buttons, blinking and
    * progress and then redraw the list, and position changes move the seek bar. Text changes
    * replace the title, and errors show their message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio423435.this.isPlayingCurrentPlaylist()) {
            String stateString;
            if("com.solvivel.soyluna.broadcast.STATE_CHANGED".equals(action)) {
               stateString = intent.getStringExtra("com.solvivel.soyluna.extra.STATE");
               intent.getIntExtra("com.solvivel.soyluna.extra.PLAYER_TYPE", 0);
               // valueOf throws on a missing or unknown state name.
               switch(AudioService.PlaybackState.valueOf(stateString)) {
               case Preparing:
                  if(Audio423435.this.audioService != null) {
                     Audio423435.this.setTrackTitle(Audio423435.this.audioService.getTrackTitle());
                  }

                  Audio423435.this.updatePlayPauseButtons(true);
                  Audio423435.this.stopBlinking();
                  if(Audio423435.this.seekBar != null) {
                     Audio423435.this.seekBar.setProgress(0);
                  }

                  Audio423435.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  if(Audio423435.this.seekBar == null) {
                     Audio423435.this.seekBar = Audio423435.this.findViewById(R.id.seekbar);
                  }

                  if(Audio423435.this.seekBar != null) {
                     Audio423435.this.seekBar.setProgress(0);
                  }

                  Audio423435.this.setCurrentTimeText("0:00");
                  Audio423435.this.updatePlayPauseButtons(false);
                  Audio423435.this.stopBlinking();
                  if(Audio423435.this.statusText != null && !Audio423435.this.statusText.equals(Audio423435.this.getString(R.string.no_track))) {
                     Audio423435.this.setTrackTitle("");
                  }
                  break;
               // Playing runs the full refresh, which also restarts the once-a-second progress
               // loop.
               case Playing:
                  Audio423435.this.updateSeekBarState();
                  Audio423435.this.updatePlayPauseButtons(true);
                  Audio423435.this.stopBlinking();
                  break;
               case Paused:
                  Audio423435.this.updatePlayPauseButtons(false);
                  if(Audio423435.this.blinker != null) {
                     Audio423435.this.blinker.start();
                  }
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audio423435.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.solvivel.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio423435.this.seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.solvivel.soyluna.extra.SEEK_POSITION", 0);
                  Audio423435.this.seekBar.setProgress(seekPosition);
                  stateString = TimeFormatter.format(seekPosition);
                  Audio423435.this.setCurrentTimeText(stateString);
               }
            } else if("com.solvivel.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text shows no_track. A non-empty text that arrives while stopped blanks
               // the title, unless no_track is already shown.
               stateString = intent.getStringExtra("com.solvivel.soyluna.extra.NOW_PLAYING_TEXT");
               if(stateString != null && stateString.length() != 0) {
                  if(Audio423435.this.audioService != null && Audio423435.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio423435.this.statusText != null && !Audio423435.this.statusText.equals(Audio423435.this.getString(R.string.no_track))) {
                     stateString = "";
                  }
               } else {
                  stateString = Audio423435.this.getString(R.string.no_track);
               }

               Audio423435.this.setTrackTitle(stateString);
            } else if(!"com.solvivel.soyluna.broadcast.TRACK_CHANGED".equals(action) && "com.solvivel.soyluna.broadcast.ERROR".equals(action)) {
               stateString = intent.getStringExtra("com.solvivel.soyluna.extra.ERROR_MESSAGE");
               if(stateString != null) {
                  Audio423435.this.setTrackTitle(stateString);
               }
            }

         }
      }
   }

   /**
    * Reconciles the cache service's per-uri records with files on disk and with the service's
    * playback, off the main thread, reading the activity's fields directly. The result says
    * whether any record changed. onPostExecute redraws the list only in that case, and only if the
    * task was not cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by startCacheSync before execute.
       */
      Audio423435 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();
            if(this.activity.audioService != null) {
               boolean playingList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
               // While another list plays, an empty item stands in for the current one. isCurrent
               // is only acted on together with playingList, so it has no effect then.
               AudioItem currentItem = playingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int listCount = this.activity.playlist.size();

               // Cancellation is checked per row, so onStop stops the loop between rows.
               for(int i = 0; i < listCount && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.matches(currentItem);
                     if(this.activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        // A finished record stays finished only if caching is enabled and its file
                        // exists; otherwise it is marked unfinished.
                        if(cacheItem.finished) {
                           if(!(cacheEnabled && this.activity.cacheFileExists(cacheItem.filePath))) {
                              this.activity.audioCacheService.setFinished(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                           if(cacheEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                              this.activity.audioCacheService.setFinished(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.DownloadState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.DownloadState downloadState = cacheItem.state;
                        // Queued rows start downloading only when auto-download is on. Rows marked
                        // PLAYING or STREAMING that are not the service's current row of our list
                        // become STOPPED.
                        if(autoDownload && downloadState == CacheItem.DownloadState.QUEUED) {
                           if(item.isCacheable() && !item.trackType.isLiveStream()) {
                              this.activity.audioCacheService.download(item.uri);
                           }
                        } else if((downloadState == CacheItem.DownloadState.PLAYING || downloadState == CacheItem.DownloadState.STREAMING) && (!playingList || !isCurrent)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.DownloadState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current row of our playing list gets STREAMING, PLAYING or PAUSED from
                     // the service, whether or not the cache tracked it before.
                     if(playingList && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.DownloadState.STREAMING);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.DownloadState.PLAYING);
                           }

                           changed = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.DownloadState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a connected audio service only the file checks run. Rows whose records
               // need no change are skipped with continue, and every other tracked row counts as a
               // change.
               int listCount = this.activity.playlist.size();

               for(int i = 0; i < listCount && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if(cacheItem.finished) {
                           if(cacheEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                              continue;
                           }

                           this.activity.audioCacheService.setFinished(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheEnabled && this.activity.cacheFileExists(cacheItem.filePath)) {
                              this.activity.audioCacheService.setFinished(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.DownloadState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object changed) {
         Boolean changedResult = (Boolean)changed;
         if(!this.isCancelled() && changedResult.booleanValue() && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
