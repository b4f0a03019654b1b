package com.valterio.laguhits2019.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean succeeded);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null) {
            callback.onComplete(succeeded);
        }
    }
}
