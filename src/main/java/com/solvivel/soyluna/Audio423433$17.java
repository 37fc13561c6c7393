package com.solvivel.soyluna;

final class Audio423433$17 implements TrackInfoCallback {
  private final Audio423433 audio;
  private final AudioItem item;

  Audio423433$17(Audio423433 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Both outcomes close dialog 3 before the fields are filled and dialog 2 is shown.
    audio.removeDialog(3);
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
    // The Shoutcast field is always cleared on this path, whatever the lookup returned.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
    audio.showDialog(2);
  }
}
