/*
 * Closes the progress dialog and clears the pending lookup. Then it opens the track-info dialog
 * with only the item's title and description.
 */
package com.solvivel.soyluna;

final class Audio423439ShowTrackInfoTask implements Runnable {
    final Audio423439 activity;

	final AudioItem item;
	
	Audio423439ShowTrackInfoTask(Audio423439 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio423439.DIALOG_GET_TRACK_INFO);
		activity.pendingTrackItem = null;
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		// The tag fields are blanked so that nothing from an earlier track shows.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens scrolled to its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio423439.TRACK_INFO_DIALOG);
		
	}
}
