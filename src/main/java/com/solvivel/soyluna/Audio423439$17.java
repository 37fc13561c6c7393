package com.solvivel.soyluna;

final class Audio423439$17 implements TrackInfoCallback {
    final Audio423439 outer;

	final AudioItem item;
	
	Audio423439$17(Audio423439 audio423439, AudioItem audioitem) {
		item = audioitem;
		this.outer = audio423439;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is cleared because this path only shows tag data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTask = null;
		outer.showDialog(2);
	}
}
