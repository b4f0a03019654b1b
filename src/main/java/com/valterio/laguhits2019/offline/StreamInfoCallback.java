/*
 * Forwards a finished download to owner.onTrackInfoLoaded together with the item this listener was
 * made for. On error it only stores the HTML for codes -3 and -1 and ignores any other code.
 */
package com.valterio.laguhits2019.offline;

final class StreamInfoCallback implements LoadCallbacks.DownloadListener {
	
	final Audio626951 owner;
	final AudioItem item;
	
	StreamInfoCallback(Audio626951 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.onTrackInfoLoaded(item, result);
	}
	
	@Override
	public final void onError(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		}
	}
}
