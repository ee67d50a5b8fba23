package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;

/**
 * The audio player whose callbacks $16 to $19 show the metadata looked up and the track info.
 */
public class Audioplayer_1597347672_c856a0395b extends AudioPlayerActivity {
	String failedQuery;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
	boolean showTrackInfo;

	@Override
	String actionPrefix() {
		return Audioplayer_1597347672_c856a0395b_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1597347672_c856a0395b_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1597347672_c856a0395b_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597347672_c856a0395b_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	boolean isLoading() {
		return Audioplayer_1597347672_c856a0395b_PlaylistManager.isLoading(this);
	}

	@Override
	int[] playlistResources() {
		return new int[] {R.string.Audioplayer_1597347672_c856a0395b_playlist_id, R.string.Audioplayer_1597347672_c856a0395b_playlist_title, R.array.Audioplayer_1597347672_c856a0395b_files,
				R.array.Audioplayer_1597347672_c856a0395b_titles, R.array.Audioplayer_1597347672_c856a0395b_descriptions, R.array.Audioplayer_1597347672_c856a0395b_track_types};
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1597347672_c856a0395b$17(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new Audioplayer_1597347672_c856a0395b$18(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audioplayer_1597347672_c856a0395b$19(this);
	}

	@Override
	MetadataLookup.LookupListener lookupListener(AudioItem item) {
		return new Audioplayer_1597347672_c856a0395b$16(this, item);
	}

	@Override
	boolean isTrackInfoReady() {
		return showTrackInfo;
	}

	@Override
	String failedQuery() {
		return failedQuery;
	}

	static void access$3300(Audioplayer_1597347672_c856a0395b player, AudioItem item, MetadataResult result) {
		player.showMetadata(item, result);
	}

	/**
	 * Lets the query that failed be looked up again.
	 */
	static void access$5300(Audioplayer_1597347672_c856a0395b player) {
		player.failedQuery = null;
	}

	static void access$5100(Audioplayer_1597347672_c856a0395b player) {
		player.trackInfoText = player.getString(R.string.track_info_location, player.trackTitle, player.trackArtist,
				player.trackAlbum, player.trackGenre, player.trackComment, player.trackLocation);
	}

	static void access$5500(Audioplayer_1597347672_c856a0395b player) {
		player.refreshTracks();
	}
}
