package com.valterio.laguhits2019.offline;

/**
 * Passes download results for one track to the owner.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio590525 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio590525 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        this.owner.onTrackInfoDownloaded(this.item, result);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Only these two codes keep the returned HTML. Other error codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastErrorHtml = html;
        }
    }
}
