package com.solvivel.soyluna;

import android.widget.Toast;

final class Audio423433$19 implements Runnable {
  private final Audio423433 audio;

  Audio423433$19(Audio423433 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast instead of the track info dialog.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
