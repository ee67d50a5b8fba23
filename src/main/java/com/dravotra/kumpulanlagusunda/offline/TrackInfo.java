/*
 * Reads artist, album and genre from one audio file with MediaMetadataRetriever.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;

	/**
	 * Returns null when the file has none of the tags, and throws when it cannot be read. Reads
	 * the file, so it is called off the main thread.
	 */
	static TrackInfo read(String path) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// null only when all three tags are absent; a file with just an artist yields that
			// artist with an empty album and genre.
			if (artist == null && album == null && genre == null) {
				return null;
			}
			TrackInfo info = new TrackInfo();
			// Empty strings stand in for missing tags, so a non-null result never holds null
			// fields.
			info.artist = (artist != null) ? artist : "";
			info.album = (album != null) ? album : "";
			info.genre = (genre != null) ? genre : "";
			return info;
		} finally {
			// Released on every path, including a throwing setDataSource.
			retriever.release();
		}
	}
}
