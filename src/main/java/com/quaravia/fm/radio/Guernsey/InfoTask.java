/*
 * Subclasses implement doInBackground for their parameter type P. This base only delivers the
 * result to the stored callback, which must not be null.
 */
package com.quaravia.fm.radio.Guernsey;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread. The callback runs on the main thread, and not at all
 * once the task is cancelled.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    private final InfoCallback callback;

    InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.run(info);
    }
}
