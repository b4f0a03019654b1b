package com.valterio.laguhits2019.offline;

// Shows the track info dialog with only the item's title and description.
final class Audio590519_ShowTrackInfoTask implements Runnable {
    final Audio590519 outer;

    final AudioItem item;

    Audio590519_ShowTrackInfoTask(Audio590519 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and the task and item are cleared before any field is set.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Only the title and description come from the item. Every other field is cleared so old
        // values don't show.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
