/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio626952 audio;

    UnableToGetTrackInfoRunnable(Audio626952 freeRadio) {
        audio = freeRadio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
