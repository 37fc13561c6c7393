package com.solvivel.soyluna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. Its onCreate sets the screen's layout through the setContentView()
 * hook, then makes the layout's toolbar the action bar; the screen's own onCreate runs after that.
 * In onPostCreate, after the screen's onCreate, onToolbarSwatchReady and then onDelayedAdLoad are
 * called; the service connection, delivered later, paints the screen's mode indicators last.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Helper for Up navigation: a parent is reachable when one of the screen's parent class names
     * is an activity of this package.
     */
    public static class NavigationHelper
    {
        public NavigationHelper()
        {
        }

        /**
         * @param style the navigation style of the app; only "material" (Up in the toolbar) is used
         */
        public boolean isParentReachable(Activity activity, String style)
        {
            // Only an AndromoActivity can name its parents, so any other activity has no reachable
            // parent.
            if (!(activity instanceof AndromoActivity))
                return false;

            String[] names = ((AndromoActivity)activity).getParentClassNamesArray();

            if (names == null)
                return false;

            for (String name : names)
            {
                try
                {
                    // Throws NameNotFoundException when the name is not an activity of this
                    // package; the first name that resolves decides.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);

                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not an activity of this package: try the next name.
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout has to be in place before the toolbar is looked up below.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Without a toolbar in the layout, or when the screen turns it off, there is no support
        // action bar and setToolbarTitle falls back to the window title.
        if (toolbar != null && isToolbarEnabled())
        {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate is done: its controls take the toolbar's colour, then its ad loads.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A toolbar without a plain colour background gives -1 (none); the accent is always -1
        // here, so controls take it from the toolbar theme.
        onToolbarSwatchReady(toolbar != null && toolbar.getBackground() instanceof ColorDrawable
            ? ((ColorDrawable)toolbar.getBackground()).getColor() : -1, -1);
        onDelayedAdLoad();
    }

    /**
     * Sets the screen's title in its toolbar (or in the window, without a toolbar).
     */
    protected void setToolbarTitle(int stringResId)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(stringResId);
        else
            setTitle(stringResId);
    }

    /**
     * Called by a screen's onCreateOptionsMenu(Menu) after it inflated its own items.
     *
     * @param addBaseItems whether the base adds items of its own; it has none to add
     * @return true, so that the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        // The platform method returns true, so the menu is shown; addBaseItems is not read.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up goes back to the parent that started this screen.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // Up only finishes this screen rather than starting the parent, so the screen below it
            // in the task comes back.
            finish();

            return true;
        }

        // Every other item goes to the platform handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deferred ad hook; a screen that overrides it calls super first.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The toolbar's palette is ready.
     *
     * @param color  the toolbar colour, or -1 for none
     * @param accent the colour for the controls, or -1 to take it from the toolbar theme
     */
    protected void onToolbarSwatchReady(int color, int accent)
    {
    }

    /**
     * Sets the screen's layout, which holds a Toolbar with id toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();
}
