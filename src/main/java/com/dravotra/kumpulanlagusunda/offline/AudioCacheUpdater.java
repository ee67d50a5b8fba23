/*
 * Records a finished download in a cache that is not the active one, working on a worker thread
 * under a foreground notification. It uses the map registered under the file name if there is one,
 * otherwise the map read from the file, otherwise a fresh map when no file exists. It then pins
 * the key, marks it DOWNLOADED and writes the file. The reply broadcast carries every extra of the
 * request back, so the receiver gets the key and path it sent.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded in the cache named AUDIO_CACHE_FILENAME, which is not the
 * active one: in its registered map, or else in the map read from its file, and saves that file.
 * It then broadcasts SAVED, or ERROR, with all the extras it was given (KEY, PATH and the autoplay
 * extras among them). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dravotra.kumpulanlagusunda.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dravotra.kumpulanlagusunda.offline.extra.KEY";
    private static final String BROADCAST_PREFIX = "com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and nothing is broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    // A malformed file throws IOException to the outer catch, so nothing is saved
                    // and ERROR is sent.
                    cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the item goes into a fresh map, and save
                    // then creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Pinned, the item is stepped over by this map's later evictions. When the map is the
            // registered one, the setStatus call that follows also reaches its status listener.
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The file is written even when the map came from findCache, so the registered map and
            // its file agree.
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies only the request's extras, not its action, into the broadcast.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
