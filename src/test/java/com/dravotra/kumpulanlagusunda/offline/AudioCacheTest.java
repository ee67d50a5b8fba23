/*
 * Runs the download cache end to end on Robolectric against a JDK HttpServer on loopback, with
 * Host starting services and recording broadcasts. setUp serves two small tracks, an HTML page, a
 * response held back by a latch and a 404 for everything else. It also registers for every cache
 * and downloader broadcast so tests can count them or read the last one. Most tests drive work
 * with host.run or Host.idle, then check the service's items, its broadcasts and the files on
 * disk.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService, FileDownloader and the services and map under them, with files served on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action, extra and broadcast name the services use.
     */
    private static final String P = "com.dravotra.kumpulanlagusunda.offline.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String DOWNLOADER = P + "FileDownloader.broadcast.";
    /**
     * 3000 bytes, filled with 7 in setUp; this length is what the progress extras are checked
     * against.
     */
    private static final byte[] A = new byte[3000];
    private static final byte[] B = "second track".getBytes(StandardCharsets.UTF_8);

    private final Host host = new Host();
    /**
     * Holds the /slow.wav response until counted down; tearDown counts it down too, so a waiting
     * handler does not hold up server.stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(A, (byte) 7);
        // Port 0 lets the system pick a free port; url reads it back.
        server = Host.serve(0, exchange -> {
            switch (exchange.getRequestURI().getPath()) {
                case "/a.wav":
                    Host.respond(exchange, 200, "audio/wav", A);
                    break;
                case "/b.wav":
                    Host.respond(exchange, 200, "audio/wav", B);
                    break;
                case "/page":
                    Host.respond(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/slow.wav":
                    try {
                        // A bounded wait, so a test that never releases the latch still lets the
                        // handler finish within 10 seconds.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    Host.respond(exchange, 200, "audio/wav", A);
                    break;
                default:
                    // Everything else, such as /missing.wav, is a 404 with an empty body.
                    Host.respond(exchange, 404, "text/plain", new byte[0]);
            }
        });
        // host records only the actions it listens for, so each one a test reads through last or
        // count is registered here.
        for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            host.listen(CACHE + broadcast);
        }
        for (String broadcast : new String[] {"DOWNLOADED", "PROGRESS", "ERROR", "CANCELLED"}) {
            host.listen(DOWNLOADER + broadcast);
        }
        service = host.cacheService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * text/html is listed as unacceptable, so the downloader refuses /page even though it answers
     * 200.
     */
    private Intent downloaderIntent(String path, File target) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url(path))
                .putExtra(P + "extra.TO_PATH", target.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * handleIntent runs onHandleIntent on this thread; Host.idle then lets the broadcasts it sent
     * reach the listeners.
     */
    private void download(Intent intent) {
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        Host.idle();
    }

    /**
     * Whether any intent that host recorded as started had this action.
     */
    private boolean ran(String action) {
        for (Intent intent : host.started) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void downloadsATrackIntoTheActiveCache() throws IOException {
        service.setActiveCache("download.cache");
        // Runs the work setActiveCache started before any items are added.
        host.run();
        PendingIntent autoplay = PendingIntent.getService(host.app, 0,
                new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        // A DOWNLOAD action carrying an autoplay PendingIntent for AudioService.ACTION_PLAY, which
        // is fired once the track is downloaded.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url("/a.wav"))
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        assertTrue(service.queueDownload(url("/b.wav")));
        // Nothing has run yet, so a.wav is only queued, yet the service is already in the
        // foreground.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url("/a.wav")).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        host.run();
        String path = service.getItemPath(url("/a.wav"));
        assertArrayEquals(A, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(url("/a.wav")) && service.isDownloaded(url("/b.wav")));
        // The track requested through the DOWNLOAD action ends pinned.
        assertTrue(service.getItem(url("/a.wav")).pinned);
        // One DOWNLOADING and one DOWNLOADED per track, so 2 each for a.wav and b.wav.
        assertEquals(2, host.count(CACHE + "DOWNLOADED"));
        assertEquals(2, host.count(CACHE + "DOWNLOADING"));
        assertEquals("DOWNLOADED", host.last(CACHE + "STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertTrue(ran(AudioService.ACTION_PLAY));
        // Foreground ends once the queue is empty, and by then the cache has been written to its
        // file.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(host.app.getFileStreamPath("download.cache").exists());

        // Asking again for a downloaded track returns true but only broadcasts ALREADY_IN_CACHE.
        assertTrue(service.startDownload(url("/a.wav"), false, false, null));
        Host.idle();
        assertEquals(url("/a.wav"), host.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));

        service.startDownload(url("/missing.wav"), false, false, null);
        host.run();
        // A 404 surfaces as a cache ERROR that names the status and carries the requested URI.
        assertTrue(host.last(CACHE + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(url("/missing.wav"), host.last(CACHE + "ERROR").getStringExtra(P + "extra.FILE"));

        // With no active network a new download is refused outright: false, no item and no service
        // started.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.started.clear();
        assertFalse(service.startDownload(url("/page"), false, false, null));
        host.run();
        assertFalse(service.hasItem(url("/page")));
        assertTrue(host.started.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fileDownloaderReportsProgressAndRefusesWhatIsNotTheFile() throws IOException {
        File dir = host.app.getFilesDir();
        download(downloaderIntent("/a.wav", new File(dir, "a.wav")));
        // At the end both the total and the progress on the last PROGRESS equal the 3000 bytes
        // served.
        Intent progress = host.last(DOWNLOADER + "PROGRESS");
        assertEquals(A.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(A.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertNotNull(host.last(DOWNLOADER + "DOWNLOADED"));

        download(downloaderIntent("/page", new File(dir, "page")));
        // The HTML page is refused by its content type and no file is left behind.
        assertTrue(host.last(DOWNLOADER + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(dir, "page").exists());

        download(downloaderIntent("/missing.wav", new File(dir, "missing.wav")));
        assertTrue(host.last(DOWNLOADER + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(dir, "missing.wav").exists());

        // An intent without the URI and path extras fails with the invalid-parameters message.
        download(new Intent(host.app, FileDownloader.class));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.last(DOWNLOADER + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        File kept = new File(dir, "kept.wav");
        Files.write(kept.toPath(), B);
        // With OVERWRITE false an existing target keeps its bytes, so kept.wav still holds B.
        download(downloaderIntent("/a.wav", kept).putExtra(P + "extra.OVERWRITE", false));
        assertArrayEquals(B, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        Intent cancelAll = new Intent(P + "FileDownloader.action.CANCEL");
        IntentServiceController<FileDownloader> idle = Robolectric.buildIntentService(FileDownloader.class, cancelAll).create();
        // A CANCEL delivered through onStartCommand before handleIntent, with nothing downloading,
        // still broadcasts CANCELLED and no ERROR.
        idle.get().onStartCommand(cancelAll, 0, 1);
        idle.handleIntent();
        Host.idle();
        assertNotNull(host.last(DOWNLOADER + "CANCELLED"));
        assertNull(host.last(DOWNLOADER + "ERROR"));

        service.setActiveCache("cancel.cache");
        host.run();
        String uri = url("/slow.wav");
        assertTrue(service.startDownload(uri, false, false, null));
        // The FileDownloader intent that startDownload started; it runs on its own thread because
        // /slow.wav blocks until release.
        Intent download = shadowOf(host.app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // Cancels only once the item is DOWNLOADING, while the request is waiting on the server.
        host.await(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(uri);
        // The cancel intent that cancelDownload started is handed to the same downloader instance
        // while its worker is busy, as a running service would receive it.
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the held response lets the worker return; join is bounded at 10 seconds.
        release.countDown();
        worker.join(10000);
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesADownloadedTrack() throws IOException {
        service.setActiveCache("delete.cache");
        service.startDownload(url("/a.wav"), false, false, null);
        service.startDownload(url("/b.wav"), false, false, null);
        host.run();
        File a = new File(service.getItemPath(url("/a.wav")));
        // Deleting works with no network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(service.deleteItem(url("/a.wav")));
        // Deletion completes asynchronously, so the test waits for DELETED before checking the
        // file.
        host.await(() -> host.last(CACHE + "DELETED") != null);
        assertFalse(a.exists());
        // The item stays in the map, back to READY and unpinned.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url("/a.wav")).status);
        assertFalse(service.getItem(url("/a.wav")).pinned);

        File b = new File(service.getItemPath(url("/b.wav")));
        // A non-empty directory at the track's path makes the delete fail.
        assertTrue(b.delete() && b.mkdir() && new File(b, "in-the-way").createNewFile());
        // Cleared so that the ERROR awaited below can only come from this delete.
        host.broadcasts.clear();
        service.deleteItem(url("/b.wav"));
        host.await(() -> host.last(CACHE + "ERROR") != null);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, b.getPath()),
                host.last(CACHE + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void keepsEachCacheInItsFile() throws InterruptedException {
        service.setActiveCache("first.cache");
        host.run();
        service.setItemStatus("http://127.0.0.1/one", CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(host.app).getNextStartedService();
        // The saver runs on this thread, so the file is written before the change below.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Makes the change's time later than the save's, so it counts as a change made after it.
        Thread.sleep(5);
        // Changed after the saver wrote the file, before its SAVED arrives.
        service.setItemSizeAndStatus("http://127.0.0.1/one", 12, CacheItem.CacheStatus.DOWNLOADED);
        host.run();
        assertEquals("first.cache", host.last(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));
        // Because of the later change, an only-if-changed save still writes: 2 SAVED in all.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        host.run();
        assertEquals(2, host.count(CACHE + "SAVED"));

        service.setActiveCache("second.cache");
        host.run();
        service.setItemStatus("http://127.0.0.1/two", CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();

        // Registering null for both names means the fresh service's contents below must come from
        // the files.
        AudioCacheService.registerCache("first.cache", null);
        AudioCacheService.registerCache("second.cache", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setActiveCache("first.cache");
        host.run();
        assertEquals("first.cache", host.last(CACHE + "LOADED").getStringExtra(P + "extra.FILENAME"));
        // The 12 set after the first save was kept by the second one.
        assertEquals(12, fresh.getItem("http://127.0.0.1/one").sizeInKb);
        assertFalse(fresh.hasItem("http://127.0.0.1/two"));

        // Merging adds the items of second.cache to the active cache and then removes the file of
        // second.cache.
        fresh.loadAndMerge("second.cache");
        host.run();
        assertTrue(fresh.isDownloaded("http://127.0.0.1/one") && fresh.isDownloaded("http://127.0.0.1/two"));
        host.await(() -> !host.app.getFileStreamPath("second.cache").exists());

        host.started.clear();
        fresh.loadAndMerge("second.cache");
        fresh.loadAndMerge("never.cache");
        host.run();
        fresh.loadAndMerge("never.cache");
        // second.cache is gone by now, so these three requests for files that do not exist start
        // only one service between them, and none is left pending.
        assertEquals(1, host.started.size());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheIsMarkedInThatCache() {
        service.setActiveCache("home.cache");
        host.run();
        String uri = url("/b.wav");
        service.startDownload(uri, false, false, null);
        // Taken before switching caches, so it still belongs to home.cache.
        Intent download = shadowOf(host.app).getNextStartedService();
        service.setActiveCache("away.cache");
        host.run();
        // Runs after away.cache is active; the result is recorded in home.cache, not in the active
        // map.
        download(download);
        host.run();
        assertEquals(uri, host.last(CACHE + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheService.findCache("home.cache").isDownloaded(uri));
        // Clearing the registration makes setActiveCache read home.cache from its file, which
        // holds the download.
        AudioCacheService.registerCache("home.cache", null);
        service.setActiveCache("home.cache");
        host.run();
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void theMapEvictsTheLeastRecentlyUsedUnpinnedItem() throws IOException {
        // Item paths resolve under the files directory, so getItemPath gives a real file.
        AudioCacheMap.setDirectory(host.app.getFilesDir().getPath());
        List<String> evicted = new ArrayList<>();
        // Capacity 2; the listener records each evicted URI and whether a file existed for it.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, inFileSystem) -> evicted.add(fromUri + " " + inFileSystem));
        map.setStatus("http://h/pinned", CacheItem.CacheStatus.DOWNLOADED);
        map.setPinned("http://h/pinned", true);
        map.setStatus("http://h/old", CacheItem.CacheStatus.READY);
        assertTrue(new File(map.getItemPath("http://h/old")).createNewFile());
        // The third item exceeds capacity 2: pinned is skipped despite being older, so old, the
        // least recently used unpinned item, is evicted and its file deleted.
        map.setStatus("http://h/new", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("http://h/old true"), evicted);
        assertFalse(new File(map.getItemPath("http://h/old")).exists());
        assertTrue(map.hasItem("http://h/pinned") && map.hasItem("http://h/new"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("http://h/new", CacheItem.CacheStatus.ERROR);
        // The merge takes the status of new from other and adds no item, so nothing more is
        // evicted.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheStatus.ERROR, map.getStatus("http://h/new"));
        assertEquals(1, evicted.size());

        Files.write(host.app.getFileStreamPath("bad.cache").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
        try {
            // A file that is not a cache must make load throw IOException.
            AudioCacheMap.load(host.app, "bad.cache", 2);
            fail("a file that is not a cache was loaded");
        } catch (IOException expected) {
            // refused
        }
    }
}
