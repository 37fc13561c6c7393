/*
 * Removes the activity's getting-track-info dialog and shows a long toast saying track info could
 * not be obtained.
 */
package com.solvivel.soyluna;

import android.widget.Toast;

final class Audio423437TrackInfoErrorTask implements Runnable {
	final Audio423437 activity;
	Audio423437TrackInfoErrorTask(Audio423437 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(Audio423437.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
