/*
 * Fills Audio423433's track-info fields for one item when a lookup finishes, then replaces the
 * getting-metadata dialog with the track-info dialog. Title and description come from the item. A
 * null TrackInfo gives empty artist, album and year. The shoutcast text and scroll position are
 * always reset.
 */
package com.solvivel.soyluna;

final class Audio423433TrackInfoCallback implements TrackInfoCallback {
  private final Audio423433 audio;
  private final AudioItem item;

  Audio423433TrackInfoCallback(Audio423433 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(Audio423433.DIALOG_GETTING_METADATA);
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear =  trackInfo.year;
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
    audio.showDialog(Audio423433.DIALOG_TRACK_INFO);
  }
}
