/*
 * Plays tracks in a started service. PlaylistManagers swap the static playlist in, and a PLAY
 * request names a track index in it plus a file path. play releases any current player, records
 * the source playlist and index, and prepares asynchronously; onPrepared starts playback and
 * broadcasts the playlist id and index for the screens to match. Completion or STOP releases the
 * player, and STOP also ends the service.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one track of the playlist it holds with a MediaPlayer. The PlaylistManagers hand it each
 * playlist they load or expand; PLAY names a track of that playlist and the file to play it from,
 * STOP stops.
 * Each track that starts playing is broadcast as PLAYING.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	static final String ACTION_PLAY = "com.dravotra.kumpulanlagusunda.offline.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.dravotra.kumpulanlagusunda.offline.AudioService.action.STOP";
	static final String BROADCAST_PLAYING = "com.dravotra.kumpulanlagusunda.offline.AudioService.broadcast.PLAYING";
	static final String EXTRA_TRACK_INDEX = "com.dravotra.kumpulanlagusunda.offline.extra.TRACK_INDEX";
	static final String EXTRA_PATH = "com.dravotra.kumpulanlagusunda.offline.extra.PATH";
	static final String EXTRA_PLAYLIST_ID = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static and volatile so the managers can swap it from any thread; play reads it once into a
	 * local, so a swap cannot change the bounds it checked.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer mediaPlayer;
	/**
	 * The playlist the current track came from, so PLAYING names it even if the static one was
	 * replaced while preparing.
	 */
	private Playlist playingFrom;
	private int trackIndex;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The expanded playlist replaces the one held, so PLAY names its tracks.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action and does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getStringExtra(EXTRA_PATH));
		} else if (ACTION_STOP.equals(action)) {
			stopPlaying();
			stopSelf();
		}
		// A killed service is not restarted to resume playback.
		return START_NOT_STICKY;
	}

	private void play(int index, String path) {
		Playlist held = playlist;
		// The index is checked against the held playlist only; a bad request returns before
		// stopPlaying, leaving current playback untouched.
		if (held == null || index < 0 || index >= held.tracks.size() || path == null) {
			return;
		}
		stopPlaying();
		playingFrom = held;
		trackIndex = index;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(path);
			// prepareAsync returns at once; playback and the PLAYING broadcast wait for
			// onPrepared.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed setDataSource releases the new player, so nothing plays and no PLAYING is
			// sent.
			stopPlaying();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		Intent intent = new Intent(BROADCAST_PLAYING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playingFrom.id);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		stopPlaying();
	}

	/**
	 * With no player, only playingFrom is cleared, so repeated calls do nothing more.
	 */
	private synchronized void stopPlaying() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playingFrom = null;
	}

	@Override
	public void onDestroy() {
		stopPlaying();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means a bindService call to this service never connects.
		return null;
	}
}
