/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. A status enum is persisted in SharedPreferences so the static helpers
 * can check progress from any Context. A cancel request is handled in onStartCommand before it is
 * queued, and it sets flags that the worker checks after loading or expanding. Playlists never
 * travel in intent extras: load and expand put their result in the static lastPlaylist field, and
 * expand and save take their input from it. Every status change goes through setStatus, which
 * updates both the volatile field and the preferences.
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

public class Audioplayer_1597347672_c856a0395b_PlaylistManager extends IntentService {

	// Constants
	private static final String PREFS = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597347672_c856a0395b.PlaylistManager";
	/**
	 * Broadcast actions share this prefix with the request actions, followed by "broadcast." and
	 * an event name. Extras use a separate EXTRA_PREFIX namespace, so receivers must match these
	 * exact keys.
	 */
	private static final String ACTION_PREFIX = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597347672_c856a0395b.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_PREFIX = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX+"ERROR";

    // Members
    private static Playlist lastPlaylist;
	/**
	 * The file currently being read or written, kept so that onStartCommand and onDestroy, which
	 * run on the main thread, can mark it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set only on the main thread by a cancel request and read by the worker; nothing clears it
	 * once it is set.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to preferences; error and not-loaded broadcasts carry its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597347672_c856a0395b_PlaylistManager() {
		super("Audioplayer_1597347672_c856a0395b_PlaylistManager");
	}

	////////////////////////////////////////////////////////
	// STATIC METHODS
	////////////////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 switches off the staleness check in loadPlaylist, because that check runs
		// only when maxAgeMillis > 0.
		Intent res = new Intent(ACTION_LOAD, null, context, Audioplayer_1597347672_c856a0395b_PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, filename);
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return res;
	}

    /**
     * Save and expand requests read their input from this field, so it must be set before those
     * intents are handled.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and busy saving, so a caller polling either check sees work
	 * in progress during an expansion.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

////////////////////////////////////////////////////////
// ANDROID LIFE-CYCLE
////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request reaches onHandleIntent, since every broadcast helper uses
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once even while the worker is busy with an earlier request. The cancel intent is still
		// passed to super and later reaches onHandleIntent as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) playlistFile.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, an active file is not marked cancelled, so a write in progress
		// is left to finish; in any other state a read or write is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) playlistFile.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default allows one day, which is 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// This also checks playlistFile and expander as flags, since either may have been
				// cancelled from the main thread during the read.
				if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				String playlistId = null;
				Playlist playlist = null;
				boolean saveAfter = false;
				// Copied to a local variable so that a setLastPlaylist call made during expansion
				// does not change the input halfway through.
				Playlist svcInput = lastPlaylist;
				if (svcInput == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
					return;
				}
				playlistId = svcInput.id;
				// Each missing id defaults to 0, so all four arrays must be supplied by the
				// sender.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// getStringExtra returns null when the extra is absent, and "".equals(null) is
				// false, so the save flag is still read; savePlaylist then rejects the null name
				// with ERROR_SAVING.
				if (!"".equals(playlistFilename)) {
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(filename, svcInput.id);
					return;
				} else {
					Resources res = getResources();
					if (res == null) {
						playlist = null;
					} else {
						// Stored in the field before building starts so that a cancel or onDestroy
						// can stop it mid-build.
						this.expander = new Playlist.PlaylistExpander(svcInput.id, svcInput.title);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.description = svcInput.description;
						this.expander.artwork = svcInput.artwork;
						this.expander.author = svcInput.author;
						this.expander.category = svcInput.category;
						playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(filename, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before listeners receive the broadcast.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlist);
					// The save runs on the same worker call, so status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The playlist to save is whatever lastPlaylist holds; null ends in ERROR_SAVING
				// inside savePlaylist.
				Playlist playlist = lastPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOP - this action is handled in onStartCommand(Intent, int, int)
			}
		}
	}    
	////////////////////////////////////////////////////////
	// "LOAD PLAYLIST" RELATED METHODS
	////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on cancel, failed read, stale file, missing file or I/O error. The status
		// set here records which case applied.
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		try {
			long time = System.currentTimeMillis();
			playlistFile.read(this, filename);
			if (playlistFile.isCancelled()) {
				// Cancelled
			} else if (playlistFile.isFailed()) {
				// Do nothing
			} else {
				// For example, with maxAgeMillis 86400000 and a file stamped two days earlier, age
				// is 172800000, so the status becomes STALE and null is returned. A timestamp in
				// the future gives a negative age, which also counts as stale.
				long age = (time - playlistFile.timestamp);
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException fne) {
			// FileNotFoundException is a subclass of IOException and must be caught first, or it
			// would be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	////////////////////////////////////////////////////////
	// "SAVING" RELATED METHODS
	////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets a cancel reach the writer, while onDestroy skips it because the
		// status is already SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// CONVENIENCE METHODS TO STORE THE STATUS IN THE PREFERENCES
	//////////////////////////////////////////////////////////////////

	private void saveStatus(String metaKey, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(metaKey, status.name());
				// commit writes synchronously, which blocks only the worker thread; the status is
				// stored before any broadcast that follows.
				editor.commit();
			}
		}

	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first so that a broadcast built right after this call reports the
		// new status.
		this.status = status;
		saveStatus("STATUS", status);
	}

	//////////////////////////////////////////////////////////////////
	// CONVENIENCE METHODS TO BROADCAST EVENTS
	//////////////////////////////////////////////////////////////////


	private void broadcastSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);

	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is kept in a static field; only its id goes into the extras
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is kept in a static field; only its id goes into the extras
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was returned, such as NOT_FOUND, STALE or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are left out rather than sent as null, so receivers must check whether they are
		// present.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receivers can build the broadcast action names from this prefix, for example the prefix
	 * followed by "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
