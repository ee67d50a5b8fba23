/*
 * Runs one player screen. onCreate registers for playlist, cache and playback broadcasts, asks the
 * PlaylistManager to load the playlist, and starts and binds AudioCacheService. The receiver
 * drives the playlist round trip: not loaded leads to expandPlaylist, saved leads to a reload,
 * loaded fills the list. Once the cache is bound, each row shows its download state and is redrawn
 * on every status change. A click plays a downloaded track or starts its download with autoplay.
 * Subclasses supply resources and manager intents, and may add track info reading and metadata
 * lookup.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the four audio players share. Each drives its own PlaylistManager: it loads its playlist
 * file; when there is none, it expands a new playlist from its resources and saves it, then loads
 * the saved file. Tracks are downloaded through AudioCacheService into the player's own cache and
 * played by AudioService. The players that show track info and look up metadata hand in their
 * callbacks; the others hand in none.
 */
abstract class AudioPlayerActivity extends Activity implements ServiceConnection, AdapterView.OnItemClickListener {
	/**
	 * The extra key prefix of PlaylistManager, used both for the EXPAND extras and for the STATUS
	 * of an ERROR broadcast.
	 */
	private static final String EXTRA_PREFIX = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.";
	private static final String CACHE_PREFIX = "com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.";
	/**
	 * Item ids of the track context menu, matched in onTrackAction.
	 */
	static final int MENU_TRACK_INFO = 1;
	static final int MENU_CANCEL_DOWNLOAD = 2;
	static final int MENU_DELETE_DOWNLOAD = 3;
	/**
	 * Ids passed to showDialog; DIALOG_READING is the indeterminate progress dialog shown while
	 * tags are read.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_READING = 3;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; refreshTracks shows
	 * plain descriptions while it is null.
	 */
	AudioCacheControl cache;
	/**
	 * Set from currentPlaylist only when PLAYLIST_LOADED arrives; until then refreshTracks draws
	 * nothing.
	 */
	Playlist playlist;
	/** The track playing now: a lookup answer for any other is not shown. */
	private AudioItem playing;
	/**
	 * The message of the track info dialog, put into the reused dialog by onPrepareDialog each
	 * time it is shown.
	 */
	String trackInfoText = "";
	private ListView trackList;
	private ImageView artwork;
	private TextView nowPlaying;

	/** The action prefix of the player's PlaylistManager. */
	abstract String actionPrefix();

	/**
	 * An intent to the player's PlaylistManager for the given file; it is used as is to load, and
	 * callers switch its action to CANCEL or EXPAND.
	 */
	abstract Intent loadIntent(String filename);

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** Whether the stored status of the PlaylistManager is LOADING or EXPANDING. */
	abstract boolean isLoading();

	/** The playlist's id and title strings, then its files, titles, descriptions and track types arrays. */
	abstract int[] playlistResources();

	/**
	 * Null means no track info: onCreateContextMenu then leaves out the Track info item.
	 */
	TrackInfoListener trackInfoListener(AudioItem item) {
		return null;
	}

	Runnable trackInfoFallback(AudioItem item) {
		return null;
	}

	Runnable trackInfoFailure() {
		return null;
	}

	/**
	 * While false, DIALOG_TRACK_INFO is not built here and onCreateDialog falls back to the
	 * default.
	 */
	boolean isTrackInfoReady() {
		return false;
	}

	/**
	 * Null turns off the metadata lookup in onTrackStarted.
	 */
	MetadataLookup.LookupListener lookupListener(AudioItem item) {
		return null;
	}

	/** The query of the last lookup that found nothing or got a bad answer. */
	String failedQuery() {
		return null;
	}

	/**
	 * Example: a subclass named SomePlayer gets SomePlayer.playlist. onServiceConnected names its
	 * cache SomePlayer.cache by the same rule, so each player keeps its own files.
	 */
	String playlistFilename() {
		return getClass().getSimpleName() + ".playlist";
	}

