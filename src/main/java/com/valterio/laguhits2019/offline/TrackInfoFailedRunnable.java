/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be got.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio590525 owner;

    TrackInfoFailedRunnable(Audio590525 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
                show();
    }
}
