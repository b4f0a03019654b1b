/*
 * When track metadata arrives, replaces dialog 3 with dialog 2 after filling the screen's
 * track-info fields from the item and the metadata. If the metadata is null, artist, album and
 * year are set to empty strings.
 */
package com.valterio.laguhits2019.offline;

final class MetadataTrackInfoListener implements MetadataCallback {
    final Audio626952 audio;
    final AudioItem designSafe;

    MetadataTrackInfoListener(Audio626952 freeRadio, AudioItem freeTrack) {
        audio = freeRadio;
        designSafe = freeTrack;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = designSafe.title;
        // Title and description always come from the item; only artist, album and year depend on
        // the metadata.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = designSafe.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
