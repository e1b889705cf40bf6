/*
 * An AsyncTask: doInBackground deletes each path on a background thread, and onPostExecute hands
 * the combined result to the callback.
 */
package com.meldelia.dago;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The callback is told on the main thread whether every path
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failure, so every path is tried; one failed
            // delete makes the result false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
