/*
 * Passes a track-info download result to the owner together with its item. An error only stores
 * its HTML, and only for codes -3 and -1; every other code is dropped without any callback.
 */
package com.valterio.laguhits2019.offline;

final class TrackInfoDownloadListener implements LoadCallbacks.DownloadListener {
    final Audio590525 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio590525 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastErrorHtml = html;
        }
    }
}
