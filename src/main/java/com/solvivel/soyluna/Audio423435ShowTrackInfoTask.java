/*
 * Shows dialog 2 on Audio423435 for an item without looked-up metadata. It first removes dialog 3,
 * clears trackInfoItem and trackInfoTask, and takes the title and description from the item. Every
 * other field is blanked and the scroll position is reset.
 */
package com.solvivel.soyluna;

final class Audio423435ShowTrackInfoTask implements Runnable {
	private final Audio423435 audio;
	private final AudioItem item;

	Audio423435ShowTrackInfoTask(Audio423435 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
