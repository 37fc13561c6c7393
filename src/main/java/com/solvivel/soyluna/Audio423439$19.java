package com.solvivel.soyluna;

import android.widget.Toast;

final class Audio423439$19 implements Runnable {
    final Audio423439 outer;
	
	Audio423439$19(Audio423439 audio423439) {
		outer = audio423439;
	}
	
	@Override
	public final void run() {
		// Closes the progress dialog and tells the user the track info could not be retrieved,
		// without opening the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
