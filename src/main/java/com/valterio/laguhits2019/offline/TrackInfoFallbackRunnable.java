/*
 * Shows dialog 2 using only what the item itself holds. It closes dialog 3, clears the pending
 * task and item, copies the item's title and description, and empties the artist, album, year and
 * shoutcast fields. The scroll resets to the top.
 */
package com.valterio.laguhits2019.offline;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio590525 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio590525 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        // The pending item is cleared before showingTrackInfo is set, unlike in
        // TrackInfoMetadataCallback.
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Empty strings rather than null are stored here, the same values the metadata callback
        // uses when it has no metadata.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
