package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quaravia.fm.radio.Guernsey.stubs.ShoutcastStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the Shoutcast screen's saved playlist file; writePlaylist uses the same playlist id
     * the screen uses.
     */
    private static final String S_FILE = "Shoutcastradio_1607093899_097301bd24_playlist.json";
    private static final String S_PREFIX = Shoutcastradio_1607093899_097301bd24_PlaylistManager.getActionPrefix();
    private static final String R_PREFIX = Radio243280_PlaylistManager.getActionPrefix();
    /**
     * Prefix of the managers' request and broadcast extras, such as STATUS, FILENAME and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.";
    private static final List<String> STATIONS = List.of("Guernsey FM One <http://localhost:18001/>", "Sarnia Talk <http://localhost:18003/>");

    private AppHost host;
    private final List<String> events = new ArrayList<>();
    private ShoutcastStandIn server;
    /**
     * A listener on a station port that never replies, so an expansion fetching from that port
     * waits; tearDown closes it if a test left it open.
     */
    private ServerSocket hanging;

    @Before
    public void setUp() {
        // Every data source gets a 3600000 ms, one hour, duration and no preparation delay, so any
        // station or asset plays without being registered first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new AppHost(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter();
        // Actions are prefix + "broadcast." + outcome, for each of five outcomes under both
        // managers.
        for (String prefix : new String[] { S_PREFIX, R_PREFIX }) {
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // Every category on an intent must appear in the filter, so CATEGORY_DEFAULT is listed to
        // let broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only the part after "broadcast." is kept, so both managers' events read alike
                // and events does not tell them apart.
                events.add(intent.getAction().replaceFirst(".*broadcast\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws IOException {
        if (server != null) {
            server.stop();
        }
        if (hanging != null) {
            hanging.close();
        }
    }

    @Test
    public void expandableScreenExpandsItsPlaylistFilesThenReopensFromTheSavedFile() throws IOException {
        server = ShoutcastStandIn.start();
        ActivityController<Shoutcastradio_1607093899_097301bd24> screen = host.start(Shoutcastradio_1607093899_097301bd24.class, new Intent());
        host.settle(15000, () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(STATIONS, rows(screen.get()));
        events.clear();
        screen.pause().stop().destroy();
        // Destroying the screen saves again; waiting for that save makes sure the file is written
        // before the server stops.
        host.settle(5000, () -> events.contains("PLAYLIST_SAVED"));

        // With the server gone, only the saved file can give the stations.
        server.stop();
        events.clear();
        screen = host.start(Shoutcastradio_1607093899_097301bd24.class, new Intent());
        host.settle(5000, () -> events.contains("PLAYLIST_SAVED"));
        // The second open loads the saved file instead of expanding, then saves again.
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(STATIONS, rows(screen.get()));
    }

    @Test
    public void refreshItemExpandsAgainWithItsSpinnerUntilExpandedOrError() throws IOException {
        Activity radio = host.start(Radio243280.class, new Intent()).get();
        // The radio screen's toolbar has no refresh item at all.
        assertNull(((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

        server = ShoutcastStandIn.start();
        Activity screen = host.start(Shoutcastradio_1607093899_097301bd24.class, new Intent()).get();
        host.settle(15000, () -> events.contains("PLAYLIST_SAVED"));
        events.clear();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        MenuItem refresh = pressRefresh(screen);
        // The refresh item's action view stays expanded as a spinner while the expansion runs, and
        // collapses once it is saved.
        assertTrue(refresh.isActionViewExpanded());
        host.settle(15000, () -> events.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
        // The expanded playlist keeps the shuffle turned on before: the next tap turns it off.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the refresh ends in ERROR_EXPANDING, the spinner collapses, and
        // the rows on screen stay as they were.
        server.stop();
        pressRefresh(screen);
        assertTrue(refresh.isActionViewExpanded());
        host.settle(15000, () -> events.contains("ERROR ERROR_EXPANDING"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(STATIONS, rows(screen));
    }

    @Test
    public void stopSavesUnlessExpandingRestartReloadsOrExpandsAndOpenWaitsForTheManager() throws IOException {
        server = ShoutcastStandIn.start();
        ActivityController<Shoutcastradio_1607093899_097301bd24> screen = host.start(Shoutcastradio_1607093899_097301bd24.class, new Intent());
        host.settle(15000, () -> events.contains("PLAYLIST_SAVED"));

        events.clear();
        screen.pause().stop();
        // Stopping the screen starts a SAVE; peekNextStartedService reads the queued intent
        // without removing it.
        assertEquals(S_PREFIX + "action.SAVE", shadowOf(host.app).peekNextStartedService().getAction());
        host.settle(5000, () -> events.contains("PLAYLIST_SAVED"));
        events.clear();
        screen.restart();
        Intent load = shadowOf(host.app).peekNextStartedService();
        assertEquals(S_PREFIX + "action.LOAD", load.getAction());
        // The restart asks for LOAD with a maximum age of 86400000 ms, 24 hours;
        // managersReportBadNamesMissingAndStaleFiles expects a 25-hour-old file to come back
        // STALE.
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        // Two events: the load and the save after it.
        host.settle(5000, () -> events.size() == 2);
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);

        // A manager stopped between expanding and saving leaves EXPANDED behind.
        events.clear();
        screen.resume().pause().stop();
        host.settle(5000, () -> events.contains("PLAYLIST_SAVED"));
        // Writing EXPANDED into the manager's preferences makes the restart look as if it follows
        // an interrupted expansion, and the screen then asks for EXPAND instead of LOAD.
        host.app.getSharedPreferences("com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        events.clear();
        screen.restart().resume();
        assertEquals(S_PREFIX + "action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
        host.settle(15000, () -> events.contains("PLAYLIST_SAVED"));

        // While an expansion hangs on a playlist file, stopping the screen saves nothing.
        server.stop();
        server = null;
        // Port 18001 is now held by a socket that never replies, so the refresh's expansion hangs
        // on the playlist file there.
        hanging = new ServerSocket(18001, 50, InetAddress.getLoopbackAddress());
        pressRefresh(screen.get());
        host.settle(5000, () -> Shoutcastradio_1607093899_097301bd24_PlaylistManager.isExpanding(host.app));
        screen.pause().stop();
        // The test expects no service start to be queued: while an expansion runs, stopping the
        // screen asks for no SAVE.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A screen opened meanwhile asks for nothing and shows the spinner until that expansion ends.
        Activity second = Robolectric.buildActivity(Shoutcastradio_1607093899_097301bd24.class).setup().get();
        ShadowLooper.idleMainLooper();
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertFalse(started.getAction().startsWith(S_PREFIX));
        }
        MenuItem refresh = ((Toolbar) second.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Its spinner is shown because the first screen's expansion is still running.
        assertTrue(refresh.isActionViewExpanded());
        hanging.close();
        // Closing the socket ends the hanging expansion with ERROR_EXPANDING, and the second
        // screen's spinner collapses.
        host.settle(15000, () -> events.contains("ERROR ERROR_EXPANDING"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void m3uAddressWithAQueryIsExpandedWhole() throws IOException {
        // Two stations: a .pls on 18001 and an .m3u on 18003 whose entry has a query string; the
        // expected rows keep ?sid=1 on the address.
        List<HttpServer> stations = List.of(serve(18001, "/listen.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:18001/\nTitle1=One\n".getBytes("UTF-8")),
                serve(18003, "/listen.m3u", "#EXTM3U\n#EXTINF:-1,Harbour\nhttp://127.0.0.1:18003/harbour/q?sid=1\n".getBytes("UTF-8")));
        try {
            Activity screen = host.start(Shoutcastradio_1607093899_097301bd24.class, new Intent()).get();
            // The wait ends on either outcome, so a failed expansion shows up as a wrong row list
            // instead of a timeout.
            host.settle(15000, () -> events.contains("PLAYLIST_SAVED") || events.contains("ERROR ERROR_EXPANDING"));
            assertEquals(List.of("Guernsey FM One <http://127.0.0.1:18001/>", "Sarnia Talk <http://127.0.0.1:18003/harbour/q?sid=1>"), rows(screen));
        } finally {
            // stop(0) closes each server without waiting for open exchanges.
            stations.forEach(station -> station.stop(0));
        }
    }

    @Test
    public void assetStationPlaysAfterARowTap() throws IOException {
        // A file with a current timestamp holding a single ASSET item with a relative uri, so the
        // screen loads it instead of expanding.
        writePlaylist(S_FILE, System.currentTimeMillis(), "{\"title\":\"Chime\",\"uri\":\"chime.mp3\",\"type\":\"ASSET\"}");
        Activity screen = host.start(Shoutcastradio_1607093899_097301bd24.class, new Intent()).get();
        // The wait's condition calls rows(), which lays out the window, so child 0 exists for the
        // click below.
        host.settle(5000, () -> rows(screen).size() == 1);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        AudioService audio = host.service(AudioService.class);
        host.settle(5000, audio::isPlaying);
        // The shadow player has media info for every source, so the asset reaches Playing.
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Chime", audio.getCurrentItem().title);
    }

    @Test
    public void managersReportBadNamesMissingAndStaleFiles() throws IOException {
        // A timestamp 25 hours back and no items; LOAD is expected to report it STALE.
        writePlaylist("stale.json", System.currentTimeMillis() - 25 * 3600000L, "");
        // A name with a directory part for both LOAD and SAVE, a name with no file, and the stale
        // file; their expected results follow in the same order.
        String[][] jobs = { { "LOAD", "no/such.json" }, { "SAVE", "no/such.json" }, { "LOAD", "missing.json" }, { "LOAD", "stale.json" } };
        for (Class<?> manager : new Class<?>[] { Shoutcastradio_1607093899_097301bd24_PlaylistManager.class, Radio243280_PlaylistManager.class }) {
            // Both managers get a current playlist, so the SAVE fails on its file name rather than
            // for lack of a playlist.
            Shoutcastradio_1607093899_097301bd24_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("p", "P").build());
            Radio243280_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("p", "P").build());
            List<String> seen = new ArrayList<>();
            for (String[] job : jobs) {
                events.clear();
                host.app.startService(new Intent(prefix(manager) + "action." + job[0], null, host.app, manager).putExtra(EXTRA + "FILENAME", job[1]));
                host.settle(5000, () -> !events.isEmpty());
                // Each entry is the events list's toString, a space and the manager's status, as
                // in "[ERROR ERROR_SAVING] ERROR_SAVING".
                seen.add(events + " " + status(manager));
            }
            // Both managers must give the same four results; a failed SAVE broadcasts ERROR, not
            // PLAYLIST_NOT_LOADED.
            assertEquals(List.of("[PLAYLIST_NOT_LOADED ERROR_LOADING] ERROR_LOADING", "[ERROR ERROR_SAVING] ERROR_SAVING",
                    "[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", "[PLAYLIST_NOT_LOADED STALE] STALE"), seen);
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnAPlaylistFile() throws IOException {
        // Holding 18001 before the screen opens makes its first expansion hang there.
        hanging = new ServerSocket(18001, 50, InetAddress.getLoopbackAddress());
        host.start(Shoutcastradio_1607093899_097301bd24.class, new Intent());
        host.settle(5000, () -> Shoutcastradio_1607093899_097301bd24_PlaylistManager.isExpanding(host.app));
        // With this timeout accept throws after 10 s, so a fetch that never comes fails the test
        // instead of hanging it.
        hanging.setSoTimeout(10000);
        Socket fetch = hanging.accept();                 // the expansion is fetching the .pls
        // CANCEL is sent while the fetch's connection is held open; closing it afterwards lets the
        // expansion return and report the cancel.
        host.app.startService(new Intent(S_PREFIX + "action.CANCEL", null, host.app, Shoutcastradio_1607093899_097301bd24_PlaylistManager.class));
        host.settle(1000, null);
        fetch.close();
        hanging.close();
        host.settle(5000, () -> events.size() == 2);
        assertEquals(ManagerStatus.CANCELLED_EXPANDING, sStatus());
        // NOT_FOUND comes from the first load; then the cancel arrives as ERROR with
        // CANCELLED_EXPANDING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), events);
    }

    @Test
    public void cancelStopsALoadThatIsReadingItsFile() throws Exception {
        for (Class<?> manager : new Class<?>[] { Shoutcastradio_1607093899_097301bd24_PlaylistManager.class, Radio243280_PlaylistManager.class }) {
            // A pipe keeps the load reading until the test writes to it.
            File slow = new File(host.app.getFilesDir(), "slow.json");
            // mkfifo fails on a path that exists, so the pipe from the previous manager's round is
            // deleted first; opening the pipe for reading blocks until a writer opens it.
            slow.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
            events.clear();
            host.app.startService(new Intent(prefix(manager) + "action.LOAD", null, host.app, manager).putExtra(EXTRA + "FILENAME", "slow.json"));
            // LOADING means the manager is now blocked on the pipe.
            host.settle(5000, () -> status(manager) == ManagerStatus.LOADING);
            host.app.startService(new Intent(prefix(manager) + "action.CANCEL", null, host.app, manager));
            host.settle(1000, null);
            // Writing a valid, empty playlist releases the read; the manager must still report the
            // cancel rather than PLAYLIST_LOADED.
            try (FileOutputStream out = new FileOutputStream(slow)) {
                out.write("{\"timestamp\":0,\n\"id\":\"p\",\"items\":[]}\n".getBytes("UTF-8"));
            }
            host.settle(5000, () -> !events.isEmpty());
            assertEquals(List.of("ERROR CANCELLED_LOADING"), events);
            assertEquals(ManagerStatus.CANCELLED_LOADING, status(manager));
        }
    }

    @Test
    public void downloadAndPlayLoadsTheRadioPlaylistWhateverItsAge() throws Exception {
        try (FileWriter out = new FileWriter(new File(host.app.getFilesDir(), "Radio243280_playlist.json"))) {
            // The file is 48 hours old, twice the 24-hour age a restart asks for; the load sent
            // through the play intent is still expected to succeed and leave the manager FRESH.
            out.write("{\"timestamp\":" + (System.currentTimeMillis() - 48 * 3600000L) + ",\"id\":\"Radio243280/radio_playlist_0\",\"items\":["
                    + "{\"title\":\"Guernsey FM One\",\"uri\":\"http://localhost:18001/\",\"type\":\"STREAM\"},"
                    + "{\"title\":\"Island Song\",\"uri\":\"http://localhost:18002/song.mp3\",\"type\":\"FILE\"}]}");
        }
        // The play intent a finished download sends, as the radio screen builds it.
        String extra = "com.quaravia.fm.radio.Guernsey.extra.";
        Intent play = new Intent("com.quaravia.fm.radio.Guernsey.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1).putExtra(extra + "PLAYER_TYPE", 3)
                .putExtra(extra + "PLAYLIST_ID", "Radio243280/radio_playlist_0").putExtra(extra + "PLAYLIST_MANAGER_PREFIX", R_PREFIX)
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, Radio243280_PlaylistManager.createLoadIntent(host.app, "Radio243280_playlist.json"), 0));
        PendingIntent.getService(host.app, 2, play, 0).send();
        AudioService audio = host.service(AudioService.class);
        host.settle(5000, () -> audio.getCurrentItem() != null);
        assertEquals(List.of("PLAYLIST_LOADED"), events);
        // TRACK_INDEX 1 selects the second item in the file, Island Song.
        assertEquals("Island Song", audio.getCurrentItem().title);
        assertEquals(ManagerStatus.FRESH, status(Radio243280_PlaylistManager.class));
    }

    private ManagerStatus sStatus() {
        return Shoutcastradio_1607093899_097301bd24_PlaylistManager.getStatus(host.app);
    }

    private ManagerStatus status(Class<?> manager) {
        return manager == Radio243280_PlaylistManager.class ? Radio243280_PlaylistManager.getStatus(host.app) : sStatus();
    }

    private static String prefix(Class<?> manager) {
        return manager == Radio243280_PlaylistManager.class ? R_PREFIX : S_PREFIX;
    }

    private static MenuItem pressRefresh(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // performIdentifierAction runs the item as if it were chosen from the menu; the item is
        // then looked up so the caller can read its action-view state.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    /** The rows the list shows: title and the address behind it. */
    static List<String> rows(Activity activity) {
        // Lays the window out at 480 by 800 so the rows exist, then takes each visible row's title
        // text and the uri of the adapter item at that row's adapter position.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            AudioItem item = ((AudioListAdapter) recycler.getAdapter()).getItem(recycler.getChildAdapterPosition(row));
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " <" + item.uri + ">");
        }
        return rows;
    }

    /** A port on this machine (0: any free one) that serves one file. */
    static HttpServer serve(int port, String path, byte[] bytes) throws IOException {
        // A backlog of 0 means the system default; the one path answers 200 with the bytes and
        // their exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static void writePlaylist(String name, long timestamp, String items) throws IOException {
        // Writes to the files directory the managers read, with a fixed id and audioFolder; items
        // is the inner JSON of the items array, and an empty string gives an empty list.
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
            out.write("{\"timestamp\":" + timestamp + ",\"audioFolder\":\"audio\",\"id\":\"Shoutcastradio_1607093899_097301bd24/radio_playlist_2\",\"items\":[" + items + "]}");
        }
    }
}
