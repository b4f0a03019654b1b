/*
 * Reads a track's title, artist, album and year tags on a worker thread and hands them over on the
 * main thread. doInBackground opens the path or URL with MediaMetadataRetriever, fills a TrackInfo
 * through tags, and releases the retriever in a finally block. A RuntimeException while reading
 * gives a null result. onPostExecute passes the result to deliver, which favours a
 * MetadataCallback over a Listener.
 */
package com.valterio.laguhits2019.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a track from a file path or URL.
public class FileMetadataTask extends MetadataTask {
    private final MetadataCallback callback;
    private final MetadataTask.Listener listener;

    public FileMetadataTask(MetadataCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public FileMetadataTask(MetadataTask.Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String uri = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https URLs use the overload that takes a header map, here empty; anything
            // else, such as a local path, uses the plain path overload.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A source the retriever cannot open ends here with null, which a MetadataCallback
            // receives as tags that could not be read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(callback, listener, (TrackInfo) result);
    }

    /**
     * The retriever must already have a data source; each field is null when the track lacks that
     * tag.
     */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Swallows both failure types so that an error on release, inside the finally block, cannot
     * replace the result of doInBackground.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing to free
        } catch (RuntimeException e) {
            // nothing to free
        }
    }

    // Tags go to a tag callback; a status listener gets the empty status.
    static void deliver(MetadataCallback callback, MetadataTask.Listener listener, TrackInfo info) {
        if (callback != null) {
            callback.onMetadataLoaded(info);
        } else if (listener != null) {
            listener.onMetadataLoaded(DownloadResult.empty());
        }
    }
}
