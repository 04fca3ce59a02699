/*
 * Tests the track info dialog of both station screens. A long press on a row opens a menu, "Track
 * info" starts an InfoTask with a progress dialog, and an info dialog then shows the title, tag,
 * figures and description sections that have text. Lookups go to a local port served by
 * ShoutcastStandIn, or to a socket that accepts nothing so they hang. The ManagedDialogs shadow
 * hands showDialog and removeDialog back to Activity, so dialogs and their scroll position come
 * back after recreate(). Every test runs over both screens; tearDown closes whatever server or
 * socket a test left open.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quaravia.fm.radio.Guernsey.stubs.ShoutcastStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
// The package named matches no class: it only gives this class a Robolectric sandbox of its own,
// where the screens take the shadow below even when another test class made them first.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.quaravia.fm.radio.Guernsey.managed_dialogs")
public class TrackInfoTest {
    /**
     * Robolectric keeps an activity's managed dialogs in a map of its own, which neither prepares
     * a dialog shown again nor survives the activity; this lets Android's own code keep them, so
     * each showing is prepared and they come back when the screen is recreated.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct method calls Activity's own code, not this shadow, so the call does not
            // come back here.
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Removal also goes to Activity's own dialog store, so a dialog removed there is not
            // restored later.
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Two STREAM items; the first station's port, 18001, is the one the tests serve, count
     * listeners on, or block.
     */
    private static final String STREAMS = "{\"title\":\"Guernsey FM One\",\"description\":\"News and music from St Peter Port\",\"uri\":\"http://localhost:18001/\",\"type\":\"STREAM\"},"
            + "{\"title\":\"Guernsey FM Two\",\"description\":\"Island classics all day\",\"uri\":\"http://localhost:18002/\",\"type\":\"STREAM\"}";
    private static final String S_FILE = "Shoutcastradio_1607093899_097301bd24_playlist.json";
    /**
     * Every test loops over both screens, so each check holds for both.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Radio243280.class, Shoutcastradio_1607093899_097301bd24.class);
    /**
     * What the first station's info shows when no figures were read: its title and description
     * only.
     */
    private static final List<String> ONE_WITHOUT_FIGURES = List.of("Guernsey FM One", "News and music from St Peter Port");

    private AppHost host;
    private ShoutcastStandIn server;
    /**
     * Bound but never accepting: connections wait in its backlog of 50 with no reply, so a lookup
     * hangs until close().
     */
    private ServerSocket hanging;

    @Before
    public void setUp() throws IOException {
        // Makes ShadowMediaPlayer treat every source as a one-hour media, so playing a station
        // does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new AppHost(RuntimeEnvironment.getApplication());
        // The expandable screen's saved list, so it needs no server to show its stations.
        PlaylistManagerTest.writePlaylist(S_FILE, System.currentTimeMillis(), STREAMS);
    }

    @After
    public void tearDown() throws IOException {
        // A test that stops mid-loop may leave the server running or the socket bound; both are
        // released here before the next test.
        if (server != null) {
            server.stop();
        }
        if (hanging != null) {
            hanging.close();
        }
    }

    @Test
    public void liveStreamShowsItsStationsFiguresOnBothScreens() throws Exception {
        server = ShoutcastStandIn.start();
        // An HTTP/1.0 GET on the first station's port makes the server count one listener, so the
        // figures show 1.
        try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), 18001)) {
            listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            listener.getInputStream().read();            // the server has counted this listener
            for (Class<? extends Activity> type : SCREENS) {
                // Three sections: the title with the current song, the server's figures, then the
                // description.
                assertEquals(List.of("Guernsey FM One\n\nMorning Show - Island News",
                        "Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\nBitrate: 128 kbps",
                        "News and music from St Peter Port"), trackInfo(open(type), 0));
            }
        }
    }

    @Test
    public void streamThatGaveNoFiguresIsNotAskedAgainEvenAfterRecreation() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // From the second screen on, the server started by the previous iteration is stopped
            // so the first lookup finds nothing.
            if (server != null) {
                server.stop();
            }
            ActivityController<? extends Activity> screen = host.start(type, new Intent());
            assertEquals(ONE_WITHOUT_FIGURES, trackInfo(screen.get(), 0));

            server = ShoutcastStandIn.start();
            // The server is up after recreation, yet row 0 must still show no figures, so the
            // failed result has to be kept across recreation.
            screen.recreate();
            host.settle(5000, () -> PlaylistManagerTest.rows(screen.get()).size() == 2);
            assertEquals(ONE_WITHOUT_FIGURES, trackInfo(screen.get(), 0));
            // Row 1 was never looked up, so it gets all three sections from the running server.
            assertEquals(3, trackInfo(screen.get(), 1).size());
        }
    }

    @Test
    public void assetAndFileItemsAreReadForTheirTags() throws Exception {
        PlaylistManagerTest.writePlaylist(S_FILE, System.currentTimeMillis(),
                "{\"title\":\"Chime\",\"description\":\"A bell\",\"uri\":\"chime.mp3\",\"type\":\"ASSET\"},"
                        + "{\"title\":\"Island Song\",\"description\":\"A download\",\"uri\":\"http://localhost:18002/song.mp3\",\"type\":\"FILE\"},"
                        + "{\"title\":\"Lost\",\"description\":\"Not there\",\"uri\":\"missing.mp3\",\"type\":\"ASSET\"}");
        Activity screen = open(Shoutcastradio_1607093899_097301bd24.class);
        // Row 0 (asset) uses AssetInfoTask, row 1 (FILE at an http URL) uses StreamInfoTask, and
        // row 2 (missing asset) starts no task; all three still show their title and description.
        String[] tasks = { "AssetInfoTask", "StreamInfoTask", "none" };
        String[][] shown = { { "Chime", "A bell" }, { "Island Song", "A download" }, { "Lost", "Not there" } };
        for (int row = 0; row < 3; row++) {
            pickTrackInfo(screen, row);
            assertEquals(tasks[row], infoTask(screen) != null ? infoTask(screen).getClass().getSimpleName() : "none");
            assertEquals(List.of(shown[row]), readAndClose());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // A new socket each time round blocks the lookup on the first station's port until it
            // is closed below.
            hanging = new ServerSocket(18001, 50, InetAddress.getLoopbackAddress());
            Activity screen = open(type);
            pickTrackInfo(screen, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            InfoTask task = infoTask(screen);
            progress.cancel();
            // Gives the main looper time to run the cancel listener.
            host.settle(1000, null);
            assertTrue(task.isCancelled());
            // The station gives up now; a lookup still alive would open the info dialog.
            hanging.close();
            // Closing the socket ends the hanging connection, so the cancelled task can reach
            // FINISHED.
            host.settle(5000, () -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
            assertFalse(progress.isShowing());
            // No new dialog appeared after the progress dialog, so the cancelled lookup opened no
            // info dialog.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void lookupAndDialogComeBackAfterTheScreenIsRecreated() throws Exception {
        // The small screen size leaves the info dialog's scroll view room to scroll, which the
        // offset check at the end relies on.
        for (Class<? extends Activity> type : SCREENS) {
            hanging = new ServerSocket(18001, 50, InetAddress.getLoopbackAddress());
            ActivityController<? extends Activity> screen = host.start(type, new Intent());
            pickTrackInfo(screen.get(), 0);
            // Recreating while the lookup hangs must bring back the progress dialog and a task
            // held by the new activity.
            screen.recreate();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            assertTrue(infoTask(screen.get()) != null);
            hanging.close();
            Dialog info = waitForInfo();
            assertEquals(ONE_WITHOUT_FIGURES, texts(info));

            // The scroll offset set here must be restored along with the dialog after the next
            // recreate.
            info.findViewById(R.id.scrollview).scrollTo(0, 20);
            screen.recreate();
            host.settle(1000, null);
            info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(ONE_WITHOUT_FIGURES, texts(info));
            assertEquals(20, info.findViewById(R.id.scrollview).getScrollY());
        }
    }

    private Activity open(Class<? extends Activity> type) {
        Activity screen = host.start(type, new Intent()).get();
        // Waits up to 15000 ms for the list to show at least one row.
        host.settle(15000, () -> PlaylistManagerTest.rows(screen).size() > 0);
        return screen;
    }

    private static InfoTask infoTask(Activity screen) {
        // Both screens hold their task in a field of their own; any other activity type throws
        // ClassCastException.
        return screen instanceof Radio243280 ? ((Radio243280) screen).infoTask : ((Shoutcastradio_1607093899_097301bd24) screen).infoTask;
    }

    /** Long-presses the row and picks "Track info" in the menu that opens. */
    private static void pickTrackInfo(Activity screen, int row) {
        PlaylistManagerTest.rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The item is found by its label, so menu order does not matter.
            if (items.getItem(i).toString().equals("Track info")) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails the test if the menu has no "Track info" item.
        throw new AssertionError("no Track info item");
    }

    /** What the info dialog for the row shows; then OK closes it. */
    private List<String> trackInfo(Activity screen, int row) {
        pickTrackInfo(screen, row);
        return readAndClose();
    }

    private List<String> readAndClose() {
        Dialog info = waitForInfo();
        List<String> texts = texts(info);
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run, so the next waitForInfo does not find this dialog still showing.
        host.settle(500, null);
        return texts;
    }

    private Dialog waitForInfo() {
        // Only the info dialog is a support AlertDialog; the progress dialog and the long-press
        // menu are framework dialogs and do not end the wait.
        host.settle(15000, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the dialog's sections that are shown, top to bottom. */
    private static List<String> texts(Dialog info) {
        List<String> texts = new ArrayList<>();
        // The order of these ids gives the order of the list; hidden sections are skipped, e.g. a
        // stream without figures yields only title and description.
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            TextView text = (TextView) info.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}

