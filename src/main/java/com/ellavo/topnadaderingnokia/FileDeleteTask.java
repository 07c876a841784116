/*
 * A one-shot asynchronous delete: the path goes to the background step, and its boolean comes back
 * to the callback on the main thread.
 */
package com.ellavo.topnadaderingnokia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and then tells its
 * callback on the main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {

        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {

        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {

        File file = new File(paths[0]);
        // A file that was already absent counts as deleted, so a repeated delete still reports
        // success.
        return file.delete() || !file.exists();
    }

    @Override protected void onPostExecute(Boolean result) {

        callback.onResult(result);
    }
}
