package com.valterio.laguhits2019.offline;

// Fills the track info fields once info is loaded and shows the track info dialog.
final class Audio590519_TrackInfoListener implements MetadataCallback {
    final Audio590519 outer;

    final AudioItem item;

    Audio590519_TrackInfoListener(Audio590519 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year, so no values from an earlier track
        // remain.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always cleared, and the description comes from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is set and the pending item cleared before dialog 2 shows.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
