package com.solvivel.soyluna;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public final class AndroidUtils
{
    private AndroidUtils()
    {
    }

    /**
     * Shows a message that stays until its button is pressed (neither back nor a touch outside
     * closes it). listener may be null.
     */
    public static void showMessageInfinite(Activity activity, String message, int buttonTextResId, DialogInterface.OnClickListener listener)
    {
        // Nothing is shown once the activity is finishing, since its window may already be gone;
        // the listener is then never called.
        if (activity.isFinishing())
            return;

        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(buttonTextResId, listener)
            .setCancelable(false)
            .show();
    }
}
