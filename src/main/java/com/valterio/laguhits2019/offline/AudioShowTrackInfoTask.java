/*
 * A runnable that resets the track-info fields on audio to show the item's own title and
 * description, with artist, album, year and shoutcast left blank, and then replaces dialog 3 with
 * dialog 2.
 */
package com.valterio.laguhits2019.offline;

final class AudioShowTrackInfoTask implements Runnable {
	final Audio615221 audio;
	final AudioItem item;

	AudioShowTrackInfoTask(
		final Audio615221 audio,
		final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.pendingTrackInfoItem = null;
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
