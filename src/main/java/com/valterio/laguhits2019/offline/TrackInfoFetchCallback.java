package com.valterio.laguhits2019.offline;

final class TrackInfoFetchCallback implements MetadataCallback {
    final Audio572660 audio;
    final AudioItem item;

    TrackInfoFetchCallback(final Audio572660 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * With null info, artist, album and genre become empty strings, not null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio._setIcicle();
        this.audio.trackTitle = this.item.title;
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackGenre = info.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        this.audio.collectTrackInfoPlaylist();
        // Set only after every field and the playlist data are filled, just before showDialog(2).
        this.audio.trackInfoReady = true;
        this.audio._clearIcicle();
        this.audio.showDialog(2);
    }
}
