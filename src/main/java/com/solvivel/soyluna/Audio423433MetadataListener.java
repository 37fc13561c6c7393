/*
 * Receives the outcome of a metadata lookup for one audio item. Loaded info goes, with that item,
 * to Audio423433.showTrackInfo. An error message is kept in lastBadHtml for two codes only, and
 * other errors are dropped.
 */
package com.solvivel.soyluna;

final class Audio423433MetadataListener implements MetadataLookupTask.TrackListener {
  private final Audio423433 audio;
  private final AudioItem item;

  Audio423433MetadataListener(Audio423433 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info) {
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String message, int code) {
    // only error codes -3 and -1 keep the message
    if (code != MetadataLookupTask.ERROR_MALFORMED && code != MetadataLookupTask.ERROR_UNREADABLE) {
      return;
    }
    audio.lastBadHtml = message;
  }
}
