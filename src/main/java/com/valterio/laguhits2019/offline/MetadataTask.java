package com.valterio.laguhits2019.offline;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches. Params are a stream URL, a file path or URL, or an asset's
 * file descriptor, depending on the task.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, Object> {

    /** One listener for every task: it receives a stream status, or DownloadResult.empty(). */
    public interface Listener {
        void onMetadataLoaded(DownloadResult result);
    }
}
