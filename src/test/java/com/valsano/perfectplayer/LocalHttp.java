/*
 * Serves byte arrays from a map on a free loopback port and logs each request path with its
 * User-Agent, so tests can check which files the app fetched and how often.
 */
package com.valsano.perfectplayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves files from memory on 127.0.0.1 and keeps the paths asked for with their User-Agent.
 */
public class LocalHttp {
    public final HashMap<String, byte[]> files = new HashMap<>();
    public final List<String> requests = new ArrayList<>();
    private final HttpServer server;

    public LocalHttp() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                // Logged as path, a space, then the header; an absent header is logged as null.
                // Handlers run on server threads, hence the lock.
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            byte[] body = files.get(path);
            // Unknown paths get 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public LocalHttp put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int count(String path) {
        synchronized (requests) {
            // Matching the path plus a space keeps /a.png from also counting /a.png2.
            return (int) requests.stream().filter(r -> r.startsWith(path + " ")).count();
        }
    }

    public void stop() {
        server.stop(0);
    }
}
