package com.valterio.laguhits2019.offline;

// Fills the track info fields once info is loaded and shows the track info dialog.
final class Audio590519$17 implements TrackInfoListener {
    final Audio590519 outer;

    final AudioItem val$item;

    Audio590519$17(Audio590519 audio, AudioItem item) {
        outer = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoDialog();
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
        outer.applyTrackInfoViews();
        // showingTrackInfo is set before the layout refresh, and all fields are assigned before
        // the views are applied.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoLayout();
        outer.showDialog(2);
    }
}
