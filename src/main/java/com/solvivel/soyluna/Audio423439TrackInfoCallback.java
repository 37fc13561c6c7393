/*
 * Takes the tags read for an item, closes the progress dialog and stores the title, tags and
 * description on the screen. Then it opens the track-info dialog.
 */
package com.solvivel.soyluna;

final class Audio423439TrackInfoCallback implements TrackInfoCallback {
    final Audio423439 activity;

	final AudioItem item;
	
	Audio423439TrackInfoCallback(Audio423439 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio423439.DIALOG_GET_TRACK_INFO);
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result, when the tags could not be read, leaves artist, album and year blank
		// rather than null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Cleared before the dialog opens, so the screen holds no finished lookup.
		activity.pendingTask = null;
		activity.showDialog(Audio423439.TRACK_INFO_DIALOG);
	}
}
