package com.solvivel.soyluna;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives a player screen as a user does (taps, options and context menu items), with the real
 * services behind it (Host); shared by the screens' tests and Start.
 */
public class ScreenDriver<T extends Activity>
{
    public final ActivityController<T> controller;
    public T activity;

    /** Opens the screen the way the launcher does, with the services the screen binds. */
    public ScreenDriver(Class<T> screen)
    {
        this(screen, -1);
    }

    /** Opens the screen with the launch extra AutoPlayTrack (-1: none), which asks it to play that row. */
    public ScreenDriver(Class<T> screen, int autoPlayTrack)
    {
        // The sandbox outlives a test: drop the statics that a new process would start without.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both the shared cache file and this screen's own one (its simple name plus "_cache.dat")
        // are dropped, so no download state carries over from an earlier test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(screen.getSimpleName() + "_cache.dat", null);
        // AsyncTask background work runs inline on the calling thread; what it posts back still
        // waits on the main looper until run() idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.playableMedia();
        Host.bindable(AudioService.class, "com.solvivel.soyluna.audio.action.START");
        Host.bindable(AudioCacheService.class, null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Any negative value leaves the extra out, so the screen sees a plain launcher intent.
        if (autoPlayTrack >= 0)
            launcher.putExtra("AutoPlayTrack", autoPlayTrack);
        // The explicit class name makes the intent match what the launcher sends for this screen.
        controller = Robolectric.buildActivity(screen, launcher.setClassName("com.solvivel.soyluna", screen.getName()));
        // setup() creates, starts, resumes and shows the screen; then run() delivers what that
        // posted to the services.
        activity = controller.setup().get();
        run();
    }

    /** The screen leaves as a user leaves it: no receiver of it stays in the shared LocalBroadcastManager. */
    public void close()
    {
        // The lifecycle steps go in the framework's order; skipping pause or stop would give
        // destroy a state no real screen reaches.
        controller.pause().stop().destroy();
    }

    /** Binds the data's port, localhost:8765, once other builds on this machine let go of it. */
    public static <S> S onPort(Callable<S> bind) throws Exception
    {
        // Up to 121 attempts with 120 sleeps of 500 ms, so about 60 s of waiting before the
        // BindException is thrown.
        for (int tries = 0; ; tries++)
        {
            try
            {
                return bind.call();
            }
            catch (BindException e)
            {
                if (tries == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    /** The stand-in media server on the data's port. */
    public static MediaServer serve() throws Exception
    {
        return onPort(() ->
        {
            MediaServer server = new MediaServer(new File(MediaServer.FOLDER), MediaServer.PORT);
            server.start();
            return server;
        });
    }

    /** In place of the media server: one that answers every request with the handler. */
    public static HttpServer standIn(HttpHandler handler) throws Exception
    {
        // Binds the loopback address only; backlog 0 takes the system default.
        HttpServer http = onPort(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaServer.PORT), 0));
        http.createContext("/", handler);
        http.start();
        return http;
    }

    /** Delivers what the screen started and runs the posted work; then lets the window draw. */
    public void run()
    {
        // Host work can post to the main looper, and looper tasks can start services again, so
        // Host runs on both sides of the idle; the 20 ms also lets short delayed posts run.
        Host.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        Host.run();
    }

    /** Lets time pass (players, blinkers). */
    public void elapse(int millis)
    {
        // The looper's clock moves by millis and due tasks run; Host.run then delivers what those
        // tasks started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    public T recreate()
    {
        // recreate() yields a new instance; activity must be replaced, or view() would search the
        // destroyed one.
        activity = controller.recreate().get();
        run();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id)
    {
        // The cast is unchecked here, so a wrong V fails with ClassCastException at the caller's
        // assignment.
        return (V) activity.findViewById(id);
    }

    public String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    public boolean shown(int id)
    {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** A choice kept in the screens' shared preferences (PLAYLIST_MODE, REPEAT_MODE). */
    public String pref(String key)
    {
        // Mode 0 is private mode; a key never saved gives null.
        return activity.getSharedPreferences("com.solvivel.soyluna.AudioActivity", 0).getString(key, null);
    }

    /** The track of a row, as the list's adapter holds it. */
    public AudioItem item(int position)
    {
        return ((AudioListAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The text of a dialog's view, or null while the view is hidden. */
    public String dialogText(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // Any visibility other than VISIBLE, gone as well as invisible, gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The info dialog as shown: title, then each section's text ("-" when hidden); null when none shows. */
    public String info()
    {
        Dialog dialog = dialog();
        // A title_text view tells the info dialog apart from other dialogs, such as the permission
        // question; the latest dialog may also be dismissed.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null)
            return null;
        // The title must be visible: hidden, dialogText gives null and the builder throws a
        // NullPointerException.
        StringBuilder text = new StringBuilder(dialogText(dialog, R.id.title_text));
        // For example "Song | Band | - | 1999 | - | -" when album, stream and description are
        // hidden.
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
            text.append(" | ").append(dialogText(dialog, id) != null ? dialogText(dialog, id) : "-");
        return text.toString();
    }

    /** The info dialog as shown (info()), which must show. */
    public String shownInfo()
    {
        String info = info();

        if (info == null)
            throw new AssertionError("no info dialog shows");

        return info;
    }

    public void click(int id)
    {
        view(id).performClick();
        run();
    }

    /** A finger drag along a bar (seek bar) to a fraction of its track. */
    public void drag(int id, float fraction)
    {
        View bar = view(id);
        // The track starts after the left padding: width 200, paddings 10 and 10, fraction 0.8
        // give x = 10 + 0.8 × 180 = 154.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // The finger lands at the track's start and then moves, so the bar sees a drag rather than
        // a tap at x; event times are 0, 5 and 10 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        run();
    }

    /** Runs the services and their threads (downloads) until the condition holds. */
    public void until(BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked before each round; the deadline is 10 s of wall time, polled
        // every 5 ms, since downloads run on real threads.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");

            run();
        }
    }

    public View row(int position)
    {
        RecyclerView recycler = view(R.id.recycler);
        // Only rows laid out have a holder; a row off screen gives null here and a
        // NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    public void tapRow(int position)
    {
        row(position).performClick();
        run();
    }

    /** The rows as shown: each title, with "> " before the marked (current) one. */
    public String rows()
    {
        RecyclerView recycler = view(R.id.recycler);
        StringBuilder rows = new StringBuilder();

        // Only laid-out children are listed, in child order; rows scrolled out of view are
        // missing.
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            View row = recycler.getChildAt(i);
            rows.append(row.findViewById(R.id.row_current_mark).getVisibility() == View.VISIBLE ? "> " : "")
                .append(((TextView) row.findViewById(R.id.row_title)).getText()).append('\n');
        }

        return rows.toString();
    }

    /** An options item as the opened toolbar menu holds it (prepared), or null when the menu lacks it. */
    public MenuItem option(int id)
    {
        // Invalidating and running makes the menu prepare again, so checked states match the
        // current modes.
        activity.invalidateOptionsMenu();
        run();
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    public void select(int id)
    {
        activity.onOptionsItemSelected(option(id));
        run();
    }

    /** The context menu that a long press on the row builds. */
    public ContextMenu contextMenu(int position)
    {
        // No long press is simulated; the row fills the builder as the framework does on a long
        // press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The titles of the row's context menu entries. */
    public String contextTitles(int position)
    {
        ContextMenu menu = contextMenu(position);
        StringBuilder titles = new StringBuilder();

        for (int i = 0; i < menu.size(); i++)
            titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());

        return titles.toString();
    }

    public void contextSelect(int position, int titleResId)
    {
        ContextMenu menu = contextMenu(position);
        String title = activity.getString(titleResId);

        for (int i = 0; i < menu.size(); i++)
        {
            // contentEquals takes any CharSequence title, styled or not; the first matching entry
            // is selected.
            if (title.contentEquals(menu.getItem(i).getTitle()))
            {
                activity.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }

        throw new AssertionError("no context menu entry " + title);
    }

    public String toast()
    {
        // The latest toast of the whole test, so it can be one shown by an earlier step.
        return ShadowToast.getTextOfLatestToast();
    }

    public Dialog dialog()
    {
        // The latest dialog created, even once dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** The decoder's part: the tags that MediaMetadataRetriever reads from an asset of the screen. */
    public void tags(String asset, String artist, String album, String year) throws IOException
    {
        // The retriever finds metadata by this key: the screen's own open of the asset has the
        // same start offset and so maps to the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = activity.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        fd.close();
    }

    /** What the screen shows: toolbar title, the player line and the rows. */
    public String describe()
    {
        return "title: " + ((Toolbar) view(R.id.toolbar)).getTitle() + "\nplayer: " + text(R.id.track_title) + "  "
            + text(R.id.time_current) + " / " + text(R.id.time_total) + (shown(R.id.pause) ? "  [pause]" : "  [play]")
            + "\nrows:\n" + rows();
    }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE)). */
    public void png(File file) throws IOException
    {
        View decor = activity.getWindow().getDecorView();
        // The window must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));

        try (OutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
