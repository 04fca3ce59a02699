/*
 * Loads, expands and saves a playlist on a background worker in answer to LOAD, EXPAND, SAVE and
 * CANCEL intents, and reports each outcome as a local broadcast. LOAD opens a file through
 * Playlist.PlaylistLoader, rejects it when too old and publishes it as the shared current
 * playlist. EXPAND rebuilds that playlist with tracks from four string-array resources through
 * Playlist.Builder and can then save it. SAVE writes the current playlist. Each state change goes
 * through setStatus before its broadcast. CANCEL is caught in onStartCommand and flags the loader
 * or builder, and the worker checks those flags after each step.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Status is
 * mirrored to SharedPreferences so the static helpers can report it to other components.
 * currentPlaylist is static, so it outlives each service instance.
 */
public class Radio243280_PlaylistManager extends IntentService {
    /**
     * The loader of the latest LOAD or SAVE job, replaced on each one. It is volatile because
     * onStartCommand and onDestroy run on the main thread and mark it cancelled while the worker
     * uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The builder of the latest EXPAND job, cancelled from the main thread in the same way as
     * playlistLoader.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set by a successful LOAD, by a successful EXPAND and by setCurrentPlaylist. Read by EXPAND
     * as its input and by SAVE as what to write.
     */
    private static Playlist currentPlaylist;
    /**
     * The in-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, and onDestroy reads it so that a running save is spared.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand and never cleared on this instance, so every later
     * check on this instance sees a cancel.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name is passed to IntentService, which gives it to its worker thread.
     */
    public Radio243280_PlaylistManager() {
        super("Radio243280_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. Passing it to startService queues the load
     * behind any job that is already running.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.LOAD", null, context, Radio243280_PlaylistManager.class);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the staleness check off. An intent without this extra gets 86400000
        // ms (24 h) in onHandleIntent.
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the open is cancelled, fails, is stale or throws an I/O
     * error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader for every load replaces the field, so a CANCEL or onDestroy acts on this
        // load and not on an older one.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before open, so the time spent opening is not counted in the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                // The cancelled and failed states and the timestamp are read only after open
                // returns.
                this.playlistLoader.open(this, filename);
                // A cancelled or failed open returns null without touching status, so status keeps
                // whatever the caller set (LOADING from onHandleIntent).
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return null;
                }
                // Example: maxAge 86400000 and a file saved 25 h ago give age 90000000, so the
                // playlist is STALE. A timestamp ahead of the clock gives a negative age, which is
                // also stale.
                long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A max age of zero or less disables the staleness check
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(ManagerStatus.STALE);
                    return null;
                }
                // Only a playlist that passed the age check is read. Whether it becomes
                // currentPlaylist is decided afterwards by onHandleIntent.
                Playlist playlist = this.playlistLoader.readPlaylist(this);
                this.setStatus(ManagerStatus.FRESH);
                // AudioService hears of the playlist here, ahead of onHandleIntent's cancel check
                // and before currentPlaylist changes.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is its subclass. That order makes a missing file report NOT_FOUND and not
                // ERROR_LOADING.
                this.setStatus(ManagerStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                // The null return makes onHandleIntent send PLAYLIST_NOT_LOADED carrying
                // ERROR_LOADING. NOT_FOUND above ends the same way.
                this.setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static ManagerStatus getStatus(ContextWrapper contextWrapper) {
        ManagerStatus managerStatus = ManagerStatus.UNKNOWN;
        // This must be the same file name persistStatus writes to, or the helpers would always
        // read UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is no longer a ManagerStatus
            // constant. Renaming a constant therefore breaks values already persisted.
            managerStatus = ManagerStatus.valueOf(sharedPreferences.getString("STATUS", ManagerStatus.UNKNOWN.name()));
        }
        return managerStatus;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix, for example prefix
     * plus action.LOAD or broadcast.ERROR. Receivers must filter on the full string.
     */
    public static String getActionPrefix() {
        return "com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.";
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE will use. No status change or broadcast goes
     * with it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the given playlist through a new loader. It ends in SAVED with a PLAYLIST_SAVED
     * broadcast, or in ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename ends as ERROR_SAVING. A null filename is left out of the error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(ManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(ManagerStatus.SAVING);
        // The status is SAVING while this loader runs, so onDestroy leaves it alone and the save
        // can finish.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            // The status is stored as SAVED before the broadcast, so a receiver calling getStatus
            // already reads SAVED.
            this.setStatus(ManagerStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(ManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    private void setStatus(ManagerStatus status) {
        // Memory and preferences are updated together. The static helpers read only the persisted
        // copy.
        this.status = status;
        this.persistStatus("STATUS", status);
    }

    /**
     * Unlike the ERROR broadcast, this one carries only the filename and no status extra.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio243280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        // A receiver's filter must list the DEFAULT category, because an IntentFilter matches only
        // when it holds every category of the intent.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", filename);
        // Local broadcast, so only receivers in this process get it.
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The shown code always passes the key STATUS. The constant's name is stored so that getStatus
     * can turn it back with valueOf.
     */
    private void persistStatus(String key, ManagerStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * A null filename or id is left out rather than put as null, so receivers see the extra as
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio243280_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the current field, so setStatus must run before this call.
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD, an EXPAND or setCurrentPlaylist has set it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they work without a reference to a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio243280_PlaylistManager.getStatus(contextWrapper) == ManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        ManagerStatus managerStatus = Radio243280_PlaylistManager.getStatus(contextWrapper);
        return managerStatus == ManagerStatus.LOADING || managerStatus == ManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an EXPAND with saving turned on goes on to write the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        ManagerStatus managerStatus = Radio243280_PlaylistManager.getStatus(contextWrapper);
        return managerStatus == ManagerStatus.SAVING || managerStatus == ManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs after a CANCEL's stopSelf or once the queue is empty.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled here. Only pending or running loads and
        // expansions are.
        if (this.status != ManagerStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        // IntentService's onDestroy quits the worker's looper, so queued intents that have not
        // started are dropped. A running onHandleIntent goes on and sees the flags set above.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the stored status as it was.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are read, so the static helpers report it
                // during the whole open.
                this.setStatus(ManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING. The error broadcast then carries
                // the filename only when it is non-null, that is when it is empty.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result. A playlist loaded just before CANCEL is
                    // discarded and reported as CANCELLED_LOADING.
                    if (!this.cancelRequested && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (loaded != null) {
                            // PLAYLIST_LOADED carries only the filename and the id. Receivers get
                            // the playlist itself through getCurrentPlaylist.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Assigned before sendBroadcast, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.localBroadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Carries the status loadPlaylist left behind. This is still LOADING
                            // if the open failed or was cancelled.
                            notLoadedIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", filename);
                            this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // This branch is also reached when CANCEL came after a successful load, so
                        // the FRESH stored inside loadPlaylist is overwritten.
                        this.setStatus(ManagerStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(ManagerStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before any resource is read, so isExpanding is true for the
                // whole build.
                this.setStatus(ManagerStatus.EXPANDING);
                // EXPAND works on the playlist last loaded or expanded. With none, it fails and
                // the broadcast carries no playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    // The id is captured so the error broadcasts below can name the playlist even
                    // when no expansion was built.
                    String playlistId = playlist.id;
                    // All four ids must be supplied. The default 0 is not a valid resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // reaches savePlaylist and ends as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that came before the expansion starts skips the builder entirely.
                    if (this.cancelRequested) {
                        this.setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new builder starts from the current playlist's id and title only.
                            this.playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The rest of the metadata is copied field by field. A field added
                                // to Playlist must be copied here too, or the expanded playlist
                                // will lack it.
                                Playlist.Builder builder = this.playlistExpander;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                builder.genre = playlist.genre;
                                builder.homepage = playlist.homepage;
                                builder.className = playlist.className;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during addTracks or build discards
                    // the expansion.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        this.setStatus(ManagerStatus.EXPANDED);
                        // AudioService hears of the expansion before currentPlaylist is replaced
                        // and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before sendBroadcast, as in LOAD.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                        // Saving follows the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR. The stored
                        // status moves from EXPANDED to SAVING to its end state.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else if (!this.cancelRequested) {
                        this.setStatus(ManagerStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the broadcast carries
                    // only the status.
                    this.setStatus(ManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and again inside savePlaylist once its input checks pass.
                this.setStatus(ManagerStatus.SAVING);
                String filename = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds right now. A null playlist reports
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if ("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would only see it after
     * the running job finished. stopSelf leads to onDestroy. super still queues the intent, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is set before the loader and builder are flagged, so the worker sees the
            // cancel at whichever check comes next.
            this.cancelRequested = true;
            if (this.playlistLoader != null) {
                // The state is set on the object the field holds now. A later job creates a new
                // loader that starts with its own state.
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // Even CANCEL goes through super, which queues it and returns IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
