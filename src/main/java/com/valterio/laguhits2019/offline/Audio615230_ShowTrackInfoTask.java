/*
 * Runnable that shows track info for an item without fetching metadata: it clears the pending
 * request, fills audio's track-info fields from the item's title and description with blank
 * artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.valterio.laguhits2019.offline;

final class Audio615230_ShowTrackInfoTask implements Runnable {
	final Audio615230 audio;
	final AudioItem item;
	Audio615230_ShowTrackInfoTask(Audio615230 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