	String trackUri(AudioItem item) {
		// Example: the location a.mp3 becomes the track_base_url string followed by a.mp3, while a
		// location containing :// is used unchanged. The result is the track's key in the cache.
		return item.location.contains("://") ? item.location : getString(R.string.track_base_url) + item.location;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioService.BROADCAST_PLAYING.equals(action)) {
				onTrackStarted(intent.getStringExtra(AudioService.EXTRA_PLAYLIST_ID),
						intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
			} else if (action.equals(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
				// The manager found no playlist file, so one is built from resources and saved.
				expandPlaylist();
			} else if (action.equals(actionPrefix() + "broadcast.PLAYLIST_SAVED")) {
				// The saved file is loaded next, so the list is always shown from a loaded
				// playlist.
				startService(loadIntent(playlistFilename()));
			} else if (action.equals(actionPrefix() + "broadcast.PLAYLIST_LOADED")) {
				// The manager's playlist is taken only after it reports LOADED.
				playlist = currentPlaylist();
				refreshTracks();
			} else if (action.equals(CACHE_PREFIX + "LOADED")) {
				// A cache file finished loading, which may change the state of any row.
				refreshTracks();
			} else if (action.equals(CACHE_PREFIX + "ERROR")) {
				String message = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.ERROR_MESSAGE");
				// The message extra is optional; an error without text shows nothing.
				if (message != null && message.length() > 0) {
					Toast.makeText(AudioPlayerActivity.this, message, Toast.LENGTH_LONG).show();
				}
			} else if (action.equals(actionPrefix() + "broadcast.ERROR")) {
				// The manager's STATUS extra is formatted into the unable_to_load_playlist string.
				Toast.makeText(AudioPlayerActivity.this, getString(R.string.unable_to_load_playlist,
						intent.getStringExtra(EXTRA_PREFIX + "STATUS")), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Created once, so every status change posts the same Runnable instead of a new one.
	 */
	private final Runnable tracksRefresher = new Runnable() {
		@Override
		public void run() {
			refreshTracks();
		}
	};

	private final AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// The listener runs on the thread that changed the status, so the list is rebuilt on
			// the UI thread.
			runOnUiThread(tracksRefresher);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		setTitle(playlistResources()[1]);
		trackList = (ListView) findViewById(R.id.tracks);
		artwork = (ImageView) findViewById(R.id.artwork);
		nowPlaying = (TextView) findViewById(R.id.now_playing);
		trackList.setOnItemClickListener(this);
		registerForContextMenu(trackList);

		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PLAYING);
		filter.addAction(CACHE_PREFIX + "LOADED");
		filter.addAction(CACHE_PREFIX + "ERROR");
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(actionPrefix() + "broadcast." + broadcast);
		}
		// An intent matches a filter only if the filter lists every category of the intent. The
		// broadcasts here add CATEGORY_DEFAULT, so without this line none of them would arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is asked for, so its answer cannot be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(loadIntent(playlistFilename()));

		// Started as well as bound, so that downloads go on after the screen is left.
		startService(new Intent("com.dravotra.kumpulanlagusunda.offline.AudioCache.action.START", null, this, AudioCacheService.class));
		// Binding delivers the AudioCacheControl in onServiceConnected.
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// A load or expansion still running is told to cancel; its broadcasts would find no
		// receiver after the unregister above.
		if (isLoading()) {
			startService(loadIntent(playlistFilename()).setAction(actionPrefix() + "action.CANCEL"));
		}
		if (cache != null) {
			// Cleared before unbinding, because the started service outlives this screen and would
			// otherwise keep calling a destroyed activity.
			cache.setStatusListener(null);
		}
		unbindService(this);
		super.onDestroy();
	}

	/**
	 * A playlist that could not be loaded is made anew from the player's resources, and saved.
	 */
	private void expandPlaylist() {
		// Entries 0 and 1 are string ids for the new playlist's id and title; entries 2 to 5 are
		// the array ids sent to the manager for expansion.
		int[] resources = playlistResources();
		setCurrentPlaylist(new Playlist(getString(resources[0]), getString(resources[1])));
		Intent intent = loadIntent(playlistFilename()).setAction(actionPrefix() + "action.EXPAND");
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", resources[2]);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", resources[3]);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", resources[4]);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", resources[5]);
		// With this set, a PLAYLIST_SAVED broadcast is expected, and the receiver answers it by
		// loading the saved file.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder whose service implements AudioCacheControl, or this
		// cast throws.
		cache = (AudioCacheControl) ((ServiceBinder<?>) binder).getService();
		cache.setActiveCache(getClass().getSimpleName() + ".cache");
		cache.setStatusListener(statusListener);
		// Rows drawn before binding had no download states, so they are redrawn.
		refreshTracks();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	void refreshTracks() {
		if (playlist == null) {
			return;
		}
		List<Map<String, String>> rows = new ArrayList<>();
		for (AudioItem item : playlist.tracks) {
			Map<String, String> row = new HashMap<>();
			row.put("title", item.title);
			String state = item.description;
			if (cache != null) {
				String uri = trackUri(item);
				// getItem returns an empty item for an unknown URI, so an uncached track keeps its
				// description. Downloaded wins over queued or downloading.
				CacheItem.CacheStatus status = cache.getItem(uri).status;
				if (cache.isDownloaded(uri)) {
					state = getString(R.string.status_downloaded);
				} else if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
					state = getString(R.string.status_downloading);
				}
			}
			row.put("state", state);
			rows.add(row);
		}
		// A new adapter is built on each refresh, so every status change rebuilds all rows.
		trackList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"title", "state"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	/**
	 * A downloaded track plays at once from its file; any other is downloaded first, and
	 * AudioCacheService sends the play intent when it is done.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (cache == null) {
			return;
		}
		String uri = trackUri(playlist.tracks.get(position));
		// Only the index goes to AudioService, which plays it from the playlist last handed to it.
		// The path is the final item path even before the file exists.
		Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, position)
				.putExtra(AudioService.EXTRA_PATH, cache.getItemPath(uri));
		// The request code is the track position, so each track has its own PendingIntent and
		// FLAG_UPDATE_CURRENT refreshes its extras on a repeat click. A false return from
		// startDownload shows the unable_to_download toast.
		if (cache.isDownloaded(uri)) {
			startService(play);
		} else if (!cache.startDownload(uri, false, true, PendingIntent.getService(this, position, play,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))) {
			Toast.makeText(this, R.string.unable_to_download, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A track of this playlist started playing: its metadata is looked up, unless its query is
	 * the one that failed before.
	 */
	private void onTrackStarted(String playlistId, int index) {
		// Broadcasts for another player's playlist, or with an index outside this playlist, are
		// ignored.
		if (playlist == null || !playlist.id.equals(playlistId) || index < 0 || index >= playlist.tracks.size()) {
			return;
		}
		AudioItem item = playlist.tracks.get(index);
		playing = item;
		nowPlaying.setText(item.title);
		// The previous track's artwork is cleared at once rather than left showing while the
		// lookup runs.
		Glide.clear(artwork);
		MetadataLookup.LookupListener listener = lookupListener(item);
		// A title equal to failedQuery is not looked up again.
		if (listener != null && !item.title.equals(failedQuery())) {
			new MetadataLookup(this).lookup(item.title, listener);
		}
	}

