/*
 * Takes down the getting-metadata dialog on Audio423433 and shows a long toast saying that track
 * info could not be got.
 */
package com.solvivel.soyluna;

import android.widget.Toast;

final class Audio423433TrackInfoErrorTask implements Runnable {
  private final Audio423433 audio;

  Audio423433TrackInfoErrorTask(Audio423433 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio423433.DIALOG_GETTING_METADATA);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
