// Stub: a small HTTP server on this machine that stands in for the remote server the app's
// placeholder_server string names (http://localhost:8765/). It serves the two remote placeholder
// tracks of the bundled playlist: stream.wav (the bundled silent track) and playlist.m3u (a remote
// playlist file whose one entry is stream.wav). Every other path answers 404.
package com.velsaza.hussainalhassmi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class PlaceholderServer {

    private PlaceholderServer() { }

    public static HttpServer start(int port) throws IOException {
        final byte[] wav = Files.readAllBytes(Paths.get("src/main/res/raw/silence.wav"));
        final byte[] m3u = "#EXTM3U\n#EXTINF:-1,Stream\nstream.wav\n".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/stream.wav") ? wav : path.equals("/playlist.m3u") ? m3u : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".wav") ? "audio/wav" : "audio/x-mpegurl");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