	void showMetadata(AudioItem item, MetadataResult result) {
		// The isDestroyed check keeps a late answer away from the views and Glide; item != playing
		// compares objects, not titles.
		if (isDestroyed() || item != playing) {
			return;
		}
		// With an artist, the now_playing string is formatted from title and artist; otherwise
		// only the title shows.
		nowPlaying.setText((result.artist != null) ? getString(R.string.now_playing, item.title, result.artist) : item.title);
		if (result.artworkUrl != null) {
			Glide.with(this).load(result.artworkUrl).into(artwork);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The menu position indexes playlist.tracks directly, since refreshTracks builds one row
		// per track in order.
		AudioItem item = playlist.tracks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(item.title);
		if (trackInfoListener(item) != null) {
			menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
		}
		menu.add(Menu.NONE, MENU_CANCEL_DOWNLOAD, Menu.NONE, R.string.cancel_download);
		menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.delete_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// Ids not handled by onTrackAction fall through to the default handling.
		return onTrackAction(menuItem.getItemId(), playlist.tracks.get(info.position)) || super.onContextItemSelected(menuItem);
	}

	boolean onTrackAction(int action, AudioItem item) {
		switch (action) {
			case MENU_TRACK_INFO:
				readTrackInfo(item);
				return true;
			case MENU_CANCEL_DOWNLOAD:
				// Without a bound cache these actions do nothing but still count as handled.
				if (cache != null) cache.cancelDownload(trackUri(item));
				return true;
			case MENU_DELETE_DOWNLOAD:
				if (cache != null) cache.deleteItem(trackUri(item));
				return true;
			default:
				return false;
		}
	}

	/**
	 * Shows dialog 3 while the tags of the downloaded file are read off the main thread. A track
	 * that is not downloaded has nothing to read offline.
	 */
	private void readTrackInfo(AudioItem item) {
		showDialog(DIALOG_READING);
		String uri = trackUri(item);
		if (cache == null || !cache.isDownloaded(uri)) {
			// Called on the UI thread, runOnUiThread runs the fallback at once, with the reading
			// dialog already shown.
			runOnUiThread(trackInfoFallback(item));
			return;
		}
		// Path, listener and failure handler are fetched on the UI thread before the worker
		// starts.
		final String path = cache.getItemPath(uri);
		final TrackInfoListener listener = trackInfoListener(item);
		final Runnable failure = trackInfoFailure();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackInfo info = TrackInfo.read(path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				} catch (Exception e) {
					// Any exception from TrackInfo.read, checked or not, ends in the failure
					// Runnable on the UI thread.
					runOnUiThread(failure);
				}
			}
		}, "TrackInfo").start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps and reuses the dialogs built here, so each is created once per
		// activity.
		if (id == DIALOG_READING) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		// Until isTrackInfoReady returns true, the default implementation is used, and it returns
		// null.
		if (id == DIALOG_TRACK_INFO && isTrackInfoReady()) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Needed because the reused dialog would otherwise keep the message it was created with.
		if (id == DIALOG_TRACK_INFO) {
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}
}
