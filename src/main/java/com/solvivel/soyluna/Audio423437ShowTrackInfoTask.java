package com.solvivel.soyluna;

final class Audio423437ShowTrackInfoTask implements Runnable {
	final Audio423437 activity;
	final AudioItem item;
	Audio423437ShowTrackInfoTask(Audio423437 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// The same dialog as the callback but with no fetched details; the pending task is cleared
		// before the fields are set here.
		activity.removeDialog(Audio423437.DIALOG_GETTING_TRACK_INFO);
		activity.pendingItem = null;
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio423437.DIALOG_TRACK_INFO);
	}
}
