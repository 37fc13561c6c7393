/*
 * Shows the track info dialog once track info arrives for one item. It removes the progress
 * dialog, clears the pending item and task, and resets the scroll. It fills the activity's fields,
 * using empty artist, album and year when trackInfo is null.
 */
package com.solvivel.soyluna;

final class Audio423437TrackInfoCallback implements TrackInfoCallback {
	final Audio423437 activity;
	final AudioItem item;
	Audio423437TrackInfoCallback(Audio423437 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio423437.DIALOG_GETTING_TRACK_INFO);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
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
