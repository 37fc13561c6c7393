package com.solvivel.soyluna;

final class Audio423439$16 implements MetadataLookupTask.TrackListener {
    final Audio423439 outer;
	final AudioItem item;
	
	Audio423439$16(Audio423439 audio423439, AudioItem audioitem) {
		item = audioitem;
		this.outer = audio423439;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
	
	/**
	 * Codes -3 and -1 keep the HTML that came back so the activity can use it later. Other codes
	 * are ignored.
	 */
	@Override
	public final void onError(String html, int i) {
		switch (i) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
}
