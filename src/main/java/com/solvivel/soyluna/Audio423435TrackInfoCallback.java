/*
 * Handles a finished track lookup on Audio423435. It removes dialog 3, clears trackInfoItem, and
 * takes title and description from the item. Artist, album and year come from the result, or are
 * empty when it is null. It then clears trackInfoTask and shows dialog 2.
 */
package com.solvivel.soyluna;

final class Audio423435TrackInfoCallback implements TrackInfoCallback {
	private final Audio423435 audio;
	private final AudioItem item;

	Audio423435TrackInfoCallback(Audio423435 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}
}
