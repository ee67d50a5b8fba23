/*
 * Runs the three players that offer a track-info menu item against the loopback track and lookup
 * server from PlayerFixture, and checks what their lookup and track-info callbacks do. They show
 * the looked-up artist and artwork, drop an answer that arrives for a track no longer playing,
 * remember a failed query so it is not asked again, and build the track-info text from a
 * downloaded file's tags. Each test opens the player, taps rows to start downloads and playback
 * through Host, and waits with host.await for the text or state that the callbacks set on the main
 * thread.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The three players whose nested callbacks show the metadata looked up and the track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerCallbacksTest extends PlayerFixture {
    /**
     * Each row is one constructor argument, and {0} names each run after its player class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[] {Audioplayer_1597347672_c856a0395b.class},
                new Object[] {Audioplayer_1597348243_67630ffcca.class},
                new Object[] {Audioplayer_1597348433_d45619b855.class});
    }

    public PlayerCallbacksTest(Class<? extends AudioPlayerActivity> player) {
        super(player);
    }

    @Test
    public void aPlayedTrackShowsTheArtworkLookedUp() {
        AudioPlayerActivity activity = open();
        // The server knows the title of row 0, so once it is downloaded and played, its artist
        // reaches the now-playing text.
        tap(activity, 0);
        TextView nowPlaying = (TextView) activity.findViewById(R.id.now_playing);
        host.await(() -> nowPlaying.getText().toString().contains("Tradisional Sunda"));
        // The artwork URL in the lookup answer points back to the loopback server, which sends the
        // cover.png test resource.
        host.await(() -> ((ImageView) activity.findViewById(R.id.artwork)).getDrawable() != null);
        // Reads the private decodeFormat of the Glide singleton by reflection to check that the
        // app set ARGB_8888 decoding.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(host.app), "decodeFormat"));
    }

    @Test
    public void aLateAnswerForAnotherTrackIsNotShown() {
        AudioPlayerActivity activity = open();
        // Captured before the tap, so that a listener built for this earlier track can answer
        // later.
        AudioItem earlier = activity.playlist.tracks.get(0);
        tap(activity, 1);
        TextView nowPlaying = (TextView) activity.findViewById(R.id.now_playing);
        host.await(() -> nowPlaying.getText().toString().startsWith(activity.playlist.tracks.get(1).title));
        MetadataResult late = new MetadataResult();
        late.artist = "Juru Kawih";
        // An answer for track 0 arrives while track 1 is playing; the now-playing text has to keep
        // starting with track 1's title.
        activity.lookupListener(earlier).onResult(late);
        assertTrue(nowPlaying.getText().toString().startsWith(activity.playlist.tracks.get(1).title));
    }

    @Test
    public void aQueryThatFoundNothingOrGotABadAnswerIsNotAskedAgain() {
        AudioPlayerActivity activity = open();
        // Its lookup ends as failedQuery, so the last title has to be one of those the server
        // answers with an empty result list.
        int last = activity.playlist.tracks.size() - 1;
        AudioItem item = activity.playlist.tracks.get(last);
        tap(activity, last);
        host.await(() -> item.title.equals(activity.failedQuery()));
        // Clearing started makes the wait below see only the ACTION_PLAY of the second tap.
        host.started.clear();
        tap(activity, last);
        host.await(() -> startedAction(AudioService.ACTION_PLAY));
        // One more run() flushes whatever the second play started, so a repeated lookup would
        // already have been counted.
        host.run();
        assertEquals(Integer.valueOf(1), lookups.get(item.title));

        // The server answers Gangguan with HTTP 503; such a failure is not kept as failedQuery, so
        // the same query may reach the server again.
        new MetadataLookup(activity).lookup("Gangguan", activity.lookupListener(item));
        host.await(() -> lookups.containsKey("Gangguan"));
        // A body that is not JSON counts as a bad answer and becomes the failed query.
        new MetadataLookup(activity).lookup("Rusak", activity.lookupListener(item));
        host.await(() -> "Rusak".equals(activity.failedQuery()));
        new MetadataLookup(activity).lookup("Gangguan", activity.lookupListener(item));
        host.await(() -> lookups.get("Gangguan") == 2);
        // Idling delivers any late callback of the second Gangguan request before the check that
        // failedQuery is still Rusak.
        Host.idle();
        assertEquals("Rusak", activity.failedQuery());
    }

    /**
     * Asks for the track info and returns the text that dialog 2 shows. Robolectric runs
     * onPrepareDialog only when it first creates a dialog, so the text is read from the player.
     */
    private String trackInfo(AudioPlayerActivity activity, int position) {
        // Resetting both shadows means index 0 of the shown dialogs and the latest toast belong to
        // this request only.
        ShadowDialog.reset();
        ShadowToast.reset();
        activity.onTrackAction(AudioPlayerActivity.MENU_TRACK_INFO, activity.playlist.tracks.get(position));
        // A progress dialog is shown first, while the tags are read.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Done once another dialog has replaced the progress dialog, or once a toast has reported
        // a failure.
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getLatestToast() != null || activity.isTrackInfoReady());
        return activity.trackInfoText;
    }

    @Test
    public void showsTheTagsOfADownloadedTrack() {
        AudioPlayerActivity activity = open();
        AudioItem item = activity.playlist.tracks.get(0);
        // Before any download the artist line is empty, and the text ends with the description for
        // one player and with the location for the other two.
        String notDownloaded = trackInfo(activity, 0);
        assertTrue(notDownloaded.startsWith("Title: " + item.title + "\nArtist: \n"));
        assertTrue(notDownloaded.endsWith(player == Audioplayer_1597348243_67630ffcca.class
                ? "Description: " + item.description : "Location: " + item.location));

        // Tapping rows 0 and 1 starts both downloads, and host.run carries them out.
        tap(activity, 0);
        tap(activity, 1);
        host.run();
        // The cache path of track 0 is the data source the shadow retriever keys its metadata on.
        String path = activity.cache.getItemPath(activity.trackUri(item));
        // Only artist and genre are registered, so album and comment come out empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tradisional Sunda");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_GENRE, "Kawih");
        String tagged = trackInfo(activity, 0);
        assertTrue(tagged, tagged.contains("\nArtist: Tradisional Sunda\nAlbum: \nGenre: Kawih\nComment: \n"));
        // No metadata was registered for track 1, so all four tag lines are empty.
        assertTrue(trackInfo(activity, 1).contains("\nArtist: \nAlbum: \nGenre: \nComment: \n"));

        // The retriever now throws for track 0's path, and the player reports that with the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        trackInfo(activity, 0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
