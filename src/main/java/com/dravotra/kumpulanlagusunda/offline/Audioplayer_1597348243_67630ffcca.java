package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;

/**
 * The audio player whose callbacks $16 to $19 show the metadata looked up and the track info.
 */
public class Audioplayer_1597348243_67630ffcca extends AudioPlayerActivity {
	String lookupError;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	boolean infoReady;

	@Override
	String actionPrefix() {
		return Audioplayer_1597348243_67630ffcca_PlaylistManager.getPrefsName();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1597348243_67630ffcca_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1597348243_67630ffcca_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597348243_67630ffcca_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoading() {
		return Audioplayer_1597348243_67630ffcca_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	int[] playlistResources() {
		return new int[] {R.string.Audioplayer_1597348243_67630ffcca_playlist_id, R.string.Audioplayer_1597348243_67630ffcca_playlist_title, R.array.Audioplayer_1597348243_67630ffcca_files,
				R.array.Audioplayer_1597348243_67630ffcca_titles, R.array.Audioplayer_1597348243_67630ffcca_descriptions, R.array.Audioplayer_1597348243_67630ffcca_track_types};
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1597348243_67630ffcca$17(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new Audioplayer_1597348243_67630ffcca$18(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audioplayer_1597348243_67630ffcca$19(this);
	}

	@Override
	MetadataLookup.LookupListener lookupListener(AudioItem item) {
		return new Audioplayer_1597348243_67630ffcca$16(this, item);
	}

	@Override
	boolean isTrackInfoReady() {
		return infoReady;
	}

	@Override
	String failedQuery() {
		return lookupError;
	}

	static void access$3300(Audioplayer_1597348243_67630ffcca player, AudioItem item, MetadataResult result) {
		player.showMetadata(item, result);
	}

	/**
	 * Lets the query that failed be looked up again.
	 */
	static void access$5300(Audioplayer_1597348243_67630ffcca player) {
		player.lookupError = null;
	}

	static void access$5100(Audioplayer_1597348243_67630ffcca player) {
		player.trackInfoText = player.getString(R.string.track_info_description, player.infoTitle, player.infoArtist,
				player.infoAlbum, player.infoGenre, player.infoComment, player.infoDescription);
	}

	static void access$5500(Audioplayer_1597348243_67630ffcca player) {
		player.refreshTracks();
	}
}
