/*
 * Plays one fixed playlist through the AudioPlayerActivity hooks, forwarding them to
 * Audioplayer_1597348433_d45619b855_PlaylistManager, with buildLoadIntent for the load intent. It
 * also shows a track-info dialog whose text ends with the item's location. Nested callbacks made
 * by the factory overrides each hold this activity and one AudioItem, write its package-visible
 * fields, and go back through the static helpers. Lookup errors of BAD_ANSWER or NOT_FOUND park
 * the query in failedQuery. The track-info callback or the fallback clears it, fills the six track
 * fields, formats trackInfoText, sets showTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player whose nested callbacks show the metadata looked up and the track info.
 */
public class Audioplayer_1597348433_d45619b855 extends AudioPlayerActivity {
	/**
	 * Reported by failedQuery(); null until a BAD_ANSWER or NOT_FOUND error, and null again after
	 * resetLookup.
	 */
	String failedQuery;
	/**
	 * Passed in this order to the format string by updateTrackInfo.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
	/**
	 * Backs isTrackInfoReady(); both track-info paths set it true, and nothing here sets it false.
	 */
	boolean showTrackInfo;

	@Override
	String actionPrefix() {
		return Audioplayer_1597348433_d45619b855_PlaylistManager.getActionPrefix();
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
		// The same six-id order as the other players: the playlist id and title strings, then the
		// files, titles, descriptions and track types arrays.
		return new int[] {R.string.Audioplayer_1597348433_d45619b855_playlist_id, R.string.Audioplayer_1597348433_d45619b855_playlist_title, R.array.Audioplayer_1597348433_d45619b855_files,
				R.array.Audioplayer_1597348433_d45619b855_titles, R.array.Audioplayer_1597348433_d45619b855_descriptions, R.array.Audioplayer_1597348433_d45619b855_track_types};
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new TrackInfoFailure(this);
	}

	@Override
	MetadataLookup.LookupListener lookupListener(AudioItem item) {
		return new LookupCallback(this, item);
	}

	@Override
	boolean isTrackInfoReady() {
		return showTrackInfo;
	}

	@Override
	String failedQuery() {
		return failedQuery;
	}

	/**
	 * LookupCallback.onResult routes every result through here, together with the item the lookup
	 * was started for.
	 */
	static void applyMetadata(Audioplayer_1597348433_d45619b855 player, AudioItem item, MetadataResult result) {
		player.showMetadata(item, result);
	}

	/**
	 * Lets the query that failed be looked up again.
	 */
	static void resetLookup(Audioplayer_1597348433_d45619b855 player) {
		player.failedQuery = null;
	}

	static void updateTrackInfo(Audioplayer_1597348433_d45619b855 player) {
		// Uses R.string.track_info_location; when trackInfo carries artist A, album B and genre G
		// for an item titled T at location L, the arguments are T, A, B, G, "", L.
		player.trackInfoText = player.getString(R.string.track_info_location, player.trackTitle, player.trackArtist,
				player.trackAlbum, player.trackGenre, player.trackComment, player.trackLocation);
	}

	static void refreshViews(Audioplayer_1597348433_d45619b855 player) {
		player.refreshTracks();
	}

	static final class LookupCallback implements MetadataLookup.LookupListener {
		final Audioplayer_1597348433_d45619b855 player;
		final AudioItem item;

		LookupCallback(final Audioplayer_1597348433_d45619b855 player,
				final AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onResult(final MetadataResult result) {
			Audioplayer_1597348433_d45619b855.applyMetadata(player, item, result);
		}

		@Override
		public final void onError(final String query, final int code) {
			// Only these two codes store the query; all other codes are ignored.
			if (code == MetadataLookup.BAD_ANSWER || code == MetadataLookup.NOT_FOUND) {
				player.failedQuery = query;
			}
		}
	}

	static final class TrackInfoCallback implements TrackInfoListener {
		final Audioplayer_1597348433_d45619b855 player;
		final AudioItem item;

		TrackInfoCallback(final Audioplayer_1597348433_d45619b855 player,
				final AudioItem item) {
			this.player = player;
			this.item = item;
		}

		/**
		 * Dismisses dialog 3, then fills the track fields and shows dialog 2. A null TrackInfo still
		 * shows the dialog, with empty artist, album and genre. The comment is always cleared.
		 */
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			player.removeDialog(DIALOG_READING);
			// Cleared on every track-info result, so failedQuery() returns null once info for any
			// item arrives.
			Audioplayer_1597348433_d45619b855.resetLookup(player);
			player.trackTitle = item.title;
			if (trackInfo != null) {
				player.trackArtist = trackInfo.artist;
				player.trackAlbum = trackInfo.album;
				player.trackGenre = trackInfo.genre;
			} else {
				player.trackArtist = "";
				player.trackAlbum = "";
				player.trackGenre = "";
			}
			player.trackComment = "";
			player.trackLocation = item.location;
			// Must follow all six assignments; formatting earlier would mix in the previous item's
			// values.
			Audioplayer_1597348433_d45619b855.updateTrackInfo(player);
			// Set before refreshViews and showDialog, so anything they read through
			// isTrackInfoReady() already sees true.
			player.showTrackInfo = true;
			Audioplayer_1597348433_d45619b855.refreshViews(player);
			player.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoFallback implements Runnable {
		final Audioplayer_1597348433_d45619b855 player;
		final AudioItem item;

		TrackInfoFallback(final Audioplayer_1597348433_d45619b855 player,
				final AudioItem item) {
			this.player = player;
			this.item = item;
		}

		/**
		 * Same outcome as a null TrackInfo in TrackInfoCallback, except that
		 * refreshViews runs here before the fields are set.
		 */
		@Override
		public final void run() {
			player.removeDialog(DIALOG_READING);
			Audioplayer_1597348433_d45619b855.resetLookup(player);
			// At this point the track fields still hold the previous item's values, or null if no
			// item has been shown yet.
			Audioplayer_1597348433_d45619b855.refreshViews(player);
			player.trackTitle = item.title;
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
			player.trackComment = "";
			player.trackLocation = item.location;
			Audioplayer_1597348433_d45619b855.updateTrackInfo(player);
			player.showTrackInfo = true;
			player.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoFailure implements Runnable {
		final Audioplayer_1597348433_d45619b855 player;

		TrackInfoFailure(final Audioplayer_1597348433_d45619b855 player) {
			this.player = player;
		}

		@Override
		public final void run() {
			// showTrackInfo keeps its earlier value, so isTrackInfoReady() can still report true
			// for an older item.
			player.removeDialog(DIALOG_READING);
			// No track fields change on this path.
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
