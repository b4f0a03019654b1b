/*
 * Fills Audio572660's track-info fields from an item alone, with the item's title and description
 * and empty artist, album, year and shoutcast. It clears metadataTask and pendingItem, resets
 * scroll to 0, removes dialog 3 and shows dialog 2.
 */
package com.valterio.laguhits2019.offline;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio572660 audio;
    final AudioItem item;

    ResetTrackInfoRunnable(final Audio572660 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
