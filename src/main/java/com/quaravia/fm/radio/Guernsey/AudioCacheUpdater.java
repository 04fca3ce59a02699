/*
 * Handles one request at a time on IntentService's worker thread and always sends exactly one
 * reply, valid request or not. When a live map is registered under the name, that map gets the
 * change too, not just the file. The three setters run before the save, so the file holds the
 * finished item. The reply carries every extra of the request, so a receiver can act on AUTOPLAY
 * and the others.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. For
 * ...AudioCacheUpdater.action.SET_DOWNLOADED it marks KEY as DOWNLOADED and pinned with its file at
 * PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the file, else a new map) and
 * saves that file. It answers with a local broadcast ...AudioCacheUpdater.broadcast.SAVED,
 * CANCELLED or ERROR carrying all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * This id differs from the saver's 4101 and the player's 1.
     */
    private static final int NOTIFICATION_ID = 4102;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.KEY");
        String path = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.PATH");
        String result = "ERROR";
        // Any other action, or any missing or empty extra, leads straight to the ERROR reply.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && fileName.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The map is chosen in order: the registered live map, then the file on disk, then
                // a fresh empty map.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = AudioCacheMap.load(this, fileName);
                }
                if (map == null) {
                    // A fresh map is only saved to the file, never registered.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // setFilePath creates the item when needed, and any trim it causes spares this
                    // key. Pinning it next protects it from later evictions. The status change
                    // then reaches the map's status listener, if it has one.
                    map.setFilePath(key, path);
                    map.setItemPinned(key, true);
                    map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    map.save(this, fileName);
                    result = "SAVED";
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent reply = new Intent("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request into the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Setting this makes a request not yet started reply CANCELLED instead of saving.
        cancelled = true;
        super.onDestroy();
    }
}
