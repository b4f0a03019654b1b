/*
 * Runnable that removes dialog 3 and shows a long toast when track info cannot be obtained.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class Audio615230_TrackInfoErrorTask implements Runnable {
	final Audio615230 audio;
	Audio615230_TrackInfoErrorTask(Audio615230 audio) {
		this.audio = audio;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
