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
 * A background Service to load, expand, and save this application's Playlist objects.
 * <p>
 * An Intent with action(android.content.Intent.getAction()) 
 * PlaylistManager.action.LOAD loads a playlist from a file.
 * <p>
 * An Intent with action 
 * PlaylistManager.action.EXPAND expands the current internal Playlist object
 * with the items of the string array resources named in the Intent.
 * It uses an internal Playlist.Builder object.
 * <p>
 *  An Intent with action 
 * PlaylistManager.action.SAVE   saves the current playlist
 * to the file named in the Intent.
 * <p>
 *  An Intent with action 
 * PlaylistManager.action.CANCEL cancels ongoing saving,
 * loading or expansion.
 */
public class Shoutcastradio_1607093899_097301bd24_PlaylistManager extends IntentService
{
	public static  String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * currentPlaylist is static, so it outlives this service and is shared with every caller in
	 * the process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Shoutcastradio_1607093899_097301bd24_PlaylistManager.currentPlaylist; 
	}

	static void setCurrentPlaylist(Playlist p)
	{
		Shoutcastradio_1607093899_097301bd24_PlaylistManager.currentPlaylist = p; 
	}

	/**
	 * Action strings and extra keys use different prefixes. Senders and receivers must use these
	 * constants rather than build the strings themselves.
	 */
	private static final String ACTION_PREFIX =
		"com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.";

	private static final String EXTRA_PREFIX =
		"com.quaravia.fm.radio.Guernsey.PlaylistManager.";

	/** Name of the SharedPreferences file holding the status. */
	private static final String PREFS_NAME =
		"com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager";

	/** Key of the status in the SharedPreferences file. */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Possible <code>action</code> values for an Intent passed to PlaylistManager.
	 */
	// LOAD loads a file-persisted playlist into the playlist manager.
	// EXPAND expands the playlist currently being managed (the loaded one).
	// SAVE  saves the current (possibly expanded) playlist to a file.
	static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The value of "action" in Intents broadcast by this Service.
	 * <pre>
	 * If the PlaylistManager broadcasts it, 
	 * the playlist manager has 
	 * successfully loaded a <code>Playlist</code> object.
	 * Such an <code>Intent</code> has
	 * in its "extras", 
	 * <ul>
	 * <li>An entry with key
	 * <code>PlaylistManager.extra.FILENAME</code>
	 * whose <code>String</code> value is the 
	 * name of the file from which the loaded playlist came.
	 * <li>
	 * An entry with key
	 * <code>PlaylistManager.extra.PLAYLIST_ID</code>,
	 * whose value is the ID of the playlist.
	 * </ul>
	 * </pre>
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * The value of "action" in Intents broadcast by this Service.
	 * <pre>
	 * If the PlaylistManager broadcasts it, 
	 * the playlist manager has not 
	 * successfully loaded a <code>Playlist</code> object.
	 * Such an <code>Intent</code> has
	 * in its "extras", 
	 * <ul>
	 * <li>An entry with key
	 * <code>PlaylistManager.extra.STATUS</code>
	 * whose <code>String</code> value is 
	 * the name of one of the <code>ManagerStatus</code>
	 * enum constants.
	 * <li>
	 * An entry with key
	 * <code>PlaylistManager.extra.FILENAME</code>
	 * whose <code>String</code> value is the 
	 * name of the file from which the playlist was to be loaded.
	 * </ul>
	 * </pre>
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The value of the "action" in Intents broadcast by this Service.
	 * <pre>
	 * If the PlaylistManager broadcasts it,  
	 * the playlist manager has 
	 * successfully expanded a <code>Playlist</code> object.
	 * Such an <code>Intent</code> has
	 * in its "extras", 
	 * <ul>
	 * <li>
	 * An entry with key
	 * <code>PlaylistManager.extra.PLAYLIST_ID</code>,
	 * whose value is the ID of the expanded playlist.
	 * </ul>
	 * </pre>
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * The value of the "action" in Intents broadcast by this Service.
	 * <pre>
	 * If the PlaylistManager broadcasts it,  
	 * the playlist manager has 
	 * successfully saved a <code>Playlist</code> object.
	 * Such an <code>Intent</code> has
	 * in its "extras", 
	 * <ul>
	 * <li>An entry with key
	 * <code>PlaylistManager.extra.FILENAME</code>
	 * whose <code>String</code> value is the 
	 * name of the file to which the playlist was saved.
	 * </ul>
	 * </pre>
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The value of the "action" in Intents broadcast by this Service on errors
	 * and cancellations. Such an <code>Intent</code> has in its "extras" 
	 * the name of the current status under <code>EXTRA_STATUS</code>,
	 * and, where known, the file name and the playlist ID.
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * A key for an "extras" entry in Intents broadcast from this Service.
	 * It is paired with the name of the current status.
	 */
	public static final String EXTRA_STATUS   = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A key for an "extras" entry whose value is the name of a playlist file.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A key for an "extras" entry in Intents broadcast from this Service.
	 * It is paired with an entry whose value
	 * is the playlistId.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A key for an "extras" entry in an Intent sent to 
	 * PlaylistManager for playlist "expansion".
	 * Its value is the ID of a string array resource of files.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * A key for an "extras" entry in an Intent sent to 
	 * PlaylistManager for playlist "expansion".
	 * Its value is the ID of a string array resource of titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * A key for an "extras" entry in an Intent sent to 
	 * PlaylistManager for playlist "expansion".
	 * Its value is the ID of a string array resource of descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * A key for an "extras" entry in an Intent sent to 
	 * PlaylistManager for playlist "expansion". 
	 * Its value is the ID of a string array resource of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A key for an "extras" entry in an Intent sent to 
	 * PlaylistManager for playlist "expansion".
	 * It is paired with a boolean value indicating whether the playlist should be
	 * saved to a file after its expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A key for an "extras" entry in an Intent sent to 
	 * PlaylistManager for playlist loading. 
	 * It is paired with a long value giving the maximum age in milliseconds
	 * of a loaded playlist. A value of zero or less disables the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * The status of this PlaylistManager:
	 * whether loading, expanding or saving is under way, has been cancelled,
	 * has succeeded or has had an error.
	 */
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it. Any later LOAD or EXPAND handled
	 * by the same instance therefore reports cancellation.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist; // Playlist last loaded, expanded or set.
	private LocalBroadcastManager broadcastManager;
	/**
	 * This applies only when a LOAD intent has no max-age extra; createLoadIntent passes 0, which
	 * turns the check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;


	public Shoutcastradio_1607093899_097301bd24_PlaylistManager()
	{
		super("Shoutcastradio_1607093899_097301bd24_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Handle Intents fired to load, expand, and save playlists.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Handles one intent at a time on the worker thread. A null intent does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(ManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist p = null;
				// A null or empty filename ends in ERROR_LOADING. A null name is left out of the
				// error broadcast.
				if (filename != null && ! "".equals(filename))
				{
					p = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{ // Filename was not specified in Intent
					setStatus(ManagerStatus.ERROR_LOADING); 
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loading, so a finished load is still dropped if
				// CANCEL came in meanwhile. An expander left over from an earlier intent counts
				// too.
				if (this.cancelled || 
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
				{ // Loading cancelled.
					setStatus(ManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p != null)
				{ // Successfully loaded playlist.
					// Broadcast appropriate Intent.
					if (p != null)
					{ // There is a Playlist object available.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds.
						Shoutcastradio_1607093899_097301bd24_PlaylistManager.currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{ // There is no Playlist object produced by successful loading.
					// The status extra names the last state set. That is STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported cancellation or an
					// error without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(ManagerStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				if (p == null)
				{ // No playlist to expand.
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String filename   = null;
				if (p != null) playlistId = p.id;
				// All four resource ids must be supplied. A missing one reads as 0, and
				// getStringArray throws on that id.
				int filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist later rejects it with
				// ERROR_SAVING.
				if (! "".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled)
				{ // Expanding cancelled.
					setStatus(ManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				}
				else if (p != null)
				{
					Resources resources = getResources();
					// Build an expanded playlist from the string array resources named in the Intent.
					if (resources != null)
					{
						this.expander = new Playlist.Builder(p.id, p.title);
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.Builder builder = this.expander;
							builder.description = p.description;
							builder.artwork = p.artwork;
							builder.genre = p.genre;
							builder.homepage = p.homepage;
							builder.className = p.className;
							expandedPlaylist =
								builder.addTracks(files, titles, descriptions, trackTypes
								).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled())
				{ // Expanding cancelled.
					setStatus(ManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{ // Successfully expanded playlist.
					setStatus(ManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{ // There is a Playlist object available.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current only after a successful build.
						Shoutcastradio_1607093899_097301bd24_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers see
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else if (!this.cancelled)
				{ // There is no expandedPlaylist object produced by successful expansion.
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(ManagerStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a missing filename
				// gives ERROR_SAVING.
				savePlaylist(
					Shoutcastradio_1607093899_097301bd24_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{ // Handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is not cancelled, so the file write can finish. An active
		// expander is cancelled either way.
		if (this.status != ManagerStatus.SAVING)
		{
			if (this.loader != null &&  (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Process the Intent supplied to launch this service
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. This lets a
			// cancel reach a load or expansion already running on the worker thread.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent and must stay.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status name is always sent. Filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename   != null) broadcastIntent.putExtra(EXTRA_FILENAME,    filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Loads a playlist from file, checking that it is not too old.
	 *
	 * @param filename the file to load
	 * @param maxAgeMillis the number of milliseconds that a persisted Playlist 
	 * object file can exist without being too old; zero or less disables the check.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				// On cancellation or a loader error this returns null and leaves the status as
				// LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{ // Cancelled or error loading
				}
				else
				{ // Not cancelled and no error in loading.
					long age = now - this.loader.timestamp;
					// With the check on, a timestamp in the future (negative age) is also treated
					// as stale. For example, with maxAge 86400000, a file saved 25 hours ago has
					// age 90000000 and is STALE, so null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(ManagerStatus.STALE);
					}
					else
					{
						p = this.loader.readPlaylist(this);
						setStatus(ManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of IOException.
				setStatus(ManagerStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(ManagerStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist aPlaylist, String filename)
	{
		// Assert preconditions.
		if (aPlaylist == null || filename == null || "".equals(filename))
		{ // Nothing to save or no file name.
			// Broadcast appropriate Intent.
			setStatus(ManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(ManagerStatus.SAVING);
		// This replaces the loader field, so CANCEL and onDestroy now act on the saving loader.
		this.loader = new Playlist.PlaylistLoader(aPlaylist);
		if (this.loader != null)
		{
			try {
				// Write the playlist to the file.
				this.loader.save(this, filename);
				setStatus(ManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(ManagerStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is kept both in memory and in SharedPreferences, so other components can read it
	 * through getStatus without a reference to this service.
	 */
	private void setStatus(ManagerStatus newStatus)
	{
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == ManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		ManagerStatus m = getStatus(contextWrapper);
		return m == ManagerStatus.LOADING || m == ManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		ManagerStatus m = getStatus(contextWrapper);
		return m == ManagerStatus.SAVING || m == ManagerStatus.EXPANDING;
	}

	static ManagerStatus getStatus(ContextWrapper contextWrapper)
	{
		ManagerStatus status = ManagerStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// ManagerStatus constant.
			status = ManagerStatus.valueOf(
				sharedPrefs.getString(PREF_STATUS, ManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Persists a status to a SharedPreferences instance.
	 * @param key the preference key
	 * @param status the status to store
	 */
	private void saveStatus(String key, ManagerStatus status)
	{
		SharedPreferences sharedPrefs = this.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Max age 0 turns off the staleness check for loads started through this intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Shoutcastradio_1607093899_097301bd24_PlaylistManager.class);				
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
