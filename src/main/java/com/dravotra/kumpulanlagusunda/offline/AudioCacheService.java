/*
 * Keeps a registry of audio cache maps keyed by cache filename and treats one of them as current.
 * Downloads, saves, loads and updates are handed off by intent to separate services. Their local
 * broadcasts come back to four receivers, which update item status, the pending set and the
 * foreground count, and then re-broadcast AudioCache events. Each status change stamps
 * lastChangeTime, so hasUnsavedChanges can decide whether a save is needed. When the last counted
 * download ends, the current cache is saved and the foreground notification is dropped. onCreate
 * must register the receivers and set localBroadcastManager before any broadcast helper or result
 * can work.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheControl query or setter is passed on to currentCache. After onDestroy sets
 * currentCache to null, they return "", false or CacheItem.empty() instead, or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    private NotificationManager notificationManager;
    /**
     * The builder is built once and then reused, so any setContentText or setProgress value stays
     * on it until the next call changes it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed as the first constructor argument to every AudioCacheMap created in this class, and
     * exposed to the package through getDefaultCacheSize.
     */
    private static final int defaultCacheSize = 1024;

    /**
     * The map that every item query, download and status change acts on; it is non-null from
     * construction until onDestroy.
     */
    private AudioCacheMap currentCache;
    /**
     * An empty value means no cache has been named yet. setActiveCache treats that case as the
     * first naming and merges the items already held.
     */
    private String currentFilename = "";
    /**
     * Static, so the entries outlive a single service instance in the process. The map is created
     * on first registerCache and is reachable from other classes through registerCache and
     * findCache.
     */
    private static Map<String, AudioCacheMap> audioCaches; // key: cache filename

    /**
     * There are unsaved changes while lastChangeTime > lastSaveTime. Both start at 0, which means
     * nothing is unsaved. lastSaveTime only moves when a SAVED result arrives for the file being
     * saved, and then to saveStartTime, so a change made while that save ran stays unsaved.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * loadingFilename and savingFilename hold the load and save that are running; a second request
     * for the same name is refused until a result clears the field. A non-empty queuedFilename is
     * loaded once a saver result arrives.
     */
    private String queuedFilename = "", loadingFilename, savingFilename;
    /**
     * The URIs whose download end should lower foregroundCount. Each removal sets the set back to
     * null once it is empty, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Raised once for each started download and lowered once per counted end. It is clamped at 0;
     * on reaching 0 the cache is saved and the foreground state is stopped.
     */
    private int foregroundCount;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The boolean chooses the report. True sends an AudioCache DELETED broadcast with the URI and
     * path; false sends ERROR with the unable_to_delete_file message built from the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String fromUri, String path, boolean infileSystem) {
            if (infileSystem) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A single external listener set through setStatusListener. It is called after the
     * STATUS_CHANGE broadcast, and null means nobody else is told.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * Attached to every map this service makes current, so each status change marks the cache as
     * unsaved and is re-broadcast.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Example: after a save, lastSaveTime = 1000; a change at 1500 sets lastChangeTime =
            // 1500, so hasUnsavedChanges returns true until a later SAVED result.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    static int getDefaultCacheSize() {
        return defaultCacheSize;
    }

    /**
     * The map made here has no statusListener yet; onCreate attaches it, so changes made before
     * onCreate do not stamp lastChangeTime.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(defaultCacheSize, evictionListener);
    }

    /**
     * If no map is registered under newFilename, an empty one is created, registered and filled by
     * starting the loader; the items of the previous currentCache are not copied into it. If a map
     * is registered, it is reused, and the current items are merged into it only when cache is
     * true. Either way currentFilename becomes newFilename.
     */
    private void switchCache(String newFilename, boolean cache) {
        AudioCacheMap newCache = findCache(newFilename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize, evictionListener);
            currentCache.statusListener = statusListener;

            registerCache(newFilename, currentCache);

            // load existing cache items
            startLoader(newFilename);
        } else {
            // A registered map may still carry the listeners of an earlier service instance.
            // Resetting them routes its evictions and status changes to this instance.
            newCache.evictionListener = evictionListener;
            newCache.statusListener = statusListener;
            // Merging is skipped when both references are the same object, so a map is never
            // merged into itself.
            if (cache && currentCache != null && newCache != currentCache) {
                // new cache object has been found, but we can merge the current cache
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }

        currentFilename = newFilename;
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that filename, and
     * any other cache replaces the previous entry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;

        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            // put
            audioCaches.put(filename, cache);
        } else {
            // remove
            audioCaches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty filename, before the first registration, or when no entry
     * exists for the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;

        AudioCacheMap cache = null;
        if (audioCaches != null) {
            cache = audioCaches.get(filename);
        }
        return cache;
    }

    /**
     * Sets "notfound_" + filename to true in the private "AudioCacheService" preferences;
     * loadAndMerge reads this key and skips such files. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Uses the same id as the foreground notification, so progress updates replace its content
     * without touching foregroundCount.
     */
    private void startNotForegroundNotification(Notification notification) {
        notificationManager.notify(R.id.audio_download_notification, notification);
    }

    /**
     * Each call must be balanced by exactly one decrement when that download ends, or the
     * notification stays up or drops early.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel that onCreate creates on Android O
            // and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Marks the item QUEUED, makes sure the cache directory exists, and stores a fresh temp path
     * on the item. It then starts FileDownloader with the final item path as TO_PATH.
     * AUDIO_CACHE_FILENAME comes back in the downloader's broadcasts, which is how
     * FileDownloaderReceiver tells whether a result belongs to the current cache.
     */
    private void startDownloader(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        // The mkdirs result is not checked; it also returns false when the directory already
        // exists.
        new File(currentCache.getDirectory()).mkdirs();

        String tempPath = currentCache.createTempPath(fromUri);
        currentCache.setTempPath(fromUri, tempPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH", currentCache.getItemPath(fromUri));
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dravotra.kumpulanlagusunda.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
    }

    /**
     * Starts a save only when a change came after the last confirmed save. Both stamps are 0 at
     * start, so a fresh service with no changes saves nothing.
     */
    private void saveCurrentCache() {
        if (!hasUnsavedChanges()) return;

        startSaver(currentFilename, currentCache);
    }

    /**
     * Refuses a null or empty name, a null map, or a name whose save is already running. A save
     * under another name replaces savingFilename, so only the newest save's result is accepted by
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap toCache) {
        if (filename == null || filename.length() <= 0 || toCache == null || filename.equals(savingFilename))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is registered under that name right
        // before the saver starts.
        registerCache(filename, toCache);

        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME", filename);
        savingFilename = filename;
        // Example: the save starts at 2000 and an item changes at 2100. SAVED then sets
        // lastSaveTime to 2000, which is below 2100, so the change still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        // The saver is started as a foreground service, while the loader and downloader use plain
        // startService.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Whatever filename is given is paired with currentCache. setActiveCache calls it before
     * switching, while currentCache still belongs to the old name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Package-private and final. A load already running for the same name is not restarted, and a
     * matching queuedFilename is cleared because its load is now under way.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(queuedFilename)) queuedFilename = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        // Sets the directory on the AudioCacheMap class itself, under the app's files directory.
        // It runs before any download so that startDownloader's mkdirs targets this path.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance and no lights,
        // vibration, badge or lock-screen display keep progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            // Register the channel
            notificationManager.createNotificationChannel(chan);
        }

        // A map kept from the constructor is reused. Only a missing map or the shared EMPTY map is
        // replaced, so the listener below always lands on a real map of this instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize, evictionListener);
        currentCache.statusListener = statusListener;

        // register receiver to listen for Downloader broadcasts of download status updates
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // register receiver to listen for Saver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.kumpulanlagusunda.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // A save or load left over from a previous instance cannot block this one, since both
            // names start empty here.
            savingFilename = "";
        }

        // register receiver to listen for Loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // register receiver to listen for Updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        // Nothing is released on low memory; the cache maps stay in the static registry.
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is created
     * and running. START_NOT_STICKY is returned in every case, so the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dravotra.kumpulanlagusunda.offline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dravotra.kumpulanlagusunda.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver refuses the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last
            // confirmed save.
            boolean checkChanges = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.ONLY_IF_CHANGED", false);
            if (!checkChanges || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.dravotra.kumpulanlagusunda.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.dravotra.kumpulanlagusunda.offline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dravotra.kumpulanlagusunda.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to FileDownloader. FileDownloaderReceiver reads it
            // back from the DOWNLOADED broadcast extras.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dravotra.kumpulanlagusunda.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * True only while a status change is newer than the start time of the last save that reported
     * SAVED.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made for each bind, giving clients direct calls to
        // the AudioCacheControl methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, for later binds after
        // all clients have unbound.
        return true;
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED result of that save is no
     * longer received by this instance. The listeners are then detached because the map can stay
     * in the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        // release resources

        // unregister local broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister local broadcast receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // unregister local broadcast receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // unregister local broadcast receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        // From here on, the AudioCacheControl methods return their fallback values.
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures not tied to one
     * item.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Re-broadcasts a cancelled save or load under the AudioCache CANCELLED action, with the cache
     * filename.
     */
    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces that a cache file has been loaded, or merged in, and is now reflected in
     * currentCache.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both by the eviction listener and after deleteItem's file deletion succeeds.
     */
    void broadcastDeleted(String fromUri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name, so receivers need CacheStatus.valueOf to read it back;
     * status must be non-null.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Set current active cache by specifying unique filename for the collection of items in the directory.
     */
    @Override
    public void setActiveCache(String filename) {
        if (filename.length() <= 0) return;

        if (currentCache != null) {
            if (filename.equals(currentFilename)) return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }

            // move to another cache? then save current cache first
            registerCache(currentFilename, currentCache);
            saveCache(currentFilename);
        }

        switchCache(filename, false);
    }

    @Override
    public void setStatusListener(AudioCacheControl.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    @Override
    public CacheItem getItem(String fromUri) {
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return (currentCache != null) ? currentCache.hasItem(fromUri) : false;
    }

    /**
     * Package-private and final. Null URIs and an empty set, stored as null, both give false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return (currentCache != null) ? currentCache.isDownloaded(fromUri) : false;
    }

    @Override
    public String getItemPath(String fromUri) {
        return (currentCache != null) ? currentCache.getItemPath(fromUri) : "";
    }

    @Override
    public String getItemTempPath(String fromUri) {
        return (currentCache != null) ? currentCache.getItemTempPath(fromUri) : "";
    }

    @Override
    public boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true; // already pending

        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!overwrite && currentCache.isDownloaded(fromUri)) {
            String itemPath = currentCache.getItemPath(fromUri);
            if (new File(itemPath).exists()) {
                // The existing file is reported through ALREADY_IN_CACHE instead of starting
                // FileDownloader, and no foreground count is taken.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, itemPath);
                return true;
            }
        }

        if (NetworkChecker.isConnected()) {
            // Counted only for a download that starts, since only its end takes the count back.
            startForegroundNotification(
                    getNotificationBuilder()
                            .setContentText("")
                            .build()
            );
            startDownloader(fromUri, overwrite, autoplay, autoplayIntent);
        } else {
            return false;
        }

        // Added only after the downloader starts, so a repeated call for the same URI returns true
        // early without taking a second foreground count.
        addPending(fromUri);
        return true;
    }

    private void addPending(String fromUri) {
        // ArraySet ignores duplicates, so adding the same URI again from the DOWNLOADING broadcast
        // leaves one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.dravotra.kumpulanlagusunda.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.TIMESTAMP", System.currentTimeMillis());

            intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            startService(intent);
        }
    }

    @Override
    public boolean deleteItem(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0
                || !currentCache.isDownloaded(fromUri))
            return false;

        final String path = currentCache.getItemPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The callback runs when the deletion finishes. Only a successful deletion unpins
                // the item and resets it to READY; a failure leaves the item's status untouched.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean res) {

                        if (res) {
                            currentCache.setPinned(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }

                    }
                }).execute(path);
            } else {
                // mark ready, even if the deleted file does not exist
                currentCache.setPinned(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    @Override
    public void setItemPinned(String fromUri, boolean pinned) {
        if (currentCache != null) currentCache.setPinned(fromUri, pinned);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.setStatus(fromUri, status);
    }

    @Override
    public void setItemSize(String fromUri, int sizeInKb) {
        if (currentCache != null) currentCache.setSize(fromUri, sizeInKb);
    }

    @Override
    public void setItemSizeAndStatus(String fromUri, int sizeInKb, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.setSizeAndStatus(fromUri, sizeInKb, status);
    }

    /**
     * Load a stored cache from the cache file that has "filename", and merge content with current cache.
     * Data in the file specified by "filename" will be DELETED after the merge operation
     */
    @Override
    public void loadAndMerge(String filename) {
        if (filename.length() <= 0) return;

        boolean notFound = false;

        boolean purgeCurrentFilename = filename.equals(currentFilename);

        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        notFound = (prefs != null && prefs.getBoolean("notfound_" + filename, false));

        if (!notFound && !purgeCurrentFilename) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME", filename);
            intent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Handles FileDownloader results. A broadcast counts when its AUDIO_CACHE_FILENAME equals
     * currentFilename, or when currentCache already holds the URI. That second case lets a
     * download begun for another cache still update an item shared with the current one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check filename
            String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // item is downloading
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI");
                // A broadcast for a URI the current cache does not hold, from another cache, is
                // dropped.
                if (fromUri == null || fromUri.length() <= 0
                        || !(isCurrentCache || currentCache.hasItem(fromUri))) return;

                String toPath = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH");
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // Marks the URI pending even if the download began elsewhere, so its end is
                // treated like one started here.
                addPending(fromUri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // This branch has no early return for foreign items: it updates currentCache only when
            // it holds the URI, and separately forwards any foreign-cache result to the updater.
            if ("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (isCurrentCache || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH");

                    // The item is pinned and then set DOWNLOADED; the status change stamps
                    // lastChangeTime, making the next saveCurrentCache write it.
                    currentCache.setPinned(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // play file if autoplay is set
                    boolean autoplay = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }

                    // the Downloader service can be downloading an item because currentCache requested it
                    // or because it is updating another cache
                    // only stop foreground when it was issued from the same AudioCacheService
                    boolean stopForeground = isCurrentCache || isPending(fromUri);

                    // Removal comes after stopForeground is computed, because removing first would
                    // make isPending false.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two downloads started, so the count is 2. The first end drops it to
                    // 1 and the notification stays; the second end reaches 0, saves the cache and
                    // removes the notification.
                    if (stopForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // Runs even when the block above already updated currentCache, so a download for
                // another cache is always handed to AudioCacheUpdater as well.
                if (!isCurrentCache) {
                    // notify the AudioCacheUpdater that file for this item has been downloaded to "toPath"
                    String toPath = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH");
                    if (filename != null && filename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {

                        Intent serviceIntent = new Intent("com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads from the
                        // updater's SAVED broadcast.
                        serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }

            if ("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // item download progress
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0
                        || !(isCurrentCache || currentCache.hasItem(fromUri))) return;

                long currentBytes = intent.getLongExtra("com.dravotra.kumpulanlagusunda.offline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.dravotra.kumpulanlagusunda.offline.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH");

                // file name part of the target path
                String displayName = "";
                if (toPath != null) {
                    // The file name is cut after the last '/' or, failing that, the last '\\'. For
                    // example "/files/audio_cache/song.ogg" becomes "song.ogg", a path with no
                    // separator is used whole, and a null path gives "".
                    int lastIndex = toPath.lastIndexOf('/');
                    if (lastIndex < 0) {
                        lastIndex = toPath.lastIndexOf('\\');
                    }
                    if (lastIndex >= 0) {
                        displayName = toPath.substring(lastIndex + 1);
                    } else {
                        displayName = toPath;
                    }
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) totalBytes, (int) currentBytes, false)
                        .build();

                // Posted under the foreground id, so it updates the visible notification without
                // changing foregroundCount.
                startNotForegroundNotification(notification);
            }

            if ("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // item download cancelled
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0
                        || !(isCurrentCache || currentCache.hasItem(fromUri))) return;
                // The status becomes CANCELLED even for an item from another cache, since
                // currentCache holds it.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                // lesser foreground count only for notifications that were issued from the same AudioCacheService
                boolean stopForeground = (isCurrentCache || isPending(fromUri));
                if (stopForeground) {
                    // Decrements only for downloads counted by this instance, so cancellations of
                    // foreign downloads leave the notification alone.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            // The downloader's ERROR_MESSAGE is forwarded with the URI when present; otherwise the
            // generic error with an empty FILE extra is sent.
            if ("com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                // item download error
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !(isCurrentCache || currentCache.hasItem(fromUri))) return;

                currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.ERROR_MESSAGE", errorMessage);
                    broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastError();
                }

                // lesser foreground count only for notifications that were issued from the same AudioCacheService
                boolean stopForeground = (isCurrentCache || isPending(fromUri));
                if (stopForeground) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Accepts only the result for savingFilename, so a late result from an older save is ignored.
     * Each of the three outcomes clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");

                if (!(filename != null && filename.equals(savingFilename))) return;
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);

                savingFilename = "";

                // do queued work
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    // The queued load waits for the save to end, so a load never starts while that
                    // save is still running.
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");

                if (!(filename != null && filename.equals(savingFilename))) return;
                broadcastCancelled(filename);

                savingFilename = "";

                // do queued work
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");

                if (!(filename != null && filename.equals(savingFilename))) return;
                // lastSaveTime is not moved on error, so the changes stay unsaved and the next
                // saveCurrentCache tries again.
                broadcastError();

                savingFilename = "";

                // do queued work
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both for normal loads that fill the current cache and for
     * merge-and-delete loads started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                boolean merge = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.MERGE_AND_DELETE", false);
                // In the merge branch, when a registered map for the loaded name exists and is not
                // the current name, the current items are merged into it. That map then becomes
                // current, its cache file is deleted, the name is marked not found and its
                // registry entry is removed. LOADED is broadcast only when this happened.
                if (merge) {
                    // merge the loaded cache with the current cache,
                    // then delete its cache file
                    boolean purgeCurrentFilename = false;

                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = findCache(filename);
                        if (cache != null) {
                            cache.evictionListener = evictionListener;
                            cache.statusListener = statusListener;

                            if (cache != currentCache && currentCache != null) {
                                // new cache object has been found, but we can merge the current cache
                                cache.mergeFrom(currentCache);
                            }
                            currentCache = cache;
                            // Registered under currentFilename, not the loaded name, so the merged
                            // map takes over the current cache's entry.
                            registerCache(currentFilename, currentCache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs in the background and its result is not
                            // checked.
                            File cacheFile = getFileStreamPath(filename);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {

                                    @Override
                                    public void onDeleted(boolean res) {
                                    }
                                }).execute(path);
                            }
                            // Marking the name keeps loadAndMerge from requesting the same file
                            // again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && audioCaches != null)
                                audioCaches.remove(filename);
                            purgeCurrentFilename = true;
                        }
                    }

                    if (purgeCurrentFilename) {
                        // Stamping a change makes the merged content count as unsaved, so the next
                        // saveCurrentCache writes it under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // loaded cache with the specified "filename" is still relevant
                    if (!filename.equals(currentFilename)) return;
                    // loadingFilename still equals filename at this point. If no map is
                    // registered, the startLoader call inside switchCache therefore returns at
                    // once instead of starting a second load.
                    switchCache(filename, true);

                    // work with queued filename
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }

                    // Stamped after the switch, so the loaded and merged items are saved at the
                    // next saveCurrentCache.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    loadingFilename = "";
                }
            }

            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");
                // A cancel for a name other than the running load is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");

                // no need to report when a merge fails
                boolean mergeAndDelete = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.MERGE_AND_DELETE", false);
                // A merge source that is not found is marked, so loadAndMerge skips it from then
                // on; a normal load that is not found is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // only change loading status if filename == loadingFilename
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME");

                // no need to report when a merge fails
                boolean mergeAndDelete = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.MERGE_AND_DELETE", false);

                // Merge errors stay silent and the name is not marked, so a later loadAndMerge
                // will request it again.
                if (!mergeAndDelete) {
                    // only change loading status if filename == loadingFilename
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dravotra.kumpulanlagusunda.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheUpdater results, keyed by KEY rather than FROM_URI. These follow downloads
     * that FileDownloaderReceiver forwarded for caches other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A DOWNLOADED broadcast is sent in both branches. Only a pending key also removes the
            // entry and lowers foregroundCount, which can save the cache and stop the foreground
            // state.
            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // notify that file for this item has been downloaded to "path"
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                String path = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.PATH");

                // AUTOPLAY and AUTOPLAY_INTENT are among the extras copied from the downloader's
                // broadcast, so playback can start from here.
                boolean autoplay = intent.getBooleanExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.dravotra.kumpulanlagusunda.offline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // ignore
                        }
                    }
                }

                if (isPending(fromUri)) {
                    // only remove from the pending list and stop foreground when it was issued from this AudioCacheService
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            }
            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // item update cancelled
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.KEY");
                // Non-pending keys are ignored and no broadcast is sent for a cancelled update.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
            if ("com.dravotra.kumpulanlagusunda.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // item update error
                String fromUri = intent.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.KEY");

                // Only pending keys are handled; update errors produce no AudioCache broadcast,
                // only the pending cleanup and count decrement.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;

                boolean stopForeground = isPending(fromUri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                if (stopForeground) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
