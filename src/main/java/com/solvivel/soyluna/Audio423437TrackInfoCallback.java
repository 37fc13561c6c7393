package com.solvivel.soyluna;

final class Audio423437TrackInfoCallback implements TrackInfoCallback {
	final Audio423437 activity;
	final AudioItem item;
	Audio423437TrackInfoCallback(Audio423437 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ctrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		activity.removeDialog(Audio423437.DIALOG_GETTING_TRACK_INFO);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (ctrackInfo != null) {
			activity.trackInfoArtist = ctrackInfo.artist;
			activity.trackInfoAlbum = ctrackInfo.album;
			activity.trackInfoYear = ctrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTask = null;
		activity.showDialog(Audio423437.DIALOG_TRACK_INFO);
	}
}
