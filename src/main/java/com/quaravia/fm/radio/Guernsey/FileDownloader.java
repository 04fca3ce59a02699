/*
 * Downloads a URL to a file on the IntentService worker thread, one queued request at a time, and
 * reports each stage as a local broadcast that carries the request's own extras. onHandleIntent
 * reads the request, records its URI and timestamp in shared fields, and calls downloadFile, which
 * holds a Wi-Fi lock while HttpUtils streams the body and a ProgressListener sends progress.
 * Cancel intents are handled in onStartCommand on the main thread before they are queued. They
 * either stop the running download through the shared cancelled flags or, for a URI not yet
 * running, leave a timestamp in queuedCancels for onHandleIntent to check.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
    public static final String BROADCAST_DOWNLOADED = "com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.quaravia.fm.radio.Guernsey.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.quaravia.fm.radio.Guernsey.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.quaravia.fm.radio.Guernsey.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.quaravia.fm.radio.Guernsey.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.quaravia.fm.radio.Guernsey.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.quaravia.fm.radio.Guernsey.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaravia.fm.radio.Guernsey.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.quaravia.fm.radio.Guernsey.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.quaravia.fm.radio.Guernsey.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.quaravia.fm.radio.Guernsey.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.quaravia.fm.radio.Guernsey.extra.ERROR_MESSAGE";
    /**
     * Set in onCreate. Every status broadcast goes through it, so receivers must register with
     * LocalBroadcastManager to see them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download. onStartCommand and onDestroy read it from the main thread to
     * flag the running transfer.
     */
    ProgressListener progressListener;
    /**
     * Reset by onHandleIntent at the start of each request. Set to true by a matching cancel or by
     * onDestroy, and read by ProgressListener.onProgress.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request in onHandleIntent, null between requests; onStartCommand matches cancel
     * URIs against it.
     */
    private volatile String sourceUri;
    private volatile long requestTimestamp;
    /** Cancel timestamps of uris cancelled while still queued. Guarded by this. */
    private final Map<String, Long> queuedCancels = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success. It returns null when the parameters are null or the
     * download failed; in the failure case an ERROR broadcast has already gone out. When the file
     * exists and overwrite is false, it returns the existing file without any network access, so
     * the caller still reports DOWNLOADED.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent requestIntent) {
        File toFile = null;
        if ((fromUri != null) && (toPath != null)) {
            toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL. For example, a URL ending
            // in /show.mp3 would give show.mp3 inside that directory.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // IllegalArgumentException is not an IOException, so the catch below does not
                    // handle it and no ERROR broadcast is sent from this method.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            if ((overwrite) || (!(toFile.exists()))) {
                boolean isDownloaded = false;
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "Andromo-FileDownloader");
                try {
                    // lock wifi
                    if (wifiLock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock however often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // The download goes on without the lock if acquiring it is not
                            // supported.
                            ex.printStackTrace();
                        }
                    }
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        intent.putExtras(requestIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(intent);
                    // The listener gets its own copy of the request intent, and it starts
                    // uncancelled. A cancel that arrived earlier is still seen through the
                    // service's cancelled flag.
                    this.progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection urlConnection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (urlConnection != null) {
                        if ((unacceptableMimeTypes != null) && (HttpUtils.matchesContentType(urlConnection, unacceptableMimeTypes))) {
                            urlConnection.disconnect();
                            // FileNotFoundException is an IOException, so the catch below turns
                            // this into an ERROR broadcast with this message.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpUtils.downloadToFile(urlConnection, toFile, progressListener);
                    }
                    isDownloaded = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendErrorBroadcast(fromUri, ex.getMessage(), requestIntent);
                } finally {
                    // The finally block runs on success, on IOException and on any other
                    // exception, so the Wi-Fi lock is not left held.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
                if (!isDownloaded) {
                    toFile = null;
                }
            }
        }
        return toFile;
    }

    /**
     * The broadcast copies the given intent's extras. For a cancel of the running download that is
     * the cancel intent, not the original request.
     */
    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error message comes either from the exception or from a string resource, and the
     * broadcast carries the given intent's extras.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService may be destroyed while the worker thread is still in downloadFile. Setting
     * both flags makes the next onProgress call return true.
     */
    @Override
    public void onDestroy() {
        // cancel download
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent requestIntent) {
        // Cancel requests were handled in onStartCommand; run here they would report ERROR.
        if (ACTION_CANCEL.equals(requestIntent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can match cancel requests against the download now
        // running. A cancel that came while this request was queued (and is not older) applies.
        synchronized (this) {
            sourceUri = requestIntent.getStringExtra(EXTRA_FROM_URI);
            requestTimestamp = requestIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
            Long cancelTime = queuedCancels.remove(sourceUri);
            // Worked example: a queued cancel at 200 against a request stamped 150 cancels it. A
            // cancel at 100 against 150 does not, because it predates the request. A zero on
            // either side always cancels. The entry is removed either way, so one stale cancel
            // cannot affect a later request for the same URI.
            cancelled = cancelTime != null && (cancelTime == 0 || requestTimestamp == 0 || cancelTime >= requestTimestamp);
        }
        // A snapshot taken before the download starts. A later cancel from onStartCommand sets
        // cancelled but not this, which shows whether CANCELLED still needs sending here.
        boolean cancelledWhileQueued = cancelled;
        String toPath = requestIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = requestIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = requestIntent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no overwrite extra, an existing file is replaced.
        boolean overwrite = requestIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((sourceUri != null) && (toPath != null)) {
            // A request cancelled while it was queued skips downloadFile entirely, so no
            // DOWNLOADING or PROGRESS broadcast is sent for it.
            File downloadedFile = cancelled ? null : downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, requestIntent);

            // Checked before the result, so a cancelled request never reports DOWNLOADED. A cancel
            // of the running download was broadcast by onStartCommand already.
            if (cancelled) {
                if (cancelledWhileQueued) {
                    sendCancelledBroadcast(sourceUri, requestIntent);
                }
            } else {
                if (downloadedFile != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        intent.putExtras(requestIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, sourceUri);
                    intent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(intent);
                }
            }
        } else {
            // sourceUri may itself be null here. The ERROR broadcast carries whatever the request
            // held.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), requestIntent);
        }
        // Cleared so that cancels arriving between requests are queued instead of matching a
        // finished download. requestTimestamp is left as it was.
        sourceUri = null;
    }

    /**
     * Runs on the main thread for each start intent before super queues it. Cancel intents are
     * queued too, and onHandleIntent later ignores them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // cancel download
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean isValidRequest = true;
                    // A cancel older than the running request does not stop it. For example, a
                    // cancel stamped 100 against a running request stamped 150 is rejected.
                    // Because its URI is non-empty, it falls to the queued branch and is stored
                    // with 100 for a later request to weigh.
                    if ((timestamp != 0) && (requestTimestamp != 0) &&
                            (timestamp < requestTimestamp)) {
                        isValidRequest = false;
                    }
                    synchronized (this) {
                        // A cancel without a URI stops whatever is running, and broadcasts
                        // CANCELLED even when nothing runs. An empty URI matches nothing and is
                        // never queued.
                        if ((fromUri == null) ||
                                ((fromUri.length() > 0) && (fromUri.equals(sourceUri)) && (isValidRequest))) {
                            this.cancelled = true;
                            if (progressListener != null) {
                                progressListener.cancelled = true;
                            }
                            sendCancelledBroadcast(sourceUri, intent);
                        } else if (fromUri.length() > 0) {
                            // Not running yet: onHandleIntent cancels it when its turn comes.
                            queuedCancels.put(fromUri, timestamp);
                        }
                    }
                }
            }
        }
        // Keeps the default IntentService behaviour: the intent is queued for onHandleIntent and
        // the start mode is unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards HttpUtils download callbacks as PROGRESS broadcasts for one URL, and reports back
     * whether the transfer should stop.
     */
    final class ProgressListener implements HttpUtils.DownloadCallback {
        private String url;
        private Intent requestIntent;
        private long totalBytes;
        /**
         * Written from the main thread by onStartCommand and onDestroy, and read on the worker
         * thread in onProgress.
         */
        boolean cancelled;

        ProgressListener(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void onContentLength(long totalBytes) {
            // totalBytes stays 0 until this runs, so earlier PROGRESS broadcasts report a total of
            // 0.
            this.totalBytes = totalBytes;
        }

        /**
         * Worked example: a 100 MiB body (104857600 bytes) gives 5242880, which is above the
         * floor, so that is used. A 10 MiB body gives 524288, which is raised to 2097152. An
         * unknown or zero length also gives 2097152.
         */
        @Override
        public final int getProgressInterval() {
            // return update increment of 5% of total bytes, with a minimum of 2MB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        /**
         * No broadcast once cancelled, and the return value is the cancel flag. The service's flag
         * counts too, for a cancel that came before this listener replaced the previous one.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled || FileDownloader.this.cancelled;
        }
    }
}
