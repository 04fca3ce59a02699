/*
 * Connects to HTTP URLs and streams response bodies to disk. openConnection returns a connection
 * whose status has already been read. downloadToFile checks that status, reports the length and
 * progress through DownloadCallback, and writes to a temporary .part file that it renames on
 * success. matchesContentType lets a caller check the response's media type before downloading.
 */
package com.quaravia.fm.radio.Guernsey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpUtils {
    /**
     * Up to five redirects are followed. The response after the fifth is returned as it is, even
     * when it is another 3xx.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told about a running download. onProgress returns true to cancel it.
     */
    public interface DownloadCallback {
        void onContentLength(long totalBytes);

        /**
         * Byte step between progress reports. A value of 0 or less reports after every read.
         */
        int getProgressInterval();

        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET request and returns it connected, with redirects followed (HttpURLConnection
     * does not follow one between http and https by itself). accept and userAgent may be null.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        // Each pass opens a new connection to target. The loop ends only by a return or an
        // exception.
        for (int redirects = 0; ; ++redirects) {
            URLConnection connection = target.openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP url: " + target);
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setConnectTimeout(connectTimeoutMs);
            http.setReadTimeout(readTimeoutMs);
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                http.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode sends the request and reads the status, so the returned connection
            // is already connected.
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            // A non-3xx code, a 3xx without Location, or reaching the redirect limit ends the loop
            // with the current response.
            if (code / 100 != 3 || location == null || redirects >= MAX_REDIRECTS) {
                return http;
            }
            // The old connection is dropped before following the redirect. Location is resolved
            // against the current URL, so a relative "/a.mp3" keeps the scheme and host.
            http.disconnect();
            target = new URL(target, location);
        }
    }

    /**
     * True when the response's media type (parameters ignored) equals one of types, or falls under
     * one given as "type/*".
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null || types == null) {
            return false;
        }
        int separator = contentType.indexOf(';');
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison.
        contentType = (separator >= 0 ? contentType.substring(0, separator) : contentType).trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type == null) {
                continue;
            }
            type = type.trim().toLowerCase(Locale.US);
            if (type.equals(contentType) || type.equals("*/*")
                    || (type.endsWith("/*") && contentType.startsWith(type.substring(0, type.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. It reports progress at the start, after every
     * getProgressInterval() bytes and at the end. The body goes to file + ".part" first and is
     * renamed only when complete, so a failed or cancelled download leaves no file behind. Returns
     * false when cancelled, and throws for a response other than 2xx or a failed transfer.
     */
    public static boolean downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        // The .part file sits beside the target, so the final renameTo stays within one directory.
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            if (callback != null) {
                // getContentLength gives -1 when the length is unknown, so the callback sees 0 in
                // that case.
                callback.onContentLength(Math.max(connection.getContentLength(), 0));
            }
            int interval = callback != null ? callback.getProgressInterval() : 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                // A true from the first onProgress(0) cancels before any byte is read.
                boolean cancelled = callback != null && callback.onProgress(0);
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Example with an interval of 65536 and full 16384-byte reads: reports come at
                    // 65536, 131072 and so on. Shorter reads move each report to the first total
                    // at or past the step.
                    if (callback != null && done - reported >= interval) {
                        reported = done;
                        cancelled = callback.onProgress(done);
                    }
                }
                // Reports the final count unless the last in-loop report already covered it, so
                // the end is never reported twice.
                if (!cancelled && callback != null && reported != done) {
                    cancelled = callback.onProgress(done);
                }
                // complete stays false if any read or write throws, so the outer finally block
                // deletes the part file.
                complete = !cancelled;
            } finally {
                // Both streams close before the rename, so every written byte is in the part file
                // when it becomes file.
                out.close();
                in.close();
            }
        } finally {
            // The connection is disconnected on every path, including the throw for a non-2xx
            // status.
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
        // A failed rename deletes the part file and throws, so a true result always means file now
        // holds the full body.
        if (complete && !partFile.renameTo(file)) {
            partFile.delete();
            throw new IOException("Unable to write " + file);
        }
        return complete;
    }
}
