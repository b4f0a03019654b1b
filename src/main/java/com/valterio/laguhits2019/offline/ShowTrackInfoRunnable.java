/*
 * Shows the track-info dialog for an item with no metadata: it closes dialog 3, blanks artist,
 * album, year and shoutcast, fills title and description from the item, and opens dialog 2.
 */
package com.valterio.laguhits2019.offline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio626952 audio;
    final AudioItem designSafe;

    ShowTrackInfoRunnable(Audio626952 freeRadio, AudioItem freeTrack) {
        audio = freeRadio;
        designSafe = freeTrack;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = designSafe.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = designSafe.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
