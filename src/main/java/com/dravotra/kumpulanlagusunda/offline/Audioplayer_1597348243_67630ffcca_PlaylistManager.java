/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * onHandleIntent dispatches by action to loadPlaylist, the inline expand steps and savePlaylist.
 * Each step calls setStatus, which keeps the status in a field and in private SharedPreferences so
 * the static query methods can read it. Outcomes are sent as local broadcasts. A CANCEL intent is
 * acted on in onStartCommand, which sets flags that the worker checks between steps. The static
 * currentPlaylist is the playlist that expand and save work on, and it is replaced when a load or
 * expand succeeds.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597348243_67630ffcca_PlaylistManager extends IntentService {

    /**
     * Used both as the SharedPreferences file name and, through getActionPrefix, as the prefix
     * that every action and broadcast string below starts with.
     */
    private static final String PREFS_NAME =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name() and read back with
     * valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348243_67630ffcca.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix than actions, so they do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate; every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last setStatus call; broadcastPlaylistNotLoaded and broadcastError copy it into
     * EXTRA_STATUS, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; volatile because onStartCommand writes its cancellation
     * on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors; it
     * is not volatile.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread between expand and
     * load steps.
     */
    volatile private boolean cancelled;

    public Audioplayer_1597348243_67630ffcca_PlaylistManager() {
        super("Audioplayer_1597348243_67630ffcca_PlaylistManager");
    }

    /**
     * The prefix of this manager's actions and broadcasts: PREFS_NAME with a trailing "." added.
     */
    public static String getActionPrefix() {

        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, which only applies when the age is
     * above 0; an intent without the extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1597348243_67630ffcca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Empty or missing file name: report ERROR_LOADING at once; broadcastError leaves
                // out the name when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // The CANCEL intent may have arrived while the file was being read, so the flag is
                // checked after loading and before any success broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checks the loader's own cancel state and also that of any expander left in the
                // field by an earlier expand.
                if ((loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On a null playlist the reason is already in status: STALE, NOT_FOUND or
                // ERROR_LOADING from loadPlaylist, or still LOADING if the read failed without an
                // exception.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist; the fields are read from this local copy.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers need
                    // to supply all four.
                    final int trackFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the boolean extra
                    // true, savePlaylist is still called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the tracks are added so that
                            // onStartCommand or onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            final String[] files = res.getStringArray(trackFilesResId);
                            final String[] titles = res.getStringArray(trackTitlesResId);
                            final String[] descriptions =
                                res.getStringArray(trackDescriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.basePath = playlist.basePath;
                            expander.relativeToPlaylistPath = playlist.relativeToPlaylistPath;
                            expandedPlaylist =
                                expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancel may have reached the expander during addTracks or build, so the
                    // result is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order: status EXPANDED, AudioService told, broadcast (which also makes this
                    // the current playlist), then the optional save, which moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, as currentPlaylist does.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand: the error broadcast carries neither file name
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist or file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on to IntentService and queued; onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        try {
            // Read the playlist file and reject it when it is older than the allowed age
            final long currentTime = System.currentTimeMillis();
            loader.read(this, filename);
            if (! loader.isCancelled() && ! loader.isFailed()) {
                // Age is measured from a time taken before the read. Example: file stamped 30
                // minutes ago gives 1,800,000 ms, below the 86,400,000 ms default, so FRESH; a
                // timestamp in the future gives a negative age and is treated as STALE.
                final long duration = currentTime - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                    (duration < 0 || duration > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation or broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A writer replaces the loader field so that a cancel or onDestroy acts on the write in
        // progress.
        loader = new Playlist.PlaylistFile(playlist);
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay equal.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        putStatus(KEY_STATUS, s);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves a writer alone while saving; otherwise marks an active read or write as
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
            }
        }
        // An expander that is still started or running is cancelled as the service goes away.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn from the status name why nothing was loaded, such as STALE or NOT_FOUND.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are told.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Shared by all failure and cancel paths; the status extra carries the reason, and the file
     * name and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Lets other classes install a playlist for a later expand or save without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than the field, so it can be called from any component with a
     * context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to tell whether the current playlist is being written or rebuilt.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

}
