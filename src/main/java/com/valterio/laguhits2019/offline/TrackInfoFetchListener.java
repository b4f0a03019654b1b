/*
 * Passes a download result on to the screen's showTrackInfo for the item.
 */
package com.valterio.laguhits2019.offline;

final class TrackInfoFetchListener implements LoadCallbacks.DownloadListener {
    final Audio626952 audio;
    final AudioItem designSafe;

    TrackInfoFetchListener(Audio626952 freeRadio, AudioItem freeTrack) {
        audio = freeRadio;
        designSafe = freeTrack;
    }

    @Override
    public final void onResult(DownloadResult info) {
        audio.showTrackInfo(designSafe, info);
    }

    @Override
    public final void onError(String statusMsg, int errorCode) {
        // Only these two error codes keep the status message; any other error is ignored.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBad7Html = statusMsg;
    }
}
