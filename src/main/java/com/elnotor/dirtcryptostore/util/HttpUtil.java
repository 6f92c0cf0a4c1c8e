/*
 * Fetches a URL's body as UTF-8 text, with one timeout used for both connecting and reading. The
 * finally block disconnects on every path, whether the status check throws, reading fails or the
 * body is returned.
 */
package com.elnotor.dirtcryptostore.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Blocking GET, so callers run it off the main thread. A non-2xx answer throws, so an error
     * page is never parsed as data.
     */
    public static String get(String url, int timeoutSeconds, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Seconds become milliseconds, so 10 gives 10000 ms for each timeout; in
            // HttpURLConnection a timeout of 0 means waiting without limit.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            // The try-with-resources closes the stream before the outer finally disconnects the
            // connection.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
