/*
 * Forwards a metadata lookup result for one AudioItem to the activity's track info display; for
 * malformed or unreadable errors it keeps the returned HTML on the activity, and it ignores other
 * errors.
 */
package com.solvivel.soyluna;

/**
 * @see Audio423437#showTrackInfo
 */
final class Audio423437MetadataListener implements MetadataLookupTask.TrackListener {
	final Audio423437 activity;
	final AudioItem  item;

	Audio423437MetadataListener(Audio423437 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int error) {
		switch (error) {
			case MetadataLookupTask.ERROR_MALFORMED:
			case MetadataLookupTask.ERROR_UNREADABLE:
				activity.lastMetadataHtml = html;
				return;
		}
	}
}
