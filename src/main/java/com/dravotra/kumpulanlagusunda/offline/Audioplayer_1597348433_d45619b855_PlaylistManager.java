/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each phase as
 * a status that is kept in private SharedPreferences and sent as local broadcasts. onHandleIntent
 * branches on the action. LOAD reads a file through Playlist.PlaylistFile and checks its age,
 * EXPAND rebuilds the static current playlist from four string-array resources through a
 * PlaylistExpander and can then save it, and SAVE writes the current playlist. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it sets volatile flags and cancels the
 * in-flight file or expander that the worker reads; onDestroy cancels running operations too. The
 * static helpers read the persisted status so other components can ask what the service is doing.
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

public class Audioplayer_1597348433_d45619b855_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent through the LocalBroadcastManager; each shares the prefix that
     * getActionPrefix returns.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Request actions dispatched in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_CANCEL = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager.action.SAVE";
    /**
     * The resource-ID extras are read with getIntExtra and default to 0 when absent.
     */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_TITLES_RES_ID = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Serves both as the SharedPreferences file name and, with a trailing dot, as the action
     * prefix.
     */
    private static final String PREFERENCES_NAME = "com.dravotra.kumpulanlagusunda.offline.Audioplayer_1597348433_d45619b855.PlaylistManager";
    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expansion, and other code can read it or set it through the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields, rather than locals, so that onStartCommand and onDestroy can cancel the
     * running expansion or file operation from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the status; setStatus mirrors every change into the preferences under the
     * key "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597348433_d45619b855_PlaylistManager() {
        super("Audioplayer_1597348433_d45619b855_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, because it applies only when
     * maxAge > 0, whereas an intent without this extra gets the 86400000 ms (24 hours) default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597348433_d45619b855_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or reading was cancelled or
     * failed. In the last two cases the status is left unchanged here (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Published before reading starts, so a cancel arriving mid-read can mark this instance
        // cancelled.
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;

        try {
            // Taken before the read, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();

            playlistFile.read(this, filename);

            // Nothing is loaded if reading was cancelled or failed.
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                // ---------------------------------------------------------------
                // Age of the playlist file.
                // ---------------------------------------------------------------
                long duration = (now - playlistFile.timestamp);

                // ---------------------------------------------------------------
                // Check whether the playlist file is stale.
                // ---------------------------------------------------------------
                if (maxAge > 0 && (duration < 0 || duration > maxAge)) {
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now give
                    // duration 90000000 > maxAge, so the result is STALE; a timestamp in the
                    // future gives a negative duration and is also STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException e) {

            // Caught before IOException because FileNotFoundException is a subclass of it; the
            // order matters.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name with no matching
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Example: this yields the part of every ACTION_ constant that precedes "broadcast." or
     * "action.".
     */
    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING and an error broadcast; the success path returns early, so that tail runs only
     * on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // --------------------------------------------
        // Precondition: playlist and filename are set.
        // --------------------------------------------
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            // -----------------------------------------------------------------
            // Saving has been entered.
            // -----------------------------------------------------------------
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so that a CANCEL can reach the writer; onDestroy leaves it alone
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this, filename);

                // -------------------------------------------
                // Saving succeeded.
                // -------------------------------------------

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                // Skips the error status and error broadcast below.
                return;

            } catch (IOException exc) {
                exc.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is persisted as well as kept in memory, so that readStatus and the is...()
     * helpers in other components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously; this runs on the worker thread, so the main thread
                // does not wait for it.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first; the filename and
     * playlist-ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers reflect the last status persisted by setStatus, not whether a
     * service instance currently exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast method depends on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // ---------------------------------------------------------
        // Cancel a running file operation unless saving is in
        // progress.
        // ---------------------------------------------------------
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish; under any other status, a read or write still
            // running is marked cancelled.
            if ((playlistFile != null)
                    && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
            }
        }

        // ---------------------------------------------------------
        // Cancel a running expansion.
        // ---------------------------------------------------------
        if (expander != null) {
            // Only an expander that has started or is running is cancelled.
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // ---------------------------------------------------------
        // Destroy the service.
        // ---------------------------------------------------------
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so that isLoadingOrExpanding reports
                // true from the start.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel always produces
                    // CANCELLED_LOADING even if loadPlaylist already returned a playlist and
                    // notified AudioService.
                    if (cancelled
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING after a failed read.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on this success path; a failed or
                        // cancelled load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so that a concurrent setCurrentPlaylist does not
                // change the source mid-expansion.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // -----------------------------------------------------------------
                // Expand using the several array resources. If the file name is
                // the empty string (""), the expanded playlist is not saved.
                // -----------------------------------------------------------------
                String playlistId = sourcePlaylist.id;
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives false whatever the flag is. A null filename with
                // the flag set gives true, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    // If getResources returns null, playlist stays null and the branch below
                    // reports ERROR_EXPANDING.
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // Assigned to the field before addTracks runs, so that onStartCommand or
                        // onDestroy can cancel it during the build.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.version = sourcePlaylist.version;
                        // The source playlist's ID and title go to the constructor, and its
                        // description, author, artwork and version are copied onto the expander
                        // before the four arrays are added.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // -----------------------------------------------------------------
                // Expanding was cancelled.
                // -----------------------------------------------------------------
                if ((expander != null) && expander.isCancelled()) {

                    // A cancelled expansion takes priority even if build() returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist != null) {
                    // ---------------------------------------------------------
                    // Remember that expanding has been finished.
                    // ---------------------------------------------------------
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The source is replaced only after AudioService has received the expanded
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    // ---------------------------------------------------------
                    // Save the expanded playlist.
                    // ---------------------------------------------------------
                    if (saveAfterExpanding) {
                        // savePlaylist overwrites the persisted EXPANDED status with SAVING and
                        // then with SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Reached when the resources were unavailable or the expander built no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; savePlaylist sets SAVING again and reports
                // ERROR_SAVING if that playlist is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread while the worker may still be busy with an earlier intent; that is
     * why CANCEL is handled here and not in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // ---------------------------------------------------------
                // Remember that the service has been cancelled.
                // ---------------------------------------------------------
                cancelled = true;

                // ---------------------------------------------------------
                // Cancel loading or saving.
                // ---------------------------------------------------------
                if (playlistFile != null) {
                    playlistFile.cancellation = Playlist.PlaylistFile.Cancellation.CANCELLED;
                }

                // ---------------------------------------------------------
                // Cancel expanding.
                // ---------------------------------------------------------
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels running work again under
                // its own conditions.
                stopSelf();
            }
        }
        // The superclass call still queues the intent, so a CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
