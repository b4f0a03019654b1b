/*
 * A runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {
	final Audio615221 audio;

	AudioTrackInfoErrorTask(
		final Audio615221 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
