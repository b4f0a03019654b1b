/*
 * Shows the track-info dialog without metadata: it does the same field updates and dialog switch
 * as MediaInfoCallback with null metadata, using only the item's title and description and leaving
 * artist, album and year blank.
 */
package com.valterio.laguhits2019.offline;

final class ShowEmptyTrackInfoTask implements Runnable {
	
	final Audio626951 owner;
	final AudioItem item;
	
	ShowEmptyTrackInfoTask(Audio626951 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
