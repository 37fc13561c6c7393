/*
 * Holds one screen's tracks in play order, with a cursor on the current track that moves by the
 * shuffle and repeat rules when the user steps or a track ends. Builder fills a playlist from the
 * screen's parallel resource arrays and drops the expanding M3U entries. PlaylistExpander reads
 * the same arrays on a worker thread, fetches each M3U over HTTP and splices its entries in.
 * PlaylistLoader restores a playlist saved as JSON, and its state also serves as
 * PlaylistExpander's cancellable progress flag.
 */
package com.solvivel.soyluna;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

/**
 * A screen's playlist: its tracks in play order, the current track and the play modes. The
 * screen's owner class name is the id; the Builder's key is the title and the asset folder
 * (assets/&lt;key&gt;/ holds the screen's asset tracks).
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Cause of an advance: the user's "next", or the end of a track. */
    public enum AdvanceMode
    {
        MANUAL, AUTOMATIC
    }

    /**
     * AUTOMATIC: entries of the expanding kind (M3U) are left to the PlaylistManager, which
     * expands them on its worker thread; Builder.build() leaves them out.
     */
    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * One generator shared by every shuffle, so shuffles do not start from a fresh seed each time.
     */
    private static final Random RANDOM = new Random();

    /**
     * id and title together are the identity that matches() compares; both builders set folder to
     * the title.
     */
    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only stored here and persisted: toJson writes its name and fromJson restores it with
     * valueOf.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String artwork;
    public String created;
    public String author;
    public String category;
    public String language;
    public String directory;
    public String sourceUrl;
    public String prefix;
    public String version;
    /**
     * Resource ids of the arrays the tracks came from; they are saved with the playlist and read
     * back as 0 when a saved file lacks them.
     */
    public int filesResId;
    public int titlesResId;
    public int descriptionsResId;
    public int trackTypesResId;

    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected; otherwise it is an index into items.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, String folder)
    {
        this.id = id;
        this.title = title;
        this.folder = folder;
    }

    public int size()
    {
        return this.items.size();
    }

    /** The same playlist identity: the same owner and key. */
    public boolean matches(Playlist other)
    {
        // Compares identity fields only, so two playlists with different tracks can still match;
        // hasSameTracks compares the content.
        return other != null && Objects.equals(this.id, other.id) && Objects.equals(this.title, other.title);
    }

    public boolean isSameAs(Object o)
    {
        // Reference identity, unlike matches(), which compares id and title.
        return this == o;
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other)
    {
        // The size check comes first so the loop below can index both lists with the same i.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
        {
            if (!this.items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    public AudioItem getItem(int index)
    {
        // An index out of range gives null rather than an exception; getCurrentItem relies on this
        // to return null while currentIndex is -1.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < this.items.size();
    }

    public int getCurrentIndex()
    {
        return this.currentIndex;
    }

    /** Selects a track; -1 selects none, any other index out of range is ignored. */
    public void setCurrentIndex(int index)
    {
        // For example, with 3 tracks 5 and -2 leave the selection unchanged, while -1 clears it.
        if (index == -1 || isValidIndex(index))
            this.currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(this.currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even when nothing is selected.
        return index != -1 && index == this.currentIndex;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < this.items.size(); i++)
        {
            // Uses AudioItem.matches, so the first matching track wins when there are duplicates.
            if (this.items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri)
    {
        // A null uri never enters the loop and gives -1.
        for (int i = 0; uri != null && i < this.items.size(); i++)
        {
            if (uri.equals(this.items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Puts the tracks in a new random order; the current track stays current. */
    public void shuffle()
    {
        // Keeps the current item object so it can be found again after reordering.
        AudioItem current = getCurrentItem();
        ArrayList<AudioItem> before = new ArrayList<>(this.items);
        // Reshuffles up to 10 times while the order still equals the old one; lists of 0 or 1
        // track skip this. With two tracks a single shuffle keeps the order half the time, so the
        // retries make a change likely without looping forever.
        for (int tries = 0; tries < 10 && this.items.size() > 1 && this.items.equals(before); tries++)
            Collections.shuffle(this.items, RANDOM);
        // Finds the same track at its new position, so the selection follows the track and not the
        // slot.
        if (current != null)
            this.currentIndex = this.items.indexOf(current);
    }

    /** Moves the selection back; before the first track it wraps only when repeating all tracks. */
    public void previous()
    {
        // With 3 tracks, index 2 becomes 1. Index 0 becomes 2 under ALL_TRACKS and otherwise stays
        // 0. Index -1, with nothing selected, becomes 0.
        if (this.items.isEmpty())
            this.currentIndex = -1;
        else if (this.currentIndex > 0)
            this.currentIndex--;
        else if (this.currentIndex == 0 && this.repeatMode == RepeatMode.ALL_TRACKS)
            this.currentIndex = this.items.size() - 1;
        else
            this.currentIndex = 0;
    }

    /**
     * Moves the selection forward. At a track's end (AUTOMATIC) ONE_TRACK keeps the track. Past
     * the last track ALL_TRACKS wraps to the first; otherwise a MANUAL advance stays on the last
     * and an AUTOMATIC one ends the list (-1).
     */
    public void advance(AdvanceMode mode)
    {
        // With 3 tracks (last = 2) at index 2: ALL_TRACKS goes to 0; otherwise a MANUAL advance
        // stays at 2 and an AUTOMATIC one gives -1. Under ONE_TRACK an AUTOMATIC advance at index
        // 1 returns early and stays at 1, but from -1 it moves to 0.
        int last = this.items.size() - 1;
        if (last < 0)
            this.currentIndex = -1;
        else if (mode == AdvanceMode.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1)
            return;
        else if (this.currentIndex < last)
            this.currentIndex++;
        else if (this.repeatMode == RepeatMode.ALL_TRACKS)
            this.currentIndex = 0;
        else if (mode == AdvanceMode.AUTOMATIC)
            this.currentIndex = -1;
    }

    /** Playlists are shared by the screens and the player on the main thread only. */
    public static void checkState()
    {
        // myLooper() is null on a thread without a looper, so such threads fail this check as
        // well.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlist used off the main thread");
    }

    /** Whether the screen's track types hold an entry that expands (its list is then managed by the PlaylistManager). */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Bounded by the shorter of the two arrays; files only limits the count, and the first M3U
        // type found returns true.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.M3U)
                return true;
        }
        return false;
    }

    private static String entry(String[] values, int index)
    {
        // Gives null when the array is missing or shorter, so titles and descriptions may have
        // fewer entries than files.
        return values != null && index < values.length ? values[index] : null;
    }

    /** Adds the tracks of the parallel arrays, other than the entries that expand. */
    private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        // files sets the count; types is read at the same index, while titles and descriptions go
        // through entry().
        for (int i = 0; i < files.length; i++)
        {
            AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
            if (type != AudioItem.TrackType.M3U)
                this.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
        }
    }

    /** The activity-side builder of a screen's playlist, from its resource arrays. */
    public static class Builder
    {
        /**
         * The key becomes both the title and the folder of the built playlist, and ownerClassName
         * becomes its id.
         */
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private int filesId;
        private int titlesId;
        private int descriptionsId;
        private int typesId;

        public Builder(Context context)
        {
        }

        public Builder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            // The arrays are read once here; the ids are kept so the built playlist records where
            // its tracks came from.
            this.files = resources.getStringArray(filesId);
            this.titles = resources.getStringArray(titlesId);
            this.descriptions = resources.getStringArray(descriptionsId);
            this.types = resources.getStringArray(typesId);
            this.filesId = filesId;
            this.titlesId = titlesId;
            this.descriptionsId = descriptionsId;
            this.typesId = typesId;
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(this.ownerClassName, this.key, this.key);
            // Null modes fall back to the defaults rather than being stored as null.
            playlist.shuffleMode = this.shuffleMode != null ? this.shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = this.repeatMode != null ? this.repeatMode : RepeatMode.OFF;
            playlist.filesResId = this.filesId;
            playlist.titlesResId = this.titlesId;
            playlist.descriptionsResId = this.descriptionsId;
            playlist.trackTypesResId = this.typesId;
            // Without withResources files stays null, and the playlist is built empty with index
            // -1.
            if (this.files != null)
                playlist.addTracks(this.files, this.titles, this.descriptions, this.types);
            // Shuffling runs while nothing is selected yet, so the line below then selects the
            // first track of the shuffled order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            playlist.setCurrentIndex(playlist.size() > 0 ? 0 : -1);
            return playlist;
        }
    }

    /**
     * Writes a playlist to a file in the app's files, as JSON with its save time, and reads it
     * back. Setting state to CANCELLED stops it.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so a cancel from another thread is seen by the read loops. begin() and end()
         * are synchronized, so a CANCELLED set before begin() stops the run, and end() never
         * replaces it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time of the playlist, in ms. */
        public long lastModified;
        private final Playlist playlist;
        /**
         * Set only by a successful open(); read() depends on it.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return this.state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return this.state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return this.state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return this.state == LoadState.FAILED;
        }

        private synchronized boolean begin()
        {
            // A cancelled loader never restarts; its state stays CANCELLED.
            if (this.state == LoadState.CANCELLED)
                return false;
            this.state = LoadState.RUNNING;
            return true;
        }

        private synchronized void end(LoadState newState)
        {
            // Keeps CANCELLED whatever the outcome, so a cancelled run still reports cancelled
            // even after it finished.
            if (this.state != LoadState.CANCELLED)
                this.state = newState;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException
        {
            // When cancelled before starting, it returns without an exception and without json, so
            // a following read() throws.
            if (!begin())
                return;
            try
            {
                File file = context.getFileStreamPath(filename);
                // A missing file, or a path that is not a regular file, gives
                // FileNotFoundException after begin(), so the state becomes FAILED.
                if (!file.isFile())
                    throw new FileNotFoundException(file.getPath());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked between 8 KB chunks; when it stops early, the bytes
                    // read so far are still parsed below.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                        bytes.write(buffer, 0, n);
                }
                JSONObject saved = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing "saved" key throws JSONException, which leaves json unset and the
                // state FAILED.
                this.lastModified = saved.getLong("saved");
                this.json = saved;
                end(LoadState.DONE);
            }
            catch (JSONException e)
            {
                end(LoadState.FAILED);
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            catch (IOException e)
            {
                end(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException
        {
            // read() works from the object that open() parsed, not from the file.
            if (this.json == null)
                throw new IOException("no playlist file open");
            try
            {
                return fromJson(this.json);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // IllegalArgumentException from valueOf on an unknown enum name is wrapped as
                // well.
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            // Unlike open(), a save that is cancelled before it starts throws.
            if (!begin())
                throw new InterruptedIOException("cancelled");
            try
            {
                long now = System.currentTimeMillis();
                // The "saved" time is the same value stored in lastModified, and open() reads it
                // back into that field.
                JSONObject saved = toJson(this.playlist).put("saved", now);
                // FileOutputStream replaces any earlier contents of the file.
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename)))
                {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
                this.lastModified = now;
                end(LoadState.DONE);
            }
            catch (JSONException e)
            {
                end(LoadState.FAILED);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                end(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Android's JSONObject.put drops a key whose value is null, so unset fields are absent
         * from the file and come back null through optString with a null fallback.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.trackType.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // currentIndex is written as it is, -1 when nothing is selected.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                .put("currentIndex", playlist.currentIndex).put("description", playlist.description)
                .put("artwork", playlist.artwork).put("created", playlist.created).put("author", playlist.author)
                .put("category", playlist.category).put("language", playlist.language)
                .put("directory", playlist.directory).put("sourceUrl", playlist.sourceUrl)
                .put("prefix", playlist.prefix).put("version", playlist.version)
                .put("filesResId", playlist.filesResId).put("titlesResId", playlist.titlesResId)
                .put("descriptionsResId", playlist.descriptionsResId)
                .put("trackTypesResId", playlist.trackTypesResId).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                json.optString("folder", null));
            // These fields are required: getString throws when one is missing and valueOf throws
            // when a name is unknown; read() turns both into IOException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.created = json.optString("created", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            playlist.directory = json.optString("directory", null);
            playlist.sourceUrl = json.optString("sourceUrl", null);
            playlist.prefix = json.optString("prefix", null);
            playlist.version = json.optString("version", null);
            // optInt gives 0 when the key is absent.
            playlist.filesResId = json.optInt("filesResId");
            playlist.titlesResId = json.optInt("titlesResId");
            playlist.descriptionsResId = json.optInt("descriptionsResId");
            playlist.trackTypesResId = json.optInt("trackTypesResId");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            // The saved index goes through setCurrentIndex: with 3 tracks a saved 5 is ignored and
            // the constructor's -1 stays.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Builds a playlist on the PlaylistManager's worker thread from a screen's resource arrays,
     * expanding each M3U entry into the tracks it lists (#EXTINF:-1 entries are live streams).
     */
    public static class PlaylistExpander
    {
        public String description;
        public String artwork;
        public String created;
        public String author;
        public String category;
        public String language;
        public String directory;
        public String sourceUrl;
        public String prefix;
        public String version;
        public int filesResId;
        public int titlesResId;
        public int descriptionsResId;
        public int trackTypesResId;
        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * A loader with no playlist, used only for its state transitions and cancel flag.
         */
        private final PlaylistLoader progress = new PlaylistLoader();
        /**
         * volatile so cancel() on another thread sees the open connection and disconnects it,
         * which ends a blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public boolean isPending()
        {
            return this.progress.isPending();
        }

        public boolean isRunning()
        {
            return this.progress.isRunning();
        }

        public boolean isCancelled()
        {
            return this.progress.isCancelled();
        }

        public void cancel()
        {
            // The state is set directly rather than through end(), so it takes effect mid-run, and
            // end() will not replace it.
            this.progress.state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection running = this.connection;
            if (running != null)
                running.disconnect();
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // When cancelled before starting it returns with no items, and build() then returns
            // null.
            if (!this.progress.begin())
                return this;
            try
            {
                // Cancellation is checked between entries here and between lines inside expandM3u.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                    if (type == AudioItem.TrackType.M3U)
                        expandM3u(files[i], entry(descriptions, i));
                    else
                        this.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
                // After a cancel, end() keeps CANCELLED, so build() still returns null.
                this.progress.end(PlaylistLoader.LoadState.DONE);
            }
            catch (IOException e)
            {
                // One failed M3U fails the whole expansion: the tracks gathered so far stay in
                // items, but build() returns null.
                e.printStackTrace();
                this.progress.end(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        private void expandM3u(String url, String entryDescription) throws IOException
        {
            URL base = new URL(url);
            HttpURLConnection http = (HttpURLConnection)base.openConnection();
            // 15000 ms each for the connection and for every read.
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            this.connection = http;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)))
            {
                // trackTitle and live carry the latest #EXTINF line to the next URI line and are
                // reset after it, so each #EXTINF applies to one entry.
                String trackTitle = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); )
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // For "#EXTINF:-1,Radio One" the comma is at 11, info is "-1" (live) and
                        // the title is "Radio One"; for "#EXTINF:123,Song" info is "123" and the
                        // entry is a FILE.
                        String info = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = info.trim().startsWith("-");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Relative lines are resolved against the M3U's own URL; absolute ones
                        // stay unchanged.
                        String uri = new URL(base, line).toString();
                        // The title falls back to the URI line, and every entry takes the
                        // description of the M3U entry it came from.
                        this.items.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, entryDescription,
                            live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        trackTitle = null;
                        live = false;
                    }
                }
            }
            finally
            {
                // Cleared before disconnecting, so a later cancel() does not act on a finished
                // connection.
                this.connection = null;
                http.disconnect();
            }
        }

        /** The expanded playlist; null when the expansion failed or was cancelled. */
        public Playlist build()
        {
            // Only DONE yields a playlist; PENDING, RUNNING, FAILED and CANCELLED give null.
            if (this.progress.state != PlaylistLoader.LoadState.DONE)
                return null;
            // The title doubles as the folder, as in Builder.
            Playlist playlist = new Playlist(this.id, this.title, this.title);
            playlist.description = this.description;
            playlist.artwork = this.artwork;
            playlist.created = this.created;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.language = this.language;
            playlist.directory = this.directory;
            playlist.sourceUrl = this.sourceUrl;
            playlist.prefix = this.prefix;
            playlist.version = this.version;
            playlist.filesResId = this.filesResId;
            playlist.titlesResId = this.titlesResId;
            playlist.descriptionsResId = this.descriptionsResId;
            playlist.trackTypesResId = this.trackTypesResId;
            playlist.items.addAll(this.items);
            // Unlike Builder, no shuffle is applied here, and shuffleMode and repeatMode stay at
            // their defaults.
            playlist.setCurrentIndex(playlist.size() > 0 ? 0 : -1);
            return playlist;
        }
    }
}
