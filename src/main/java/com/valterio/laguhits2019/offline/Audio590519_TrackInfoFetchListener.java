package com.valterio.laguhits2019.offline;

// Passes fetched metadata to the activity and keeps the response for some error codes.
final class Audio590519_TrackInfoFetchListener implements LoadCallbacks.DownloadListener {
    /**
     * The activity and item this listener was created for.
     */
    final Audio590519 outer;

    final AudioItem item;

    Audio590519_TrackInfoFetchListener(Audio590519 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult metadata) {
        Audio590519.onMetadataLoaded(outer, item, metadata);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // The response is kept only for error codes -3 and -1. A later such error overwrites it,
        // and other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = response;
        }

    }
}
