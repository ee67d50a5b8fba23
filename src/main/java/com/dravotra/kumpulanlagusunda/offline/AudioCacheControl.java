/*
 * Declares what a screen bound to the audio cache service may do with the active cache. It covers
 * choosing that cache, reading items and their file paths, starting, queueing and cancelling
 * downloads, deleting, pinning, setting status and size, and merging in another cache file. Status
 * changes go to at most one StatusListener at a time.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.PendingIntent;

/**
 * What a screen bound to AudioCacheService may ask of it. The items of the active cache are keyed
 * by the URI they are downloaded from.
 */
public interface AudioCacheControl {
    /**
     * Called on the thread that changed the status, outside the cache's lock.
     * AudioPlayerActivity's listener therefore moves its redraw to the UI thread.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setActiveCache(String filename);

    void setStatusListener(StatusListener listener);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemTempPath(String fromUri);

    boolean queueDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    void setItemPinned(String fromUri, boolean pinned);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemSize(String fromUri, int sizeInKb);

    void setItemSizeAndStatus(String fromUri, int sizeInKb, CacheItem.CacheStatus status);

    void loadAndMerge(String filename);
}
