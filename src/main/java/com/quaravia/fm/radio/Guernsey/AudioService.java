/*
 * Playback is driven by start intents in onStartCommand and by MediaPlayer callbacks, all on the
 * main thread. Playlist managers reach the running service through the static instance and post
 * their work to its handler. Each play builds a fresh MediaPlayer, picks an asset, a cached file
 * or a network source, and prepares it asynchronously. The state moves from Preparing to Playing,
 * and onCompletion and onError carry on from there. Every state change is copied into the playlist
 * and broadcast locally with the player type.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. Screens bind to it and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents;
 * it plays the current item of its playlist with a MediaPlayer and reports through local
 * broadcasts. While it plays it is in the foreground, and its notification reopens the screen that
 * owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.quaravia.fm.radio.Guernsey.audio.action.";
    private static final String EXTRA = "com.quaravia.fm.radio.Guernsey.extra.";
    private static final String BROADCAST = "com.quaravia.fm.radio.Guernsey.broadcast.";
    /**
     * Play and resume use the same id, so there is only ever one playback notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static callbacks.
     */
    private static volatile AudioService instance;

    /**
     * Taken from each start intent's PLAYER_TYPE, kept when that extra is absent, and echoed in
     * every STATE_CHANGED.
     */
    public int playerType;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean previewMode;
    /** Whether the current track plays from its network address rather than a file here. */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the playlist delivery posted from a manager runs on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A PLAY for a playlist this service does not hold: its id and track, played once the
     * playlist manager delivers that playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no track has been asked for.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static delivery methods can find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only if it still points here, so a newer service's reference is
        // kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // An intent without an action does nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // For example, a PLAY for "rock" while "jazz" is held waits for "rock". A PLAY with
            // the held id, or with no id, plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist comes later through onPlaylistLoaded or onPlaylistExpanded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Sending this intent starts the load. When there is none, the request waits for
                // any delivery of that id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.getMessage());
                    }
                }
            } else if (state == PlaybackState.Paused && (index == -1 || playlist != null && playlist.getItem(index) == currentItem)) {
                resume();
            } else {
                // With no index and no playlist this calls play(-1), which stops.
                play(index != -1 ? index : playlist != null ? playlist.getCurrentIndex() : -1);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stopPlayback();
        } else if (action.equals(getNextAction())) {
            // When next returns false, the action does nothing.
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called on a playlist manager's thread; plays the waiting track when this is its playlist.
     */
    private static void deliverPlaylist(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A delivered playlist is used only when its id matches the waiting one; any other
                // delivery is ignored and the request keeps waiting.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    private void play(int index) {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        // An unusable index ends in Stopped, and that state is broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // This is reset so an asset track never reports streaming.
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                // For example, folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; with
                // no folder, the uri is used as the asset path.
                try (AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + currentItem.uri : currentItem.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // A file the screens' download cache holds is played from there.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // With no registered cache map, the path is "", so the uri is played.
                String path = cache != null ? cache.getFilePath(currentItem.uri) : "";
                // A cached path is used only when its file exists; otherwise the original uri is
                // played.
                String source = path.length() > 0 && new File(path).exists() ? path : currentItem.uri;
                // Only an http or https source counts as streaming; a cached file does not.
                streaming = source.startsWith("http://") || source.startsWith("https://");
                player.setDataSource(source);
            }
            // onPrepared starts playback later, once the source is ready.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            // Exceptions without a message are reported through toString.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // TRACK_CHANGED is sent only after the source was accepted.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        // A preview plays without entering the foreground.
        if (!previewMode) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        // At the start the reported position is 0.
        broadcastPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat-one plays the same index again.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            // At the end of the playlist playback stops and the notification is removed.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.error_unable_to_start_audio_service) + " (" + what + ", " + extra + ")");
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    private void pause() {
        // Only a playing track can pause; a PAUSE while preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
            // false keeps the notification but lets the service leave the foreground while paused.
            stopForeground(false);
        }
    }

    private void resume() {
        // This is reached only while Paused, which pause sets while a player exists.
        player.start();
        setState(PlaybackState.Playing);
        if (!previewMode) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Stops and forgets the current track.
     */
    public void stopPlayback() {
        releasePlayer();
        // Clearing the item makes isActive and isStreaming false and the notification text the
        // no-track string.
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is copied into the playlist so code holding only the playlist can read it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // -1 for nothing loaded is sent as 0.
        intent.putExtra(EXTRA + "SEEK_POSITION", Math.max(getPosition(), 0));
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens the screen that owns the playlist, telling it not to start playback itself.
     */
    private Notification buildNotification() {
        Intent open = new Intent();
        // The notification opens the screen class recorded in the playlist.
        if (playlist != null && playlist.className != null) {
            open.setClassName(this, playlist.className);
        }
        // This extra tells the opened screen not to start playback itself.
        open.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from a service, and SINGLE_TOP reuses the screen
        // if it is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, RequestCodes.next(), open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A preview plays without the foreground notification.
     */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * Milliseconds into the track, or -1 when nothing is loaded.
     */
    public int getPosition() {
        // The position is read only while Playing or Paused; while Preparing or Stopped the result
        // is -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // This is false when no track is loaded, even if the last track streamed.
        return currentItem != null && streaming;
    }

    /**
     * True while a track is loaded, whether preparing, playing or paused.
     */
    public boolean isActive() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        // Without a track or a title, the no-track string is shown.
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored in the playlist, so it goes with it; with no playlist the call
            // does nothing.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getPlayMode() {
        // SEQUENTIAL is returned when no playlist is held.
        return playlist != null ? playlist.playMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
