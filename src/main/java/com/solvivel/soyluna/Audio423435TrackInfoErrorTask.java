/*
 * Removes dialog 3 from Audio423435 and shows the unable_to_get_track_info string in a long toast.
 */
package com.solvivel.soyluna;

import android.widget.Toast;

final class Audio423435TrackInfoErrorTask implements Runnable {
	private final Audio423435 audio;

	Audio423435TrackInfoErrorTask(Audio423435 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
