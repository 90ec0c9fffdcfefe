/*
 * Gives FileDownloader three steps over HttpURLConnection. openConnection() sends the request and
 * rejects non-2xx replies, hasUnacceptableContentType() matches the reply's media type against a
 * list, and downloadToFile() streams the body to disk while reporting progress. A connection
 * returned by openConnection() stays open until the caller disconnects it. downloadToFile() always
 * disconnects it, so passing a connection there hands it over.
 */
package com.mivorio.dev28487.app267985;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader: open a connection, check its content type, save its body.
 */
public final class NetworkUtils {

    /**
     * The listener sets how often progress is reported and can stop a download; setTotalBytes is
     * called before any progress report.
     */
    public interface DownloadListener {
        // Returns true to stop the download.
        boolean onProgress(long progressBytes);

        int getChunkSize();

        void setTotalBytes(long totalBytes);
    }

    private NetworkUtils() {
    }

    // Connects and reads the response status; an HTTP error status throws. A null acceptHeader
    // or userAgent sends no such header.
    public static HttpURLConnection openConnection(String spec, String acceptHeader,
            String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode() sends the request. A 404 becomes an IOException such as "HTTP 404 Not
        // Found" after the connection is dropped, so the caller has nothing to close.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    // True when the response's media type (parameters and case ignored) is one of mimeTypes.
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
            Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            // A reply with no content type never matches.
            return false;
        }
        int end = type.indexOf(';');
        if (end >= 0) {
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
            type = type.substring(0, end);
        }
        for (String mimeType : mimeTypes) {
            if (type.trim().equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    // Writes the body to file and reports progress after every chunk. A cancel from the
    // listener ends it quietly; after a cancel or a failure the partial file is removed.
    public static void downloadToFile(HttpURLConnection connection, File file,
            DownloadListener listener) throws IOException {
        // getContentLength() is -1 when the length is unknown; the listener then gets 0.
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            // A report fires at the first read that reaches the threshold, and the threshold then
            // moves one chunk past the bytes so far. With a chunk of 65536 and full 8192-byte
            // reads, reports come at 65536, 131072 and so on.
            long nextProgress = listener.getChunkSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (bytes >= nextProgress) {
                    if (listener.onProgress(bytes)) {
                        // Returning leaves complete false, so finally deletes the partial file,
                        // and no exception reaches the caller.
                        return;
                    }
                    nextProgress = bytes + listener.getChunkSize();
                }
            }
            complete = true;
        } finally {
            close(in);
            close(out);
            connection.disconnect();
            // Any exception from reading or writing also passes through here, so the file is
            // deleted before the exception propagates.
            if (!complete) {
                file.delete();
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
