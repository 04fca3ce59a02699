/*
 * Tests how the two station screens set an item's sound as ringtone, notification or alarm, under
 * Robolectric. Each test writes a three-item playlist and opens the screen. It then calls one of
 * the screen's private permission methods by reflection, passing a request code and an item index,
 * and answers the dialogs and permission results that follow. The service's outcome comes back as
 * a local broadcast, which the receiver registered in setUp adds to results and awaitResult takes
 * off one at a time. Checks read the default sound from RingtoneManager and find its row in
 * MediaStoreStandIn by the id in that URI. In the assertions, request codes 1, 2 and 3 go with
 * ringtone, notification and alarm.
 */
package com.quaravia.fm.radio.Guernsey;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sets a station item's sound as ringtone, notification or alarm sound through the screens' own
 * permission steps. The menu entries for this are off, so the test enters where the screen's menu
 * handler would call next.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * File the Shoutcast screen loads its items from; openShoutcastScreen rewrites it before each
     * screen opens, so the screen lists the test's three items.
     */
    private static final String SHOUTCAST_PLAYLIST = "Shoutcastradio_1607093899_097301bd24_playlist.json";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * One entry per requested permission, matching the single-element permission arrays passed to
     * onRequestPermissionsResult.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private AppHost host;
    /**
     * The provider instance itself, so tests read its rows directly instead of querying through a
     * resolver.
     */
    private MediaStoreStandIn mediaStore;
    /**
     * Filled by the broadcast receiver in arrival order; awaitResult expects exactly one entry
     * each time it is called.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.quaravia.fm.radio.Guernsey.SetRingtoneService.ERROR");
        // IntentFilter matching requires every category on the intent to be in the filter, so
        // without DEFAULT an intent carrying that category would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void assetItemBecomesTheRingtoneAfterTheSettingsAndStorageGrants() throws Exception {
        // Item 0, the Chime asset, is used, so the FILE item's path is never read.
        Shoutcastradio_1607093899_097301bd24 screen = openShoutcastScreen("/unused.mp3");

        // WRITE_SETTINGS not yet granted: the screen explains, then opens the system screen.
        call(screen, "requestWriteSettingsPermission", 1, 0);
        // button1 is the dialog's positive button; clicking it makes the screen start the system
        // settings screen for a result.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Runs the work the click posted to the main looper, so the started activity is recorded
        // before it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("package:com.quaravia.fm.radio.Guernsey", settings.intent.getDataString());
        // The grant comes before receiveResult because the next assertion expects the screen to go
        // on to the storage request once the result arrives.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then the storage permission, asked with the request code of the ringtone.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The permission is granted in the shadow and also reported as granted, so the screen
        // starts the service.
        screen.onRequestPermissionsResult(1, new String[]{STORAGE}, GRANTED);

        Intent result = awaitResult();
        assertEquals("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET", result.getAction());
        // The service stored a provider URI as the default; its id picks the row, e.g. id 1 is
        // rows index 0.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = mediaStore.row(ringtone);
        // The copy keeps the asset's file name and goes into the public Ringtones directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.mp3");
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The copy must match the asset byte for byte.
        assertArrayEquals(readAsset("audio/chime.mp3"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void downloadedFileBecomesTheNotificationSoundAndKeepsOneEntryWhenSetAgain() throws Exception {
        // A real file in the cache directory, filled with the asset's bytes, serves as the FILE
        // item's path.
        File download = new File(host.app.getCacheDir(), "bell.mp3");
        Files.write(download.toPath(), readAsset("audio/chime.mp3"));
        Shoutcastradio_1607093899_097301bd24 screen = openShoutcastScreen(download.getAbsolutePath());
        // With both permissions already held, neither the settings dialog nor a permission request
        // appears.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, STORAGE);

        // Both permissions held: the screen starts the service at once.
        call(screen, "requestStoragePermission", 2, 1);
        assertEquals("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET", awaitResult().getAction());
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues row = mediaStore.row(notification);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3");
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // IS_RINGTONE must be stored as false: getAsBoolean returns null for a missing key, and
        // comparing null with false fails.
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(Files.readAllBytes(download.toPath()), Files.readAllBytes(copy.toPath()));
        // Only the notification default is set; the ringtone default stays empty.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // Set again: the entry left by the first run is updated, not added twice.
        call(screen, "requestStoragePermission", 2, 1);
        assertEquals("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET", awaitResult().getAction());
        assertEquals(notification, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // The second run finds the existing row by its path and updates it, so the URI is
        // unchanged and the row count stays at 1.
        assertEquals(1, mediaStore.rows.size());
    }

    @Test
    public void fileAtAnHttpAddressBecomesTheNotificationSoundWithTheServedBytes() throws Exception {
        byte[] served = readAsset("audio/chime.mp3");
        // The test reads the server's real port back from its address instead of fixing one.
        HttpServer server = PlaylistManagerTest.serve(0, "/sounds/harbour.mp3", served);
        try {
            Shoutcastradio_1607093899_097301bd24 screen = openShoutcastScreen("http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/harbour.mp3");
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, STORAGE);
            call(screen, "requestStoragePermission", 2, 1);
            assertEquals("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET", awaitResult().getAction());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound; a delay of 0
            // stops it at once.
            server.stop(0);
        }
        // The copy is named after the last segment of the URL's path.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "harbour.mp3");
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(copy.getAbsolutePath(), mediaStore.row(notification).getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(served, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void refusalsStartNothingAndAnUnreadableSoundEndsInError() throws Exception {
        // Radio243280's stations are live streams: refused with a toast.
        Radio243280 radio = host.start(Radio243280.class, null).get();
        shadowOf(host.app).grantPermissions(STORAGE);
        call(radio, "setRingtoneWithPermission", 3, 0);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // getNextStartedService returns null when no service was started since the last check.
        assertNull(shadowOf(host.app).getNextStartedService());

        Shoutcastradio_1607093899_097301bd24 screen = openShoutcastScreen("/unused.mp3");
        // A device without a phone radio gets no ringtone.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Request code 1, the ringtone, is refused because the phone type was set to none.
        call(screen, "requestStoragePermission", 1, 0);
        assertEquals("This device can't use a ringtone", ShadowToast.getTextOfLatestToast());
        // No storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Request code 3, the alarm, is refused because external storage is removed.
        call(screen, "requestStoragePermission", 3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // Storage refused: nothing is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission is denied both in the shadow and in the reported result, so neither the
        // check nor the callback starts the service.
        shadowOf(host.app).denyPermissions(STORAGE);
        call(screen, "requestStoragePermission", 3, 0);
        screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).getNextStartedService());

        // An asset that isn't there: the service reports ERROR and no default is set.
        shadowOf(host.app).grantPermissions(STORAGE);
        // Index 2 is the Missing asset, which is not in the assets, so the service sends ERROR
        // instead of RINGTONE_SET.
        call(screen, "requestStoragePermission", 3, 2);
        assertEquals("com.quaravia.fm.radio.Guernsey.SetRingtoneService.ERROR", awaitResult().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Items sit at fixed indexes for the tests: 0 is the Chime asset, 1 is a FILE item at
     * filePath, and 2 is the Missing asset.
     */
    private Shoutcastradio_1607093899_097301bd24 openShoutcastScreen(String filePath) throws Exception {
        PlaylistManagerTest.writePlaylist(SHOUTCAST_PLAYLIST, System.currentTimeMillis(),
                "{\"title\":\"Chime\",\"uri\":\"chime.mp3\",\"type\":\"ASSET\"},"
                + "{\"title\":\"Bell\",\"uri\":\"" + filePath + "\",\"type\":\"FILE\"},"
                + "{\"title\":\"Missing\",\"uri\":\"missing.mp3\",\"type\":\"ASSET\"}");
        Shoutcastradio_1607093899_097301bd24 screen = host.start(Shoutcastradio_1607093899_097301bd24.class, null).get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Waits up to 20000 ms for the adapter to show all three items.
        host.settle(20000, () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        assertEquals(3, recycler.getAdapter().getItemCount());
        return screen;
    }

    /**
     * Waits for a broadcast, then asserts there is exactly one, so a duplicate result fails the
     * test; removing it leaves the list empty for the next call.
     */
    private Intent awaitResult() {
        host.settle(20000, () -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.remove(0);
    }

    /**
     * Looks up a method with an (int, int) signature by name and makes it accessible, since the
     * screens' permission methods are not public; an exception thrown inside arrives wrapped by
     * invoke.
     */
    private static void call(Activity screen, String name, int request, int index) throws Exception {
        Method method = screen.getClass().getDeclaredMethod(name, int.class, int.class);
        method.setAccessible(true);
        method.invoke(screen, request, index);
    }

    /**
     * Sizes the buffer from available() and asserts a single read fills it, so a short read fails
     * the test instead of returning part of the asset.
     */
    private byte[] readAsset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /**
     * MediaStore's audio table, as far as the service and RingtoneManager use it; Robolectric's
     * own provider refuses the DATA column.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Position i holds the row with id i + 1; ids start at 1 and are never reused, since
         * delete removes nothing.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // Maps an id back to its position, e.g. .../3 gives index 2; an id that was never
            // inserted throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns the new row's id appended to the request URI; the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Replaces all of the row's values with the new ones and always reports one row
            // changed.
            rows.set((int) ContentUris.parseId(uri) - 1, values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI, projection, selection and sort order, and matches rows whose DATA
            // equals the first selection argument. It returns only their ids, so a caller must
            // pass the file path as args[0].
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the row's own MIME_TYPE value, e.g. audio/mpeg for an MP3 copy.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes nothing and reports 0 rows, so ids already handed out stay valid.
            return 0;
        }
    }
}
