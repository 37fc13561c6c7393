package com.solvivel.soyluna;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the banner-ad service, which can't be had here. It shows no ad: load() empties and
 * hides the screen's ad container, and refresh() (the screen coming back) keeps it that way.
 */
public final class AdBanner
{
    private static WeakReference<LinearLayout> lastContainer = new WeakReference<>(null);

    private AdBanner()
    {
    }

    public static void load(Activity activity, LinearLayout container)
    {
        lastContainer = new WeakReference<>(container);
        refresh();
    }

    public static void refresh()
    {
        LinearLayout container = lastContainer.get();

        if (container != null)
        {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
