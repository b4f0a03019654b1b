package com.valterio.laguhits2019.offline;

/**
 * The same as the metadata callback without metadata, except that access$4700 runs before the
 * fields and infoLoaded are set.
 */
final class Audio559021$18 implements Runnable {
   final Audio559021 audio;
   final AudioItem item;

   Audio559021$18(Audio559021 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Audio559021.access$4500(this.audio);
      Audio559021.access$4700(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio559021.access$4300(this.audio);
      this.audio.infoLoaded = true;
      this.audio.showDialog(2);
   }
}
