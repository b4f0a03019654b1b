/*
 * Handles metadata loaded for an item. It closes dialog 3, clears the pending task, copies the
 * item's title and description plus the artist, album and year from the metadata, and shows dialog
 * 2 scrolled to the top.
 */
package com.valterio.laguhits2019.offline;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio590525 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio590525 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings,
        // the same as the fallback runnable.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so nothing from an earlier track carries over.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are set before the scroll position is reset and dialog 2 is shown, so it
        // shows this track's values.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
