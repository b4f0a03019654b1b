/*
 * A metadata callback that fills audio's track-info fields from the loaded TrackInfo and from the
 * item's title and description. It clears the loader and the pending item, resets the scroll
 * position, and replaces dialog 3 with dialog 2.
 */
package com.valterio.laguhits2019.offline;

final class AudioTrackInfoListener implements MetadataCallback {
	final Audio615221 audio;
	final AudioItem item;

	AudioTrackInfoListener(
		final Audio615221 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null, so they can
		// be shown directly.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
