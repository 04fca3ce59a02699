/*
 * Runs a radio-station list screen that plays its tracks through a bound audio service. It builds
 * the playlist directly from resource arrays, or has a separate playlist manager service load or
 * expand it, and takes results back through local broadcasts. A second bound cache service
 * supports a background pass that reconciles each item's cached state with the keep-downloads
 * setting and with what the player is doing. Playback controls, time text and title follow the
 * audio service's broadcasts while it plays this same playlist. Context-menu actions set ringtones
 * after a write-settings and storage permission flow, share, show track info dialogs and manage
 * downloads.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the list adapter's item-click and
 * context-menu callback, so all list interaction routes back into this activity's playlist and
 * service handling.
 */
public class Shoutcastradio_1607093899_097301bd24
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {
    /**
     * Registers the audio, ringtone and playlist receivers in onStart and unregisters them in
     * onStop, so broadcasts arrive only while the screen is started.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    /**
     * True while the track info dialog should be up. It is saved and restored across recreation,
     * and the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo = false;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Once both the
     * playlist and the service exist, track 0 starts and the flag is cleared so later reconnects
     * do not restart playback.
     */
    private boolean loadOnStart;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded and survives recreation through the saved state.
     */
    private boolean refreshActionNeeded;
    private static boolean firstRun = true;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance on connect,
     * or by the manager's loaded or expanded result.
     */
    private Playlist playlist;
    private CacheController cacheSession;
    /**
     * True when the resource arrays describe a playlist the manager must expand. That choice
     * decides between loading and saving through the manager and building the list in place.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Track index from the launching intent. -1 means none, and it is consumed once by whichever
     * of the service connection or refreshPlaylistView acts first.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until resolved in onCreate. The share fallbacks use it to name the app.
     */
    int appNameId = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is restored from saved state and reapplied when
     * the description section is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running track info lookup. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no figures. isNewBadHtml checks it so that
     * stream is not queried again, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * ARGB white with alpha 0xDF. It stays in use until applyToolbarColor derives a theme or
     * swatch colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int swatchColor;
    private int controlColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as bindService is called and serviceBound once the connection arrives.
     * onStart checks both so it does not bind twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries added in onCreateTrackMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    /**
     * Merged into the shared "audio_cache.dat" when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Shoutcastradio_1607093899_097301bd24_cache.dat";
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. The track
     * info code uses it to touch dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Legacy managed-dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_FLIP_VIEW = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keep a ringtone request alive across the rationale dialog, the write-settings screen and the
     * permission prompt. -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Activity result code for the system write-settings screen started by
     * requestWriteSettingsPermission.
     */
    private static final int REQUEST_CODE = 50;
    /**
     * These three request types also serve as permission request codes, so
     * onRequestPermissionsResult can tell which ringtone kind was asked for.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and the Stopped and now-playing handlers compare it with the no-track string.
     */
    private String statusText;
    /**
     * These action strings must match what the playlist manager broadcasts. onStart builds the
     * receiver filter from them.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR = "com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.broadcast.ERROR";
    /**
     * Name given to every playlist this screen builds, both for expansion and for direct
     * construction.
     */
    private String RADIO_PLAYLIST_ID = "Shoutcastradio_1607093899_097301bd24/radio_playlist_2";
    /**
     * Shuffle and repeat modes go to this named preferences file. The list scroll position uses
     * the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.quaravia.fm.radio.Guernsey.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_PREFERENCE_KEY = "listIndex";
    private static final String LIST_TRACK_KEY = "currentTrack";
    private static final String LIST_PLAYERTYPE_KEY = "playerState";
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeText;
    private SeekBar progressBar;
    private TextView titleText;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text's visibility, so the text blinks while playback is paused. It
     * does nothing once the time view has been cleared.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeText == null) {
                        return;
                    }
                    if (blinkVisible) {
                        timeText.setVisibility(View.VISIBLE);
                    } else {
                        timeText.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
    );
    /**
     * Polls the service position and reposts itself one second later while the service is playing.
     * The loop therefore ends by itself on pause or stop. A position of -1 shows as "0:00".
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService == null) {
                        return;
                    }
                    // Without a seek bar, only the time text is updated and the repost goes
                    // through timeText.
                    if (progressBar == null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormat.format(position));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeText.postDelayed(progressRunnable, 1000);
                        }

                        return;
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
            };
    /**
     * Connects the bound audio service to this screen. It adopts or hands over the playlist and
     * triggers any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The checks below allow for the
            // result being null.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // updateProgressUi returns at once unless the service already holds this playlist, so
            // the UI is left alone while another playlist plays.
            updateProgressUi();

            // Blink the time text when the service is already paused on this playlist, as it
            // does while paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An empty service takes this playlist. A service already on the same playlist instead
            // lends its instance, so screen, adapter and service share one current index and
            // state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    // playerType is set to 3 here, the same value every request from this activity
                    // uses.
                    audioService.playerType = 3;
                    audioService.setPreviewMode(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPreviewMode(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                }

                // An explicit auto-play index wins over loadOnStart. Both are cleared after use,
                // so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    loadOnStart = false;
                } else if (loadOnStart) {
                    playTrack(0);
                    loadOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * and then starts a CacheSyncTask over the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCacheFileByName("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILENAME);

            // The task is started only after the merge, so its pass sees this screen's entries.
            // onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1607093899_097301bd24.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheSession with the connection keeps later code from acting on state from
            // a service that is gone.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * A missing telephony manager counts as telephony-capable, so only a device reporting
     * PHONE_TYPE_NONE returns false. setAsRingtone and onCreateTrackMenu use this to keep ringtone
     * setting off such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only or removed storage fails this check.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Stores the request, then either runs it at once when the storage permission is already
     * granted or asks for the permission. When asking, the request type doubles as the request
     * code, and onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining, or any other button, clears the pending request so a
                                // later grant cannot act on it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestType, which matches
                                        // one of the three cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1607093899_097301bd24.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // The rationale step is skipped when the platform says none is needed, such as on
                // the first request.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }

        } else {
            // Example: requestType 2 is NOTIFICATION_REQUEST and sets the track as the
            // notification sound. Other values do nothing, and the pending state is cleared in
            // every case.
            switch (requestType) {
                case RINGTONE_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A back-press
     * dismissal goes to cancelListener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks storage, playlist, index, live-stream status and telephony in that order, and shows a
     * toast on the first failure. Only when all pass does it hand the item, audio folder and type
     * to SetRingtoneService, which runs outside this activity.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.quaravia.fm.radio.Guernsey.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.quaravia.fm.radio.Guernsey.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    service.putExtra("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for anything but the three RingtoneManager types, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }


    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1607093899_097301bd24_PlaylistManager.class);
        serviceIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607093899_097301bd24_playlist.json");
        serviceIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }


    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. Finally it may start playback from autoPlayTrack or, on a fresh launch,
     * from track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1607093899_097301bd24));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A playing service, or one paused on this playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed even when the service state kept it from
                // playing.
                autoPlayTrack = -1;
            } else {
                if (!loadOnStart) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }

            loadOnStart = false;
        }
    }

    /**
     * Clears the in-progress lookup state, then posts the result to the handler. Removing the
     * progress dialog and showing the info dialog happen there.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String infoText = "";

                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact value counts as no figures.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Station" and stream title "Song" give "Station", a
                        // blank line, then "Song". An empty stream title leaves just "Station".
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;

                        // A nonzero status picks the online string. Listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        infoText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for any result from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_FLIP_VIEW);
                }
            });
        }
    }

    /**
     * Returns false for a null URI or for the URI that last returned nothing, so the caller shows
     * an empty result instead of querying again.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * bodyTextColor -1 means derive the colour from the toolbar theme. If no theme is set,
     * textColor keeps its previous value. The colour then tints the play, pause and stop icons and
     * both text views.
     */
    private void applyToolbarColor(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemedContext(this, toolbarThemeId));
            }
        } else {
            textColor = bodyTextColor;
        }

        // controlColor starts as textColor and is replaced by the theme's accent when a toolbar
        // theme exists, with textColor passed as that lookup's fallback.
        controlColor = textColor;
        int controlTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (controlTheme != 0) {
            controlColor = ThemeAttrs.getAccentColor(ThemeAttrs.createThemedContext(this, controlTheme), textColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the mode to both this screen's playlist and the service's playlist, which can be
     * different objects. It then persists the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Prefers this screen's playlist, then the service, then SEQUENTIAL, so expansion and
     * construction have a mode even before any playlist exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        if (playlist != null) {
            mode = playlist.playMode;
        } else if (audioService != null) {
            mode = audioService.getPlayMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same pattern as setShuffleMode, but the service is updated through setRepeatMode rather than
     * through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first-visible index, 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREFERENCE_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0. When a playlist exists it
     * also stores its player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE_KEY, first);
                    if (playlist != null) {
                        editor.putString(LIST_PLAYERTYPE_KEY, playlist.playerState.name());
                        editor.putInt(LIST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a playlist builder with name and modes, then sends EXPAND with the four
     * resource arrays and asks it to save afterwards. The result arrives as an EXPANDED or ERROR
     * broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Shoutcastradio_1607093899_097301bd24_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = RADIO_PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // The playlist passes through the manager's static current-playlist slot, set before the
        // service is started. The receiver reads the result back from the same slot.
        Shoutcastradio_1607093899_097301bd24_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1607093899_097301bd24_track_files);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1607093899_097301bd24_track_titles);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1607093899_097301bd24_track_descriptions);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1607093899_097301bd24_track_types);

        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607093899_097301bd24_playlist.json");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * If the refresh item does not exist yet, the request is kept in progressPending and replayed
     * by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean keepPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            keepPending = false;
        }

        progressPending = keepPending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Builds controls and list, restores saved state, then either waits on a busy manager, asks it
     * to load, or builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607093899_097301bd24_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // No null check here; recyclerView is used unguarded in later methods, so the layout must
        // provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceUtils.getAppNameId(this);
        }

        boolean trackInfoActive = false;
        // Restores the dialog text, status title, refresh flags and expandability. The restored
        // flags replace the values that would otherwise be recomputed below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress lookup means the info dialog will be rebuilt. trackInfoActive
            // then forces a zero-age playlist load below.
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation passes saved state and a notification tap sets fromNotification, and
        // either one makes this false, so neither restarts track 0.
        loadOnStart = (savedInstanceState == null) && !fromNotification;

        // A load or expansion already running will report through the receiver, so none is started
        // here. On a fresh start the expandability flags are still computed, and a running
        // expansion restarts the refresh animation.
        if (Shoutcastradio_1607093899_097301bd24_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607093899_097301bd24_track_types, R.array.Shoutcastradio_1607093899_097301bd24_track_files);

                refreshActionNeeded = playlistExpandable;
            }

            if (Shoutcastradio_1607093899_097301bd24_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists go through the manager's saved copy. Others are built straight
            // from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607093899_097301bd24_track_types, R.array.Shoutcastradio_1607093899_097301bd24_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // A saved playlist up to a day old is reused. When track info is being restored, 0
                // is passed as the maximum age instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if ((showingTrackInfo) || (trackInfoActive)) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.name = RADIO_PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Shoutcastradio_1607093899_097301bd24_track_files,
                        R.array.Shoutcastradio_1607093899_097301bd24_track_titles,
                        R.array.Shoutcastradio_1607093899_097301bd24_track_descriptions,
                        R.array.Shoutcastradio_1607093899_097301bd24_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }

        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }


    /**
     * Returning from the write-settings screen continues to the storage step only if the setting
     * is now granted and a request is still pending. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {

                if ((pendingRequestType != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Below Android M the write-settings permission needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request and explains it in a dialog. OK opens the system write-settings screen
     * for this package, and onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.quaravia.fm.radio.Guernsey"));
                                startActivityForResult(intent, REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Binds the audio and cache services, registers the three receivers and refreshes the
     * controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind when onStart runs again before the first connection
        // arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.quaravia.fm.radio.Guernsey.audio.action.START",
                    null,
                    this, AudioService.class);
            // PLAYER_TYPE 3 matches the playerType this activity sets on the service everywhere
            // else.
            playIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.quaravia.fm.radio.Guernsey.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Each receiver is created only when its field is null. onStop nulls them, so every start
        // registers fresh instances.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.quaravia.fm.radio.Guernsey.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quaravia.fm.radio.Guernsey.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_MANAGER_PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_MANAGER_ERROR);
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateProgressUi();
    }

    /**
     * Updates title, time and buttons only when the service holds this playlist. The one-second
     * poll restarts while it plays.
     */
    private void updateProgressUi() {
        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            return;
        }

        if (audioService.isActive()) {
            // titleText is null after onStop or playTrack, which is when the title is fetched from
            // the service again.
            if (titleText == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormat.format(position));
            } else {
                setTimeText("0:00");
            }
            if ((audioService.isPlaying()) && (timeText != null)) {
                // Removing before posting keeps a single polling loop even when this runs
                // repeatedly.
                timeText.removeCallbacks(progressRunnable);
                timeText.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The pause button shows only while playing this playlist. Otherwise the play button shows,
     * and the two are never visible together.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = (isPlaying) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, unbinds, unregisters receivers and drops cached views. The next onStart rebuilds
     * all of these.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1607093899_097301bd24_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding also counts, because bindService has already been called even if the
        // connection has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces a fresh findViewById later, and a null progressBar sends progress
        // updates to the time text only.
        titleText = null;

        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup so its callback does not post into a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Play hands this playlist to the service first, so it plays this list even if the service
     * held another. Pause and stop are sent without that check.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());

                    // Example: a null playlist plays index 0, otherwise its current index.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves itself. Otherwise only the local
                // current index moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist starts the
                // cycle from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * A grant runs the stored request. The pending fields are cleared afterwards in every case,
     * denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Adapter item-click callback. Negative positions are ignored.
     */
    @Override
    public void playTrackAt(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current, and if the adapter has an item there and the service exists, sends
     * a PLAY for that index. Otherwise only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selection = null;
        if (adapter != null) {
            selection = adapter.getItem(index);
        }

        if ((selection != null) &&
                (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPreviewMode(false);


            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TRACK_INDEX", index);

            startService(intent);

            titleText = null;

            // When not yet bound it binds with the same PLAY intent, and the connection callback
            // refreshes the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Keeps the share item only when enabled and the refresh item only when needed. Holding
     * refreshItem lets start and stop of the refresh animation reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Replays a refresh animation that was asked for before this menu existed.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        // Stop is marked handled even when no service is bound.
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass());
                startService(stopIntent);
            }
            processed = true;

        } else if (id == R.id.goto_current_track) {
            // Always shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (id == R.id.share) {
            // The share text falls back in three steps: the service's current title and stream
            // URL, then the local current item, then the app name.
            String nowPlaying = "";
            // Example: an active service playing "Song X" with a shareable item gives the
            // listening-to string for "Song X", a space, then the item's URI.
            if ((audioService != null) &&
                    (audioService.isActive())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) &&
                        (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) &&
                        (currentItem.isShareable())) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.uri;
                }
            } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                nowPlaying = describeNowPlaying(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        ResourceUtils.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
            startActivity(shareIntent);

            processed = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave processed false, so the superclass also sees them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id == R.id.refresh) {
            // The position is saved first because expansion replaces the list and
            // refreshPlaylistView restores the saved position.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
        }

        return (processed) || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Hands the current playlist over through the manager's static slot and sends SAVE. The
     * resulting SAVED broadcast is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1607093899_097301bd24_PlaylistManager.class);
        serviceIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607093899_097301bd24_playlist.json");
        Shoutcastradio_1607093899_097301bd24_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * For expandable playlists it asks the manager's last status. EXPANDED triggers a new
     * expansion, and SAVED reloads a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            ManagerStatus status = Shoutcastradio_1607093899_097301bd24_PlaylistManager.getStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == ManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from its view only while it shows. Otherwise the key is
     * left out and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View v;
        if ((showingTrackInfo) &&
                (trackInfoView != null) &&
                ((v = trackInfoView.findViewById(R.id.scrollview)) != null)) {
            trackInfoScrollY = v.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For the info dialog it fills each section and hides any with empty text. For the progress
     * dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        if (id == DIALOG_FLIP_VIEW) {
            if ((showingTrackInfo) &&
                    (trackInfoView != null)) {
                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title falls back to the no-title string.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // The artist, album, year, stream and description sections follow the same rule:
                // heading, divider and text are shown together or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out, when the
                        // restored offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query the remote stream info unless that URI returned nothing last
                // time. In that case they show the item with empty figures at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        InfoCallback listener =
                                new InfoCallback() {
                                    public void run(ShoutcastInfo info) {
                                        // A stream without figures is not asked again.
                                        if ((info == null) || (info == ShoutcastInfo.empty())) {
                                            // Example: a stream returning nothing sets lastBadHtml
                                            // to its URI, so the next request for it skips the
                                            // network lookup.
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                    }
                                };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // For non-live items the callback ignores the result and passes null, so the
                    // dialog shows only the title and description.
                    trackInfoItem = item;
                    InfoCallback listener =
                            new InfoCallback() {
                                public void run(ShoutcastInfo info) {
                                    showTrackInfo(item, null);
                                }
                            };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // Example: audioFolder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3". A null or empty folder uses the URI alone.
                            String assetName = item.uri;
                            String folder = playlist.audioFolder;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling stops the lookup and clears its item, so the result callback cannot
                // reopen the info dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            case DIALOG_FLIP_VIEW:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel mark the dialog as closed, so it is
                                        // not rebuilt after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607093899_097301bd24_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Each entry's group id names the action and its item id carries the list position.
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) &&
                (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * The item id is the list position. -1 marks entries not added by onCreateTrackMenu and goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 need write-settings access first. When it is missing, the settings
            // screen runs and the storage step follows in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST, position);
                    }
                }
                break;
            // Shares the selected item's description, falling back to the app name.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = describeNowPlaying(item);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", message);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Starts the lookup by showing the progress dialog, whose preparation reads
            // trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a cacheable, non-live item and then plays it. A PLAY pending intent
            // carrying index, playlist id, manager prefix, title and a playlist-load pending
            // intent is passed to the cache service, or sent in a DOWNLOAD intent when no cache
            // service is bound.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if ((!item.isCacheable()) || (item.type.isLiveStream())) {
                            break;
                        }

                        // Each pending intent gets a fresh request code from RequestCodes.next, so
                        // separate requests are not merged into one PendingIntent.
                        int intentId = RequestCodes.next();

                        String title = item.title;
                        Intent chainedIntent = new Intent("com.quaravia.fm.radio.Guernsey.audio.action.PLAY",
                                null, this, AudioService.class);
                        chainedIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TRACK_INDEX",
                                position);
                        chainedIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYER_TYPE",
                                3);

                        chainedIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYLIST_ID",
                                playlist.id);
                        chainedIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1607093899_097301bd24_PlaylistManager.getActionPrefix());
                        if ((title != null) &&
                                (!title.isEmpty())) {
                            chainedIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Shoutcastradio_1607093899_097301bd24_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1607093899_097301bd24_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadPlaylistIntent, 0);

                        chainedIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent result = PendingIntent.getService(this, intentId,
                                chainedIntent, 0);
                        if (result != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false,
                                        true, result);
                            } else {
                                Intent service = new Intent("com.quaravia.fm.radio.Guernsey.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI",
                                        item.uri);
                                service.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY",
                                        true);
                                service.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY_INTENT",
                                        result);
                                startService(service);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, for cacheable, non-live items only.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent service =
                                    new Intent(
                                            "com.quaravia.fm.radio.Guernsey.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            service.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI",
                                    item.uri);
                            service.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY",
                                    false);
                            startService(service);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it the selection does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this position is the current item of the playlist the
            // service holds.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrent(position))) {
                    audioService.playerType = 3;
                    audioService.setPreviewMode(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrent(position))) {
                    audioService.playerType = 3;
                    audioService.setPreviewMode(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Stops playback if this is the track playing, and resets the cached size to 0 when a
            // cache service is bound. The list is redrawn whenever something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThisTrack =
                            (playlist.isSameAs(audioService.getPlaylist())) &&
                                    (playlist.isCurrent(position));

                    boolean needUpdate = false;
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setPreviewMode(false);

                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent service =
                                    new Intent(
                                            "com.quaravia.fm.radio.Guernsey.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            service.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI",
                                    item.uri);
                            startService(service);
                        } else {
                            cacheService.deleteCacheFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Known groups report handled even when their allowed flag stopped the action.
        return true;
    }

    /**
     * Example: title "T", no album, artist "A" and year "Y" give "T (A, Y)". A shareable item
     * appends its URI, and an untitled item uses its URI alone. The result is always wrapped in
     * the listening-to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String tagInfo = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    tagInfo = title + " (";
                    if (hasArtist) {
                        tagInfo = tagInfo + artist;
                        if (hasAlbum) {
                            tagInfo = tagInfo + ", " + album;
                        }
                        if (hasYear) {
                            tagInfo = tagInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        tagInfo = tagInfo + album;
                        if (hasYear) {
                            tagInfo = tagInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        tagInfo = tagInfo + year;
                    }
                    tagInfo = tagInfo + ")";
                } else {
                    tagInfo = title;
                }


                if (item.isShareable()) {
                    if (tagInfo.length() > 0) {
                        tagInfo = tagInfo + " ";
                    }
                    tagInfo = tagInfo + item.uri;
                }
                s = tagInfo;
            } else {
                String uri = item.uri;
                if ((uri != null) &&
                        (uri.length() > 0)) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Once the service holds a different playlist that is not the same as the new one, it
        // returns before setPlaylist, leaving the service's playlist in place.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the old index is missing or no longer matches the service's current
                    // item, the current item is looked up in the new list, first as an item and
                    // then by URI.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))) {

                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: if the playing item sits at 4 in the new list, index 4 becomes
                    // current. If it cannot be found, the new list's own index stays.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show the right status
                // at once.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch, so only the text colours are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int bodyTextColor) {
        if (background != -1) {
            swatchColor = background;
            LinearLayout box = (LinearLayout) findViewById(R.id.music_controls);
            if (box != null) {
                box.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the banner into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Background pass over this screen's playlist that reconciles cache entries with the keep and
     * auto-download settings and with playback. It returns true when any entry changed, and the
     * list is then redrawn. It reads the activity's fields directly from the worker thread.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Boolean> {
        Shoutcastradio_1607093899_097301bd24 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if ((!isCancelled()) &&
                    (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {
                boolean wouldSave = CachePreferences.isKeepDownloadsEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                String url;
                AudioItem item;
                int count;
                int i;
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service is playing another playlist, playingThisPlaylist is false.
                    // Every PLAYING or STREAMING entry in this list is then reset to STOPPED, and
                    // no entry is marked as current.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.getCount();
                    for (i = 0; (i < count) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean currentTrack = item.isSameAs(current);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem info =
                                        activity.cacheService.getCacheItem(url);
                                // A pinned entry is unpinned when keeping downloads is off or its
                                // cached file no longer exists.
                                if (info.pinned) {
                                    if (!wouldSave ||
                                            !((activity.cacheService != null) && (info.fileName != null) && (info.fileName.length() > 0) && (new File(activity.cacheService.getCachedFilePath(info.fileName)).exists()))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (info.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wouldSave &&
                                            ((activity.cacheService != null) && (info.fileName != null) && (info.fileName.length() > 0) && (new File(activity.cacheService.getCachedFilePath(info.fileName)).exists()))) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = info.status;
                                // Queued entries start downloading only with auto-download on, and
                                // only for cacheable, non-live items.
                                if ((autoDownload) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if ((!playingThisPlaylist) || (!currentTrack)) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // Only the service's current track gets a live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if ((playingThisPlaylist) && (currentTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService
                                            .setItemStatus(
                                                    url,
                                                    (activity.audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING
                                                            : CacheItem.CacheStatus.PLAYING);

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheStatus.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinning pass runs and playback statuses are left
                    // as they are.
                    count = activity.playlist.getCount();
                    for (i = 0; (i < count) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem info =
                                        activity.cacheService.getCacheItem(url);

                                if (info.pinned) {
                                    if (!wouldSave ||
                                            !((activity.cacheService != null) && (info.fileName != null) && (info.fileName.length() > 0) && (new File(activity.cacheService.getCachedFilePath(info.fileName)).exists()))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (info.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wouldSave &&
                                            ((activity.cacheService != null) && (info.fileName != null) && (info.fileName.length() > 0) && (new File(activity.cacheService.getCachedFilePath(info.fileName)).exists()))) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace this screen's list and
     * are pushed to the service, NOT_LOADED starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceTakesPlaylist is computed before playlist is replaced, so it compares against
            // the playlist this screen showed until now.
            if (Shoutcastradio_1607093899_097301bd24.PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action)) {
                boolean serviceTakesPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result is read from the manager's static current-playlist slot.
                Playlist loaded = Shoutcastradio_1607093899_097301bd24_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat is reset to OFF. Shuffle keeps the mode read from the previous
                    // playlist before the replacement.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Saving right after a load writes the adopted playlist back through the
                    // manager.
                    savePlaylist();

                    // The service is also given the list when it held nothing or the same
                    // playlist, as computed before the replacement.
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();

                    // Resumes blinking when the service is paused on the newly adopted playlist.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService
                            .getState() == AudioService.PlaybackState.Paused) &&
                            (blinker != null)) {
                        blinker.start();
                    }
                }
            } else if (Shoutcastradio_1607093899_097301bd24.PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if (Shoutcastradio_1607093899_097301bd24.PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action)) {
                boolean serviceTakesPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Shoutcastradio_1607093899_097301bd24_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!Shoutcastradio_1607093899_097301bd24.PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action)
                    && Shoutcastradio_1607093899_097301bd24.PLAYLIST_MANAGER_ERROR.equals(action))
            {
                // The status name is parsed with ManagerStatus.valueOf, and only ERROR_EXPANDING
                // has an effect.
                String status = intent
                        .getStringExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    ManagerStatus statusValue = ManagerStatus.valueOf(status);
                    switch (statusValue)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's state, position, title and errors in the controls. Every broadcast is
     * ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.quaravia.fm.radio.Guernsey.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets progress and time, shows the play button, stops blinking and
                    // clears the title unless it shows the no-track string.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if ((blinker != null) &&
                                (timeText != null)) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayButtons(true);
                        if ((blinker != null) &&
                                (timeText != null)) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts blinking the time, matching what the connection
                    // callback does on attach.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    // Preparing shows the new now-playing text, switches to the pause button and
                    // resets progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if ((blinker != null) &&
                                (timeText != null)) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }


                // Rows are redrawn after every state change so their indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.quaravia.fm.radio.Guernsey.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, which the time text shows as "0:00".
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }

            } else if ("com.quaravia.fm.radio.Guernsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text that arrives while
                // stopped becomes blank, unless the title already shows no-track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if (!"com.quaravia.fm.radio.Guernsey.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quaravia.fm.radio.Guernsey.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaravia.fm.radio.Guernsey.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
