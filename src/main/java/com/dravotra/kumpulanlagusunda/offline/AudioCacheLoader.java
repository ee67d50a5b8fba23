/*
 * Reads a saved audio cache file on the IntentService worker thread and hands the map to
 * AudioCacheService. Each request loads the named file with the default cache size as capacity and
 * registers the result under that name. The outcome goes out as a local broadcast that echoes the
 * file name and the merge flag, so the receiver knows which cache arrived and what it asked for.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and registers the map read under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.dravotra.kumpulanlagusunda.offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dravotra.kumpulanlagusunda.offline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent loads nothing and sends no broadcast.
        if (intent == null) return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
        // reports FILE_NOT_FOUND while an unreadable or malformed one reports ERROR.
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
