/*
 * Writes an audio cache map held by AudioCacheService to its file on a worker thread, running as a
 * foreground service for the whole time. The map is looked up by file name when the request runs,
 * so the file gets the map's state at that moment. A name with no registered map is reported as
 * ERROR and the file is left untouched.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file, then broadcasts SAVED or ERROR
 * with FILENAME. It is started as a foreground service, so it shows the notification while it
 * runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.dravotra.kumpulanlagusunda.offline.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.dravotra.kumpulanlagusunda.offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On the channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // Shared with AudioCacheUpdater. Ongoing, so the user cannot swipe it away while the
        // service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheUpdater posts under the same id, so the two services show a single
        // notification rather than two.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // ERROR is the default, so both a missing map and a failed write end in it.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
