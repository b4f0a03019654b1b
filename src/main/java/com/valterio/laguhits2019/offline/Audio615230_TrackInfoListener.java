/*
 * Metadata callback that fills audio's track-info fields when metadata arrives, then replaces
 * dialog 3 with dialog 2. Artist, album and year come from the TrackInfo, and a null TrackInfo
 * gives empty strings, so the fields are never left null. The title and description always come
 * from the AudioItem, and shoutcast is always blank.
 */
package com.valterio.laguhits2019.offline;

final class Audio615230_TrackInfoListener implements MetadataCallback {
	final Audio615230 audio;
	final AudioItem item;
	Audio615230_TrackInfoListener(Audio615230 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// Each field is assigned as it is, so a TrackInfo whose own fields are null passes those
		// nulls on.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset so a new dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
