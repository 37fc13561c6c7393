/*
 * Relays the result of a SHOUTcast lookup for one item to the Audio423439 screen.
 */
package com.solvivel.soyluna;

final class Audio423439MetadataListener implements MetadataLookupTask.TrackListener {
    final Audio423439 activity;
	final AudioItem item;
	
	Audio423439MetadataListener(Audio423439 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only malformed or unreadable pages are kept in lastBadHtml; any other error code is
		// ignored.
		switch (error) {
		case MetadataLookupTask.ERROR_MALFORMED:
		case MetadataLookupTask.ERROR_UNREADABLE:
			activity.lastBadHtml = html;
			break;
		}
	}
}
