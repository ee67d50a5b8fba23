/*
 * Owns the shared state of one test: a fresh LocalBroadcastManager and AudioCacheService cache
 * table, the broadcasts caught by listen(), and the service intents that run() has taken off the
 * application's started-service queue. Tests register listeners first, then drive activities and
 * call run() or await(), which idle the main looper and dispatch each started service until the
 * queue is empty or a condition holds. cacheService() has to be called before the app binds
 * AudioCacheService so that its binder is registered for the bind.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for the tests: runs the services that the app starts (the IntentServices
 * one intent an instance, AudioCacheService and AudioService as one live instance each), binds
 * AudioCacheService, and records local broadcasts. Also serves HTTP on loopback.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by listen() receivers, oldest first; tests clear it to look at one
     * later step alone.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service intent run() has dispatched, in order, including the action-less bind intents
     * of AudioCacheService.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Built lazily by cacheService() and kept for the life of this Host, so cache state persists
     * across run() calls.
     */
    private AudioCacheService cacheService;
    /**
     * Created on the first AudioService intent and then reused, unlike IntentServices, which get a
     * new instance for each intent.
     */
    private AudioService audioService;

    Host() {
        // The support library keeps one LocalBroadcastManager per process; each test gets a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // So does AudioCacheService with its caches, whose files were in another test's folder.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
    }

    AudioCacheService cacheService() {
        if (cacheService == null) {
            cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
            // Registering the binder for the component makes the app's bindService calls connect
            // to this same instance rather than to a new one.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        }
        return cacheService;
    }

    /** Records each local broadcast of these actions. */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter without categories rejects intents that carry one, so the default
        // category is added to catch broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    Intent last(String action) {
        // Scans from the newest entry backwards, so the most recent broadcast with the action is
        // returned, or null when none was caught.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) count++;
        }
        return count;
    }

    /** Runs the services started so far and those that they start in turn. */
    @SuppressWarnings("unchecked")
    void run() {
        // Idles first so that services started by pending main-looper work are queued before the
        // loop reads the queue.
        idle();
        // getNextStartedService removes what it returns and the loop idles after each intent, so
        // services started while handling one are picked up in the same run(); the loop ends when
        // the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the bind intent, which has no action, among the started ones.
                if (intent.getAction() != null) cacheService().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioService.class.getName())) {
                // Built only once so that playback state carries over from one intent to the next.
                if (audioService == null) {
                    audioService = Robolectric.buildService(AudioService.class).create().get();
                }
                audioService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    // Any other component is loaded as an IntentService: a fresh instance is
                    // created, handles only this intent on the test thread, and is destroyed.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, including the broadcasts
        // LocalBroadcastManager delivers there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, running what the app starts, until the condition holds. */
    void await(BooleanSupplier condition) {
        // The deadline is ten seconds of wall time, because the condition may wait on replies from
        // the loopback HTTP server, which idling alone does not produce.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static HttpServer serve(int port, HttpHandler handler) throws IOException {
        // Listens on the loopback address only; a backlog of 0 leaves the queue length to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A non-empty body fixes the Content-Length; an empty one passes 0, which HttpExchange
        // treats as a chunked reply that ends when the stream is closed.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
