/*
 * Handles one save request at a time on IntentService's worker thread and always sends exactly one
 * reply. The foreground notification is shared with AudioCacheUpdater through buildNotification.
 * ERROR covers both a name with no registered map and a save that throws.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to the app's private file of that name and
 * answers with a local broadcast ...AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR carrying
 * FILENAME. It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.quaravia.fm.radio.Guernsey.extra.FILENAME";
    /**
     * This id differs from AudioCacheUpdater's 4102 and the player's 1, so the notifications do
     * not replace each other.
     */
    private static final int NOTIFICATION_ID = 4101;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps repeated starts from alerting again, and the notification shows
        // no timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so every start enters the foreground at once,
        // even when it waits behind an earlier request.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null result means no map is registered under the name, and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            // The flag is set in onDestroy; once it is set, the save is skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try {
                    // save writes a temporary file and renames it, so a failure here leaves the
                    // previous file intact.
                    map.save(this, fileName);
                    result = "SAVED";
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent reply = new Intent("com.quaravia.fm.radio.Guernsey.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
