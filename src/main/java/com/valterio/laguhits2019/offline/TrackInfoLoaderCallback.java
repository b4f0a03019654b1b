/*
 * Adapts a download listener to Audio572660. A result is handed to onTrackInfoLoaded together with
 * the item, while errors are only recorded.
 */
package com.valterio.laguhits2019.offline;

final class TrackInfoLoaderCallback implements LoadCallbacks.DownloadListener {
    final Audio572660 audio;
    final AudioItem item;

    TrackInfoLoaderCallback(final Audio572660 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        this.audio.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String error, final int errorCode) {
        // Only codes -3 and -1 store the error text in lastBadHtml. Other codes are ignored, and
        // no error case calls back into the activity.
        if (errorCode == -3 || errorCode == -1)
            this.audio.lastBadHtml = error;
    }
}
