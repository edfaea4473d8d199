/*
 * Stands in for the SDK's server (CMS content, map data, calibration, position logging, licence):
 * an HTTP server on 127.0.0.1 and a free port that answers a request for /a/b with the JSON document
 * <folder>/a/b.json (404 when there is none), keeps every body posted to it, and always refuses the
 * licence (403 for any path starting with /licence).
 */
package com.calvitia.stubs.server;

import androidx.annotation.NonNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStandIn {

    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    private HttpServer server;
    private File folder;

    public void start(@NonNull File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @NonNull
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies posted to the path, oldest first. */
    @NonNull
    public List<String> posts(@NonNull String path) {
        return posts.getOrDefault(path, List.of());
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(new String(body, StandardCharsets.UTF_8));
        }
        File file = new File(folder, path + ".json");
        int status = 404;
        byte[] answer = new byte[0];
        if (path.startsWith("/licence")) {
            status = 403;
        } else if (file.isFile()) {
            status = 200;
            answer = Files.readAllBytes(file.toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
