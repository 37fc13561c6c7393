package com.solvivel.soyluna;

final class Audio423439$18 implements Runnable {
    final Audio423439 outer;

	final AudioItem item;
	
	Audio423439$18(Audio423439 audio423439, AudioItem audioitem) {
		item = audioitem;
		this.outer = audio423439;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTrackItem = null;
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
	}
}
