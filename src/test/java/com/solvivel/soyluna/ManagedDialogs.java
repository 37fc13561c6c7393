package com.solvivel.soyluna;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for a screen's managed dialogs (showDialog): Robolectric's own ShadowActivity prepares a dialog only
 * when it creates it, and keeps it out of the activity's saved state; this shadow lets Activity do it as a device does
 * (onPrepareDialog at each show, the dialogs saved and shown again on recreation). Use with
 * {@code @Config(shadows = ManagedDialogs.class)}.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        // @Direct calls Activity's own showDialog instead of ShadowActivity's, so onPrepareDialog
        // runs at every show and the dialog is kept for saved state.
        return reflector(Dialogs.class, this.activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id)
    {
        // Removing and dismissing go through Activity too, so they act on the same dialog records
        // that showDialog filled.
        reflector(Dialogs.class, this.activity).removeDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id)
    {
        reflector(Dialogs.class, this.activity).dismissDialog(id);
    }

    @ForType(Activity.class)
    interface Dialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);

        @Direct
        void dismissDialog(int id);
    }
}
