/*
 * A mutable holder of one track's fields. AudioPlayerActivity reads the title for list rows and
 * metadata lookups, and the location to build the track's cache key and download URI.
 */
package com.dravotra.kumpulanlagusunda.offline;

/**
 * One track of a playlist. The location is the track's file or URL; a location without a scheme
 * lies under the players' track base URL.
 */
public class AudioItem {
	public String title;
	public String location;
	public String description;
	public String type;

	public AudioItem(String title, String location, String description, String type) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.type = type;
	}
}
