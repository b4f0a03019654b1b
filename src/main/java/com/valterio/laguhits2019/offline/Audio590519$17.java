package com.valterio.laguhits2019.offline;

// Fills the track info fields once info is loaded and shows the track info dialog.
final class Audio590519$17 implements MetadataCallback {
    final Audio590519 outer;

    final AudioItem val$item;

    Audio590519$17(Audio590519 audio, AudioItem item) {
        outer = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = val$item.title;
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
        outer.trackInfoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is set and the pending item cleared before dialog 2 shows.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
