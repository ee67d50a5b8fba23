/*
 * A mutable record of one item's cache state, read and written through public fields.
 */
package com.dravotra.kumpulanlagusunda.offline;

/**
 * What an audio cache knows of one item. A downloaded item is pinned, so it is never evicted.
 */
public class CacheItem {
    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public boolean pinned;
    public int sizeInKb;
    public String tempPath = "";

    /**
     * A new instance with the defaults: status READY, unpinned, size 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
