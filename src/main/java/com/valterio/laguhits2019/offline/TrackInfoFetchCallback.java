/*
 * Handles a metadata result for one item by filling Audio572660's track-info fields, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, and artist, album
 * and year come from info when it is present. Apart from that it makes the same field changes as
 * ResetTrackInfoRunnable.
 */
package com.valterio.laguhits2019.offline;

final class TrackInfoFetchCallback implements MetadataCallback {
    final Audio572660 audio;
    final AudioItem item;

    TrackInfoFetchCallback(final Audio572660 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * With null info, artist, album and year become empty strings, not null.
     */
    @Override
    public final void onMetadataLoaded(final TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always cleared and scroll reset to 0, whether or not info is present.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
