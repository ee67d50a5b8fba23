/*
 * Keeps the per-URI state of one audio cache (status, pinned flag, size and temp path) in an
 * access-ordered LinkedHashMap, so iteration runs from least to most recently used. Any setter
 * that meets an unknown URI creates the item through obtain, which runs evict once the size passes
 * capacity. Eviction skips pinned items, deletes the evicted files and reports them to the
 * eviction listener. load and save read and write a tab-separated text file in app-private
 * storage, so a saved cache comes back in the same use order.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the URI they are downloaded from and kept in least
 * recently used order. Past its capacity, the least recently used unpinned item is evicted: its
 * file is deleted and the eviction listener told. Every status change is told to the status
 * listener. The files of all caches lie in one directory, which AudioCacheService sets once.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static, so every map and getDirectory see the one directory set last.
     */
    private static String directory = "";

    public interface EvictionListener {
        void onEvicted(String fromUri, String path, boolean inFileSystem);
    }

    public AudioCacheControl.StatusListener statusListener;
    public EvictionListener evictionListener;

    /**
     * The item count that eviction trims back to; pinned items are never removed, so a map full of
     * pinned items stays above it.
     */
    private final int capacity;
    /**
     * With the third argument true, get and put move an entry to the end, so the iterator starts
     * at the least recently used item. containsKey, used by hasItem, does not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    static void setDirectory(String directory) {
        AudioCacheMap.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The same URI always gets the same path: a hash of the URI, then the URI's last segment.
     */
    public String getItemPath(String fromUri) {
        // Example: for a URI whose hashCode is 255 and whose last segment is song.mp3, the path is
        // the directory, a separator, then ff-song.mp3. A negative hash prints as eight hex
        // digits, because toHexString treats it as unsigned. With no last segment, the hyphen and
        // name are left off.
        String name = Uri.parse(fromUri).getLastPathSegment();
        return directory + File.separator + Integer.toHexString(fromUri.hashCode()) + (name != null ? "-" + name : "");
    }

    public String createTempPath(String fromUri) {
        // Example: a path ending in ff-song.mp3 gets the temp path ending in ff-song.mp3.part.
        return getItemPath(fromUri) + ".part";
    }

    public synchronized void setTempPath(String fromUri, String tempPath) {
        obtain(fromUri).tempPath = tempPath;
    }

    public synchronized String getItemTempPath(String fromUri) {
        // An unknown URI reads the tempPath of CacheItem.empty() and creates no item.
        return getItem(fromUri).tempPath;
    }

    /**
     * Returns CacheItem.empty() for a URI the cache does not hold.
     */
    public synchronized CacheItem getItem(String fromUri) {
        // get counts as an access, so merely reading an item moves it to the most recently used
        // end and puts it last in line for eviction.
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADED;
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The status is set under the lock, but the listener is called after the lock is released and
     * runs on the caller's thread.
     */
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        // The field is read once into a local, so clearing it to null from another thread cannot
        // land between the check and the call.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setPinned(String fromUri, boolean pinned) {
        obtain(fromUri).pinned = pinned;
    }

    public synchronized void setSize(String fromUri, int sizeInKb) {
        obtain(fromUri).sizeInKb = sizeInKb;
    }

    /**
     * These are two separately locked steps, so another thread may see the new size before the new
     * status; only the status change reaches the listener.
     */
    public void setSizeAndStatus(String fromUri, int sizeInKb, CacheItem.CacheStatus status) {
        setSize(fromUri, sizeInKb);
        setStatus(fromUri, status);
    }

    /**
     * Takes in every item of the other cache; where both hold a URI, the other cache's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, so the two monitors are never held
        // together. The CacheItem objects themselves are shared, not copied.
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll moves each merged URI to the recent end in the other map's order, which can
            // push the map past capacity until evict runs.
            items.putAll(merged);
        }
        evict();
    }

    /**
     * Callers hold this map's lock. A new item is added before evict runs, so it sits at the
     * recent end: with capacity 2, items A and B, and a new C, A goes unless it is pinned, and
     * then B.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            // evict runs here with the caller's lock still held, so its file deletion and eviction
            // listener run under that lock too.
            if (items.size() > capacity) {
                evict();
            }
        }
        return item;
    }

    private void evict() {
        List<String> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            // Pinned entries are stepped over and kept, and removal goes through the iterator so
            // the walk continues. The loop stops as soon as the size is back at capacity or the
            // entries run out.
            while (items.size() > capacity && eldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                if (!entry.getValue().pinned) {
                    eldest.remove();
                    evicted.add(entry.getKey());
                }
            }
        }
        // Files are deleted after the synchronized block, so file I/O and the listener do not hold
        // the lock when evict is called from mergeFrom.
        for (String fromUri : evicted) {
            File file = new File(getItemPath(fromUri));
            EvictionListener listener = evictionListener;
            // The listener hears only of files that existed, together with whether deleting them
            // succeeded.
            if (file.exists() && listener != null) {
                listener.onEvicted(fromUri, file.getPath(), file.delete());
            } else {
                // With no file or no listener, delete is still tried and its result is dropped.
                file.delete();
            }
        }
    }

    /**
     * Reads a cache file written by save. Throws FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        // Items are put straight into the map, bypassing obtain, so nothing is evicted while
        // loading even if the file holds more items than capacity. The line order becomes the use
        // order.
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit 4 keeps any tab inside the URI in the last field. Example: DOWNLOADED,
                // true, 512 and a URI, tab separated, gives a pinned DOWNLOADED item of 512 KB.
                String[] fields = line.split("\t", 4);
                if (fields.length < 4) {
                    throw new IOException(filename + " is not an audio cache file");
                }
                // valueOf throws IllegalArgumentException on an unknown status, and parseInt
                // throws its subclass NumberFormatException; both become IOException. parseBoolean
                // never throws: anything but true reads as false.
                try {
                    CacheItem item = new CacheItem();
                    item.status = CacheItem.CacheStatus.valueOf(fields[0]);
                    item.pinned = Boolean.parseBoolean(fields[1]);
                    item.sizeInKb = Integer.parseInt(fields[2]);
                    cache.items.put(fields[3], item);
                } catch (IllegalArgumentException e) {
                    throw new IOException(filename + " is not an audio cache file", e);
                }
            }
        }
        return cache;
    }

    /**
     * One line per item, least recently used first: status, pinned, size in KB and URI, tab
     * separated.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file. Iterating the entry set does not count as an
        // access, so writing keeps the use order it writes out.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(item.status.name() + "\t" + item.pinned + "\t" + item.sizeInKb + "\t" + entry.getKey() + "\n");
            }
        }
    }
}
