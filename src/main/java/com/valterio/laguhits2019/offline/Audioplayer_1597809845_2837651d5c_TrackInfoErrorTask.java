/*
 * Closes dialog 3 of the outer screen and shows a long toast that track info is unavailable. It
 * touches dialogs and a toast, so it must run on that screen's main thread.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class Audioplayer_1597809845_2837651d5c_TrackInfoErrorTask
implements Runnable
{
    final Audioplayer_1597809845_2837651d5c outer;

    Audioplayer_1597809845_2837651d5c_TrackInfoErrorTask(Audioplayer_1597809845_2837651d5c instance)
    {
        outer = instance;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
