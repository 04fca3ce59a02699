package com.quaravia.fm.radio.Guernsey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods act on whichever map cacheMap holds at call time, so they follow the
 * current cache file after each switch and become no-ops or return empty values once onDestroy has
 * cleared the map.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry from cache file name to map, shared by every instance of the service.
     * registerCacheMap creates it lazily, so it is null until the first registration, and
     * getCacheMap and the merge handler check for that before reading it.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * The four receivers are non-null only between onCreate and onDestroy. The null checks in
     * onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast helper and cacheMapListener sends through it, so nothing
     * may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Used to show download progress under the same id that startForeground uses, so progress
     * updates replace the foreground notification instead of adding one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused, so each progress update changes only the text and
     * progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the save in flight, or "" when none; startSaver ignores a second request for this
     * same name until a saver result clears it. It is reset to "" in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the load started by startLoader, or "" when none. A loader result is acted on as a
     * plain load only when its name matches this field, and the matching result clears it so the
     * same file can be loaded again.
     */
    private String loadingFileName;
    /**
     * The empty string means no file has been selected yet; selectCacheFileByName treats that case
     * as a first selection and keeps the in-memory entries by merging them.
     */
    private String currentFileName = "";

    /**
     * Optional second receiver of item status changes; cacheMapListener calls it after the
     * STATUS_CHANGE broadcast whenever it is non-null.
     */
    private StatusListener statusListener;
    /**
     * A file waiting to be loaded once the running save has ended; "" means nothing waits. Each
     * saver result starts it and clears it, and startLoader also clears it when it starts that
     * file.
     */
    private String pendingFileName = "";
    // The cache has unsaved changes while lastChangeTime is newer than lastSaveTime.
    private long lastSaveTime;
    /**
     * Stamped by cacheMapListener on each item status change and by the loader receiver after a
     * load or merge.
     */
    private long lastChangeTime;
    // When the running save started; a change after it is not in the saved file.
    private long saveStartTime;
    /**
     * URIs whose downloads were queued by startDownload or reported as running, used to make
     * repeat download requests no-ops. It is set back to null whenever it becomes empty, and
     * isDownloadPending treats null as nothing pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForeground calls still waiting for a download result. Each result handler
     * lowers it and clamps it at zero; at zero the service saves a changed map and leaves the
     * foreground.
     */
    private int foregroundCount;
    /**
     * Given to every map the service owns or adopts. A successful delete of a map entry's file
     * becomes a DELETED broadcast; a failed one becomes an ERROR broadcast whose message names the
     * file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                AudioCacheService.this.broadcastErrorMessage(uri, message);
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener, declared above, is already
     * set when this map is built with the getDefaultCacheSize() value of 1024. cacheMapListener is
     * declared below and is only attached to this map in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Attached as the status listener of the current map. Each change marks the cache as unsaved,
     * broadcasts STATUS_CHANGE with the status name and the URI, and then informs statusListener.
     */
    private StatusListener cacheMapListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            // This stamp is what makes hasUnsavedChanges true, so any status change leads to a
            // save when the last download ends or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.STATUS", status.name());
            intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Shared by the field initializer, onCreate and setCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Reports a failure that carries no message: the ERROR broadcast has an empty FILE extra and
     * no ERROR_MESSAGE extra. Loader, saver and downloader handlers use it when they have no text
     * to show.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The count is raised before each startForeground so that every queued download is matched by
     * one decrement in a result handler; stopForeground runs only once the count is back at zero.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds or replaces the map for a name, or removes the entry when map is null; a null or empty
     * name is ignored. For example, registerCacheMap("a", m) followed by registerCacheMap("a",
     * null) leaves no entry for "a".
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(fileName, map);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, and before the registry
     * exists.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Writes a "notfound_" flag for the file name to the private "AudioCacheService" preferences.
     * mergeCacheFile reads the same key and skips flagged files; apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a non-null, non-empty name and map unless a save of that same
     * name is already in flight. The map is registered under the name first because the saver
     * receives only the name in its intent. saveStartTime is recorded so a later SAVED result can
     * move lastSaveTime to it.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on Android 8.0 and above and with
            // startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName current. With no registered map, it starts from a new map (empty, or with the
     * in-memory entries when merging), registers it and starts loading the file into it. With a
     * registered map, it adopts that map and rewires both listeners to this service.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map;
        if ((map = getCacheMap(fileName)) == null) {
            // The outgoing map is kept so its entries can be merged into the fresh one.
            AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            // The listener is attached before merging and loading, so status changes the new map
            // reports from now on reach broadcasts and mark the cache as unsaved.
            this.cacheMap.statusListener = this.cacheMapListener;
            if (merge) {
                this.cacheMap.mergeFrom(previous);
            }
            // Registering before the loader starts lets the loader's result find this map by name.
            registerCacheMap(fileName, this.cacheMap);
            this.startLoader(fileName);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.cacheMapListener;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }

            this.cacheMap = map;
        }

        this.currentFileName = fileName;
    }

    /**
     * Saves under currentFileName only when there are unsaved changes; with an empty current name
     * startSaver drops the request.
     */
    private void saveCacheIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", uri);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at time 1000 and a confirmed save that started at 900 give lastSaveTime
     * 900, which is below 1000, so the cache still counts as changed.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on Android 8.0 and above.
     * It is ongoing and alerts only once, so repeated progress updates do not alert the user
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * fileName may be null or empty when it comes from onStartCommand; startSaver ignores such a
     * name.
     */
    private void saveCache(String fileName) {
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * ArraySet keeps each URI once, so adding the same URI twice leaves a single entry.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    /**
     * Starts AudioCacheLoader with startService for a non-null, non-empty name unless that same
     * name is already loading. The loader's result is handled by AudioCacheLoaderReceiver, and a
     * waiting pendingFileName equal to this name is cleared because its load is now running.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }

        }
    }

    /**
     * These setters pass straight to the current map and do nothing once onDestroy has cleared it.
     * Status changes they cause reach cacheMapListener and so mark the cache as unsaved.
     */
    public final void setItemSize(String uri, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSize(uri, size);
        }

    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSizeAndStatus(uri, size, status);
        }

    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatus(uri, status);
        }

    }

    /**
     * Sent for both current-cache downloads and those recorded through AudioCacheUpdater, with the
     * source URI and the written path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", uri);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemPinned(String uri, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemPinned(uri, pinned);
        }

    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued. It returns false when there is no map, the URI is null or empty, or CachePreferences
     * forbids downloads.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is set READY and reported
            // as ALREADY_IN_CACHE with no download. If the file has gone, the code falls through
            // and downloads it again.
            if (!overwrite) {
                if (cacheMap.isCached(uri)) {
                    String cachedPath = cacheMap.getFilePath(uri);
                    if (new File(cachedPath).exists()) {
                        cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(uri, cachedPath);
                        return true;
                    }
                }
            }

            if (CachePreferences.isDownloadAllowed()) {
                // Setting QUEUED first goes through cacheMapListener, which broadcasts the change
                // and marks the cache as unsaved.
                cacheMap.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
                (new File(this.cacheMap.getDirectory())).mkdirs();

                // The path is allocated, stored in the map and then read back from the map for the
                // intent, so the intent and the map hold the same path.
                String filePath = cacheMap.allocateFilePath(uri);
                cacheMap.setFilePath(uri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now.
                // FileDownloaderReceiver compares this tag with the current name on each result,
                // so a result that arrives after a switch can be routed to AudioCacheUpdater.
                downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.quaravia.fm.radio.Guernsey.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a queued download raises foregroundCount; its result lowers it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                this.startService(downloadIntent);
                // Recording the URI makes a repeated request for it return true at once instead of
                // queuing a second download.
                this.addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when the service has no map.
     */
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", uri);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. The file is skipped when it carries the not-found flag or is the
     * current file; otherwise it is loaded with MERGE_AND_DELETE, and AudioCacheLoaderReceiver
     * merges it into the in-memory cache and deletes it. loadingFileName is left alone, so this
     * load does not block startLoader.
     */
    public final void mergeCacheFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }

            if (!notFound) {
                if (!fileName.equals(this.currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME", fileName);
                    intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }

            }
        }
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null, and an empty name does nothing. Example: with current "a",
     * selecting "b" registers the map of "a", starts a save of "a" and then switches to "b"
     * without merging. With no current file, the first selection merges the in-memory entries into
     * the new file's map.
     */
    public final void selectCacheFileByName(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }

                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.setCurrentFile(fileName, true);
                    return;
                }

                // Keeping the old map in the registry lets a later switch back to this name adopt
                // the in-memory map instead of starting a new load.
                registerCacheMap(this.currentFileName, this.cacheMap);
                this.saveCache(this.currentFileName);
            }

            // Also reached when cacheMap is null after onDestroy; the switch then happens without
            // saving anything first.
            this.setCurrentFile(fileName, false);
        }
    }

    final boolean isDownloadPending(String uri) {
        // Null or absent sets mean no download is pending.
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    public final boolean downloadFile(String uri) {
        return this.startDownload(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, by sending the CANCEL action to
     * FileDownloader. The status becomes CANCELLED later, when the downloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheStatus status;
                if ((status = this.cacheMap.getStatus(uri)) == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.quaravia.fm.radio.Guernsey.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", uri);
                    intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    this.startService(intent);
                }

            }
        }
    }

    /**
     * Returns true when the request is accepted: there is a map, the URI is non-empty, downloads
     * are allowed and the item is cached. An accepted request with an empty stored path does
     * nothing further. When the file is already missing, the entry is unpinned and set READY at
     * once, and no DELETED broadcast is sent.
     */
    public final boolean deleteCacheFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CachePreferences.isDownloadAllowed() && this.cacheMap.isCached(uri)) {
            final String filePath = this.cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                if ((new File(filePath)).exists()) {
                    // Runs after FileDeleteTask finishes and uses the map that is current at that
                    // time. On success the entry is unpinned, set READY and reported DELETED; on
                    // failure an ERROR broadcast carries a message naming the path.
                    FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                cacheMap.setItemPinned(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, filePath);
                                broadcastErrorMessage(uri, message);
                            }

                        }
                    };
                    new FileDeleteTask(deleteCallback).execute(filePath);
                } else {
                    this.cacheMap.setItemPinned(uri, false);
                    this.cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() when the service has no map.
        return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean containsItem(String uri) {
        // These lookups answer false or "" when the service has no map.
        return this.cacheMap != null && this.cacheMap.containsItem(uri);
    }

    public final boolean isCached(String uri) {
        return this.cacheMap != null && this.cacheMap.isCached(uri);
    }

    public final String getCachedFilePath(String uri) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(uri) : "";
    }

    public final String getCachedFileName(String uri) {
        return this.cacheMap != null ? this.cacheMap.getFileName(uri) : "";
    }

    /**
     * Sent after a plain load of the current file and after a merge load, with the name of the
     * loaded file.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED action is used by AudioCacheSaverReceiver for a cancelled save, so
     * listeners can tell the two apart only by file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a LocalBinder around this instance, so bound clients call the public
        // methods directly in the same process.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // localBroadcastManager is set first because the receivers registered below and
        // cacheMapListener send through it.
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; the "audio_cache" channel is low
        // importance, hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared AudioCacheMap.EMPTY, is replaced with a fresh map, so the
        // status listener below is never attached to the shared EMPTY object.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }

        this.cacheMap.statusListener = this.cacheMapListener;
        if (this.downloaderReceiver == null) {
            // The downloader receiver handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
            // ERROR from FileDownloader.
            IntentFilter downloaderFilter = new IntentFilter("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.quaravia.fm.radio.Guernsey.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.quaravia.fm.radio.Guernsey.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.quaravia.fm.radio.Guernsey.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Clearing the name on registration means no stale save name can block startSaver.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Cleared for the same reason, so startLoader accepts any name at first.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // savingFileName was reset to "" above, so a save still in flight under the same name does
        // not block this final save.
        this.saveCacheIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // With the map cleared, the public methods become no-ops or return empty values.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent must carry an action. START does nothing beyond starting the service, and
        // SET_ITEM is matched and ignored.
        String action = intent.getAction();
        String fileName;
        if (!action.equals("com.quaravia.fm.radio.Guernsey.AudioCache.action.START")) {
            if (action.equals("com.quaravia.fm.radio.Guernsey.AudioCache.action.SAVE_CACHE")) {
                boolean missingName = false;
                // An empty or missing FILENAME falls back to the current file; if there is no
                // current file either, startSaver drops the request.
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    missingName = true;
                }

                if (missingName && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }

                // Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 800, the
                // save is skipped; without the flag it always starts.
                if (!intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(fileName);
                }
            } else if (action.equals("com.quaravia.fm.radio.Guernsey.AudioCache.action.LOAD_CACHE")) {
                boolean missingName = false;
                // Uses the same fallback to the current file as SAVE_CACHE, and startLoader
                // ignores a name that is still empty.
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    missingName = true;
                }

                if (missingName && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }

                this.startLoader(fileName);
            } else if (!action.equals("com.quaravia.fm.radio.Guernsey.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.quaravia.fm.radio.Guernsey.AudioCache.action.DOWNLOAD")) {
                    // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are optional extras; a missing flag
                    // means false and a missing intent means null.
                    this.startDownload(intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI"), intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.OVERWRITE", false), intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY", false), intent.getParcelableExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.quaravia.fm.radio.Guernsey.AudioCache.action.DELETE")) {
                    this.deleteCacheFile(intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI"));
                }
            }
        }

        // The system does not restart the service with these commands after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receives the results of AudioCacheUpdater, which records downloads tagged with a cache file
     * other than the current one. KEY holds the source URI and PATH the written file, as set by
     * FileDownloaderReceiver when it starts the updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // send throws CanceledException when the PendingIntent has been
                                // cancelled; autoplay is then dropped and the result is still
                                // processed.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a tracked URI releases its pending entry and one foreground count; an
                    // untracked one is just reported as downloaded below.
                    if (AudioCacheService.this.isDownloadPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.foregroundCount;
                        // Clamping at zero keeps extra results from driving the count negative. A
                        // changed map is saved before stopForeground(true) removes the
                        // notification.
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                        return;
                    }

                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast; they only release the pending
                // entry and the foreground count for a tracked URI.
                key = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCacheIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCacheIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Receives FileDownloader broadcasts. A result applies to the current map when its
     * AUDIO_CACHE_FILENAME tag equals the current file name at receipt, or when the current map
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String cacheFileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            String action = intent.getAction();
            String uri;
            if ("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // cacheMap is used without a null check because this receiver is registered
                    // only after onCreate has ensured a map and is unregistered in onDestroy
                    // before the map is cleared.
                    if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(uri)) {
                        String toPath = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding the URI here also tracks a running download that was not queued
                        // through startDownload, so repeat requests for it stay no-ops.
                        AudioCacheService.this.addPendingDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean wasPending;
                    String toPath;
                    if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(uri)) {
                        toPath = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH");
                        // A finished download is pinned and set DOWNLOADED, and both changes mark
                        // the cache as unsaved.
                        AudioCacheService.this.cacheMap.setItemPinned(uri, true);
                        AudioCacheService.this.cacheMap.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the URI is removed from the set; a result for the
                        // current cache counts as pending even if the URI was never tracked.
                        wasPending = isCurrentCache || AudioCacheService.this.isDownloadPending(uri);

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        if (wasPending) {
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Both branches can run for one result: when the current map holds the URI but
                    // the download was tagged with another cache file, the current map is updated
                    // and the updater is started as well.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        toPath = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.quaravia.fm.radio.Guernsey.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, so AUTOPLAY and AUTOPLAY_INTENT
                                // reach AudioCacheUpdaterReceiver through the updater.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.KEY", uri);
                            updaterIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            } else if ("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(uri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.quaravia.fm.radio.Guernsey.extra.PROGRESS_BYTES", 0L);
                    String contentText = "";
                    long totalBytes = intent.getLongExtra("com.quaravia.fm.radio.Guernsey.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.TO_PATH");
                    if (toPath != null) {
                        // Show only the file name part of the target path.
                        int separator;
                        // The last '/' is used, or else the last '\\'. For example,
                        // "/x/cache/a.mp3" shows "a.mp3". A path with neither separator is shown
                        // whole.
                        if ((separator = toPath.lastIndexOf('/')) < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }

                        contentText = toPath;
                        if (separator >= 0) {
                            contentText = toPath.substring(separator + 1);
                        }
                    }

                    // Notifying under the foreground id updates the existing notification in
                    // place. Example: a total of 2000 bytes with 500 received shows a bar a
                    // quarter full, with the file name as the text.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(contentText).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else {
                if ("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    uri = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(uri))) {
                        // Only the CANCELLED status is set here; no AudioCache broadcast is sent
                        // apart from the status change itself.
                        AudioCacheService.this.cacheMap.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrentCache || AudioCacheService.this.isDownloadPending(uri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if ("com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(uri))) {
                        // The ERROR broadcast carries the downloader's message when one is
                        // present; otherwise broadcastError sends an empty FILE extra and no
                        // message.
                        AudioCacheService.this.cacheMap.setItemStatus(uri, CacheItem.CacheStatus.ERROR);

                        String errorMessage;
                        if ((errorMessage = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.ERROR_MESSAGE")) != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (isCurrentCache || AudioCacheService.this.isDownloadPending(uri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Receives AudioCacheLoader results. A plain load is acted on only for the current file or the
     * file in loadingFileName, while a MERGE_AND_DELETE load folds another cache file into the
     * in-memory cache and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    AudioCacheMap cacheMap;
                    String path;
                    if (intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.MERGE_AND_DELETE", false)) {
                        // The merge needs a map that the loader registered under the merged file's
                        // name; without one the result is ignored, and a merge of the current file
                        // is ignored as well.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName) && (cacheMap = getCacheMap(fileName)) != null) {
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                cacheMap.statusListener = AudioCacheService.this.cacheMapListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    // The in-memory entries are merged into the loaded map, and
                                    // the loaded map then becomes the current one.
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                // Re-registering under the current name lets later lookups by that
                                // name find the adopted map.
                                registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                            }

                            // The merged cache file is no longer needed.
                            File file = AudioCacheService.this.getFileStreamPath(fileName);
                            path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean result) {
                                    }
                                };
                                // Deletion runs in the background, and its outcome is not acted
                                // on.
                                new FileDeleteTask(deleteCallback).execute(path);
                            }

                            // Flagging the file keeps mergeCacheFile from loading it again, and
                            // removing its registry entry drops the map under the old name.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                                audioCacheMaps.remove(fileName);
                            }

                            // Stamping the change time makes hasUnsavedChanges true, so the merged
                            // map is saved under the current name later.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // setCurrentFile finds the map registered for this name, rewires its
                        // listeners and merges the previous in-memory map into it unless both are
                        // the same object.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }

                        long now = System.currentTimeMillis();
                        AudioCacheService.this.lastChangeTime = now;
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing the name afterwards lets a later startLoader for the same file
                        // run again.
                        AudioCacheService.this.loadingFileName = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // A file that is not current was only loaded into the registry.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                // Only a cancellation of the load in flight is reported and cleared; others are
                // ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }

            } else if ("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                // A missing merge file is only flagged, with no broadcast; a missing file for the
                // load in flight becomes an ERROR broadcast.
                if (intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }

            } else {
                if ("com.quaravia.fm.radio.Guernsey.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                    // Errors from merge loads are dropped, and only an error for the load in
                    // flight is reported and cleared.
                    if (!intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Receives AudioCacheSaver results. A result counts only when its name equals savingFileName,
     * so results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.quaravia.fm.radio.Guernsey.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, to the time it started;
                    // cancelled or failed saves leave the cache marked as changed.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    // Announces the confirmed save with the file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    // Whatever the outcome of the save, a file waiting in pendingFileName is
                    // loaded only once the save has ended, and is then cleared.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.quaravia.fm.radio.Guernsey.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction("com.quaravia.fm.radio.Guernsey.AudioCache.broadcast.CANCELLED");
                    cancelledIntent.addCategory("android.intent.category.DEFAULT");
                    cancelledIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME", fileName);
                    // A cancelled save is reported with the same CANCELLED action used for
                    // cancelled loads, and it leaves the cache marked as changed.
                    localBroadcastManager.sendBroadcast(cancelledIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.quaravia.fm.radio.Guernsey.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A failed save sends an ERROR broadcast with no message, and savingFileName
                    // is cleared so the same name can be saved again.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }
}
