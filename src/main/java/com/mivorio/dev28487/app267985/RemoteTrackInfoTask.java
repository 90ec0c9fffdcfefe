/*
 * Downloads a stream server's status page in the background, parses it into ListenerStats and
 * reports to an ActionListener once it finishes. doInBackground writes errorHtml and errorCode
 * whenever it returns null, and onPostExecute reads them to make the error call.
 */
package com.mivorio.dev28487.app267985;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the listener stats of a live stream from its server's status page
 * (scheme://host:port/7.html of the stream URL). Run with execute(streamUrl).
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, ListenerStats> {

    /**
     * Gets the result on the UI thread. On failure onError(html, code) comes first, then
     * onStatsLoaded(null). Codes: -1 page not in the 7.html format, -3 fields not numeric (both
     * with the page text), -2 network or HTTP failure (html null).
     */
    abstract static class ActionListener {
        public abstract void onStatsLoaded(ListenerStats stats);

        public void onError(String html, int code) {
        }
    }

    private final ActionListener listener;
    /**
     * Holds the page text for codes -1 and -3, and stays null for -2.
     */
    private String errorHtml;
    /**
     * Every null return from doInBackground sets this first.
     */
    private int errorCode;

    RemoteTrackInfoTask(ActionListener listener) {
        this.listener = listener;
    }

    /** The status page address of a stream: its scheme, host and port with the path /7.html. */
    static String statsUrl(String streamUrl) throws MalformedURLException {
        // With no port in the stream URL, getPort is -1, which the four-argument constructor
        // treats as the default port. The path and query are dropped: a stream on port 8000 at
        // /live gives the same scheme and host, port 8000 and /7.html.
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        String html = null;
        try {
            // Only the first argument is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(statsUrl(urls[0])).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server answers non-browser clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                InputStream in = connection.getInputStream();
                // The whole body is gathered in memory in 4096-byte chunks, then decoded as UTF-8
                // in one step.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                html = out.toString("UTF-8");
            } finally {
                // Runs even if reading fails, so the connection is released before the IOException
                // reaches the outer catch.
                connection.disconnect();
            }
            // A NumberFormatException thrown here lands in the catch below, with html already set.
            ListenerStats stats = ListenerStats.parse(html);
            if (stats == null) {
                errorHtml = html;
                errorCode = -1;
            }
            return stats;
        } catch (NumberFormatException e) {
            errorHtml = html;
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onStatsLoaded(stats);
    }
}
