/*
 * Removes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class Audio559021_TrackInfoErrorTask implements Runnable {
   final Audio559021 audio;

   Audio559021_TrackInfoErrorTask(Audio559021 audio) {
      this.audio = audio;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
