/*
 * Tests each of the four playlist IntentServices through the static helpers its player uses,
 * passed in as method references so that one test body covers all of them although their helper
 * names differ. Each test builds intents with the manager's own action prefix and runs each intent
 * on a fresh service instance in handle(). Results are read from the static current playlist and
 * from the status and id extras of the broadcasts Host records. setUp clears the static playlist
 * and builds a new Host before registering for the five result broadcasts, so no state from an
 * earlier test or parameter carries over.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The four PlaylistManagers, each reached as its player reaches it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys shared by all four managers start with this prefix.
     */
    private static final String EXTRA = "com.dravotra.kumpulanlagusunda.offline.PlaylistManager.extra.";

    private final Class<? extends android.app.IntentService> manager;
    private final String prefix;
    /**
     * The manager's own static factory for a LOAD intent; the fourth manager calls it
     * buildLoadIntent.
     */
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * Reads the manager's static playlist; for the second manager this is getLastPlaylist.
     */
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /**
     * Whether the manager reports work in progress; for the second manager this is isLoading.
     */
    private final Function<ContextWrapper, Boolean> isLoadingOrExpanding;
    /**
     * The player's class name, used to name the run and to find its _files, _titles, _descriptions
     * and _track_types arrays.
     */
    private final String player;
    private Host host;

    /**
     * Runs are named by the player string, the seventh argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{6}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {Audioplayer_1597347336_142d1b3fa6_PlaylistManager.class,
                        Audioplayer_1597347336_142d1b3fa6_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1597347336_142d1b3fa6_PlaylistManager::createLoadIntent,
                        (Supplier<Playlist>) Audioplayer_1597347336_142d1b3fa6_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1597347336_142d1b3fa6_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1597347336_142d1b3fa6_PlaylistManager::isLoadingOrExpanding,
                        "Audioplayer_1597347336_142d1b3fa6"},
                new Object[] {Audioplayer_1597347672_c856a0395b_PlaylistManager.class,
                        Audioplayer_1597347672_c856a0395b_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1597347672_c856a0395b_PlaylistManager::createLoadIntent,
                        (Supplier<Playlist>) Audioplayer_1597347672_c856a0395b_PlaylistManager::getLastPlaylist,
                        (Consumer<Playlist>) Audioplayer_1597347672_c856a0395b_PlaylistManager::setLastPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1597347672_c856a0395b_PlaylistManager::isLoading,
                        "Audioplayer_1597347672_c856a0395b"},
                new Object[] {Audioplayer_1597348243_67630ffcca_PlaylistManager.class,
                        Audioplayer_1597348243_67630ffcca_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1597348243_67630ffcca_PlaylistManager::createLoadIntent,
                        (Supplier<Playlist>) Audioplayer_1597348243_67630ffcca_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1597348243_67630ffcca_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1597348243_67630ffcca_PlaylistManager::isLoadingOrExpanding,
                        "Audioplayer_1597348243_67630ffcca"},
                new Object[] {Audioplayer_1597348433_d45619b855_PlaylistManager.class,
                        Audioplayer_1597348433_d45619b855_PlaylistManager.getActionPrefix(),
                        (BiFunction<Context, String, Intent>) Audioplayer_1597348433_d45619b855_PlaylistManager::buildLoadIntent,
                        (Supplier<Playlist>) Audioplayer_1597348433_d45619b855_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1597348433_d45619b855_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1597348433_d45619b855_PlaylistManager::isLoadingOrExpanding,
                        "Audioplayer_1597348433_d45619b855"});
    }

    public PlaylistManagerTest(Class<? extends android.app.IntentService> manager, String prefix,
                               BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
                               Consumer<Playlist> setCurrent, Function<ContextWrapper, Boolean> isLoadingOrExpanding,
                               String player) {
        this.manager = manager;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.current = current;
        this.setCurrent = setCurrent;
        this.isLoadingOrExpanding = isLoadingOrExpanding;
        this.player = player;
    }

    @Before
    public void setUp() {
        // The static playlist outlives a test, so it is cleared before each one.
        setCurrent.accept(null);
        host = new Host();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            host.listen(prefix + "broadcast." + broadcast);
        }
    }

    private Intent intent(String action, String filename) {
        // The factory sets the component and filename, and setAction then replaces the action with
        // the one wanted.
        return loadIntent.apply(host.app, filename).setAction(prefix + "action." + action);
    }

    private int array(String suffix) {
        // Resolved by name at run time: player X with suffix _files looks up the array X_files,
        // and the result is 0 when no such array exists.
        return host.app.getResources().getIdentifier(player + suffix, "array", host.app.getPackageName());
    }

    private Intent expandIntent(String filename) {
        // SAVE_AFTER_EXPANDING makes a successful expansion also write the file, which is why a
        // PLAYLIST_SAVED broadcast follows it.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", array("_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) {
        // A fresh service handles exactly one intent, and idling then delivers its local
        // broadcasts.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        Host.idle();
    }

    private String status(String broadcast) {
        // Reads STATUS from the newest broadcast of that kind; with no such broadcast, last
        // returns null and the call throws, failing the test.
        return host.last(prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private Playlist playlist(String id) {
        // Every field gets a distinct value, so a save and reload can be compared field by field.
        Playlist playlist = new Playlist(id, "Lagu");
        playlist.description = "Kumpulan lagu";
        playlist.artwork = "http://127.0.0.1/art.png";
        playlist.author = "Dravotra";
        playlist.link = "http://127.0.0.1/";
        playlist.category = "Sunda";
        playlist.version = "2";
        playlist.basePath = "tracks/";
        playlist.relativeToPlaylistPath = true;
        return playlist;
    }

    @Test
    public void expandsSavesAndLoadsThePlayersPlaylist() {
        // The expansion adds tracks to the playlist already set as current and keeps its id.
        setCurrent.accept(playlist("sunda"));
        handle(expandIntent("sunda.playlist"));
        assertEquals("sunda", host.last(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expanded playlist is the very object that AudioService now holds as its static
        // playlist.
        assertSame(current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("sunda.playlist", host.last(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist shows that the values below come from the saved file.
        setCurrent.accept(null);
        handle(loadIntent.apply(host.app, "sunda.playlist"));
        assertEquals("sunda", host.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        String[] files = host.app.getResources().getStringArray(array("_files"));
        String[] titles = host.app.getResources().getStringArray(array("_titles"));
        // One track per resource file, in resource order.
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).location);
            assertEquals(titles[i], loaded.tracks.get(i).title);
        }
        assertEquals("Lagu", loaded.title);
        assertEquals("Kumpulan lagu", loaded.description);
        // Once the load has finished, the manager reports nothing in progress.
        assertFalse(isLoadingOrExpanding.apply(host.app));
    }

    @Test
    public void savesTheCurrentPlaylistWithAllItsFields() {
        Playlist playlist = playlist("saved");
        // The description contains quotes, so the saved form has to escape them for the track to
        // load back intact.
        playlist.tracks.add(new AudioItem("Es Lilin", "es_lilin.wav", "Lagu \"klasik\"", "audio/wav"));
        setCurrent.accept(playlist);
        handle(intent("SAVE", "copy.playlist"));
        assertNotNull(host.last(prefix + "broadcast.PLAYLIST_SAVED"));

        setCurrent.accept(null);
        handle(loadIntent.apply(host.app, "copy.playlist"));
        Playlist loaded = current.get();
        // relativeToPlaylistPath is compared as text so that all ten playlist fields fit into one
        // list comparison.
        assertEquals(Arrays.asList(playlist.id, playlist.title, playlist.description, playlist.artwork, playlist.author,
                        playlist.link, playlist.category, playlist.version, playlist.basePath, "true"),
                Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.artwork, loaded.author,
                        loaded.link, loaded.category, loaded.version, loaded.basePath, String.valueOf(loaded.relativeToPlaylistPath)));
        AudioItem track = loaded.tracks.get(0);
        assertEquals(Arrays.asList("Es Lilin", "es_lilin.wav", "Lagu \"klasik\"", "audio/wav"),
                Arrays.asList(track.title, track.location, track.description, track.type));
    }

    @Test
    public void withoutPlaylistOrFilenameNothingIsExpandedOrSaved() {
        // With no current playlist, expanding fails with ERROR_EXPANDING and saving with
        // ERROR_SAVING.
        handle(expandIntent("none.playlist"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        handle(intent("SAVE", "none.playlist"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        setCurrent.accept(playlist("x"));
        // Even with a playlist, an empty filename makes the save fail.
        handle(intent("SAVE", ""));
        assertEquals("ERROR_SAVING", status("ERROR"));
        // None of the attempts above created the file.
        assertFalse(host.app.getFileStreamPath("none.playlist").exists());
    }

    private void writeFile(String name, String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aFileThatCannotBeLoadedIsReportedWithItsReason() throws IOException {
        // A missing file reports NOT_FOUND, unparsable text reports ERROR_LOADING on
        // PLAYLIST_NOT_LOADED, and an empty filename reports ERROR_LOADING on the ERROR broadcast.
        handle(loadIntent.apply(host.app, "missing.playlist"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        writeFile("bad.playlist", "<html>not a playlist</html>");
        handle(loadIntent.apply(host.app, "bad.playlist"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

        handle(loadIntent.apply(host.app, ""));
        assertEquals("ERROR_LOADING", status("ERROR"));

        writeFile("old.playlist", "{\"timestamp\": 1000, \"id\": \"old\", \"tracks\": []}");
        // With a max age of 60000 the old timestamp makes the file STALE; without a max age the
        // same file loads.
        handle(loadIntent.apply(host.app, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        handle(loadIntent.apply(host.app, "old.playlist"));
        assertEquals("old", current.get().id);
    }

    /** Handles the intent after a CANCEL has reached the same service. */
    private void cancelled(Intent intent) {
        // create() without handleIntent leaves the instance built but idle, so the CANCEL reaches
        // its onStartCommand before handleIntent runs the original intent.
        IntentServiceController<? extends android.app.IntentService> service = Robolectric.buildIntentService(manager, intent).create();
        service.get().onStartCommand(intent("CANCEL", ""), 0, 1);
        service.handleIntent();
        Host.idle();
    }

    @Test
    public void aCancelStopsTheLoadOrExpansionAndKeepsThePlaylist() throws IOException {
        writeFile("good.playlist", "{\"timestamp\": 1000, \"id\": \"good\", \"tracks\": []}");
        Playlist before = playlist("before");
        setCurrent.accept(before);

        cancelled(loadIntent.apply(host.app, "good.playlist"));
        // A cancelled load reports CANCELLED_LOADING and leaves the current playlist object as it
        // was.
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertSame(before, current.get());

        host.broadcasts.clear();
        cancelled(expandIntent("good.playlist"));
        // Exactly one broadcast, the cancel error, with no expansion or save after it.
        assertEquals(1, host.broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertNull(host.last(prefix + "broadcast.PLAYLIST_EXPANDED"));
        // The file still holds the short JSON written above, well under 100 bytes, so the
        // cancelled expansion did not overwrite it.
        assertTrue(host.app.getFileStreamPath("good.playlist").length() < 100);
    }
}
