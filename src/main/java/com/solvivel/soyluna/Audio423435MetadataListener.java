/*
 * Gives loaded lookup info, with its audio item, to Audio423435.showTrackInfo. On error it keeps
 * the message in lastBadHtml only for ERROR_MALFORMED and ERROR_UNREADABLE, and other codes are
 * ignored.
 */
package com.solvivel.soyluna;

final class Audio423435MetadataListener implements MetadataLookupTask.TrackListener {
	private final Audio423435 audio;
	private final AudioItem item;

	Audio423435MetadataListener(Audio423435 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == MetadataLookupTask.ERROR_MALFORMED) {
			audio.lastBadHtml = message;
		} else if (errorCode == MetadataLookupTask.ERROR_UNREADABLE) {
			audio.lastBadHtml = message;
		}
	}
}
