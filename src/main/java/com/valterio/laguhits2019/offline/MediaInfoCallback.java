/*
 * Handles loaded track metadata: it closes dialog 3, fills the owner's track-info fields from the
 * item and the metadata, clears the pending task and item, and opens dialog 2 scrolled to the top.
 */
package com.valterio.laguhits2019.offline;

final class MediaInfoCallback implements MetadataCallback {

	final Audio626951 owner;
	final AudioItem item;
	
	MediaInfoCallback(Audio626951 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		// Null metadata sets blank artist, album and year, so no values from an earlier track
		// remain.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
