/*
 * Runs the download cache end to end under Robolectric. setUp starts a local HttpServer that
 * serves a chime asset, an HTML page and a slow 4 MB file, builds an AppHost, and registers a
 * receiver that records every cache, downloader and loader broadcast in seen. Each test starts
 * work through the screen's context menu or through intents to AudioCacheService. It then settles
 * on a condition over seen or the cache state, and asserts on broadcast extras, files in the cache
 * directory and the foreground notification. Two latches hold the slow file so a test can act
 * while that download is midway.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache run as its callers run it: the station screen's track menu and the cache
 * service's start intents, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package prefix shared by every action and extra name. CACHE and DOWNLOADER prefix the
     * two broadcast families the receiver listens for.
     */
    private static final String X = "com.quaravia.fm.radio.Guernsey.";
    private static final String CACHE = X + "AudioCache.broadcast.";
    private static final String DOWNLOADER = X + "FileDownloader.broadcast.";
    /**
     * The screen's cache file name, written by the merge test and unregistered in tearDown.
     */
    private static final String SCREEN_CACHE = "Shoutcastradio_1607093899_097301bd24_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in arrival order. count and last search it, so each
     * expected count includes what earlier steps of the same test sent.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Released by serve once the first 64 KB of slow.mp3 has been sent, so a test knows that
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds back the rest of slow.mp3 until a test counts it down. tearDown also releases it, so
     * no server thread stays blocked.
     */
    private final CountDownLatch slowGo = new CountDownLatch(1);
    private ExecutorService pool;
    private HttpServer server;
    private String base;
    private byte[] chime;
    private AppHost host;
    private AudioCacheService cache;
    /**
     * The download notification, read at each PROGRESS broadcast, so after a download it holds the
     * figures of the last step.
     */
    private Notification progressNotification;
    /**
     * Whether the cache service was still in the foreground when the download of again/chime.mp3
     * began; it stays null until that broadcast arrives.
     */
    private Boolean foregroundWhenSecondStarted;

    @Before
    public void setUp() throws IOException {
        chime = read(app.getAssets().open("audio/chime.mp3"));
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every data source given to a ShadowMediaPlayer reports a 1000 ms duration and no
        // preparation delay, so the audio service can prepare and play downloaded files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AppHost resets LocalBroadcastManager, so the receiver below must be registered only
        // after AppHost is built.
        host = new AppHost(app);
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "CANCELLED"}) {
            filter.addAction(DOWNLOADER + action);
        }
        filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receivers, so it sees what they have just done.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
                if ((DOWNLOADER + "PROGRESS").equals(intent.getAction())) {
                    // Read at each progress step, because the notification reflects the download
                    // only while it runs.
                    progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                } else if ((DOWNLOADER + "DOWNLOADING").equals(intent.getAction()) && intent.getStringExtra(X + "extra.FROM_URI").endsWith("again/chime.mp3")) {
                    // Records whether the service kept its foreground state for the download that
                    // runs after the cancelled ones.
                    foregroundWhenSecondStarted = !shadowOf(cache).isForegroundStopped();
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a held slow.mp3 response finish, so server.stop and the pool shutdown are not left
        // waiting on it.
        slowGo.countDown();
        server.stop(0);
        pool.shutdownNow();
        for (String name : new String[]{"audio_cache.dat", "other.dat", SCREEN_CACHE}) {
            // Unregisters the named cache maps so the next test starts without them.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @Test
    public void downloadFromTrackMenuKeepsTheFileAndPlaysIt() throws Exception {
        Shoutcastradio_1607093899_097301bd24 screen = openScreen("chime.mp3");
        String uri = base + "chime.mp3";
        AudioService audio = host.service(AudioService.class);

        // Group 11 on row 0; the test expects it to download the file and then start playing it.
        assertTrue(screen.onContextItemSelected(menuItem(11, 0)));
        // Waits for exactly one DOWNLOADED broadcast for this URI and for local playback rather
        // than streaming.
        settle(() -> count(CACHE + "DOWNLOADED", uri) == 1 && audio.isPlaying() && !audio.isStreaming());

        String path = last(CACHE + "DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        assertEquals(new File(cache.getCacheDirectory(), "chime.mp3").getAbsolutePath(), path);
        assertArrayEquals(chime, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // The foreground notification showed the file and its progress, and went when it was done.
        assertEquals(chime.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(chime.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("chime.mp3", progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The screen's AUTOPLAY_INTENT reached the audio service, which plays the downloaded file.
        assertEquals(uri, audio.getCurrentItem().uri);
        // The player field is private, so reflection reads it to compare its data source with the
        // downloaded path.
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertFalse(audio.isStreaming());

        // Clear (group 18) stops the track it plays.
        screen.onContextItemSelected(menuItem(18, 0));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertNull(audio.getCurrentItem());
    }

    @Test
    public void cachedItemIsAnsweredFromDiskAndFetchedAgainWhenItsFileIsGone() throws Exception {
        String uri = base + "chime.mp3";
        download(uri, 1);

        // A second DOWNLOAD of a URI already on disk is expected to answer ALREADY_IN_CACHE with
        // the same path as the first download.
        startCache("DOWNLOAD", uri);
        settle(() -> count(CACHE + "ALREADY_IN_CACHE", uri) == 1);
        File file = new File(last(CACHE + "ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(last(CACHE + "DOWNLOADED").getStringExtra(X + "extra.TO_PATH"), file.getAbsolutePath());
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
        // Only one DOWNLOADING broadcast came, so the second request never reached the downloader.
        assertEquals(1, count(DOWNLOADER + "DOWNLOADING", uri));
        // Nothing is downloading, so no "Downloading" notification stays up.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With its file deleted, the next DOWNLOAD fetches it again, bringing the DOWNLOADED count
        // to 2, and writes to the same path.
        assertTrue(file.delete());
        download(uri, 2);
        assertArrayEquals(chime, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pageServedAsHtmlIsRefusedAndStreamsAreNotOffered() throws Exception {
        Shoutcastradio_1607093899_097301bd24 screen = openScreen("page.html", "stream");
        String uri = base + "page.html";

        // Group 12 on row 0 requests the download; the server answers with text/html.
        screen.onContextItemSelected(menuItem(12, 0));
        settle(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.ERROR);

        assertEquals("Unacceptable content-type.", last(CACHE + "ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(uri).status);
        // The refused response leaves no file at all in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A live stream is never downloaded: neither menu entry asks the cache service.
        screen.onContextItemSelected(menuItem(11, 1));
        screen.onContextItemSelected(menuItem(12, 1));
        assertFalse(cache.containsItem(base + "stream"));
    }

    @Test
    public void cancelEndsQueuedAndRunningDownloadsAndTheNextOneStillRuns() throws Exception {
        Shoutcastradio_1607093899_097301bd24 screen = openScreen("slow.mp3", "chime.mp3", "again/chime.mp3");
        String slow = base + "slow.mp3";
        String queued = base + "chime.mp3";
        // Rows 0 to 2 are requested in order, so slow.mp3 runs first and the other two wait behind
        // it.
        for (int row = 0; row < 3; row++) {
            screen.onContextItemSelected(menuItem(12, row));
        }
        // Before cancelling, both conditions must hold: the server has sent its first chunk and
        // the item is DOWNLOADING. This way the cancel hits a running download.
        settle(() -> slowStarted.getCount() == 0 && cache.getCacheItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(queued).status);

        // The screen's cancel (group 13), through the cache service it has bound.
        screen.onContextItemSelected(menuItem(13, 1));
        screen.onContextItemSelected(menuItem(13, 0));
        settle(() -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        // The downloader stays up for the download queued behind.
        assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        // Releasing the held response lets the server thread finish; after that the download of
        // again/chime.mp3 is expected to complete.
        slowGo.countDown();
        settle(() -> count(CACHE + "DOWNLOADED", base + "again/chime.mp3") == 1);

        assertEquals(1, count(DOWNLOADER + "CANCELLED", slow));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(queued).status);
        // The cancelled queued item never started downloading.
        assertEquals(0, count(DOWNLOADER + "DOWNLOADING", queued));
        String[] left = new File(cache.getCacheDirectory()).list();
        assertEquals(1, left.length);
        // again/chime.mp3 has the same file name as chime.mp3, and the test expects it to be
        // stored as chime-1.mp3. The single entry also shows that nothing of slow.mp3 remains.
        assertEquals("chime-1.mp3", left[0]);
        // The download after the cancelled ones ran in the foreground, which ended with it.
        assertTrue(foregroundWhenSecondStarted);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        // Selects a named cache file before the download, so the item belongs to that file.
        cache.selectCacheFileByName("audio_cache.dat");
        String slow = base + "slow.mp3";
        startCache("DOWNLOAD", slow);
        settle(() -> slowStarted.getCount() == 0);
        // Switching mid-download makes other.dat current while slow.mp3 is still held.
        cache.selectCacheFileByName("other.dat");
        // The switch saved the outgoing file; the download ends after that.
        settle(() -> count(CACHE + "SAVED", null) == 1);
        slowGo.countDown();
        settle(() -> count(CACHE + "DOWNLOADED", slow) == 1);

        // 4 << 20 is 4194304 bytes, the 64 chunks of 65536 bytes that serve sends for slow.mp3.
        assertEquals(4 << 20, new File(last(CACHE + "DOWNLOADED").getStringExtra(X + "extra.TO_PATH")).length());
        // Reading audio_cache.dat from disk shows the finished download was written to the file it
        // began under.
        CacheItem item = AudioCacheMap.load(app, "audio_cache.dat").getItem(slow);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // The current map, other.dat, never receives the item.
        assertFalse(cache.containsItem(slow));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteFromTrackMenuRemovesTheFile() throws Exception {
        Shoutcastradio_1607093899_097301bd24 screen = openScreen("chime.mp3");
        String uri = base + "chime.mp3";
        File file = download(uri, 1);

        screen.onContextItemSelected(menuItem(19, 0));
        settle(() -> count(CACHE + "DELETED", uri) == 1);

        assertEquals(file.getAbsolutePath(), last(CACHE + "DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.READY, item.status);
        assertFalse(item.pinned);
    }

    @Test
    public void mergeFoldsTheScreensCacheFileInAndEvictionsDeleteTheirFiles() throws Exception {
        String uri = base + "chime.mp3";
        download(uri, 1);
        // The first file chosen (here missing) takes in the entries held so far.
        cache.selectCacheFileByName("audio_cache.dat");
        // audio_cache.dat does not exist, so one ERROR broadcast is expected for the load.
        settle(() -> count(CACHE + "ERROR", null) == 1);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        // The screen's own cache file is full: one more item pushes its oldest one out.
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String oldest = base + "old.mp3";
        File oldFile = new File(cache.getCacheDirectory(), "old.mp3");
        Files.write(oldFile.toPath(), chime);
        screenMap.setItemStatus(oldest, CacheItem.CacheStatus.READY);
        screenMap.setFilePath(oldest, oldFile.getPath());
        // With old.mp3 first, this fills the map to exactly its default size. One more entry on
        // merge then evicts old.mp3 as the oldest.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            screenMap.setItemStatus(base + "t" + i + ".mp3", CacheItem.CacheStatus.READY);
        }
        screenMap.save(app, SCREEN_CACHE);

        cache.mergeCacheFile(SCREEN_CACHE);
        // The merge is done once LOADED has arrived and the screen's file has been deleted from
        // app storage.
        settle(() -> count(CACHE + "LOADED", null) == 1 && !app.getFileStreamPath(SCREEN_CACHE).exists());

        assertEquals(SCREEN_CACHE, last(CACHE + "LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(cache.containsItem(base + "t1.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        // The eviction broadcasts DELETED for old.mp3 and removes its file, while chime.mp3 keeps
        // its file.
        assertEquals(1, count(CACHE + "DELETED", oldest));
        assertFalse(cache.containsItem(oldest));
        assertFalse(oldFile.exists());
        assertTrue(new File(cache.getCachedFilePath(uri)).exists());

        // A merged file is not looked for again.
        cache.mergeCacheFile(SCREEN_CACHE);
        // A second merge of the same name starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void saveAndLoadKeepTheCacheInItsFileAcrossSwitches() throws Exception {
        cache.selectCacheFileByName("audio_cache.dat");
        String uri = base + "chime.mp3";
        download(uri, 1);
        // The finished download saved the cache.
        settle(() -> count(CACHE + "SAVED", null) == 1);
        // After the delete the item is READY again in memory, a change the next save has to write.
        startCache("DELETE", uri);
        settle(() -> count(CACHE + "DELETED", uri) == 1);

        // ONLY_IF_CHANGED writes because of the delete; reloading the file shows READY.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        settle(() -> count(CACHE + "SAVED", null) == 2);
        assertEquals(CacheItem.CacheStatus.READY, AudioCacheMap.load(app, "audio_cache.dat").getStatus(uri));
        // Nothing has changed since, so this save should write nothing. The null-condition settle
        // runs up to 1.5 s, and the SAVED count stays at 2.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.settle(1500, null);
        assertEquals(2, count(CACHE + "SAVED", null));

        // A change made after a save has written the file, before its answer comes, is still unsaved.
        cache.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 0);
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // Makes the change below come strictly later than the save just run.
        Thread.sleep(5);
        cache.setItemStatus(base + "late.mp3", CacheItem.CacheStatus.READY);
        // Delivers the saver's answer only now, after the change.
        ShadowLooper.idleMainLooper();
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        // SAVED reaches 4, counting the hand-run save and this ONLY_IF_CHANGED save. The latter
        // still treats late.mp3 as unsaved.
        settle(() -> count(CACHE + "SAVED", null) == 4);
        assertEquals(CacheItem.CacheStatus.READY, AudioCacheMap.load(app, "audio_cache.dat").getStatus(base + "late.mp3"));

        // Another file starts from its own (here missing) content.
        cache.selectCacheFileByName("other.dat");
        host.settle(1500, null);
        // other.dat is missing, so the new map has none of audio_cache.dat's entries.
        assertFalse(cache.containsItem(uri));

        // Loaded while another file is current, then selected: its entries come from the file.
        app.startService(cacheIntent("LOAD_CACHE").putExtra(X + "extra.FILENAME", "audio_cache.dat"));
        settle(() -> count(X + "AudioCacheLoader.broadcast.LOADED", null) == 1);
        cache.selectCacheFileByName("audio_cache.dat");
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
        // A later load of the now current file is carried out and answered.
        app.startService(cacheIntent("LOAD_CACHE"));
        settle(() -> count(CACHE + "LOADED", null) == 1);
        assertEquals("audio_cache.dat", last(CACHE + "LOADED").getStringExtra(X + "extra.FILENAME"));
    }

    /**
     * Answers .html paths with an HTML page, slow.mp3 with a held 4 MB body, and every other path
     * with the chime bytes as audio/mpeg.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith(".html")) {
                send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes("UTF-8"));
            } else if (path.equals("/slow.mp3")) {
                // 4 MB, held after the first 64 KB until the test lets it go on.
                byte[] chunk = new byte[1 << 16];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares all 64 chunks up front, so the client knows the total size while only
                // the first chunk has been sent.
                exchange.sendResponseHeaders(200, 64L * chunk.length);
                OutputStream out = exchange.getResponseBody();
                out.write(chunk);
                out.flush();
                slowStarted.countDown();
                // Waits at most 60 seconds for the test, then sends the remaining 63 chunks.
                slowGo.await(60, TimeUnit.SECONDS);
                for (int i = 1; i < 64; i++) {
                    out.write(chunk);
                }
            } else {
                send(exchange, "audio/mpeg", chime);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancelled download).
        } finally {
            // Closing the exchange here ends every response, including those written by send.
            exchange.close();
        }
    }

    /**
     * Writes the headers and body but leaves closing to serve's finally block.
     */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The Shoutcast screen, its saved playlist holding these paths of the server as files. */
    private Shoutcastradio_1607093899_097301bd24 openScreen(String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (String path : paths) {
            boolean stream = path.equals("stream");
            // Only the path "stream" is typed STREAM; every other path is a FILE on the local
            // server.
            items.put(new JSONObject().put("title", path).put("uri", base + path).put("type", stream ? "STREAM" : "FILE"));
        }
        String json = items.toString();
        // substring drops the array's outer brackets, so writePlaylist gets the items only.
        PlaylistManagerTest.writePlaylist("Shoutcastradio_1607093899_097301bd24_playlist.json", System.currentTimeMillis(), json.substring(1, json.length() - 1));
        Shoutcastradio_1607093899_097301bd24 screen = host.start(Shoutcastradio_1607093899_097301bd24.class,
                new Intent(app, Shoutcastradio_1607093899_097301bd24.class)).get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until the list shows one row per path, so row positions match the order the paths
        // were given.
        settle(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == paths.length);
        return screen;
    }

    private static MenuItem menuItem(int group, int position) {
        // The row position is used as both order and item id, and the menu action as the group id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setItemId(position);
        item.setGroupId(group);
        return item;
    }

    private Intent cacheIntent(String action) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void startCache(String action, String uri) {
        app.startService(cacheIntent(action).putExtra(X + "extra.FROM_URI", uri));
    }

    /** Sends DOWNLOAD and waits for the downloaded count to reach times; returns the file. */
    private File download(String uri, int times) {
        startCache("DOWNLOAD", uri);
        // times counts every DOWNLOADED broadcast for the URI so far, so a repeat download waits
        // for 2.
        settle(() -> count(CACHE + "DOWNLOADED", uri) == times);
        return new File(last(CACHE + "DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
    }

    private void settle(java.util.function.BooleanSupplier done) {
        // Allows up to 30 seconds, then fails with "timed out" if the condition still does not
        // hold.
        host.settle(30000, done);
        assertTrue("timed out", done.getAsBoolean());
    }

    private int count(String action, String uri) {
        int count = 0;
        for (Intent intent : seen) {
            // A null uri counts every broadcast with the action; otherwise the FROM_URI extra must
            // match.
            if (action.equals(intent.getAction()) && (uri == null || uri.equals(intent.getStringExtra(X + "extra.FROM_URI")))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the most recent broadcast with the action, or null if none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : seen) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
