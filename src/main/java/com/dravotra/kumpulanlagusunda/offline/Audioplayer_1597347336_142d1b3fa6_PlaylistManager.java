/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: load
 * reads a file through Playlist.PlaylistFile and checks its age, expand builds a new playlist from
 * four string-array resources through Playlist.PlaylistExpander and can then save it, and save
 * writes the current playlist. Progress is kept both in the volatile status field and in private
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. The static
 * currentPlaylist is replaced only after a successful load or expand. Cancel intents are acted on
 * in onStartCommand and then ignored by onHandleIntent.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597347336_142d1b3fa6_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.";
	/**
	 * Names declared without an initializer here are assigned in the static block below. Action
	 * and broadcast names start with BROADCAST_ACTION_PREFIX, while extra names start with PREFIX.
	 */
	private static final String ACTION_LOAD;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String ACTION_SAVE;
	private static final String ACTION_EXPAND;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String BROADCAST_PLAYLIST_SAVED;
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_ERROR;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String PREFS_NAME = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597347336_142d1b3fa6.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	private static final String BROADCAST_ACTION_PREFIX = PREFS_NAME + '.';
	/**
	 * Static so the playlist outlives a single intent and service instance. The expand and save
	 * actions read it, and the load and expand actions replace it on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy, on the main thread,
	 * read or set them while onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
	 * accepted. The 24-hour default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context callingContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, callingContext, Audioplayer_1597347336_142d1b3fa6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static
	{
		ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
		EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
		ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
		ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
		EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
		BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	}

	public Audioplayer_1597347336_142d1b3fa6_PlaylistManager()
	{
		super("Audioplayer_1597347336_142d1b3fa6_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending read or write is cancelled when the service is destroyed. The exception is an
		// ongoing save, which is left to finish writing its file.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isReading()) || (loader.isWriting())))
		{
			loader.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Uses commit rather than apply, so the write is synchronous and a getStatus call made right
	 * afterwards sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs == null)
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
		{
			return;
		}

		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Keeps the field used by the broadcasts and the persisted copy read by getStatus in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come only from putStatus,
	 * which writes an enum constant name, so valueOf can parse them.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return BROADCAST_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1597347336_142d1b3fa6_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Only the
	 * stale, fresh, not-found and I/O-error cases change status. The cancelled and failed cases
	 * leave the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String atFile, long expirationTime)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		try
		{
			// The time is taken before the read, so the time spent reading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			loader.read(this, atFile);

			if (loader.isCancelled())
			{
				return playlist;
			}

			if (loader.isFailed())
			{
				return playlist;
			}

			long age = now - loader.timestamp;

			// A non-positive expiration time disables the staleness check
			if ((expirationTime > 0) && ((age < 0) || (age > expirationTime)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist newPlaylist = null;

		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String atFile = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if ((atFile == null) || "".equals(atFile))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(atFile, null);
				return;
			}

			newPlaylist = loadPlaylist(atFile, maxAgeMillisecs);

			// The flag set by onStartCommand, or a loader cancelled by onDestroy, discards any
			// playlist that was read. Because cancelled is never reset, later loads in the same
			// service instance also end here.
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(atFile, null);
				return;
			}

			// The broadcast carries whatever status loadPlaylist left, for example STALE,
			// NOT_FOUND, ERROR_LOADING, or LOADING when the read failed.
			if (newPlaylist == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(BROADCAST_CATEGORY);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, atFile);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(BROADCAST_CATEGORY);
			currentPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, atFile);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					newPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist loadedPlaylist = currentPlaylist;

			if (loadedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = loadedPlaylist.id;
			// All four IDs must name string-array resources. Because the default is 0,
			// getStringArray throws Resources.NotFoundException when one is missing, and nothing
			// here catches it.
			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String atFile = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(atFile))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();

				// When resources is null, newPlaylist stays null and the branch ends with
				// ERROR_EXPANDING.
				if (resources != null)
				{
					// The expander receives the loaded playlist's id, title and metadata, so the
					// built playlist keeps them and gains only the tracks from the resources.
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
							loadedPlaylist.title);

					final String[] files = resources.getStringArray(filesRes);
					final String[] titles = resources.getStringArray(titlesRes);
					final String[] descriptions = resources.getStringArray(descriptionsRes);
					final String[] trackTypes = resources.getStringArray(trackTypesRes);
					expander.description = loadedPlaylist.description;
					expander.artwork = loadedPlaylist.artwork;
					expander.author = loadedPlaylist.author;
					expander.link = loadedPlaylist.link;
					newPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			// A cancel that arrives while the tracks are being built discards the result before it
			// can replace currentPlaylist.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(BROADCAST_CATEGORY);
			currentPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					newPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);

			// The save runs after the expanded broadcast is sent, so listeners receive EXPANDED
			// before SAVED or a save error.
			if (saveAfterExpanding)
			{
				savePlaylist(newPlaylist, atFile);
			}

			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String atFile = intent.getStringExtra(EXTRA_FILENAME);
			// Writes whatever currentPlaylist holds. A null playlist or an empty filename leads to
			// ERROR_SAVING in savePlaylist.
			savePlaylist(currentPlaylist, atFile);
			return;
		}

		// Cancel intents still arrive here because onStartCommand passes them on to the
		// superclass, which queues them.
		if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Replaces loader with a writer for the given playlist. onDestroy can see this loader, but the
	 * SAVING status keeps it from cancelling the write. On success it broadcasts saved, and on any
	 * IOException it falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist loaded, String atFile)
	{
		if ((loaded == null) || (atFile == null) || "".equals(atFile))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(atFile, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(loaded);

		try
		{
			loader.write(this, atFile);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(atFile);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(atFile, null);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status extra is taken from the current field, so callers set the error status before
	 * calling. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String atFile, String forPlaylist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(BROADCAST_CATEGORY);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (atFile != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, atFile);
		}

		if (forPlaylist != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, forPlaylist);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String atFile)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(BROADCAST_CATEGORY);
		broadcastIntent.putExtra(EXTRA_FILENAME, atFile);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This runs on the main thread, so a cancel takes effect at once instead of waiting behind
	 * queued work. It flags the running loader and expander, sets cancelled for later intents, and
	 * asks the service to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
