/*
 * Loading, expanding and saving each have running and error values; only saving lacks a cancelled
 * value.
 */
package com.dravotra.kumpulanlagusunda.offline;

/**
 * The step a PlaylistManager is at, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
