/*
 * Download listener for a track-info fetch. Results go to Audio615230.deliverTrackInfo, and error
 * text is kept in lastHtml only for error codes -3 and -1.
 */
package com.valterio.laguhits2019.offline;

final class Audio615230_TrackInfoFetchListener implements LoadCallbacks.DownloadListener {
	final Audio615230 audio;
	final AudioItem item;
	Audio615230_TrackInfoFetchListener(Audio615230 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		Audio615230.deliverTrackInfo(audio, item, downloadResult);
	}
	
	@Override
	public final void onError(String text, int errorCode)
	{
		// Any other error code is ignored here and leaves lastHtml unchanged.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			audio.lastHtml = text;
		}
	}
}
