/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and sends play,
 * pause, stop, next and previous requests to AudioService by starting it with action intents.
 * onStart binds the audio and cache services and registers three local broadcast receivers; onStop
 * saves, unbinds and unregisters. Playback state comes back through AudioServiceReceiver
 * broadcasts and the one-second progressUpdater loop, which redraw the title, time, seek bar and
 * play/pause buttons. Each time the cache service connects, a CacheSyncTask reconciles every
 * track's cache status with the service. Context-menu group ids route per-track actions (info,
 * downloads, ringtones, sharing) through onContextItemSelected.
 */
package com.quaravia.fm.radio.Guernsey;

import android.Manifest;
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
import android.content.res.AssetManager;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

@SuppressWarnings("unused")
public class Radio243280 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * True while the track info dialog (id 2) is on screen. It is saved in instance state, and the
     * dialog's OK and cancel handlers clear it. onPrepareDialog refuses to fill the dialog while
     * it is false.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it only in that
     * case, and it feeds the share text fallback that names the app.
     */
    int appNameId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with instance state. The Stopped and now-playing branches compare it with the
     * no_track string.
     */
    private String statusText;

    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that waits
     * on a permission. Both are -1 when nothing waits. The permission and settings callbacks
     * replay the request and then reset both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * URI of the last live stream whose metadata lookup returned null or the empty info. isNewHtml
     * skips a new lookup for that URI. It is written from the info callback and saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so quick shuffle or repeat taps replace its text instead of queueing a
     * new toast each time.
     */
    private Toast statusToast = null;

    /**
     * Defaults until applyToolbarColor runs, which always sets accentColor from textColor.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background last applied to the music controls by onToolbarSwatchReady. A -1 swatch leaves it
     * as it was.
     */
    private int swatchColor;

    /**
     * serviceBound turns true in onServiceConnected. bindPending marks a bindService call that has
     * not connected yet. onStart skips binding while either is set, and onStop unbinds in both
     * cases.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set when the cache service connects. onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists set it, and it is
     * saved so a rebuilt menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Armed on a fresh launch that did not come from the notification. Whichever of refreshList or
     * onServiceConnected first has both a playlist and a service starts track 0 when nothing else
     * is playing, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources must be expanded by the playlist manager service. It picks the
     * manager load/expand/save path over building the playlist directly from resources, and it
     * gates the saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained instance across a configuration change, cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records a refresh spinner that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once it finds the item. The flag is saved in instance
     * state.
     */
    private boolean startProgressWhenReady;

    /**
     * Static, so all instances share one checker. isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Text shown by the track info dialog. fillTrackInfo sets these, onPrepareDialog reads them,
     * and instance state keeps them across recreation. A null or empty field hides its whole row.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    String trackInfoTitle;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is read from the live ScrollView when state is saved,
     * restored after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved so a recreated
     * activity treats the info dialog as active. Finished, failed and cancelled lookups null it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoTask infoTask;

    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches that all start false. Each one gates a context menu entry;
     * shareOptionEnabled instead controls whether the share option item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareTrackEnabled = false;
    private boolean shareOptionEnabled = false;

    /**
     * Phase of the paused-time blink. The blinker runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Both are created in onCreate. Later code calls recycler without null checks, so it has to
     * exist before any playback or menu action.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null before the menu is built or when refresh is not offered.
     * The spinner helpers check it.
     */
    private MenuItem refreshItem;
    /**
     * Cached lookup. onStop and playTrack null it so it is found again, and refreshPlaybackUi
     * rewrites the title only while it is null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only the Stopped broadcast branch looks this up, and onStop nulls it again. Until then
     * progressUpdater and the position broadcast take their branch without a seek bar.
     */
    private SeekBar seekBar;
    /**
     * Created in the instance initializer below, before any lifecycle method runs.
     */
    private BlinkTimer blinker;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when the extra is absent.
     * onServiceConnected or refreshList consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * A no-argument Handler binds to the thread that builds the activity, which is the main
     * thread. Runnables posted from the info callbacks therefore run there and can touch dialogs.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheController cacheSession;

    /**
     * onStop cancels and drops it. Every cache service connection starts a new one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Rotation read once in onCreate. It stays -1 when there is no display.
     */
    private int displayRotation = -1;

    private static boolean firstRun = true;


    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder, redraws the controls, then reconciles playlists: an
        // empty service gets this playlist, and a service on the same playlist replaces the local
        // instance. A pending auto-play runs last, because it needs both the playlist and the
        // service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference whose get() can give null. That is why each step after
            // this one checks audioService again.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // This runs before the playlist sync, so the controls first reflect whatever the
            // service is doing at this moment.
            refreshPlaybackUi();

            if(audioService != null)
            {
                // The paused blink normally starts on a Paused broadcast. This restores it for
                // playback that was already paused when the connection came up.
                if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(blinker != null)
                        blinker.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service adopts this playlist. Each time the service is handed this
                // playlist, player type 3 is set and preview mode is turned off.
                if(servicePlaylist == null || servicePlaylist.getCount() == 0)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setPreviewMode(false);
                }

                else
                {
                    // This is needed to sync playlist status
                    // with the service.

                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // When both describe the same playlist, the service's instance replaces
                        // the local one, so current index and player state stay shared. The
                        // adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPreviewMode(false);

                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack extra plays at once, whatever the service state, and
                // both auto-play flags are cleared so refreshList cannot fire them again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if(autoPlayPending)
                {
                    // As in refreshList, a fresh launch never interrupts playback.
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache file and merges this screen's own cache file into it. Then it
        // starts a CacheSyncTask to bring the cache statuses in line with the playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCacheFileByName("audio_cache.dat");
            cacheService.mergeCacheFile("Radio243280_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio243280.this;
            // Started on every connection, because the pass needs cacheService to be set. onStop
            // cancels it.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // cacheService itself is not cleared here, only the flag and the session.
            cacheBound = false;
            cacheSession = null;
        }
    };

    {
        // Makes the current time flash while playback is paused
        blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space
                // in the layout, so the controls do not shift while it blinks.
                if(currentTimeView != null)
                {
                    if(blinkOn)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * One-second poll of the service position while playing. Each run draws the position and
     * reposts itself only if isPlaying is still true, so a pause or stop ends the loop after at
     * most one more run. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means none is known. In that case the time reads 0:00.
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }

                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // The repost goes to the seek bar here and to the time view in the other
                    // branch. Either way it stops as soon as playback does.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                else
                {
                    int seekPosition = audioService.getPosition();

                    if(seekPosition != -1)
                    {
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }

                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Background pass over every playlist track. It matches cache pinning to the keep-downloads
     * preference and, when the audio service is bound, marks the service's current track as
     * streaming, playing or paused and turns stale playing or streaming marks on other tracks into
     * STOPPED. It returns true when anything changed, so onPostExecute redraws the list on the
     * main thread. Raw AsyncTask types make the result a Boolean passed as an Object.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the caller before execute. The task reads the activity's playlist and both
         * services through it.
         */
        Radio243280 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshUi = false;

            if(currentPlaylist != null && activity.cacheService != null)
            {
                boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                boolean playingThisPlaylist;

                // Without an audio service, the second loop below only fixes pinning and leaves
                // the playing, streaming and paused marks untouched.
                if(activity.audioService != null)
                {
                    // When another playlist is playing, currentItem is AudioItem.empty() rather
                    // than null, so isSameAs can run for each track without a null check.
                    playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();

                    for(int i = 0; i < count; ++i)
                    {
                        // Checked once per track, so the cancel from onStop ends the pass early.
                        // Changes already made are kept.
                        if(isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if(activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned file loses its pin when keep-downloads is off or the
                                // file is gone. An unpinned finished download is pinned when it
                                // can be kept and otherwise reset to NONE.
                                if(cacheItem.pinned)
                                {
                                    if(!shouldKeepPinnedFile(uri, keepDownloads, cacheItem))
                                    {
                                        activity.cacheService.setItemPinned(uri, false);
                                        refreshUi = true;
                                    }
                                }

                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if(shouldPinDownloadedFile(uri, keepDownloads, cacheItem))
                                        activity.cacheService.setItemPinned(uri, true);

                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);

                                    // Both outcomes count as a change, so any unpinned DOWNLOADED
                                    // item triggers a list redraw.
                                    refreshUi = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Auto-download only starts a real download. Live streams and
                                // non-cacheable items stay QUEUED.
                                if(autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }

                                else if(cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if(!(playingThisPlaylist && currentTrack))
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        refreshUi = true;
                                    }
                                }
                            }

                            // The service's current track is then marked from the live service
                            // state. This runs even when the cache has no entry for its URI. A
                            // stopped service leaves the mark unchanged.
                            if(playingThisPlaylist && currentTrack)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);

                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);

                                    refreshUi = true;
                                }

                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    refreshUi = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    int count = activity.playlist.getCount();

                    for(int i = 0; i < count; ++i)
                    {
                        if(isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;

                            if(activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if(cacheItem.pinned)
                                {
                                    if(!shouldKeepPinnedFile(uri, keepDownloads, cacheItem))
                                    {
                                        activity.cacheService.setItemPinned(uri, false);
                                        refreshUi = true;
                                    }
                                }

                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if(shouldPinDownloadedFile(uri, keepDownloads, cacheItem))
                                        activity.cacheService.setItemPinned(uri, true);

                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);

                                    refreshUi = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return refreshUi;
        }

        /**
         * A cancelled pass never reaches onPostExecute, so it redraws nothing, even if it changed
         * some items.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is redrawn only for a pass that was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if(!isCancelled())
            {
                if(changed)
                {
                    if(activity.recycler != null)
                    {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * True only when keep-downloads is on, the cache service is present and the cached file
         * named by the item exists on disk. A null or empty file name counts as missing. The uri
         * argument is not used.
         */
        private boolean shouldPinDownloadedFile(final String uri, boolean keepDownloads, CacheItem item)
        {
            return keepDownloads && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedFilePath(item.fileName)).exists());
        }

        /**
         * Applies the same file test to already pinned items, to decide whether the pin stays.
         */
        private boolean shouldKeepPinnedFile(final String uri, boolean keepDownloads, CacheItem item)
        {
            return keepDownloads && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedFilePath(item.fileName)).exists());
        }
    }


    // プレイリスト内の項目をタップした時の処理
    //
    @Override
    public void playTrackAt(int index)
    {
        // Negative indexes are ignored. Any other index goes to playTrack without a range check
        // here.
        if(index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry's item id carries the track index and
     * its group id picks the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry needs a real item. A null item still gets the generic header and
                // the sound and share entries.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The phone ringtone entry also needs a telephony radio; see hasTelephony.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if(notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if(alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if(shareTrackEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio243280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
     * The result code is ignored, and the permission itself is checked again instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                if(canWriteSettings())
                {
                    // Replays the stored sound request now that settings can be written.
                    // setRingtoneWithPermission may still ask for storage permission before it
                    // acts.
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }

                else
                {
                    // Still denied, so the waiting request is dropped and a later permission
                    // result cannot act on it.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        // Every request, code 50 included, is still passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators. Transport actions
     * reach the service as startService intents built from the service's own action strings and
     * class.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        int viewId = v.getId();

        switch(viewId)
        {
            case R.id.play:
            {
                if(audioService != null)
                {
                    // Play first hands this activity's playlist to the service, making it the
                    // playing playlist. The track is the playlist's current index, or 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYER_TYPE", 3);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case R.id.pause:
            {
                // Pause and stop need a bound service, and their intents carry no extras.
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.prev:
            {
                // While the service plays this playlist, the service moves the track. Otherwise
                // only the local current index moves and the list is redrawn to show it, without
                // starting playback.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.next:
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else if(playlist != null)
                {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.indicator_shuffle:
            {
                // Any mode other than SEQUENTIAL turns shuffle off. Only SEQUENTIAL turns it on.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;
            }

            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. Groups 1 to 4 and 6 match
     * onCreateTrackMenu; groups 11 to 19 cover download, playback and cache actions on the same
     * index. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        // An id of -1 carries no track, so the default handling runs.
        if(trackIndex == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            case 6:
                if(null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null)
                    {
                        // Showing progress dialog 3 starts the lookup: onPrepareDialog reads
                        // pendingInfoItem and picks the matching info task.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 1:
            {
                // Each sound action needs write-settings access first. Without it the user is sent
                // to the settings screen, and the request waits in the pending fields.
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(1, trackIndex);

                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }

                break;
            }

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(2, trackIndex);

                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }

                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(3, trackIndex);

                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }

                break;

            case 4:
            {
                if(shareTrackEnabled)
                {
                    Intent shareIntent = null;

                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if(selectedItem != null)
                        {
                            // Title, details and shareable URI, wrapped in the listening_to
                            // string; see buildNowPlayingText.
                            String listeningTo = buildNowPlayingText(selectedItem);

                            if(listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }

                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }

            case 11:
            {
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    // Play after download: only cacheable tracks that are not live streams
                    // qualify. The play request is wrapped in a PendingIntent and handed to the
                    // cache download as its autoplay action.
                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent apart from earlier ones.
                        // With flags 0, an equal intent under the same code would reuse the old
                        // PendingIntent and its extras.
                        final int requestCode = RequestCodes.next();

                        final String title = selectedItem.title;
                        final Intent audioServiceIntent = new Intent("com.quaravia.fm.radio.Guernsey.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYER_TYPE", 3);

                        audioServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYLIST_ID", playlist.id);

                        // The play intent also carries what is needed to reload this playlist: its
                        // id, the manager's action prefix and a PendingIntent for a load of the
                        // saved JSON file.
                        audioServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYLIST_MANAGER_PREFIX", Radio243280_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty())
                            audioServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TITLE", title);

                        final Intent playlistLoadIntent = Radio243280_PlaylistManager.createLoadIntent(this, "Radio243280_playlist.json");
                        audioServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        final PendingIntent playerServiceIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);

                        if(playerServiceIntent != null)
                        {
                            // With the cache service bound it is called directly. Otherwise an
                            // explicit DOWNLOAD intent starts it, carrying the same autoplay
                            // PendingIntent.
                            if(cacheService != null)
                            {
                                cacheService.startDownload(selectedItem.uri, false, true, playerServiceIntent);
                            }

                            else
                            {
                                final Intent cacheServiceIntent = new Intent("com.quaravia.fm.radio.Guernsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", selectedItem.uri);
                                cacheServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY_INTENT", playerServiceIntent);
                                startService(cacheServiceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }

                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case 12:
            {
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    // Download only, with autoplay off. The same eligibility test as group 11
                    // applies.
                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if(cacheService == null)
                        {
                            final Intent cacheServiceIntent = new Intent("com.quaravia.fm.radio.Guernsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", selectedItem.uri);
                            cacheServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }

                        else
                            cacheService.downloadFile(selectedItem.uri);
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service. Nothing is sent while it is unbound.
                if(playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if(selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }

                break;
            }

            // Groups 14 and 15 both just play the chosen track.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                if(audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // track is its current one. Other tracks are ignored.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setPreviewMode(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            case 17:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setPreviewMode(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            case 18:
            {
                if(audioService != null && playlist != null)
                {
                    boolean needUpdate = false;

                    // Stops the track if it is the current one of this playlist, then sets its
                    // cached size to 0. A track that is not current only has its size reset, and
                    // only with the cache service bound.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setPreviewMode(false);
                        audioService.stopPlayback();

                        if(cacheService != null)
                            cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);

                        needUpdate = true;
                    }

                    else if(cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        needUpdate = true;
                    }

                    if(needUpdate)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case 19:
            {
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if(selectedItem != null)
                    {
                        // Deletes the cached file, through the bound service or through a DELETE
                        // intent while unbound.
                        if(cacheService == null)
                        {
                            final Intent cacheServiceIntent = new Intent("com.quaravia.fm.radio.Guernsey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            cacheServiceIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.FROM_URI", selectedItem.uri);
                            startService(cacheServiceIntent);
                        }

                        else
                            cacheService.deleteCacheFile(selectedItem.uri);
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, including ones whose guards did
        // nothing.
        return true;
    }

    /**
     * Builds the views, restores saved dialog and menu state, and then either builds the playlist
     * straight from resources or has the playlist manager load or expand it. Services are not
     * bound here; onStart does that, so the first auto-play waits for onServiceConnected or
     * refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio243280_activity_title);

        // The controls are inflated before the button lookups below, which find play, pause and
        // stop inside them. An inflated id of View.NO_ID lets the inflated root keep its own
        // id.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if(musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);

            View stubContentView = musicControlsViewStub.inflate();

            // A stub that inflates nothing is hidden.
            if(stubContentView == null)
                musicControlsViewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(appNameId == -1)
            appNameId = ResourceUtils.getAppNameId(this);

        boolean trackInfoActive;
        boolean skipPlayback = false;

        // trackInfoActive is true when the info dialog was showing or a lookup was in progress. It
        // decides the max age passed to loadPlaylist below.
        if(savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingInfoItem != null)
                trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once. Broadcasts or a refresh can replace it once the
            // service is bound.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else
            trackInfoActive = false;

        Intent intent = getIntent();

        if(null != intent)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the notification turns auto-play off.
            skipPlayback = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only for a fresh launch. For example, a first launch from the
        // launcher gives true, and a rotation, which restores state, gives false.
        autoPlayPending = savedInstanceState == null && !skipPlayback;

        // If the manager is not busy with this playlist, decide now whether it needs expanding.
        // Otherwise keep the saved flags and wait for its broadcast.
        if(false == Radio243280_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243280_track_types, R.array.Radio243280_track_files);

            if(playlistExpandable)
            {
                // The refresh item is offered only for expandable playlists.
                needRefreshAction = true;
                // Load a fresh copy unless the track info dialog is being restored
                long maxAge = (!showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }

            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, always
                // with repeat OFF and the current shuffle mode, and shown right away.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Radio243280/radio_playlist_0";
                builder = builder.fromResources(this, R.array.Radio243280_track_files, R.array.Radio243280_track_titles, R.array.Radio243280_track_descriptions, R.array.Radio243280_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // playlist may still be null here, in which case getPlaylistMode falls back to the
                // service's mode or SEQUENTIAL.
                builder.playMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        else
        {
            // A fresh instance recomputes the flags while the manager is busy. A restored one
            // keeps the saved values.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio243280_track_types, R.array.Radio243280_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running restarts the spinner, which waits for the menu
            // if the menu is not built yet.
            if(Radio243280_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys change music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
            displayRotation = display.getRotation();

        // -1 picks the toolbar theme's foreground color before any swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can
     * fill it. Dialog 3 is the indeterminate progress dialog shown during a lookup. Both use the
     * managed showDialog and removeDialog calls, so the framework recreates them after a rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
                // Inflated without a parent because the dialog owns the view. Its contents are
                // filled on every show, not here.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a closed dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only when a task is running: it cancels the lookup, forgets the
                        // item and removes the managed dialog so it is rebuilt fresh next time.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Removes the share and refresh items that are turned off. A kept refresh item is stored for
     * the spinner helpers, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        else
            menu.removeItem(R.id.share);

        // needRefreshAction is restored from saved state, so a menu rebuilt after a rotation keeps
        // its refresh item.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
                startRefreshAnimation();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the item and the service reference. Unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled=false also lets the base class see the item. Shuffle items always fall through; the
     * repeat items fall through only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();

        switch(id)
        {
            // This screen always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                else
                    handled = false;

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, because refreshList scrolls back
                // to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                String listeningTo = "";

                // With active playback, the text is the service's now-playing text plus the
                // current item's URI when it is shareable. For example, text Song and a shareable
                // URI u give listening_to(Song), a space, then u. Without active playback it is
                // built from the playlist's current item.
                if(audioService != null && audioService.isActive())
                {
                    String text = audioService.getNowPlayingText();

                    if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, text);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.isShareable())
                    {
                        if(listeningTo.length() > 0)
                            listeningTo += " ";

                        listeningTo += currentItem.uri;
                    }
                }

                else
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Falls back to a text that names the app.
                if(listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, fills each row from the trackInfo fields and hides heading, divider and text
     * together when a field is empty. For dialog 3, starts the lookup that fits pendingInfoItem: a
     * remote query for live streams, an asset read for bundled files, or a stream read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // Skipped while the flag is off, so a managed dialog that was already dismissed is
                // not filled again.
                if(!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(titleTextView != null)
                {
                    String titleString = trackInfoTitle;

                    // An empty title shows a placeholder instead of a blank line.
                    if(titleString == null || titleString.length() <= 0)
                        titleString = getString(R.string.track_has_no_title);

                    titleTextView.setText(titleString);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);

                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each row follows the same rule: heading, divider and text appear only for a
                // non-empty value.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);

                    if(artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);

                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);

                    if(artistLineView != null)
                        artistLineView.setVisibility(View.GONE);

                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);

                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);

                    if(albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);

                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);

                    if(albumLineView != null)
                        albumLineView.setVisibility(View.GONE);

                    if(albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);

                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);

                    if(yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);

                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);

                    if(yearLineView != null)
                        yearLineView.setVisibility(View.GONE);

                    if(yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);

                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);

                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);

                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);

                    if(shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);

                    if(descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);

                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout, once the
                        // ScrollView knows its content height. Scrolling earlier would be clamped
                        // to the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if(descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);

                    if(descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);

                    if(descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                break;
            }

            case 3:
            {
                // Copied into a final local, so the callbacks below capture this item even if the
                // field changes later.
                final AudioItem item = pendingInfoItem;

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // A stream that already came back without metadata skips the network and
                        // shows only the item's own fields.
                        if(isNewHtml(item.uri))
                        {
                            pendingInfoItem = item;

                            final InfoCallback infoCallback = new InfoCallback()
                            {
                                @Override
                                public void run(ShoutcastInfo info)
                                {
                                    // Remember a stream without metadata so it is not queried again
                                    if(info == null || info == ShoutcastInfo.empty())
                                        lastBadHtml = item.uri;

                                    showTrackInfo(item, info);
                                }
                            };

                            // The task is stored before execute, so a cancel from the progress
                            // dialog can reach it.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }

                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }

                    else
                    {
                        pendingInfoItem = item;

                        final InfoCallback infoCallback = new InfoCallback()
                        {
                            @Override
                            public void run(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        // Bundled assets are opened inside the playlist's audio folder when one is
                        // set. For example, folder audio and uri a.mp3 give audio/a.mp3.
                        if(item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            infoTask = assetTask;

                            try
                            {
                                String assetName = item.uri;
                                String audioSubfolder = playlist.audioFolder;

                                if(audioSubfolder != null && !"".equals(audioSubfolder))
                                    assetName = audioSubfolder + "/" + assetName;

                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor afd = assetManager.openFd(assetName);
                                assetTask.execute(afd);
                            }

                            catch(IOException e)
                            {
                                // An asset that cannot be opened still shows the dialog with only
                                // the local fields. The dialog swap is posted so it runs after
                                // this prepare call returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }

                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }

                else
                {
                    // With no item, for example after a cancel, the progress dialog is removed on
                    // the next loop turn rather than inside its own prepare call.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage permission requests from setRingtoneWithPermission and map to
     * the ringtone, notification and alarm types. A grant resumes pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, granted or not, so a stale request never replays.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen picks up what the manager reported
     * meanwhile. An EXPANDED status runs expandPlaylist again, and a SAVED status reloads the file
     * with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.onActivityRestart();

            ManagerStatus playlistStatus = Radio243280_PlaylistManager.getStatus(this);

            if(playlistStatus == ManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if(playlistStatus == ManagerStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only marks that a configuration change is retaining state; the base class value is returned
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents and the menu flags under the same keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        if(pendingInfoItem != null)
            saveState.putParcelable("GettingTrackInfo", pendingInfoItem);

        saveState.putString("LastBad7Html", lastBadHtml);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                // The live scroll offset is read only while the dialog is showing. Otherwise no
                // offset is written.
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each behind a guard so a
     * repeated start does not double them. It then redraws playback state if the service is
     * already connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first one is still connecting.
        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            final Intent intent = new Intent("com.quaravia.fm.radio.Guernsey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaravia.fm.radio.Guernsey.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3
            // travel with the bind intent.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if(!cacheBound)
            bindService(new Intent("com.quaravia.fm.radio.Guernsey.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaravia.fm.radio.Guernsey.broadcast.STATE_CHANGED");

            filter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaravia.fm.radio.Guernsey.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaravia.fm.radio.Guernsey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Returns at once while the service is not connected. onServiceConnected redraws later.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, and drops cached views so the
     * next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable)
            if(!Radio243280_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if(serviceBound || bindPending)
        {
            // This also covers a bind that never connected, which onStart marked with bindPending.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the title view makes refreshPlaybackUi rewrite the title after the next start.
        // The seek bar is found again only on a Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none is available. The text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        if(swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if(musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);

        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Its onReceive does nothing, and onStart registers no instance of it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the local one with
     * repeat OFF and the current shuffle mode, is synced with the service and shown. A failed load
     * falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: the service may take the new playlist only if it had
                // none or was on the old one.
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio243280_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // Moves the service's current track and state into the new instance before the
                    // list is drawn.
                    updateAudioServicePlaylistStateWith(playlist);

                    refreshList();
                    // Only a loaded playlist is saved here. The expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if(serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if(audioService != null)
                    {
                        if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            else if("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expansion, which also starts
                // the spinner.
                expandPlaylist();
            }

            else if("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio243280_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    updateAudioServicePlaylistStateWith(playlist);

                    refreshList();

                    if(serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }

            else if("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.STATUS");

                if(statusName != null)
                {
                    // valueOf throws for any name that is not exactly a ManagerStatus constant.
                    // Only ERROR_EXPANDING is acted on.
                    ManagerStatus status = ManagerStatus.valueOf(statusName);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service's playlist is this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to broadcasts about this activity's playlist
            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.quaravia.fm.radio.Guernsey.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.STATE");

                // A missing STATE extra gives null, and valueOf then throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch(newState)
                {
                    // Playing stops the blink and leaves the time visible.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up only here, and it resets to 0 on stop.
                        if(seekBar == null)
                            seekBar = (SeekBar) (findViewById(R.id.seekbar));

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Preparing shows the upcoming title and the pause button, and resets the time
                    // to 0:00.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;
                    }

                    // Paused shows the play button and makes the time blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if(blinker != null)
                            blinker.start();

                        break;
                    }
                }

                // The list is redrawn after every state change, so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if("com.quaravia.fm.radio.Guernsey.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when it is missing.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }

                else
                {
                    int seekPosition = intent.getIntExtra("com.quaravia.fm.radio.Guernsey.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }

            else if("com.quaravia.fm.radio.Guernsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.NOW_PLAYING_TEXT");
                String trackTitle;

                // Empty text shows no_track. While the service is stopped, a real title is blanked
                // unless the status already reads no_track, as in the Stopped branch.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    trackTitle = getString(R.string.no_track);

                else
                {
                    trackTitle = nowPlayingText;

                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }

            else if("com.quaravia.fm.radio.Guernsey.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if("com.quaravia.fm.radio.Guernsey.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A missing message leaves the title as it
                // is.
                String errorMsg = intent.getStringExtra("com.quaravia.fm.radio.Guernsey.extra.ERROR_MESSAGE");

                if(errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Both result actions are accepted and have empty branches, so a set or failed sound changes
     * nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if("com.quaravia.fm.radio.Guernsey.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Lower-cases the fixed word and appends a suffix, giving radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist is placed in the manager's static current slot before the SAVE intent starts.
     * The intent itself names only the fixed file.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.SAVE", null, this, Radio243280_PlaylistManager.class);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", "Radio243280_playlist.json");
        Radio243280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before the service switches to srcPlaylist, finds the service's current track in it and
     * copies the service's player state, so playback stays on the same item. When the service's
     * playlist is neither equal to the local one nor the same playlist as srcPlaylist, it returns
     * without touching the service.
     */
    private void updateAudioServicePlaylistStateWith(Playlist srcPlaylist)
    {
        if(audioService != null && srcPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.sync();

                // An equal playlist skips the index search but still gets the state copy.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(srcPlaylist))
                        return;

                    int curTrack = servicePlaylist.getCurrentIndex();

                    // If the service's own index no longer points at its current item, that item
                    // is searched for in srcPlaylist, first by indexOfItem and then by URI. For
                    // example, a service on URI u with u at position 2 of the new list gives
                    // current index 2.
                    if(curTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(curTrack), audioService.getCurrentItem()))
                    {
                        // Find the item the service is playing in the new playlist
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        if(serviceCurrentItem != null)
                        {
                            curTrack = srcPlaylist.indexOfItem(serviceCurrentItem);

                            if(curTrack == -1)
                                curTrack = srcPlaylist.indexOfUri(serviceCurrentItem.uri);
                        }

                        else
                            curTrack = -1;
                    }

                    // A search that finds nothing (-1) leaves srcPlaylist's current index
                    // unchanged.
                    if(srcPlaylist.isValidIndex(curTrack))
                        srcPlaylist.setCurrentIndex(curTrack);
                }

                // Copied whenever the service has a playlist, including the early-equal case.
                srcPlaylist.playerState = audioService.getState();
            }

            // Reached only while the service is bound; the service then takes srcPlaylist even if
            // it had none before.
            audioService.setPlaylist(srcPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Uses isSameAs, not object identity, and ignores the play state. It is false without a
     * service or a playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores it under
     * PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if(playlist != null)
            playlist.playMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if(servicePlaylist != null)
            servicePlaylist.playMode = shuffleMode;

        SharedPreferences settings = getAudioPrefs();

        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Changes the service through its setter, then the local playlist, then stores REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getAudioPrefs();

        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // Created once with an empty text. Later calls only change the text and show it again.
            if(statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis through. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.LOAD", null, this, Radio243280_PlaylistManager.class);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", "Radio243280_playlist.json");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the info callbacks. It clears the lookup state at once, then on the handler's
     * thread swaps the progress dialog for the filled info dialog, with the scroll reset to the
     * top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;

        if(handler != null)
        {
            // Posting keeps removeDialog, showDialog and the field writes on the handler's thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * With metadata, the title gains the stream title and a block lists status, listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastString = "";

        if(info != null && info != ShoutcastInfo.empty())
        {
            String nl = System.getProperty("line.separator");

            // For example, title Radio One with stream title Song gives Radio One, two line
            // breaks, then Song. An empty stream title leaves just the item title.
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + nl + nl + info.getStreamTitle() : item.title;

            // A status of 0 reads offline, and any other value reads online.
            shoutcastString += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            shoutcastString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
            shoutcastString += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
            shoutcastString += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
            shoutcastString += getString(R.string.metadata_bitrate, info.bitrate);
        }

        else
        {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Order of preference: the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode;

        if(playlist != null)
            mode = playlist.playMode;

        else if(audioService != null)
            mode = audioService.getPlayMode();

        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll,
     * then uses up any auto-play request if the service is bound. It starts playback only when the
     * service is stopped, or paused on another playlist, so it never interrupts playback.
     */
    private void refreshList()
    {
        if(recycler == null)
            return;

        if(recycler.getAdapter() == null)
        {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio243280));
        }

        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if(playlist != null)
        {
            if(audioService != null)
            {
                if(autoPlayTrack >= 0)
                {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                        playTrack(autoPlayTrack);

                    // The extra is used up even when no playback started.
                    autoPlayTrack = -1;
                }

                else if(autoPlayPending)
                {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                        playTrack(0);
                }

                // Cleared whenever the service is bound, whichever branch ran.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to 0 when nothing was saved. getPreferences is private to
     * this activity class.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list; it is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.quaravia.fm.radio.Guernsey.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before Android M the permission comes with installation, so it counts as granted. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Second step of setting a sound. Without storage write permission it asks for it, after an
     * explanation when the system suggests one, using the group id as the request code. With it
     * granted it starts the matching sound type and clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set above, so this request code equals
                                // requestCode.
                                ActivityCompat.requestPermissions(Radio243280.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }

            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }

        else
        {
            // Group ids map to types: 1 ringtone, 2 notification, 3 alarm. Any other code does
            // nothing.
            switch(requestCode)
            {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains, then opens the system write-settings screen for this package with request 50, and
     * onActivityResult resumes from there. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.quaravia.fm.radio.Guernsey"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses joined by
     * commas when any exist, then the URI if shareable. Without a title it uses the URI alone. For
     * example, title T with artist A and year Y, not shareable, gives listening_to(T (A, Y)).
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String message = "";

        if(item != null)
        {
            String itemTitle = item.title;

            if(itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear)
                {
                    String songDetails = "";

                    if(hasArtist)
                    {
                        songDetails += artist;

                        if(hasAlbum)
                            songDetails += ", " + album;

                        if(hasYear)
                            songDetails += ", " + year;
                    }

                    else if(hasAlbum)
                    {
                        songDetails += album;

                        if(hasYear)
                            songDetails += ", " + year;
                    }

                    else if(hasYear)
                        songDetails += year;

                    // Only the parts present are joined. Album alone gives T (Al), and album with
                    // year gives T (Al, Y).
                    itemTitle += " (" + songDetails + ")";
                }

                // A shareable item gets its URI after a single space.
                if(item.isShareable())
                {
                    if(itemTitle.length() > 0)
                        itemTitle = itemTitle + " ";

                    itemTitle += item.uri;
                }

                message = itemTitle;
            }

            else
            {
                String uri = item.uri;

                if(uri != null && uri.length() > 0)
                    message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Seeds the manager with a playlist built only from the builder's name, modes and class. It
     * then asks the manager to expand the four resource arrays, save to the JSON file, and
     * broadcast the result. The spinner runs until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.quaravia.fm.radio.Guernsey.Radio243280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243280_PlaylistManager.class);
        Playlist.Builder expandablePlaylistBuilder = new Playlist.Builder(this);
        expandablePlaylistBuilder.name = "Radio243280/radio_playlist_0";
        expandablePlaylistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        expandablePlaylistBuilder.playMode = getPlaylistMode();
        expandablePlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expandablePlaylistBuilder.className = getClass().getName();
        Playlist expandablePlaylist = expandablePlaylistBuilder.build();
        // Set before startService, so it is in place when the manager handles the intent.
        Radio243280_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243280_track_files);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243280_track_titles);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243280_track_descriptions);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243280_track_types);
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME", "Radio243280_playlist.json");
        intent.putExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets the local current index. When the adapter has an item at that index and the service is
     * bound, it hands the playlist to the service and starts PLAY at that index. trackTitleView is
     * nulled so the next refresh rewrites the title.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            audioService.setPreviewMode(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.quaravia.fm.radio.Guernsey.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;

            // After a disconnect, the same play intent is used to bind again. Otherwise the
            // controls refresh at once.
            if(!serviceBound)
            {
                bindPending = true;

                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }

            else
                refreshPlaybackUi();
        }
    }

    /**
     * Shown while the manager loads or expands. stopRefreshAnimation undoes it and also clears the
     * deferred flag.
     */
    private void startRefreshAnimation()
    {
        // Without a menu item yet, start once the options menu is created
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }

        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * 必要ならば文字列の値を再描画する。
     */
    private void refreshPlaybackUi()
    {
        // Nothing to draw until the service connects.
        if(audioService == null)
            return;

        // Only this playlist's playback is mirrored. Playback of another playlist leaves the
        // controls as they are.
        if(isPlayingThisPlaylist())
        {
            if(audioService.isActive())
            {
                // The title is rewritten only after the view reference was dropped in onStop or
                // playTrack, so a title set by a broadcast is not overwritten on every refresh.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();

                if(seekPosition != -1)
                    setCurrentTime(TimeFormat.format(seekPosition));

                else
                    setCurrentTime("0:00");

                if(audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first keeps a single update loop. Without it, every refresh would
                    // add another one-second chain.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }

            else
                setCurrentTime("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The text is stored even when the view is missing, so it can be saved in state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if(trackTitleView == null)
            trackTitleView = (TextView) (findViewById(R.id.track_title));

        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The playing flag counts only for this playlist. Exactly one of the play and pause buttons is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);

            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null or for the URI remembered in lastBadHtml. Any other URI gets a lookup.
     */
    private boolean isNewHtml(String uri)
    {
        if(uri != null && !uri.equals(lastBadHtml))
            return true;

        else
            return false;
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony. Otherwise
     * PHONE_TYPE_NONE means the device has no phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony;

        if(manager == null)
            hasTelephony = true;

        else
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Tints play, pause and stop with the text color and colors the title and time with it. The
     * toolbar theme is looked up twice, once for the text color and once for the accent.
     */
    private void applyToolbarColor(int bodyTextColor)
    {
        // -1 asks for the toolbar theme's foreground color, and with no toolbar theme the previous
        // color stays. When a theme exists the accent is derived from the text color; otherwise it
        // equals the text color.
        if(bodyTextColor == -1)
        {
            int toolbarThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

            if(toolbarThemeId != 0)
            {
                Context toolbarContext = ThemeAttrs.createThemedContext(this, toolbarThemeId);
                bodyTextColor = ThemeAttrs.getForegroundColor(toolbarContext);
                this.textColor = bodyTextColor;
            }
        }

        else
        {
            this.textColor = bodyTextColor;
        }

        // The accent starts equal to the text color and is replaced only when a toolbar theme
        // exists.
        accentColor = this.textColor;

        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

        if(toolbarTheme != 0)
        {
            Context toolbarContext = ThemeAttrs.createThemedContext(this, toolbarTheme);
            accentColor = ThemeAttrs.getAccentColor(toolbarContext, this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if(imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if(imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if(textView != null)
            textView.setTextColor(this.textColor);

        textView = (TextView) findViewById(R.id.time_current);

        if(textView != null)
            textView.setTextColor(this.textColor);

        imageView = (ImageView) findViewById(R.id.stop);

        if(imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Final step of setting a sound. It checks external storage, the playlist and the index,
     * refuses live streams, and refuses the phone ringtone on devices without telephony. Otherwise
     * it starts SetRingtoneService with the item, its folder and the type. Each refusal shows a
     * toast.
     */
    private void startSetRingtone(int index, int type)
    {
        if(isStorageMounted())
        {
            if(null != playlist)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    else if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The audio folder travels with the item, because asset items are opened
                        // relative to it.
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("com.quaravia.fm.radio.Guernsey.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.quaravia.fm.radio.Guernsey.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.quaravia.fm.radio.Guernsey.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }

                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are valid, and any other value throws
     * IllegalArgumentException. Callers in this class pass only those three.
     */
    private String getTypeLabel(int type)
    {
        int id;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * True only for MEDIA_MOUNTED. A read-only mount or missing storage fails.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
