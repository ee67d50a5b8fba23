/*
 * Downloads a URL to a file in one blocking call, checking the status and content type before
 * streaming the body in listener-sized chunks. ProgressListener is called once with the announced
 * length, then once per filled buffer, and can stop the fetch by returning true. The connection is
 * disconnected and the part file removed on every exit.
 */
package com.dravotra.kumpulanlagusunda.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class FileFetcher {
    public interface ProgressListener {
        /** How many bytes are read between two calls of onProgress. */
        int getBufferSize();

        /** The length the server announced, 0 when it announced none. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the fetch. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * The body goes to a ".part" file beside the target, which is renamed to the target once the
     * whole body has come, so a failed or stopped fetch leaves no target behind. An HTTP
     * error, or a content type listed as unacceptable, throws an IOException with a message.
     */
    public static void fetch(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 2xx status passes, 204 included; 304 or 404 throws.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "Text/HTML; charset=UTF-8" is checked as
                // "text/html"; entries in unacceptableMimeTypes must be lower case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLengthLong gives -1 when no length is known, and that is clamped here to
            // 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));

            File part = new File(file.getPath() + ".part");
            try {
                boolean complete = false;
                boolean stopped = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    // getBufferSize must return a positive size: with 0 the inner loop reads
                    // nothing and complete never turns true.
                    byte[] buffer = new byte[listener.getBufferSize()];
                    long progressBytes = 0;
                    while (!stopped && !complete) {
                        int filled = 0;
                        int read = 0;
                        // Keeps reading until the buffer is full or the stream ends, so each
                        // onProgress call except the last reports one whole buffer more; with a
                        // 4096-byte buffer and a 10000-byte body, the calls get 4096, 8192 and
                        // 10000.
                        while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                            filled += read;
                        }
                        out.write(buffer, 0, filled);
                        progressBytes += filled;
                        // When the body length is an exact multiple of the buffer, one extra pass
                        // reads nothing and reports the same total again, now as complete.
                        complete = (read == -1);
                        stopped = listener.onProgress(progressBytes);
                    }
                }
                // A stopped fetch returns normally without a target, so the caller can tell it
                // from success only by its own onProgress answer.
                if (complete && !stopped && !part.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
            } finally {
                // Nothing is left to delete once the part file was renamed.
                part.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
