/*
 * Base for the parameterised player tests. Before each test it starts one loopback HTTP server on
 * the port of the track_base_url resource, which serves track files, a cover image and lookup
 * answers, and it counts lookup queries per title in lookups. setUp also fixes the shadow media
 * duration, creates and binds the cache service through Host and listens for the cache's DELETED
 * broadcast, and tearDown stops the server. Subclasses call open() to build and set up the player,
 * then tap() rows and read row() text while Host runs the services the taps start.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A player as the host starts it, with the track host and the lookup service served on loopback
 * where the app's resources point.
 */
abstract class PlayerFixture {
    /** What the lookup service knows, by title; "Rusak" gets a bad answer and "Gangguan" an HTTP error. */
    private static final String KNOWN = "{\"results\": [{\"title\": \"%s\", \"artist\": \"Tradisional Sunda\", "
            + "\"album\": \"Lagu Sunda\", \"artwork\": \"http://127.0.0.1:%d/art/cover.png\"}]}";

    final Class<? extends AudioPlayerActivity> player;
    final Host host = new Host();
    /**
     * Concurrent map because the server thread writes the counts while the test thread reads them.
     */
    final Map<String, Integer> lookups = new ConcurrentHashMap<>();
    private HttpServer server;
    ActivityController<? extends AudioPlayerActivity> controller;

    PlayerFixture(Class<? extends AudioPlayerActivity> player) {
        this.player = player;
    }

    @Before
    public void setUp() throws IOException {
        // One server answers both track and lookup requests on this port, and the request path
        // decides which.
        int port = new URL(host.app.getString(R.string.track_base_url)).getPort();
        server = Host.serve(port, exchange -> {
            String path = exchange.getRequestURI().getPath();
            // hilang.wav is the one missing track, answered with a 404 so that a download can
            // fail.
            if (path.equals("/tracks/hilang.wav")) {
                Host.respond(exchange, 404, "text/plain", new byte[0]);
            } else if (path.startsWith("/tracks/")) {
                // Any other track's body is its own path in UTF-8, so each cached file has
                // distinct, non-empty content.
                Host.respond(exchange, 200, "audio/wav", path.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/art/cover.png")) {
                Host.respond(exchange, 200, "image/png", PlayerFixture.class.getResourceAsStream("/cover.png").readAllBytes());
            } else {
                // Any other path is a lookup: the raw query loses its first two characters and is
                // URL-decoded, so for the query q=Es%20Lilin the key is Es Lilin.
                String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8");
                // Counted before answering, so even error replies show up in lookups.
                lookups.merge(query, 1, Integer::sum);
                if (query.equals("Rusak")) {
                    Host.respond(exchange, 200, "application/json", "<html>".getBytes(StandardCharsets.UTF_8));
                } else if (query.equals("Gangguan")) {
                    Host.respond(exchange, 503, "text/plain", new byte[0]);
                } else {
                    // These three titles get an empty result list; every other query gets one
                    // result that echoes its title, with artwork served by this server.
                    boolean known = !query.equals("Bajing Luncat") && !query.equals("Borondong Garing") && !query.equals("Ayang-ayang Gung");
                    Host.respond(exchange, 200, "application/json", (known ? String.format(KNOWN, query, port) : "{\"results\": []}")
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        // Gives every data source a 1000 ms duration so the shadow MediaPlayer can prepare cached
        // files.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created before any activity starts, so that the app's bind reaches this instance.
        host.cacheService();
        // Lets tests wait for the cache's DELETED broadcast through host.last.
        host.listen("com.dravotra.kumpulanlagusunda.offline.AudioCache.broadcast.DELETED");
    }

    @After
    public void tearDown() {
        // A stop delay of 0 closes the port at once, so the next test can bind it again.
        server.stop(0);
    }

    AudioPlayerActivity open() {
        // setup() takes the activity through create, start, resume and visible; host.run then
        // executes the playlist services it started.
        controller = Robolectric.buildActivity(player).setup();
        host.run();
        return controller.get();
    }

    ListView tracks(AudioPlayerActivity activity) {
        return (ListView) activity.findViewById(R.id.tracks);
    }

    String row(AudioPlayerActivity activity, int position) {
        ListView list = tracks(activity);
        // Builds a fresh row view from the adapter instead of reading the one on screen, so it
        // shows the adapter's current state without a layout pass.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    void tap(AudioPlayerActivity activity, int position) {
        ListView list = tracks(activity);
        // The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    boolean startedAction(String action) {
        // Looks through every intent dispatched since host.started was last cleared.
        for (Intent intent : host.started) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

}
