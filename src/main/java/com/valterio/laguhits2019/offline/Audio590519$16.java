package com.valterio.laguhits2019.offline;

// Passes fetched metadata to the activity and keeps the response for some error codes.
final class Audio590519$16 implements LoadCallbacks.DownloadListener {
    /**
     * The activity and item this listener was created for.
     */
    final Audio590519 outer;

    final AudioItem val$item;

    Audio590519$16(Audio590519 audio, AudioItem item) {
        outer = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(DownloadResult metadata) {
        Audio590519.access$2900(outer, val$item, metadata);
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
