package com.valterio.laguhits2019.offline;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio572660 audio;
    final AudioItem item;

    ResetTrackInfoRunnable(final Audio572660 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio._setIcicle();
        this.audio._clearIcicle();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        this.audio.collectTrackInfoPlaylist();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
