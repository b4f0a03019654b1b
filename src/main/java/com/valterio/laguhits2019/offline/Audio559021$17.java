package com.valterio.laguhits2019.offline;

/**
 * Fills in the track fields from fetched metadata, then shows dialog 2.
 */
final class Audio559021$17 implements MetadataCallback {
   final Audio559021 audio;
   final AudioItem item;

   Audio559021$17(Audio559021 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackInfo info) {
      this.audio.removeDialog(3);
      Audio559021.access$4500(this.audio);
      this.audio.trackTitle = this.item.title;
      // Without metadata, artist, album and year are cleared so values from a previous track do
      // not remain.
      if(info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackYear = info.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio559021.access$4300(this.audio);
      // infoLoaded is set before access$4700 and the dialog run.
      this.audio.infoLoaded = true;
      Audio559021.access$4700(this.audio);
      this.audio.showDialog(2);
   }
}
