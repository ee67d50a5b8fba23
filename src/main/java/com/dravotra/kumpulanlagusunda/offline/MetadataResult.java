package com.dravotra.kumpulanlagusunda.offline;

/**
 * What the lookup service knows of a track.
 */
public class MetadataResult {
	public String title;
	public String artist;
	public String album;
	public String artworkUrl;
}
