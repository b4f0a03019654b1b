/*
 * Takes an AssetFileDescriptor as its first parameter, reads the tags through a
 * MediaMetadataRetriever and returns them, or null if reading throws. onPostExecute passes that
 * result, with both the callback and the listener, to FileMetadataTask.deliver.
 */
package com.valterio.laguhits2019.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a bundled track from its asset file descriptor.
public class AssetMetadataTask extends MetadataTask {
    /**
     * Exactly one of callback and listener is set, depending on the constructor used; the other
     * stays null.
     */
    private final MetadataCallback callback;
    private final MetadataTask.Listener listener;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public AssetMetadataTask(MetadataTask.Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The first parameter must be an AssetFileDescriptor; anything else fails this cast before
        // the try.
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track out of the asset, which can lie inside a larger
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released and the descriptor closed on both paths, so each
            // descriptor serves one task.
            FileMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        FileMetadataTask.deliver(callback, listener, (TrackInfo) result);
    }
}
