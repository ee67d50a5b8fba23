/*
 * Drives one AudioService instance directly through onStartCommand, feeding it a playlist through
 * the static onPlaylistLoaded and onPlaylistExpanded hooks and reading the BROADCAST_PLAYING
 * intents that Host records. The order of steps matters: the playlist is loaded before the first
 * play, and index 1 only plays once the expanded playlist has been handed over.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioService plays a track of the playlist it holds, or of its expansion, until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Host resets the process-wide broadcast manager before this receiver registers, so only this
     * test's BROADCAST_PLAYING intents reach host.broadcasts.
     */
    private final Host host = new Host().listen(AudioService.BROADCAST_PLAYING);

    private Intent play(int index) {
        return new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                .putExtra(AudioService.EXTRA_PATH, "/cache/track-" + index + ".wav");
    }

    @Test
    public void playsATrackOfItsPlaylistOrItsExpansionUntilStopped() {
        // Every data source reports a 1000 ms duration, so the shadow player can prepare and start
        // any path it is given.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playlist = new Playlist("sunda", "Lagu Sunda");
        playlist.tracks.add(new AudioItem("Es Lilin", "es_lilin.wav", "", "audio/wav"));
        AudioService.onPlaylistLoaded(playlist);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();

        // Index 0 is within the one-track playlist, so the track plays and the playlist id is
        // broadcast once the main looper idles.
        service.onStartCommand(play(0), 0, 1);
        Host.idle();
        assertEquals("sunda", host.last(AudioService.BROADCAST_PLAYING).getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertTrue(player.isPlaying());

        host.broadcasts.clear();
        // Index 1 is past the end of the one-track playlist, so nothing is played and no broadcast
        // is sent.
        service.onStartCommand(play(1), 0, 2);
        Host.idle();
        assertTrue(host.broadcasts.isEmpty());

        Playlist expanded = new Playlist("sunda", "Lagu Sunda");
        expanded.tracks.addAll(playlist.tracks);
        expanded.tracks.add(new AudioItem("Bubuy Bulan", "bubuy_bulan.wav", "", "audio/wav"));
        // The expansion keeps the id and adds a second track, so the same index 1 now resolves.
        AudioService.onPlaylistExpanded(expanded);
        service.onStartCommand(play(1), 0, 3);
        Host.idle();
        assertEquals(1, host.last(AudioService.BROADCAST_PLAYING).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // Stop releases the player, which leaves the field null, and the service stops itself.
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 4);
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
