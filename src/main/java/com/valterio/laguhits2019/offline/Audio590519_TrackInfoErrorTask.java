package com.valterio.laguhits2019.offline;

import android.widget.Toast;

// Closes the progress dialog and reports that track info could not be fetched.
final class Audio590519_TrackInfoErrorTask implements Runnable {
    final Audio590519 outer;

    Audio590519_TrackInfoErrorTask(Audio590519 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast reports the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
