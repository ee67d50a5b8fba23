/*
 * Holds a playlist's metadata and tracks and moves it between memory and a JSON file in
 * app-private storage. PlaylistFile either wraps a Playlist to write or, after a complete read,
 * holds the one it parsed. Its volatile flags and cancellation field let another thread watch the
 * work and stop it between tracks. PlaylistExpander is itself a Playlist whose public fields are
 * set directly; addTracks appends tracks from parallel arrays and build copies everything into a
 * new plain Playlist.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile keeps one in the app's private files as JSON, and
 * PlaylistExpander builds one from the string-array resources of a player.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String link;
	public String category;
	public String version;
	public String basePath;
	public boolean relativeToPlaylistPath;
	/**
	 * Final but mutable: callers add to this list in place, one AudioItem per track in order.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads or writes one playlist file. A cancel sets cancellation from another thread while the
	 * tracks are read or written, and the operation stops at the next track.
	 */
	public static class PlaylistFile {
		public enum Cancellation { NONE, CANCELLED }

		/**
		 * Volatile so a CANCELLED set on another thread is seen inside the track loops; nothing
		 * here sets it back to NONE, so after a cancel every later read or write stops at its
		 * first track, if it has one.
		 */
		public volatile Cancellation cancellation = Cancellation.NONE;
		/** When the file was written, as stored in it. */
		public long timestamp;
		/**
		 * The playlist to write, or the one parsed by the last complete read; a cancelled or
		 * failed read leaves the earlier value in place.
		 */
		private Playlist playlist;
		/**
		 * Volatile so threads polling isReading, isWriting and isFailed see current values; failed
		 * is recomputed at the end of every read and write.
		 */
		private volatile boolean reading, writing, failed;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, and IOException when it holds no
		 * playlist.
		 */
		public void read(Context context, String filename) throws IOException {
			reading = true;
			boolean complete = false;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The whole file is collected in 8192-byte chunks before parsing and decoded as
				// UTF-8, the same encoding write produces.
				for (int n; (n = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				// id and tracks are required, so a file without them ends in JSONException and the
				// IOException below; every other field falls back to null, and
				// relativeToPlaylistPath to false.
				Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
				read.description = json.optString("description", null);
				read.artwork = json.optString("artwork", null);
				read.author = json.optString("author", null);
				read.link = json.optString("link", null);
				read.category = json.optString("category", null);
				read.version = json.optString("version", null);
				read.basePath = json.optString("basePath", null);
				read.relativeToPlaylistPath = json.optBoolean("relativeToPlaylistPath");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// Returning here skips the timestamp and the playlist assignment, and the
					// finally block leaves failed false because the read was cancelled.
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("title", null), track.getString("location"),
							track.optString("description", null), track.optString("type", null)));
				}
				// Read after the tracks, so a file lacking it fails only once every track has been
				// parsed.
				timestamp = json.getLong("timestamp");
				playlist = read;
				complete = true;
			} catch (JSONException e) {
				throw new IOException(filename + " is not a playlist file", e);
			} finally {
				reading = false;
				// Example: a missing file throws from openFileInput, complete stays false and
				// failed becomes true; a cancel in the track loop gives failed false.
				failed = !complete && !isCancelled();
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void write(Context context, String filename) throws IOException {
			writing = true;
			boolean complete = false;
			try {
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and come back as null through optString.
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				json.put("category", playlist.category);
				json.put("version", playlist.version);
				json.put("basePath", playlist.basePath);
				json.put("relativeToPlaylistPath", playlist.relativeToPlaylistPath);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					// A cancel here comes before the file is opened, so the file on disk is left
					// as it was.
					if (isCancelled()) {
						return;
					}
					tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
							.put("description", item.description).put("type", item.type));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file; the JSON is built in memory first, so
				// only a finished document is written.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				timestamp = now;
				complete = true;
			} catch (JSONException e) {
				throw new IOException("Unable to write " + filename, e);
			} finally {
				writing = false;
				failed = !complete && !isCancelled();
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}

		public boolean isCancelled() {
			return cancellation == Cancellation.CANCELLED;
		}

		public boolean isFailed() {
			return failed;
		}
	}

	/**
	 * Builds a playlist with the fields set on the expander and one track per entry of the arrays
	 * given to addTracks. cancel() stops addTracks at the next entry.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * started is set by addTracks and cleared by build; running is true only while one of them
		 * runs; cancelled is never cleared, so a cancelled expander adds no more tracks.
		 */
		private volatile boolean started, running, cancelled;

		public PlaylistExpander(String id, String title) {
			super(id, title);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			// titles, descriptions and trackTypes are indexed by the positions in files, so each
			// must be at least as long as files. Example: three files and two titles throw
			// ArrayIndexOutOfBoundsException at i = 2.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			return this;
		}

		public Playlist build() {
			running = true;
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.link = link;
			playlist.category = category;
			playlist.version = version;
			playlist.basePath = basePath;
			playlist.relativeToPlaylistPath = relativeToPlaylistPath;
			// The copy gets its own list, so later addTracks calls on the expander do not change a
			// playlist already built.
			playlist.tracks.addAll(tracks);
			started = false;
			running = false;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
