/*
 * Closes the progress dialog and says in a long toast that the track info could not be got.
 */
package com.solvivel.soyluna;

import android.widget.Toast;

final class Audio423439TrackInfoErrorTask implements Runnable {
    final Audio423439 activity;
	
	Audio423439TrackInfoErrorTask(Audio423439 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio423439.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
