/*
 * Both fields stay null when the first result lacks that key.
 */
package com.dravotra.kumpulanlagusunda.offline;

/**
 * What the lookup service knows of a track.
 */
public class MetadataResult {
	public String artist;
	public String artworkUrl;
}
