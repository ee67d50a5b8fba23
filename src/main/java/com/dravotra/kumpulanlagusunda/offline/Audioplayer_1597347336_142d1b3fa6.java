/*
 * Plays one fixed playlist by filling in the AudioPlayerActivity hooks, each forwarding to the
 * static Audioplayer_1597347336_142d1b3fa6_PlaylistManager: the action prefix, the load intent for
 * a file name, getting and setting the current playlist, and whether loading or expanding is under
 * way.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;

/**
 * The audio player without track info or metadata lookup.
 */
public class Audioplayer_1597347336_142d1b3fa6 extends AudioPlayerActivity {
	@Override
	String actionPrefix() {
		return Audioplayer_1597347336_142d1b3fa6_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1597347336_142d1b3fa6_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1597347336_142d1b3fa6_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597347336_142d1b3fa6_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoading() {
		return Audioplayer_1597347336_142d1b3fa6_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	int[] playlistResources() {
		// Six resource ids in a fixed order: the playlist id and title strings, then the files,
		// titles, descriptions and track types arrays.
		return new int[] {R.string.Audioplayer_1597347336_142d1b3fa6_playlist_id, R.string.Audioplayer_1597347336_142d1b3fa6_playlist_title, R.array.Audioplayer_1597347336_142d1b3fa6_files,
				R.array.Audioplayer_1597347336_142d1b3fa6_titles, R.array.Audioplayer_1597347336_142d1b3fa6_descriptions, R.array.Audioplayer_1597347336_142d1b3fa6_track_types};
	}
}
