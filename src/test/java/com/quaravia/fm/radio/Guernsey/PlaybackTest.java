package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaravia.fm.radio.Guernsey.stubs.ShoutcastStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from each station screen, the other screen standing by where a case needs two
 * playlists. The screens are opened, tapped and sent intents as a user and the app do; the
 * service is the real AudioService on Robolectric's MediaPlayer.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the service's intent and broadcast extra keys; broadcast() and the PLAY intent
     * append the key name, as in EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.quaravia.fm.radio.Guernsey.extra.";
    private static final String[] STATIONS = { "http://localhost:18001/", "http://localhost:18002/", "http://localhost:18003/" };

    /**
     * Each row is {display name, screen under test, other screen}. The name becomes the test label
     * through {0}, and the second row swaps the two screens so every case runs from both sides.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] { "Radio243280", Radio243280.class, Shoutcastradio_1607093899_097301bd24.class },
                new Object[] { "Shoutcast", Shoutcastradio_1607093899_097301bd24.class, Radio243280.class });
    }

    /**
     * The screen whose behaviour is asserted; other is opened only where a case needs a second
     * playlist in the service.
     */
    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> other;
    /**
     * Stays null when start() hits a BindException, so tearDown stops only a server this run
     * started.
     */
    private ShoutcastStandIn server;
    private AppHost host;
    /**
     * The service instance whose state the waits and assertions read directly, instead of through
     * the screen.
     */
    private AudioService service;

    /**
     * name only labels the run and is not kept.
     */
    public PlaybackTest(String name, Class<? extends Activity> screen, Class<? extends Activity> other) {
        this.screen = screen;
        this.other = other;
    }

    @Before
    public void setUp() throws IOException {
        try {
            server = ShoutcastStandIn.start();
        } catch (BindException e) {
            // Another test run on this machine already serves the same stations.
        }
        for (String url : STATIONS) {
            // MediaInfo(3600000, 0) gives a duration of 3600000 ms, one hour, and no preparation
            // delay, so each station prepares at once and a test's few simulated seconds never
            // reach the end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        host = new AppHost(RuntimeEnvironment.getApplication());
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void tappingARowPlaysItAndShowsItAsCurrent() {
        Activity a = open(screen, new Intent());
        tapRow(a, 1);
        // The wait compares with ==, so it ends only when the service holds the very object from
        // this screen's adapter, not an equal one.
        host.settle(5000, () -> service.isPlaying() && service.getCurrentItem() == item(a, 1));

        assertEquals(item(a, 1).uri, service.getCurrentItem().uri);
        // The selected row and the title text must both follow the service's current item.
        assertEquals(item(a, 1).title, currentRow(a));
        assertEquals(item(a, 1).title, text(a, R.id.track_title));
        assertTrue(shows(a, R.id.pause));
        assertFalse(shows(a, R.id.play));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesStopBlanksTheTitle() {
        Activity a = open(screen, new Intent());
        // Opening the screen plays row 0; idling the main looper 65 seconds moves the position to
        // 65000 ms, which the time label shows as 1:05.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        click(a, R.id.pause);
        host.settle(5000, service::isPaused);
        assertTrue(shows(a, R.id.play));
        assertFalse(shows(a, R.id.pause));
        assertEquals("1:05", text(a, R.id.time_current));
        // The paused time label blinks: it is expected hidden 500 ms after the pause and visible
        // again 500 ms after that.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(a, R.id.play);
        host.settle(5000, service::isPlaying);
        // One more second of playback takes 65 s to 66 s, showing that play resumed from the
        // paused position rather than from 0:00.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shows(a, R.id.pause));
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        assertEquals("1:06", text(a, R.id.time_current));

        click(a, R.id.stop);
        // Unlike pause, stop blanks the title and resets both the time label and the seekbar to
        // zero.
        host.settle(5000, service::isStopped);
        assertTrue(shows(a, R.id.play));
        assertEquals("", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(0, ((android.widget.SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void prevAndNextStepThroughTheServicesPlaylist() {
        Activity a = open(screen, new Intent());
        // open() already plays row 0, so next moves to row 1.
        click(a, R.id.next);
        host.settle(5000, () -> service.isPlaying() && service.getCurrentItem() == item(a, 1));
        assertEquals(item(a, 1).title, currentRow(a));
        assertEquals(item(a, 1).title, text(a, R.id.track_title));

        // The last row has no next while repeat is off: it plays on.
        click(a, R.id.next);
        // A wait with no condition, so any track change the second next might cause has time to
        // happen before the check.
        host.settle(1000, null);
        assertEquals(item(a, 1), service.getCurrentItem());

        click(a, R.id.prev);
        host.settle(5000, () -> service.isPlaying() && service.getCurrentItem() == item(a, 0));
        assertEquals(item(a, 0).title, currentRow(a));
    }

    @Test
    public void whileAnotherScreensPlaylistPlaysThisScreenLeavesItAlone() {
        Activity playing = open(other, new Intent());
        Activity a = open(screen, new Intent());
        assertTrue(service.isPlaying());
        // Opening this screen second must not take over playback: the service still plays the
        // other screen's first row.
        assertEquals(item(playing, 0), service.getCurrentItem());

        // Its broadcasts do not reach this screen.
        tapRow(playing, 1);
        host.settle(5000, () -> service.isPlaying() && service.getCurrentItem() == item(playing, 1));
        // This screen shows an empty title, the play button and no selected row, because the
        // service's item belongs to another playlist.
        assertEquals("", text(a, R.id.track_title));
        assertTrue(shows(a, R.id.play));
        assertNull(currentRow(a));

        // Prev and next only move this screen's selection.
        click(a, R.id.next);
        // Starting from no selected row, two nexts end on row 1 and one prev goes back to row 0;
        // the service is not touched and still plays the other screen's row 1 after the wait.
        click(a, R.id.next);
        assertEquals(item(a, 1).title, currentRow(a));
        click(a, R.id.prev);
        assertEquals(item(a, 0).title, currentRow(a));
        host.settle(1000, null);
        assertEquals(item(playing, 1), service.getCurrentItem());
    }

    @Test
    public void theScreenFollowsPreparingNowPlayingPositionAndErrors() {
        // Registering STATIONS[0] again, now with a 2000 ms preparation delay, leaves the service
        // in Preparing when open() returns, so the screen can be checked mid-preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATIONS[0]), new ShadowMediaPlayer.MediaInfo(3600000, 2000));
        Activity a = open(screen, new Intent());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // While preparing, the title already shows the row's title, pause is shown and the time
        // reads 0:00.
        assertEquals(item(a, 0).title, text(a, R.id.track_title));
        assertTrue(shows(a, R.id.pause));
        assertEquals("0:00", text(a, R.id.time_current));

        // The service's own broadcasts, with values it sends for a live stream.
        broadcast(a, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Morning Show - Island News");
        assertEquals("Morning Show - Island News", text(a, R.id.track_title));
        // An empty now-playing text falls back to the no_track string rather than leaving the
        // title blank.
        broadcast(a, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        // 125000 ms is 125 s, shown as 2:05.
        broadcast(a, "POSITION_CHANGED", "SEEK_POSITION", 125000);
        assertEquals("2:05", text(a, R.id.time_current));

        // addException makes the shadow player throw this IOException for row 1's address; the
        // service is expected to stop and show the exception's message as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(a, 1).uri), new IOException("Station off the air"));
        tapRow(a, 1);
        host.settle(5000, service::isStopped);
        assertEquals("Station off the air", text(a, R.id.track_title));
        assertTrue(shows(a, R.id.play));
    }

    @Test
    public void optionsMenuFindsStopsAndSetsShuffleAndRepeat() {
        // fromNotification makes the screen open without starting playback, so goto_current_track
        // has nothing to find and only shows the no_current_track toast.
        Activity a = open(screen, new Intent().putExtra("fromNotification", true));
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Each menu choice is stored in this preferences file under its enum name and reaches the
        // service at once; both places are checked after every click.
        SharedPreferences prefs = a.getSharedPreferences("com.quaravia.fm.radio.Guernsey.AudioActivity", 0);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlayMode());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlayMode());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        // The controls' indicators step on from the mode in force.
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlayMode());
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlayMode());
        // From the OFF set by the menu just above, each repeat click steps OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF, checked in that order.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            click(a, R.id.indicator_repeat);
            assertEquals(mode, service.getPlaylist().repeatMode);
        }

        // Repeating all, next from the last row goes round to the first.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        tapRow(a, 1);
        host.settle(5000, () -> service.isPlaying() && service.getCurrentItem() == item(a, 1));
        click(a, R.id.next);
        host.settle(5000, () -> service.isPlaying() && service.getCurrentItem() == item(a, 0));
        assertEquals(item(a, 0).title, currentRow(a));

        // Stop is also a menu item with the same id as the stop button, and it must stop the
        // service in the same way.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.settle(5000, service::isStopped);
        assertTrue(shows(a, R.id.play));
    }

    @Test
    public void autoPlayTrackPlaysOnceAndAFreshLaunchPlaysTheFirstTrack() {
        // host.start is used instead of open() so the controller is kept and the lifecycle can be
        // driven by hand; AutoPlayTrack 1 asks for row 1.
        ActivityController<? extends Activity> c = host.start(screen, launch(screen).putExtra("AutoPlayTrack", 1));
        Activity a = c.get();
        // item(a, 1) != null guards the time before the adapter is set, when item() returns null
        // and the == test would compare null with the service's item.
        host.settle(15000, () -> service.isPlaying() && item(a, 1) != null && service.getCurrentItem() == item(a, 1));
        assertEquals(item(a, 1).title, currentRow(a));

        click(a, R.id.stop);
        host.settle(5000, service::isStopped);
        // On restart the activity still has the intent that carries AutoPlayTrack, yet the service
        // must stay stopped: the extra plays only once.
        c.pause().stop();
        c.restart().start().resume();
        host.settle(3000, null);
        assertTrue(service.isStopped());

        c.pause().stop().destroy();
        // A new instance launched without the extra plays row 0 when it opens.
        Activity fresh = open(screen, new Intent());
        assertTrue(service.isPlaying());
        assertEquals(item(fresh, 0), service.getCurrentItem());
        assertEquals(item(fresh, 0).title, currentRow(fresh));
    }

    @Test
    public void theNotificationReopensTheOwningScreenWhichPlaysNothing() {
        Activity a = open(screen, new Intent());
        assertTrue(service.isPlaying());
        // The service's foreground notification must reopen this same screen class as an activity,
        // with fromNotification set.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent reopen = shadowOf(content).getSavedIntent();
        assertTrue(shadowOf(content).isActivity());
        assertEquals(screen.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        click(a, R.id.stop);
        host.settle(5000, service::isStopped);
        // open() uses reopen unchanged because it already names a component.
        Activity reopened = open(screen, reopen);
        assertTrue(service.isStopped());
        assertTrue(shows(reopened, R.id.play));
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksPlaysWhenItArrives() throws Exception {
        Activity a = open(screen, new Intent());
        click(a, R.id.stop);
        host.settle(5000, service::isStopped);
        // After the stop, opening the other screen makes the service hold the other playlist, so
        // the PLAY sent below names a playlist the service lacks.
        Activity playing = open(other, new Intent());
        assertTrue(service.isPlaying());
        assertTrue(serviceHolds(other));

        // As onContextItemSelected group 11 builds it for the cache service to send after a download.
        boolean radio = screen == Radio243280.class;
        Intent load = radio ? Radio243280_PlaylistManager.createLoadIntent(a, "Radio243280_playlist.json")
                : Shoutcastradio_1607093899_097301bd24_PlaylistManager.createLoadIntent(a, "Shoutcastradio_1607093899_097301bd24_playlist.json");
        // Besides the track index and playlist id, the intent carries a PendingIntent to the
        // manager's load, which the service can send to get the playlist it lacks.
        Intent play = new Intent("com.quaravia.fm.radio.Guernsey.audio.action.PLAY", null, a, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", radio ? "Radio243280/radio_playlist_0" : "Shoutcastradio_1607093899_097301bd24/radio_playlist_2")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", radio ? Radio243280_PlaylistManager.getActionPrefix() : Shoutcastradio_1607093899_097301bd24_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", item(a, 1).title)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, RequestCodes.next(), load, 0));
        // The Radio playlist has no saved file, so it comes by expansion (onPlaylistExpanded); the
        // Shoutcast one was saved after its first expansion and is loaded (onPlaylistLoaded).
        PendingIntent.getService(a, RequestCodes.next(), play, 0).send();
        // Both conditions together mean the playlist has arrived and replaced the other screen's
        // playlist in the service.
        host.settle(15000, () -> service.isPlaying() && serviceHolds(screen));

        // The screen that did not start this playback still shows the service's item as its title
        // and selected row.
        assertEquals(item(a, 1).uri, service.getCurrentItem().uri);
        assertEquals(item(a, 1).title, text(a, R.id.track_title));
        assertEquals(item(a, 1).title, currentRow(a));
    }

    private Intent launch(Class<? extends Activity> type) {
        // setClassName with host.app takes the package from the application and the class by name,
        // giving a launcher-style intent.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, type.getName());
    }

    /**
     * Opens the screen as a launcher does, plus the given extras, and waits for its rows and for
     * whatever it starts playing.
     */
    private Activity open(Class<? extends Activity> type, Intent extras) {
        // An intent that already names a component is used as it is, extras and all; otherwise its
        // extras are copied onto a launch intent, so new Intent() gives a plain launch.
        Intent intent = extras.getComponent() != null ? extras : launch(type).putExtras(extras);
        ActivityController<? extends Activity> c = host.start(type, intent);
        Activity a = c.get();
        // First wait: up to 15000 ms until the adapter exists with at least one row. Second wait:
        // a fixed 3000 ms for any playback the screen starts on opening.
        host.settle(15000, () -> list(a).getAdapter() != null && list(a).getAdapter().getItemCount() > 0);
        host.settle(3000, null);
        return a;
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static AudioItem item(Activity a, int index) {
        // Returns null until the screen has set its adapter.
        return list(a).getAdapter() != null ? ((AudioListAdapter) list(a).getAdapter()).getItem(index) : null;
    }

    private boolean serviceHolds(Class<? extends Activity> type) {
        // Compares the playlist's className with the screen's class name, telling which screen's
        // playlist the service holds.
        return service.getPlaylist() != null && type.getName().equals(service.getPlaylist().className);
    }

    private static void broadcast(Activity a, String action, String extra, Object value) {
        // The value's type picks the extra: an Integer is put as an int, and anything else is cast
        // to String.
        Intent intent = new Intent("com.quaravia.fm.radio.Guernsey.broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
        if (value instanceof Integer) {
            intent.putExtra(EXTRA + extra, (Integer) value);
        } else {
            intent.putExtra(EXTRA + extra, (String) value);
        }
        LocalBroadcastManager.getInstance(a).sendBroadcast(intent);
        // LocalBroadcastManager hands broadcasts to receivers on the main looper, so the looper is
        // run before returning and the screen has updated when the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Gives the window an exact 480 by 800 size and lays it out, so RecyclerView attaches its
        // row views; without this the row lookups find nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static void tapRow(Activity a, int index) {
        layout(a);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so index
        // must be a row that fits in the window.
        list(a).findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    /**
     * The title of the row shown as current, or null.
     */
    private static String currentRow(Activity a) {
        layout(a);
        // Only laid-out rows are scanned, and the first selected one gives the title; when no row
        // is selected the result is null.
        for (int i = 0; i < list(a).getChildCount(); i++) {
            View row = list(a).getChildAt(i);
            if (row.isSelected()) {
                return ((TextView) row.findViewById(R.id.title_text)).getText().toString();
            }
        }
        return null;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    private static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
