package com.valterio.laguhits2019.offline;

/**
 * Passes the loaded info on to audio together with the item it was requested for.
 */
final class TrackInfoFetchListener implements TrackInfoLoader.PlaylistListener {
    final Audio626952 audio;
    final AudioItem designSafe;

    TrackInfoFetchListener(Audio626952 freeRadio, AudioItem freeTrack) {
        audio = freeRadio;
        designSafe = freeTrack;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 info) {
        audio.showTrackInfo(designSafe, info);
    }

    @Override
    public final void onError(String statusMsg, int errorCode) {
        // Only these two codes keep the message. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            audio.lastErrorHtml = statusMsg;
    }
}
