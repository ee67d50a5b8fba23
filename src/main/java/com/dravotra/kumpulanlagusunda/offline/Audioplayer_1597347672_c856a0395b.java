/*
 * Plays one fixed playlist through the AudioPlayerActivity hooks and also shows a track-info
 * dialog and looked-up metadata. The playlist hooks forward to
 * Audioplayer_1597347672_c856a0395b_PlaylistManager, using its last-playlist getter and setter and
 * its isLoading. The factory overrides hand out nested callbacks, each bound to this activity and
 * one AudioItem. Those callbacks write the package-visible fields below and then call the static
 * helpers, so all shared state lives on the activity. The track-info callback and the fallback
 * both clear failedQuery, fill the six track fields, format trackInfoText, set showTrackInfo and
 * show DIALOG_TRACK_INFO, while the lookup callback only records failed queries.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player whose nested callbacks show the metadata looked up and the track info.
 */
public class Audioplayer_1597347672_c856a0395b extends AudioPlayerActivity {
	/**
	 * The last query that failed with BAD_ANSWER or NOT_FOUND, returned by failedQuery(); it is
	 * null again once track info or the fallback has run.
	 */
	String failedQuery;
	/**
	 * Inputs to updateTrackInfo, in the order the format string takes them; all six are assigned
	 * before each call, so no earlier item's values leak into the text.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
	/**
	 * Returned by isTrackInfoReady(); the track-info callback and the fallback set it true, and
	 * nothing in this class sets it back to false.
	 */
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
	 * LookupCallback.onResult hands each result to showMetadata through here, together with the
	 * item the lookup was started for.
	 */
	static void applyMetadata(Audioplayer_1597347672_c856a0395b player, AudioItem item, MetadataResult result) {
		player.showMetadata(item, result);
	}

	/**
	 * Lets the query that failed be looked up again.
	 */
	static void resetLookup(Audioplayer_1597347672_c856a0395b player) {
		player.failedQuery = null;
	}

	/**
	 * Formats R.string.track_info_location with title, artist, album, genre, comment and location
	 * as its six arguments and stores the text in trackInfoText; for a null TrackInfo on an item
	 * titled T at location L, the arguments are T, "", "", "", "", L.
	 */
	static void updateTrackInfo(Audioplayer_1597347672_c856a0395b player) {
		player.trackInfoText = player.getString(R.string.track_info_location, player.trackTitle, player.trackArtist,
				player.trackAlbum, player.trackGenre, player.trackComment, player.trackLocation);
	}

	static void refreshViews(Audioplayer_1597347672_c856a0395b player) {
		player.refreshTracks();
	}

	/**
	 * Bound to one AudioItem, so each result is applied to the item the lookup was started for.
	 */
	static final class LookupCallback
		implements MetadataLookup.LookupListener
	{
		final Audioplayer_1597347672_c856a0395b player;
		final AudioItem item;

		@Override
		public final void onResult(MetadataResult result) {
			Audioplayer_1597347672_c856a0395b.applyMetadata(player, item, result);
		}

		/**
		 * FAILED leaves any earlier failedQuery in place, so failedQuery() can still return a
		 * query from a previous lookup.
		 */
		@Override
		public final void onError(String query, int error) {
			// Only BAD_ANSWER and NOT_FOUND record the query in failedQuery; any other error is ignored.
			if ((error == MetadataLookup.BAD_ANSWER)
					|| (error == MetadataLookup.NOT_FOUND))
			{
				player.failedQuery = query;
			}
		}

		LookupCallback(Audioplayer_1597347672_c856a0395b activity, AudioItem item)
		{
			player = activity;
			this.item = item;
		}
	}

	static final class TrackInfoCallback
		implements TrackInfoListener
	{
		final Audioplayer_1597347672_c856a0395b player;
		final AudioItem item;

		/**
		 * Missing track info yields empty artist, album and genre, never null. The comment is always
		 * cleared, and the location always comes from the item. Dialog 3 is removed before dialog 2 is
		 * shown.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			player.removeDialog(DIALOG_READING);
			Audioplayer_1597347672_c856a0395b.resetLookup(player);

			player.trackTitle = item.title;

			if (trackInfo != null)
			{
				player.trackArtist = trackInfo.artist;
				player.trackAlbum = trackInfo.album;
				player.trackGenre = trackInfo.genre;
			}
			else
			{
				player.trackArtist = "";
				player.trackAlbum = "";
				player.trackGenre = "";
			}

			player.trackComment = "";
			player.trackLocation = item.location;
			// Runs after every field is assigned; calling it earlier would format the previous
			// item's values.
			Audioplayer_1597347672_c856a0395b.updateTrackInfo(player);

			// Set before refreshViews and showDialog, so anything they read through
			// isTrackInfoReady() already sees true.
			player.showTrackInfo = true;
			Audioplayer_1597347672_c856a0395b.refreshViews(player);
			player.showDialog(DIALOG_TRACK_INFO);
		}
		TrackInfoCallback (Audioplayer_1597347672_c856a0395b activity, AudioItem item)
		{
			super();
			player = activity;
			this.item = item;
		}
	}

	static final class TrackInfoFallback
		implements Runnable
	{
		final Audioplayer_1597347672_c856a0395b player;
		final AudioItem item;

		/**
		 * Fallback that fills only title and location and blanks the rest. Unlike the track-info
		 * callback, refreshViews runs before the fields are set.
		 */
		@Override
		public final void run()
		{
			player.removeDialog(DIALOG_READING);
			Audioplayer_1597347672_c856a0395b.resetLookup(player);
			Audioplayer_1597347672_c856a0395b.refreshViews(player);

			player.trackTitle = item.title;
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";

			player.trackComment = "";
			player.trackLocation = item.location;
			Audioplayer_1597347672_c856a0395b.updateTrackInfo(player);

			player.showTrackInfo = true;
			player.showDialog(DIALOG_TRACK_INFO);
		}
		TrackInfoFallback (Audioplayer_1597347672_c856a0395b activity, AudioItem item)
		{
			super();
			player = activity;
			this.item = item;
		}
	}

	static final class TrackInfoFailure
		implements Runnable
	{
		final Audioplayer_1597347672_c856a0395b player;

		@Override
		public final void run()
		{
			// The track fields and showTrackInfo stay as they were, so an earlier item's info
			// remains in place.
			player.removeDialog(DIALOG_READING);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		TrackInfoFailure (Audioplayer_1597347672_c856a0395b activity)
		{
			player = activity;
		}
	}
}
