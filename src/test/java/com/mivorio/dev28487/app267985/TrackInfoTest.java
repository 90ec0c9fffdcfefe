/*
 * Checks the stream status page code on its own: ListenerStats.parse on good and bad pages, the
 * status address RemoteTrackInfoTask builds from a stream address, and the listener calls the task
 * makes when a page is bad. lookUp serves one page from a private HttpServer and runs the task
 * synchronously, collecting its callbacks in order. A missing asset is also checked to yield no
 * metadata reader.
 */
package com.mivorio.dev28487.app267985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stream status page (7.html): its parsing, its address, and how the lookup task reports a bad page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void parsesTheFieldsInOrderWithTheTitleDecoded() {
        // The first six comma-separated fields are numbers in a fixed order (current, status,
        // peak, max, unique, bitrate); everything after the sixth comma is the title, inner commas
        // kept and "&amp;" decoded, and with no title the result is "".
        ListenerStats stats = ListenerStats.parse(
                "<HTML><Body>3, 1,7,100,5,128,Tom &amp; Jerry, live</Body></HTML>");
        assertEquals(Arrays.asList(3, 1, 7, 100, 5, 128), Arrays.asList(stats.currentListeners, stats.status,
                stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate));
        assertEquals("Tom & Jerry, live", stats.getSongTitle());
        assertEquals("", ListenerStats.parse("<body>3,1,7,100,5,128</body>").getSongTitle());
    }

    @Test
    public void rejectsPagesNotInTheFormat() {
        // Parsing yields null when there is no body, fewer than six fields, or the body tags come
        // in the wrong order.
        assertNull(ListenerStats.parse("<html>Server offline</html>"));
        assertNull(ListenerStats.parse("<body>3,1,7,100,5</body>"));
        assertNull(ListenerStats.parse("</body>3,1,7,100,5,128,x<body>"));
    }

    @Test(expected = NumberFormatException.class)
    public void failsOnNonNumericFields() {
        // A non-numeric field among the six throws a NumberFormatException instead of returning
        // null.
        ListenerStats.parse("<body>3,1,seven,100,5,128,Song</body>");
    }

    @Test
    public void statsUrlKeepsSchemeHostAndPortOnly() throws Exception {
        // The path, query and any ";" are dropped and "/7.html" is put after the scheme, host and
        // port.
        assertEquals("http://radio.example:8000/7.html",
                RemoteTrackInfoTask.statsUrl("http://radio.example:8000/live/stream.mp3?sid=1"));
        assertEquals("https://radio.example/7.html", RemoteTrackInfoTask.statsUrl("https://radio.example/;"));
    }

    @Test
    public void reportsTheErrorThenNoStats() throws Exception {
        // Each bad page gives onError first and then onStatsLoaded(null): -1 for a page not in the
        // format, -3 for non-numeric fields, and -2 with null HTML for an HTTP 500.
        assertEquals(Arrays.asList("error -1 <html>offline</html>", "stats null"), lookUp(200, "<html>offline</html>"));
        assertEquals(Arrays.asList("error -3 <body>a,b,c,d,e,f</body>", "stats null"),
                lookUp(200, "<body>a,b,c,d,e,f</body>"));
        assertEquals(Arrays.asList("error -2 null", "stats null"), lookUp(500, ""));
    }

    @Test
    public void readsNoMetadataFromAMissingAsset() {
        assertNull(MediaMetadataReader.getReaderForAsset(RuntimeEnvironment.getApplication(), "no/such.wav"));
    }

    /** Runs the task against a status page served with the given code and body; returns the listener calls. */
    private static List<String> lookUp(int code, String page) throws Exception {
        // The shared LocalServer always serves a good page at /7.html; this one serves the page under test.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // For an empty body the length -1 tells HttpExchange to send no body at all.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        List<String> calls = new ArrayList<>();
        try {
            new RemoteTrackInfoTask(new RemoteTrackInfoTask.ActionListener() {
                @Override
                public void onStatsLoaded(ListenerStats stats) {
                    calls.add("stats " + stats);
                }

                @Override
                public void onError(String html, int errorCode) {
                    calls.add("error " + errorCode + " " + html);
                }
            }).executeOnExecutor(Runnable::run, "http://localhost:" + server.getAddress().getPort() + "/live");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
        return calls;
    }
}
