/*
 * Passes a finished download, with the item it was made with, to Audio559021.showTrackInfo; on
 * error codes -3 or -1 it stores the message in lastHtml and otherwise does nothing.
 */
package com.valterio.laguhits2019.offline;

final class Audio559021_TrackInfoFetchListener implements LoadCallbacks.DownloadListener {
   final Audio559021 audio;
   final AudioItem item;

   Audio559021_TrackInfoFetchListener(Audio559021 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.audio.lastHtml = message;
      }

   }
}
