/*
 * Runs File.delete on a background thread and hands the result to the callback on the main thread.
 */
package com.taldenix.jordansandhusongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports back on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. False means the file was not deleted, for example because
        // it did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
