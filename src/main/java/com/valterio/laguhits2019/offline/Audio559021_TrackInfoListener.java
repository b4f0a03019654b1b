/*
 * When metadata arrives, it closes dialog 3, drops the info task, fills the owner's track-info
 * fields from the item and the metadata, and then shows dialog 2.
 */
package com.valterio.laguhits2019.offline;

final class Audio559021_TrackInfoListener implements MetadataCallback {
   final Audio559021 audio;
   final AudioItem item;

   Audio559021_TrackInfoListener(Audio559021 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null TrackInfo leaves artist, album and year empty, while the title and description
      // still come from the item.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      // showingTrackInfo is set before the pending item is cleared and dialog 2 is shown.
      this.audio.showingTrackInfo = true;
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
   }
}
