/*
 * A download listener that passes a result for item to audio.loadTrackInfo. On error it keeps the
 * message in audio.lastErrorHtml only for status codes -3 and -1, and ignores every other error.
 */
package com.valterio.laguhits2019.offline;

final class AudioTrackInfoFetchListener implements LoadCallbacks.DownloadListener {

	final Audio615221 audio;
	final AudioItem item;
	
	AudioTrackInfoFetchListener(final Audio615221 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult info) {
		audio.loadTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String message, final int statusCode) {
		if (statusCode == -3
		|| statusCode == -1) {
			audio.lastErrorHtml = message;
		}
	}
}
