/*
 * An IntentService that downloads one URI per queued intent to a file path and reports each stage
 * (downloading, progress, downloaded, cancelled or error) as a local broadcast that carries the
 * request intent's extras. onHandleIntent reads the request on the worker thread and calls
 * downloadFile, which holds a Wi-Fi lock while FileFetcher.fetch writes the file and calls back
 * into a ProgressReporter. Cancel intents are acted on in onStartCommand on the main thread,
 * matched against the URI and timestamp of the download in progress. A cancel or onDestroy reaches
 * a running fetch only through the reporter's stopped flag, which onProgress hands back to the
 * fetcher.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Intent action that cancels rather than downloads; onStartCommand acts on it, and
     * onHandleIntent then skips it when it comes off the queue.
     */
    private static final String ACTION_CANCEL = "com.dravotra.kumpulanlagusunda.offline.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions; each one carries the request's extras plus EXTRA_FROM_URI and that
     * stage's own extras.
     */
    private static final String INTENT_BROADCAST_DOWNLOADING = "com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String INTENT_BROADCAST_DOWNLOADED = "com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String INTENT_BROADCAST_CANCELLED = "com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.CANCELLED";
    private static final String INTENT_BROADCAST_ERROR = "com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.ERROR";
    private static final String INTENT_BROADCAST_PROGRESS = "com.dravotra.kumpulanlagusunda.offline.FileDownloader.broadcast.PROGRESS";

    /**
     * Extra keys shared by request intents and broadcasts; OVERWRITE defaults to true when absent,
     * and TIMESTAMP defaults to 0, which turns off the age check on cancels.
     */
    private static final String EXTRA_FROM_URI = "com.dravotra.kumpulanlagusunda.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dravotra.kumpulanlagusunda.offline.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.dravotra.kumpulanlagusunda.offline.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.dravotra.kumpulanlagusunda.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dravotra.kumpulanlagusunda.offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.dravotra.kumpulanlagusunda.offline.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.dravotra.kumpulanlagusunda.offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dravotra.kumpulanlagusunda.offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dravotra.kumpulanlagusunda.offline.extra.TOTAL_BYTES";

    /**
     * State of the current download, written on the worker thread and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Replaced for each fetch; kept in a field so that cancel and onDestroy can reach the running
     * fetch.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if either path is null or the fetch throws IOException
     * (after an ERROR broadcast); a file name that cannot be guessed throws
     * IllegalArgumentException out of the service.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            // The name is guessed from the URI alone, because the content disposition and MIME
            // type are passed as null.
            if (file.isDirectory()) {
                // toPath is a directory, so find a name for it
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    // no file name could be determined
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, fileName);
            }

            // An existing file is returned untouched, with no DOWNLOADING or PROGRESS broadcast,
            // and onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && file.exists())
                return file;

            WifiManager.WifiLock wifiLock;
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally undoes the
                    // acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire is unsupported, the error is logged and the download proceeds
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                Intent i = new Intent();
                i.setAction(INTENT_BROADCAST_DOWNLOADING);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra(EXTRA_FROM_URI, fromUri);
                // The absolute path is the resolved file, which differs from toPath when toPath
                // was a directory.
                i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                localBroadcast.sendBroadcast(i);

                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                file = null;
            } finally {
                if (wifiLock != null) {
                    // The lock is released only if it is held, because acquire may have failed.
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    /**
     * From onStartCommand, fromUri is the running download's URI, not the one in the cancel
     * intent.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(INTENT_BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcast.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(INTENT_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcast.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks the service cancelled and stops the reporter, so a fetch still on the worker thread
     * sees stopped at its next progress callback.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressReporter != null)
            progressReporter.stopped = true;
        super.onDestroy();
    }

    /**
     * Handles queued intents one at a time on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was applied in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path yields an ERROR broadcast and nothing is fetched.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the file result, so a cancelled download reports CANCELLED even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // only broadcast completion when a file was downloaded
        if (file != null) {
            Intent i = new Intent();
            i.setAction(INTENT_BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtras(intent.getExtras());
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            localBroadcast.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // don't cancel if the cancel request is older than the current download
                boolean oldRequest = timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp;

                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current one, and not be old.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && !oldRequest)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.stopped = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still queued through the superclass, which is why onHandleIntent
        // returns early for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the progress of a fetch and tells the fetcher when to stop.
     */
    final class ProgressReporter implements FileFetcher.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until the fetcher calls setTotalBytes.
         */
        private long totalBytes;
        /**
         * Written from the main thread by cancel or onDestroy and read on the worker thread during
         * the fetch.
         */
        volatile boolean stopped;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: 100 MB total gives 5,242,880 bytes, above the 2,097,152 floor; 10 MB gives
         * 524,288, so the floor is used; an unknown total of 0 also gives the floor.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, with a minimum of 2 MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Sends PROGRESS with both byte counts while not stopped; the returned flag is how the
         * fetcher learns it should stop.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!stopped) {
                Intent i = new Intent();
                i.setAction(INTENT_BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcast.sendBroadcast(i);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
