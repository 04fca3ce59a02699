/*
 * Requests are handled one at a time on IntentService's worker thread. The result string becomes
 * the suffix of the broadcast action, so every request gets exactly one reply. Receivers tell
 * replies apart by the FILENAME extra.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads the app's private cache file named by FILENAME into a new AudioCacheMap and registers it
 * with AudioCacheService.registerCacheMap under that name. It answers with a local broadcast
 * ...AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED or ERROR carrying FILENAME and
 * the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.quaravia.fm.radio.Guernsey.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quaravia.fm.radio.Guernsey.extra.MERGE_AND_DELETE";
    /**
     * onDestroy sets this. It is checked after the load, so a map that finishes loading after
     * teardown is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR remains the result for a null or empty name and for an IOException during loading.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, fileName);
                // load returns null only when the file does not exist.
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent reply = new Intent("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The flag is echoed back unchanged, false when it was absent; the loader itself does not
        // act on it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
