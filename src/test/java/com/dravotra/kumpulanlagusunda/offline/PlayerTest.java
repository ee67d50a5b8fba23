/*
 * Checks, for each of the four players, the behaviour they share: building the playlist from
 * resources on the first open and reading the saved file on the next, downloading a tapped track
 * into the cache before ACTION_PLAY, and keeping download state across a simulated process
 * restart. It also covers reporting download, delete and save failures in toasts, the contents of
 * the track context menu, and cancelling downloads and playlist loads. Every test goes through
 * PlayerFixture, so track downloads come from the loopback server and the services the player
 * starts are run by host.run or host.await.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the four players do alike: their playlist, playback and downloads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest extends PlayerFixture {
    /**
     * One run per player class, named after it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[] {Audioplayer_1597347336_142d1b3fa6.class},
                new Object[] {Audioplayer_1597347672_c856a0395b.class},
                new Object[] {Audioplayer_1597348243_67630ffcca.class},
                new Object[] {Audioplayer_1597348433_d45619b855.class});
    }

    public PlayerTest(Class<? extends AudioPlayerActivity> player) {
        super(player);
    }

    @Test
    public void buildsThePlaylistOnceThenLoadsIt() {
        AudioPlayerActivity first = open();
        // The string array at index 3 of playlistResources has one entry per row of the track
        // list.
        String[] titles = host.app.getResources().getStringArray(first.playlistResources()[3]);
        assertEquals(titles.length, tracks(first).getAdapter().getCount());
        // No file was saved yet, so the first open starts an EXPAND of the resources and writes
        // the result to playlistFilename.
        assertTrue(startedAction(first.actionPrefix() + "action.EXPAND"));
        assertTrue(host.app.getFileStreamPath(first.playlistFilename()).exists());
        controller.pause().stop().destroy();

        // Clearing started lets the second open show that no EXPAND is sent once the saved file
        // exists.
        host.started.clear();
        AudioPlayerActivity again = open();
        assertEquals(titles.length, tracks(again).getAdapter().getCount());
        assertEquals(titles[0], again.playlist.tracks.get(0).title);
        assertFalse(startedAction(again.actionPrefix() + "action.EXPAND"));
    }

    @Test
    public void aTappedTrackIsDownloadedThenPlayed() {
        AudioPlayerActivity activity = open();
        tap(activity, 0);
        // The track is downloaded before it is played, so ACTION_PLAY only appears once the cache
        // holds the file.
        host.await(() -> startedAction(AudioService.ACTION_PLAY));
        assertEquals(activity.getString(R.string.status_downloaded), row(activity, 0));
        assertTrue(new File(activity.cache.getItemPath(activity.trackUri(activity.playlist.tracks.get(0)))).exists());
        String title = activity.playlist.tracks.get(0).title;
        TextView nowPlaying = (TextView) activity.findViewById(R.id.now_playing);
        host.await(() -> nowPlaying.getText().toString().startsWith(title));

        // A second tap on a cached track sends ACTION_PLAY as the first intent, with no new
        // download before it.
        host.started.clear();
        tap(activity, 0);
        host.run();
        assertEquals(AudioService.ACTION_PLAY, host.started.get(0).getAction());
    }

    @Test
    public void aDownloadedTrackIsShownAsDownloadedAfterARestart() {
        AudioPlayerActivity activity = open();
        tap(activity, 0);
        host.await(() -> startedAction(AudioService.ACTION_PLAY));
        controller.pause().stop().destroy();

        // A new process: the service's static caches and the broadcast manager are gone.
        Host restarted = new Host();
        // The new Host binds a fresh cache service, which has to find the earlier file on disk to
        // show row 0 as downloaded.
        restarted.cacheService();
        AudioPlayerActivity again = Robolectric.buildActivity(player).setup().get();
        restarted.run();
        assertEquals(again.getString(R.string.status_downloaded), row(again, 0));
    }

    @Test
    public void aFailedDownloadOrDeleteIsToldToTheUser() {
        AudioPlayerActivity activity = open();
        // Opening the player raises no toast by itself, so any later toast comes from the steps
        // below.
        assertNull(ShadowToast.getLatestToast());
        AudioItem missing = activity.playlist.tracks.get(1);
        // Pointing track 1 at the file the server answers with 404 makes its download fail with a
        // toast that starts with HTTP 404.
        missing.location = "hilang.wav";
        tap(activity, 1);
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));

        tap(activity, 0);
        // Waits until track 0 is in the cache, so the delete below acts on a real file.
        host.await(() -> activity.cache.isDownloaded(activity.trackUri(activity.playlist.tracks.get(0))));
        File file = new File(activity.cache.getItemPath(activity.trackUri(activity.playlist.tracks.get(0))));
        // A non-empty directory under the file's name cannot be removed by a plain delete, so the
        // delete has to fail.
        assertTrue(file.delete() && new File(file, "isi").mkdirs());
        activity.onTrackAction(AudioPlayerActivity.MENU_DELETE_DOWNLOAD, activity.playlist.tracks.get(0));
        // The second toast is the delete failure, and it names the path that could not be removed.
        host.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.unable_to_delete_file, file.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackMenuOffersTrackInfoWhereThePlayerHasIt() {
        AudioPlayerActivity activity = open();
        ListView list = tracks(activity);
        // A bare ContextMenuBuilder collects the items the activity adds for row 0.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, 0));
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getItemId());
        }
        List<Integer> downloads = Arrays.asList(AudioPlayerActivity.MENU_CANCEL_DOWNLOAD, AudioPlayerActivity.MENU_DELETE_DOWNLOAD);
        // The first player offers only cancel and delete; the other three put track info first.
        assertEquals(player == Audioplayer_1597347336_142d1b3fa6.class ? downloads
                : Arrays.asList(AudioPlayerActivity.MENU_TRACK_INFO, downloads.get(0), downloads.get(1)), items);
    }

    @Test
    public void theTrackMenuCancelsAndDeletesDownloads() {
        AudioPlayerActivity activity = open();
        AudioItem item = activity.playlist.tracks.get(1);
        String uri = activity.trackUri(item);
        tap(activity, 1);
        // Before host.run the download has not run yet, so the row shows the downloading status.
        assertEquals(activity.getString(R.string.status_downloading), row(activity, 1));
        activity.onTrackAction(AudioPlayerActivity.MENU_CANCEL_DOWNLOAD, item);
        host.run();
        Intent cancel = null;
        // Keeps the last CANCEL among the dispatched intents; it has to carry the same URI the
        // cache uses for the track.
        for (Intent intent : host.started) {
            if ("com.dravotra.kumpulanlagusunda.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) cancel = intent;
        }
        assertNotNull(cancel);
        assertEquals(uri, cancel.getStringExtra("com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI"));

        File file = new File(activity.cache.getItemPath(uri));
        // The file is expected to exist at this point, so the delete below has something to
        // remove.
        assertTrue(file.exists());
        activity.onTrackAction(AudioPlayerActivity.MENU_DELETE_DOWNLOAD, item);
        host.await(() -> host.last("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        // Once the file is deleted, the row shows the track description again instead of a status.
        assertEquals(item.description, row(activity, 1));
    }

    @Test
    public void leavingWhileTheLoadRunsCancelsIt() {
        AudioPlayerActivity activity = open();
        // The preferences name is the action prefix without its trailing dot: prefix P. gives the
        // name P.
        String prefs = activity.actionPrefix().substring(0, activity.actionPrefix().length() - 1);
        // Marks a load as running, so destroying the player has to send CANCEL; commit writes the
        // value before destroy is called.
        host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        controller.pause().stop().destroy();
        host.run();
        assertTrue(startedAction(activity.actionPrefix() + "action.CANCEL"));
    }

    @Test
    public void aPlaylistThatCannotBeSavedIsToldToTheUser() {
        // A directory where the playlist file goes makes saving fail, and the player shows the
        // ERROR_SAVING status in a toast.
        assertTrue(new File(host.app.getFilesDir(), player.getSimpleName() + ".playlist").mkdirs());
        open();
        assertEquals(host.app.getString(R.string.unable_to_load_playlist, "ERROR_SAVING"), ShadowToast.getTextOfLatestToast());
    }
}
