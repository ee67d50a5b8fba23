/*
 * Plays one fixed playlist through the AudioPlayerActivity hooks, forwarding them to
 * Audioplayer_1597348243_67630ffcca_PlaylistManager, and shows a track-info dialog whose text ends
 * with the item's description. The factory overrides return nested callbacks, each bound to this
 * activity and one AudioItem. They write the package-visible info fields and failedQuery, then
 * reach the activity through the static helpers. A lookup error of BAD_ANSWER or NOT_FOUND stores
 * the query, and a later track-info result or fallback clears it. Both of those paths format
 * trackInfoText and then set infoReady, which isTrackInfoReady() reports.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player whose nested callbacks show the metadata looked up and the track info.
 */
public class Audioplayer_1597348243_67630ffcca extends AudioPlayerActivity {
	/**
	 * Read through failedQuery(); it holds a query only between a BAD_ANSWER or NOT_FOUND error
	 * and the next resetLookup.
	 */
	String failedQuery;
	/**
	 * The six format arguments for updateTrackInfo, in the order they are passed.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/**
	 * Starts false; once the callback or the fallback has run it stays true, since nothing in this
	 * class clears it.
	 */
	boolean infoReady;

	@Override
	String actionPrefix() {
		return Audioplayer_1597348243_67630ffcca_PlaylistManager.getActionPrefix();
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
		return infoReady;
	}

	@Override
	String failedQuery() {
		return failedQuery;
	}

	/**
	 * Passes the item the lookup was bound to, not whichever item is current, to showMetadata.
	 */
	static void applyMetadata(Audioplayer_1597348243_67630ffcca player, AudioItem item, MetadataResult result) {
		player.showMetadata(item, result);
	}

	/**
	 * Lets the query that failed be looked up again.
	 */
	static void resetLookup(Audioplayer_1597348243_67630ffcca player) {
		// Called at the start of both track-info paths, before any field is written.
		player.failedQuery = null;
	}

	static void updateTrackInfo(Audioplayer_1597348243_67630ffcca player) {
		// Formats R.string.track_info_description, so the last argument is item.description rather
		// than a location; for a null TrackInfo on an item titled T with description D, the
		// arguments are T, "", "", "", "", D.
		player.trackInfoText = player.getString(R.string.track_info_description, player.infoTitle, player.infoArtist,
				player.infoAlbum, player.infoGenre, player.infoComment, player.infoDescription);
	}

	/**
	 * The callback calls this after the fields are set, but the fallback calls it before them, so
	 * in the fallback refreshTracks sees the previous item's values.
	 */
	static void refreshViews(Audioplayer_1597348243_67630ffcca player) {
		player.refreshTracks();
	}

	/**
	 * Lookup callback bound to one item. Successful results are handed to the outer activity.
	 */
	static final class LookupCallback implements MetadataLookup.LookupListener {

		final AudioItem item;
		final Audioplayer_1597348243_67630ffcca player;

		LookupCallback(
			Audioplayer_1597348243_67630ffcca player, final AudioItem item) {

			super();
			this.player = player;
			this.item = item;
		}

		/**
		 * Every result is forwarded whatever fields it holds; a null artist or artwork reaches
		 * showMetadata as null.
		 */
		@Override
		public final void onResult(final MetadataResult result) {

			Audioplayer_1597348243_67630ffcca.applyMetadata(player, item, result);
		}

		@Override
		public final void onError(final String query, final int errorCode) {
			// Only these two error codes keep the query
			if (errorCode == MetadataLookup.BAD_ANSWER
				|| errorCode == MetadataLookup.NOT_FOUND) {
				// Any other error code leaves failedQuery unchanged.
				player.failedQuery = query;
			}
		}
	}

	/**
	 * Fills the info fields from the loaded track data for one item, then shows dialog 2.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {

		final AudioItem item;
		final Audioplayer_1597348243_67630ffcca player;

		TrackInfoCallback(
			Audioplayer_1597348243_67630ffcca player, final AudioItem item) {

			super();
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			player.removeDialog(DIALOG_READING);
			Audioplayer_1597348243_67630ffcca.resetLookup(player);
			player.infoTitle = item.title;
			// Without track info, artist, album and genre are blanked so no previous item's values
			// remain.
			if (info != null) {
				player.infoArtist = info.artist;
				player.infoAlbum = info.album;
				player.infoGenre = info.genre;
			} else {
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
			}
			// The comment argument is always blank on this path; only artist, album and genre are
			// read from TrackInfo.
			player.infoComment = "";
			player.infoDescription = item.description;
			Audioplayer_1597348243_67630ffcca.updateTrackInfo(player);
			// Set before showDialog(DIALOG_TRACK_INFO) so the dialog finds the fields complete.
			player.infoReady = true;
			Audioplayer_1597348243_67630ffcca.refreshViews(player);
			player.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Fallback that shows dialog 2 with only the item's own title and description, blanking every
	 * track-info field.
	 */
	static final class TrackInfoFallback implements Runnable {

		final AudioItem item;
		final Audioplayer_1597348243_67630ffcca player;

		TrackInfoFallback(
			final Audioplayer_1597348243_67630ffcca player, final AudioItem item) {

			super();
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run() {
			player.removeDialog(DIALOG_READING);
			Audioplayer_1597348243_67630ffcca.resetLookup(player);
			Audioplayer_1597348243_67630ffcca.refreshViews(player);
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoDescription = item.description;
			Audioplayer_1597348243_67630ffcca.updateTrackInfo(player);
			// Set after updateTrackInfo, so by the time DIALOG_TRACK_INFO is shown, trackInfoText
			// already holds this item's text.
			player.infoReady = true;
			player.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Failure path: drops dialog 3 and tells the user that track info could not be obtained.
	 */
	static final class TrackInfoFailure implements Runnable {

		final Audioplayer_1597348243_67630ffcca player;

		TrackInfoFailure(
			Audioplayer_1597348243_67630ffcca player) {

			super();
			this.player = player;
		}

		@Override
		public final void run() {
			// infoReady and the info fields stay as an earlier item left them.
			player.removeDialog(DIALOG_READING);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
