package com.solvivel.soyluna;

/**
 * Runnable that opens the track info dialog with only the item's title and description, without a
 * lookup result.
 */
final class Audio423433ShowTrackInfoTask implements Runnable {
  private final Audio423433 audio;
  private final AudioItem item;

  Audio423433ShowTrackInfoTask(Audio423433 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Same end state as a lookup that returned no track info, except that trackInfoTask is cleared before
    // the fields are set.
    audio.removeDialog(Audio423433.DIALOG_GETTING_METADATA);
    audio.pendingItem = null;
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription =  item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    // Dialog 2 opens only after all track info fields are set.
    audio.showDialog(Audio423433.DIALOG_TRACK_INFO);
  }
}
