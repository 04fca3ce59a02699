/*
 * Serves one request per intent on the IntentService worker. setRingtone checks the item and the
 * ringtone type, opens the source, copies it to external storage, adds or updates the MediaStore
 * row for that path and sets it as the system default. onHandleIntent turns a null result or any
 * caught exception into the ERROR broadcast, so each request gets exactly one broadcast.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one AudioItem (an asset under the playlist's audio folder, a file at an http address, or a
 * local file) to the public folder of the ringtone type, adds it to MediaStore and makes it the
 * default for that type. The result goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.quaravia.fm.radio.Guernsey.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.quaravia.fm.radio.Guernsey.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.quaravia.fm.radio.Guernsey.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        Uri ringtoneUri = null;
        try {
            ringtoneUri = setRingtone(request);
        } catch (IOException | RuntimeException ex) {
            // RuntimeException covers a refused WRITE_SETTINGS (SecurityException) and bad uris.
            ex.printStackTrace();
        }
        // Neither broadcast carries extras, so receivers learn only success or failure.
        Intent intent = new Intent(ringtoneUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the MediaStore uri now set as default, or null when the request can't be done.
     */
    private Uri setRingtone(Intent request) throws IOException {
        AudioItem item = request == null ? null : (AudioItem) request.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type gives -1, for which publicDirectoryFor returns null, so the request is
        // refused.
        int type = request == null ? -1 : request.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = publicDirectoryFor(type);
        if (item == null || item.uri == null || item.uri.isEmpty() || item.type == null
                || item.type.isLiveStream() || directory == null) {
            return null;
        }

        // Open the source: an asset under the folder, a file at an http address, or a local path /
        // file:// uri.
        InputStream in;
        // The target name is the last segment of item.uri. The http and local branches recompute
        // it from the parsed path.
        String name = new File(item.uri).getName();
        if (item.isAsset()) {
            String folder = request.getStringExtra(EXTRA_AUDIO_FOLDER);
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.isCacheable()) {
            name = new File(Uri.parse(item.uri).getPath()).getName();
            in = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
        } else {
            String path = item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri;
            // Only absolute paths are accepted. A relative value such as music/a.mp3 returns null
            // before anything is opened.
            if (path == null || !path.startsWith("/")) {
                return null;
            }
            name = new File(path).getName();
            in = new FileInputStream(path);
        }

        // Copy it to the public folder of the type.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // FileOutputStream truncates an existing file of the same name, so repeat requests
        // overwrite the earlier copy.
        File target = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            // The source is closed on every path, including a failed mkdirs and a failed write.
            in.close();
        }

        // Add it to MediaStore, or update the entry an earlier run left for the same file.
        String path = target.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(target).toString());
        // The extension comes from the copied file's uri. When it maps to no MIME type, the row is
        // stored as audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the requested type, and IS_MUSIC is
        // always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri ringtoneUri = null;
        // The lookup by the DATA path reuses the row of the same file. The cursor is closed by
        // try-with-resources.
        try (Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                ringtoneUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
        }
        if (ringtoneUri != null) {
            getContentResolver().update(ringtoneUri, values, null, null);
        } else {
            ringtoneUri = getContentResolver().insert(contentUri, values);
        }
        // When insert returns null, no default is set and the null result becomes the ERROR
        // broadcast.
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        }
        return ringtoneUri;
    }

    /**
     * Maps a RingtoneManager type to its public folder. Any other value, TYPE_ALL included, gives
     * null, and the request fails.
     */
    private static String publicDirectoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }
}
