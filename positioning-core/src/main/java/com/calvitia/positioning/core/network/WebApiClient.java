/*
 * Sends HTTP GET and POST requests to paths appended to a base URL and returns the answer's body
 * as UTF-8 text. Both public methods go through request. request sets the timeouts and headers,
 * writes a JSON body only when one is given, checks the status code and disconnects in a finally
 * block.
 */
package com.calvitia.positioning.core.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvitia.positioning.core.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends JSON requests to the SDK's server. A non-2xx answer is thrown as an IOException.
 */
public class WebApiClient {

    /**
     * Timeouts: 15 seconds to connect and 30 seconds for each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    @NonNull
    private final String baseUrl;

    public WebApiClient(@NonNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String get(@NonNull String path) throws IOException {
        return request("GET", path, null);
    }

    public String post(@NonNull String path, @NonNull String jsonBody) throws IOException {
        return request("POST", path, jsonBody);
    }

    private String request(String method, String path, @Nullable String jsonBody) throws IOException {
        Logger.v("%s %s", method, path);
        // The URL is plain concatenation, so a path such as "/mapdata/property/7" is appended to
        // baseUrl as it is.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // Only post passes a body. A GET sends headers only.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Example: a 404 on GET /mapdata/property/7 throws "HTTP 404 for GET
            // /mapdata/property/7" and the body is never read.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + method + " " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on any throw, so every request releases its connection.
            connection.disconnect();
        }
    }
}
