package com.valterio.laguhits2019.offline;

/**
 * Null metadata still opens the panel with artist, album and year blank. Title and description
 * always come from the item.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio626951 owner;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Audio626951 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.hideInfoLoading();
		owner.trackInfoTitle = item.title;
		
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
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showTrackInfoPanel();
		owner.showDialog(2);
	}
}
