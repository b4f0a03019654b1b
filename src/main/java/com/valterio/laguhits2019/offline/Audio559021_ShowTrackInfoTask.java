package com.valterio.laguhits2019.offline;

/**
 * The same as the metadata callback without metadata, except that the pending item is cleared
 * before the fields and showingTrackInfo are set.
 */
final class Audio559021_ShowTrackInfoTask implements Runnable {
   final Audio559021 audio;
   final AudioItem item;

   Audio559021_ShowTrackInfoTask(Audio559021 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void run() {
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
