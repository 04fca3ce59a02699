/*
 * Deletes files on an AsyncTask worker thread and reports one combined flag to a callback on the
 * main thread.
 */
package com.quaravia.fm.radio.Guernsey;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and hands the result to the callback on the main
 * thread: true when none of the files exists any more.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as success. Only a file that exists and fails to
            // delete makes the result false, and the loop still goes on to the remaining paths.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
