package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;

/**
 * The audio player whose callbacks $16 to $19 show the metadata looked up and the track info.
 */
public class Audioplayer_1597348433_d45619b855 extends AudioPlayerActivity {
	String lookupMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
	boolean showTrackInfo;

	@Override
	String actionPrefix() {
		return Audioplayer_1597348433_d45619b855_PlaylistManager.getPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1597348433_d45619b855_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1597348433_d45619b855_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597348433_d45619b855_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoading() {
		return Audioplayer_1597348433_d45619b855_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	int[] playlistResources() {
		return new int[] {R.string.Audioplayer_1597348433_d45619b855_playlist_id, R.string.Audioplayer_1597348433_d45619b855_playlist_title, R.array.Audioplayer_1597348433_d45619b855_files,
				R.array.Audioplayer_1597348433_d45619b855_titles, R.array.Audioplayer_1597348433_d45619b855_descriptions, R.array.Audioplayer_1597348433_d45619b855_track_types};
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1597348433_d45619b855$17(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new Audioplayer_1597348433_d45619b855$18(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audioplayer_1597348433_d45619b855$19(this);
	}

	@Override
	MetadataLookup.LookupListener lookupListener(AudioItem item) {
		return new Audioplayer_1597348433_d45619b855$16(this, item);
	}

	@Override
	boolean isTrackInfoReady() {
		return showTrackInfo;
	}

	@Override
	String failedQuery() {
		return lookupMessage;
	}

	static void applyMetadata(Audioplayer_1597348433_d45619b855 player, AudioItem item, MetadataResult result) {
		player.showMetadata(item, result);
	}

	/**
	 * Lets the query that failed be looked up again.
	 */
	static void resetLookup(Audioplayer_1597348433_d45619b855 player) {
		player.lookupMessage = null;
	}

	static void updateTrackInfo(Audioplayer_1597348433_d45619b855 player) {
		player.trackInfoText = player.getString(R.string.track_info_location, player.trackTitle, player.trackArtist,
				player.trackAlbum, player.trackGenre, player.trackComment, player.trackLocation);
	}

	static void refreshViews(Audioplayer_1597348433_d45619b855 player) {
		player.refreshTracks();
	}
}
