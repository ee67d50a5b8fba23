/*
 * One callback receiving the tags read from a track, or null.
 */
package com.dravotra.kumpulanlagusunda.offline;

/**
 * Told on the main thread what the tags of a downloaded track say; null when it has none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
