/*
 * Runs a JDK HttpServer on localhost:18930 with one handler that picks the body by path suffix.
 * .html gets the fixed status page, .m3u gets the one-entry playlist, and anything else gets 64
 * KiB of zero bytes as audio/x-wav. The constructor starts the server and close stops it at once,
 * so tests hold it in try-with-resources.
 */
package com.mivorio.dev28487.app267985;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The network peers of the station data on this machine (http://localhost:18930): audio files, a live stream,
 * the stream server's status page and the M3U playlists that expandable stations list.
 */
final class LocalServer implements AutoCloseable {
    static final String STATUS_PAGE = "<html><body>3,1,7,100,5,128,Local Song</body></html>";
    /**
     * The only stream entry points back at this server's /live path.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Local Live\nhttp://localhost:18930/live\n";

    private final HttpServer server;
    /**
     * Status returned for every path not under /missing. It is volatile because tests change it
     * while handler threads read it.
     */
    volatile int statusCode = 200;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18930), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            if (path.endsWith(".html")) {
                body = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (path.endsWith(".m3u")) {
                body = M3U.getBytes(StandardCharsets.UTF_8);
                type = "audio/x-mpegurl";
            } else {
                body = new byte[64 * 1024];
                type = "audio/x-wav";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // Paths under /missing always get 404, whatever statusCode is.
            int code = path.startsWith("/missing") ? 404 : statusCode;
            // A length of -1 sends no body, so only a 200 carries one.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
