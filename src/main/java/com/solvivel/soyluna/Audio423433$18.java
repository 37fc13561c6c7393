package com.solvivel.soyluna;

final class Audio423433$18 implements Runnable {
  private final Audio423433 audio;
  private final AudioItem item;

  Audio423433$18(Audio423433 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Same end state as a lookup that returned no track info, except that access$5500 runs before
    // the fields are set.
    audio.removeDialog(3);
    Audio423433.access$5300(audio);
    Audio423433.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription =  item.description;
    Audio423433.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
