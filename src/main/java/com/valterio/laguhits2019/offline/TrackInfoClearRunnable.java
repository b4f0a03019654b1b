/*
 * Removes dialog 3 on the Audio572660 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class TrackInfoClearRunnable implements Runnable {
    final Audio572660 audio;

    TrackInfoClearRunnable(final Audio572660 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
