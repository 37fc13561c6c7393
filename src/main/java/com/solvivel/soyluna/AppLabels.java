package com.solvivel.soyluna;

import android.content.Context;

/**
 * The app's label, used in the "listening to" share text.
 */
public final class AppLabels
{
    private AppLabels()
    {
    }

    /**
     * @return the string resource id of the app's label (0 when the label is not a resource), which
     *     the screens keep and pass back to getLabel
     */
    public static int getLabelResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelResId)
    {
        // 0 means the label is not a resource, and -1 is also taken as no id; both load the label
        // through the package manager instead.
        if (labelResId != 0 && labelResId != -1)
            return context.getString(labelResId);

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
